package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query's results, with the page asked for, its size, the total and a message for
 * the user.
 */
public class Page<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private int page;
    private int pageSize;
    private long total;
    /**
     * Starts empty, so a page with no results has an empty list rather than null. setRecords can
     * still set null.
     */
    private List<T> records = new ArrayList<>();
    private String message;

    public Page() {
    }

    public Page(int page, int pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    /**
     * Only total has a setter; page and pageSize are fixed once built.
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
