// Stand-in of the host platform's task state, written for this project: one run of a job, its progress and the
// custom data it reported.
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Status while the task runs; it ends as COMPLETED, STOPPED or FAILED. */
    public static final String RUNNING = "RUNNING";

    private String id;
    private String jobId;
    private String status = RUNNING;
    private int progress;
    private String desc;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return !RUNNING.equals(status);
    }

    /** Percent done, 0 to 100. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The last progress text. */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The custom data the task reported, as a JSON object. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
