// Stand-in of the host platform's base data fuzzy search listener, written for this project.
package kd.bos.form.field.events;

/**
 * Fills the suggestions a base data edit shows while the user types.
 */
public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
