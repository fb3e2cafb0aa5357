/*
 * Outcome of one action: a code, a message and a running count. inc adds to the count, so a count
 * of 3 followed by inc(2) gives 5.
 */
package kd.epm.epbs.business.relation.model;

public class RdResultBean {
    private String action;
    private int code;
    private String message;
    private int count;

    public RdResultBean(final String action, final int code, final String message, final int count) {
        this.action = action;
        this.code = code;
        this.message = message;
        this.count = count;
    }

    public void inc(final int count){
        this.count += count;
    }


    public String getAction() {
        return action;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getCount() {
        return count;
    }

}
