// Stand-in of the host platform's script object marker, written for this project.
package kd.bos.script;

/**
 * A Java object that scripts use as their own. Such an object may answer names and elements that
 * it has no member for through methods named __getUndefinedProperty(String) and
 * __getUndefinedElement(Object).
 */
public interface ScriptObject {
}
