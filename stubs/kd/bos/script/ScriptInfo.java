// Stand-in of the host platform's script source, written for this project.
package kd.bos.script;

/**
 * A named piece of script text; the name shows in the script's error positions.
 */
public interface ScriptInfo {

    String getName();

    String getContent();
}
