// Stand-in of the host platform's script variable source, written for this project.
package kd.bos.script;

/**
 * Answers the names a script uses that are neither its own nor built in.
 */
public interface VarProvider {

    /** The value of the name; param is the script scope that asks. */
    Object get(String name, Object param);
}
