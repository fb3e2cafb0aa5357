// Stand-in of the host platform's base data fuzzy search event, written for this project.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

/**
 * The suggestions of one search: each a list of primary key, number and name.
 */
public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
