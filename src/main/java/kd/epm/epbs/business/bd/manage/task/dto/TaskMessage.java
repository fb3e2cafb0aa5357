package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;

/**
 * Progress a service reports to its task: an increment of the task's progress and a text.
 */
public class TaskMessage implements Serializable {

    /**
     * An increment added to the task's progress, not its total. As a Double it may be null.
     */
    private final Double process;
    private final String message;

    public TaskMessage(Double process, String message) {
        this.process = process;
        this.message = message;
    }

    public Double getProcess() {
        return process;
    }

    public String getMessage() {
        return message;
    }
}
