// Stand-in of the host platform's language enum, written for this project.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
    }
}
