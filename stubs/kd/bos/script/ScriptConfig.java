// Stand-in of the host platform's script settings, written for this project.
package kd.bos.script;

/**
 * How long a script may run, in milliseconds: the system properties script.timeout (default one
 * minute) and script.debug.timeout (default ten minutes).
 */
public final class ScriptConfig {

    private ScriptConfig() {
    }

    public static long getTimeOut() {
        return Long.getLong("script.timeout", 60_000L);
    }

    public static long getDebugTimeOut() {
        return Long.getLong("script.debug.timeout", 600_000L);
    }
}
