package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension a business model uses (an epbs_dimmodelref row), with the views of it the model takes.
 */
public class BizModelDimBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Final and without a setter: views are added to the returned list, which is the bean's own.
     */
    private final List<Long> viewIds = new ArrayList<>();

    /** The views, in the order of the row's dimviews. */
    public List<Long> getViewIds() {
        return viewIds;
    }
}
