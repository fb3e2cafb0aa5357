/*
 * Holds one page of trace query output: the records, the token for the following page, and an
 * error text that is set instead of the other two when the query failed.
 */
package kd.epm.epbs.business.log.olap;

import java.util.List;

public class OlapTraceResult {

    private List<TransactionTraceInfo> infoList;
    private String nextToken;
    private String error;

    public List<TransactionTraceInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<TransactionTraceInfo> infoList) {
        this.infoList = infoList;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
