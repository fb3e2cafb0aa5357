package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.configuration.enums.IAppConfigProp;

/**
 * Builds the value of an app setting from its text. Subclasses are marked @ConfigRegister and
 * have a public no-argument constructor.
 */
public abstract class IPropRegister<T> {

    /**
     * @param appnum   the app whose setting is read
     * @param propEnum the setting
     * @param config   the setting's text in the app's settings file, or null when absent
     */
    public abstract T register(String appnum, IAppConfigProp propEnum, String config);

    /**
     * One map per register instance; PropRegisterFactory keeps one instance per class, so the
     * values are shared.
     */
    private final Map<String, T> results = new ConcurrentHashMap<>();

    /**
     * The value for the app, built once by register (with no single setting named, so propEnum
     * and config are null) and kept; a null value is built again next time.
     */
    public T getResult(String appnum) {
        // A null appnum throws NullPointerException. register must not call getResult on this same
        // register, as ConcurrentHashMap forbids the nested update.
        return results.computeIfAbsent(appnum, a -> register(a, null, null));
    }
}
