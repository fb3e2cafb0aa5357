package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;

/**
 * What an export or import service gives back: the written file's URL, or the import's counts and
 * failed rows.
 */
public class DivisionBaseDataResult implements Serializable {

    /**
     * URL of the workbook written (the export, or the failed rows).
     */
    private String url;
    /**
     * Serialised with the result, but without its workbook, which is transient.
     */
    private DivisionBaseDataInput input;
    /**
     * The failed rows as JSON: {"row number": "reason"}, the row counted over all data sheets.
     */
    private String fail;
    /**
     * Rows that failed; their reasons are in fail.
     */
    private int failCount;
    /**
     * Rows imported without error.
     */
    private int successCount;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DivisionBaseDataInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataInput input) {
        this.input = input;
    }

    public String getFail() {
        return fail;
    }

    public void setFail(String fail) {
        this.fail = fail;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}
