package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.configuration.annotation.ConfigRegister;

/**
 * Hands out the registers of app settings: one instance per register class.
 */
public final class PropRegisterFactory {
    private static final Map<Class<?>, IPropRegister<?>> INSTANCES = new ConcurrentHashMap<>();

    private PropRegisterFactory() {
    }

    /** The one instance of the register class, which must be marked @ConfigRegister. */
    @SuppressWarnings("unchecked")
    public static <T extends IPropRegister<?>> T createInstance(Class<T> clazz) {
        // Checked before caching, so an unmarked class never enters the map.
        if (!clazz.isAnnotationPresent(ConfigRegister.class)) {
            throw new IllegalArgumentException(clazz.getName() + " is not marked @ConfigRegister");
        }
        // A failed construction caches nothing, and later calls try again.
        return (T) INSTANCES.computeIfAbsent(clazz, c -> {
            try {
                // Needs a no-argument constructor that can be reached; a private one fails with
                // IllegalAccessException, wrapped below.
                return (IPropRegister<?>) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can not create " + c.getName(), e);
            }
        });
    }
}
