/*
 * Plain holder with no logic: success starts false and the other fields stay null until a setter
 * stores them, and the getters return them as stored, not copied. Because it implements
 * Serializable and no field is transient, the objects stored in input and result are serialised
 * with it.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;

/**
 * How a base-data task ended: success or not, the message shown, the task's input and the service's
 * result.
 */
public class DivisionBaseDataTaskResult implements Serializable {

    private boolean success;
    private String message;
    private DivisionBaseDataTaskInput input;
    private DivisionBaseDataResult result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DivisionBaseDataTaskInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataTaskInput input) {
        this.input = input;
    }

    public DivisionBaseDataResult getResult() {
        return result;
    }

    public void setResult(DivisionBaseDataResult result) {
        this.result = result;
    }
}
