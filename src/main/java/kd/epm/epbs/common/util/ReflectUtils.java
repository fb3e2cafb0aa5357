package kd.epm.epbs.common.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Reflection helpers; failures are thrown as IllegalStateException.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /** A new instance of the named class, through its public no-argument constructor. */
    public static Object newInstance(String className) {
        try {
            // getConstructor finds public constructors only. forName initializes the class, using
            // this class's loader.
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** Calls the public method of that name whose parameters accept the arguments; returns its result. */
    public static Object invokeMethod(Object obj, String methodName, Object... args) {
        try {
            // Arguments are matched to parameters by their runtime types, allowing widening and
            // boxing.
            return MethodUtils.invokeMethod(obj, methodName, args);
        } catch (InvocationTargetException e) {
            // The method's own exception becomes the cause, so the logs show what the method threw
            // rather than the reflection wrapper.
            throw new IllegalStateException(methodName + " failed: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + methodName + " on " + obj.getClass().getName() + ": " + e, e);
        }
    }
}
