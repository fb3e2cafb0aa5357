// Stand-in of the host platform's script comparison contract, written for this project.
package kd.bos.script;

/**
 * A Java object that scripts can compare (&lt;, &gt;, ==) with other values.
 */
public interface ScriptComparable {

    /** Below 0, 0 or above 0 as this object sorts before, alike or after o. */
    int scriptCompareTo(Object o);
}
