// Stand-in of the host platform's script environment of a thread, written for this project.
package kd.bos.script.jsengine.mate;

import kd.bos.script.jsengine.KContext;

import org.mozilla.javascript.Context;

public final class KContextEnv {

    private KContextEnv() {
    }

    /** Leaves the script context a run left entered on this thread, if any. */
    public static void exit() {
        if (KContext.get() != null) {
            Context.exit();
        }
    }
}
