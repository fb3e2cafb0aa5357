package kd.epm.epbs.common.page;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.page.annotation.KdInteractMethod;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Calls between open pages. A page that opens another records the child's page id in its own
 * page cache under the child's form id (several ids comma-separated).
 */
public final class InteractivePageUtil {
    private InteractivePageUtil() {
    }

    /** The page ids recorded in the cache for the form; empty when none. */
    public static List<String> getPageId(IPageCache pageCache, String formId) {
        List<String> ids = new ArrayList<>();
        // An empty form id gives no ids, and the cache is not read.
        String recorded = StringUtils.isEmpty(formId) ? null : pageCache.get(formId);
        // A missing entry becomes "". StringUtils.split drops empty tokens, so " a,,b " gives [a,
        // b] after trimming.
        for (String id : StringUtils.split(StringUtils.defaultString(recorded), ',')) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /**
     * Calls the command's method on the plug-ins of the target pages: the view's parent when the
     * command says so, else each open page of the target form recorded in the view's page cache.
     * Only methods marked {@link KdInteractMethod} with as many parameters as the command has
     * arguments are called; each return value is added to the command's result.
     */
    public static void invoke(IFormView view, CommandParam param) {
        List<IFormView> targets = new ArrayList<>();
        if (param.isInvokeParent()) {
            // With no parent page, nothing is called and the result stays empty.
            if (view.getParentView() != null) {
                targets.add(view.getParentView());
            }
        } else {
            for (String pageId : getPageId(view.getPageCache(), param.getTargetFormId())) {
                // A recorded id whose page is no longer open gives null and is skipped.
                IFormView target = view.getView(pageId);
                if (target != null) {
                    targets.add(target);
                }
            }
        }
        for (IFormView target : targets) {
            for (IFormPlugin plugIn : target.getPlugIns()) {
                // Null args throw a NullPointerException here. On each plug-in, only the first
                // matching method is called.
                Method method = findMethod(plugIn.getClass(), param.getMethodName(), param.getArgs().length);
                if (method != null) {
                    param.getResult().add(call(method, plugIn, param.getArgs()));
                }
            }
        }
    }

    private static Method findMethod(Class<?> type, String name, int argCount) {
        List<Class<?>> types = new ArrayList<>();
        types.add(type);
        // Searched in this order: the class, then its superclasses nearest first, then its
        // interfaces. An unmarked override is passed over, but invoking the marked superclass
        // method still dispatches to the override.
        types.addAll(ClassUtils.getAllSuperclasses(type));
        types.addAll(ClassUtils.getAllInterfaces(type));
        for (Class<?> t : types) {
            for (Method m : t.getDeclaredMethods()) {
                // Only the name and parameter count are matched, not the types. Arguments of the
                // wrong type make Method.invoke throw IllegalArgumentException, which is not
                // caught here.
                if (m.getName().equals(name) && m.getParameterCount() == argCount && m.isAnnotationPresent(KdInteractMethod.class)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Object call(Method method, Object target, Object[] args) {
        try {
            // Lets a private marked method be called.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The method's own runtime exception is rethrown unwrapped; a checked one is wrapped.
            // Either way, the remaining plug-ins and pages are not called.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
