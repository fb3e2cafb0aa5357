/*
 * Result object of BizModelErInitHelper.initErBase, holding either the table name and refreshed
 * column numbers or an error message with comma-separated failing numbers or field names.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class ModelErResponse implements Serializable {

    private String errorNumbers;
    private String tableName;
    private MultiLangEnumBridge errorMsg;

    /**
     * Starts as an empty list so saveDb can add to it directly; setRefreshCols replaces the list
     * rather than copying it.
     */
    private List<String> refreshCols = new ArrayList<>();

    public List<String> getRefreshCols() {
        return refreshCols;
    }

    public void setRefreshCols(List<String> refreshCols) {
        this.refreshCols = refreshCols;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public MultiLangEnumBridge getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(MultiLangEnumBridge errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorNumbers() {
        return errorNumbers;
    }

    public void setErrorNumbers(String errorNumbers) {
        this.errorNumbers = errorNumbers;
    }
}
