// Stand-in of the host platform's service dispatcher, written for this project: an in-process registry of the
// services each app offers by name. An app lists its services in "mservice/<appId>.properties" on the classpath
// (service name = class name); the class is made once, with its no-argument constructor.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Calls the public method of the app's service that takes the given arguments; the cloud is this process. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object service = SERVICES.computeIfAbsent(appId + "." + serviceName, k -> create(appId, serviceName));
        Object[] args = paras == null ? new Object[0] : paras;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("service " + appId + "." + serviceName + " has no method " + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == long.class ? Long.class : type == int.class ? Integer.class : type == boolean.class ? Boolean.class : Object.class;
    }

    private static Object create(String appId, String serviceName) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("mservice/" + appId + ".properties")) {
            if (in != null) {
                services.load(in);
            }
            String className = services.getProperty(serviceName);
            if (className == null) {
                throw new KDBizException("app " + appId + " offers no service " + serviceName);
            }
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
