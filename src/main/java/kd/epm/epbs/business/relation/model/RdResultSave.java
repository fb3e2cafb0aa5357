package kd.epm.epbs.business.relation.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * Outcome of one save: the service's code and message, and a count per action ("C", "U", "D"). A save with
 * nothing to write counts as done.
 */
public class RdResultSave {

    /**
     * Starts as success, so a save that never sets a code (nothing to write) reports isOk true.
     */
    private int code = EPDMDataResponse.SUCCESS;
    private String message;
    /**
     * Sized for the three actions C, U and D; more beans still fit.
     */
    private final List<RdResultBean> beans = new ArrayList<>(3);

    public boolean isOk() {
        return code == EPDMDataResponse.SUCCESS;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<RdResultBean> getBeans() {
        return beans;
    }
}
