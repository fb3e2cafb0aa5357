// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;

/**
 * Base data edit.
 */
public class BasedataEdit extends FieldEdit {
    private QFilter searchFilter;
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    /** The filter the edit adds to its searches, or null. */
    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /** The suggestions for what the user typed: the listeners fill them in order. */
    public List<Object> fuzzySearch() {
        List<Object> data = new ArrayList<>();
        BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, data);
        fuzzySearchListeners.forEach(l -> l.handleData(evt));
        return data;
    }
}
