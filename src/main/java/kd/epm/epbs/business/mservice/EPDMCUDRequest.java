/*
 * Describes one create, update or delete target for the CUD service by primary key and filters,
 * with where() building the condition from the filters through the inherited where(List). The
 * paging setters are overridden to do nothing.
 */
package kd.epm.epbs.business.mservice;

import java.util.List;

public class EPDMCUDRequest extends EPDMRequest {
    //主键
    private String pkey;


    private List<EPDMFilter> filters;





    public String where() {
        return where(filters);
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }


    @Override
    public void setTotal(int total) {
    }

    @Override
    public void setPage(int page) {
    }

    @Override
    public void setLastPage(int lastPage) {
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }
}
