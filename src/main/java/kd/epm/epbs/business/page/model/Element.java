package kd.epm.epbs.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

/**
 * One control of a dynamic page. It sits in an area, or in an entry when one holds it (see
 * DynamicEntry.addElement), and builds its runtime control in getControl.
 */
public abstract class Element extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    /** Width every element's look starts with: the whole width of its area. */
    private static final String DEFAULT_WIDTH = "100%";

    /**
     * Design-time metadata of the page's entity, for elements that register fields in it; null
     * when the page has none.
     */
    protected transient EntityMetadata entityMeta;

    /**
     * Set only through Area.addElement, which also lists the element, so the area and its list
     * agree.
     */
    private Area area;
    private DynamicEntry entry;
    private String lock;

    public Area getArea() {
        return area;
    }

    /**
     * Package-private, so only code in this package, such as Area.addElement, can set the area.
     */
    void setArea(Area area) {
        this.area = area;
    }

    public DynamicEntry getEntry() {
        return entry;
    }

    public void setEntry(DynamicEntry entry) {
        this.entry = entry;
    }

    /** The states the control is locked in, e.g. "new,edit"; null when never locked. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** Whether the element's value stays out of the database: page values are not stored. */
    public boolean isDbIgnore() {
        return true;
    }

    /** The look every element starts with; the element's own settings come after it. */
    protected void setDefaultStyle(ControlAp ap) {
        ap.setWidth(DEFAULT_WIDTH);
    }

    /** The runtime container the control goes in: its entry's grid, else its area's container. */
    protected Container getContainer(IFormView view) {
        // An element in an entry goes in the entry's grid even when it also has an area. With
        // neither set, getArea() is null and this throws NullPointerException.
        return (Container) view.getControl(getEntry() != null ? getEntry().getSign() : getArea().getSign());
    }

    public abstract Control getControl(IFormView view);
}
