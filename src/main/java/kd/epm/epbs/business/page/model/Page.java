/*
 * Keeps a dynamic page's areas in the order addArea received them.
 */
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dynamic page: its areas in insertion order.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<Area> areaList = new ArrayList<>();

    public void addArea(Area area) {
        areaList.add(area);
    }

    /**
     * Returns the live list, so changes made through it change the page.
     */
    public List<Area> getAreaList() {
        return areaList;
    }
}
