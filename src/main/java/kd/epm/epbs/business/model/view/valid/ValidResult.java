/*
 * Holds the outcome of a validation: a pass flag, an optional code and message, and per-key error
 * entries that are kept in insertion order, such as one entry per spreadsheet row. Adding an entry
 * or setting a message marks the result as failed, so callers can test isOk after collecting.
 * mergeErrorValidResult folds another result into this one and is used to combine the results of
 * several validators.
 */
package kd.epm.epbs.business.model.view.valid;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 维度的校验结果
 *
 * @param <T>
 */
public class ValidResult<T> {

    /**
     * Shared passing instance returned for every successful check, so callers should not add
     * entries to it.
     */
    public static final ValidResult<String> SUCCEED = new ValidResult<>();

    private boolean ok = true;

    private String errCode = "";

    private String errMsg;

    private Map<String, T> validResultMap = null;

    private List<T> validResultList = null;

    public ValidResult() {
    }

    public ValidResult(String errMsg) {
        this(false, errMsg);
    }

    /**
     * Both shorter constructors leave errCode null; only the no-argument constructor keeps the
     * empty default.
     */
    public ValidResult(boolean ok, String errMsg) {
        this(ok, null, errMsg);
    }

    public ValidResult(boolean ok, String errCode, String errMsg) {
        this.ok = ok;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public boolean ok() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Setting any message, even null, marks the result as failed.
     */
    public void setErrMsg(String errMsg) {
        this.setOk(false);
        this.errMsg = errMsg;
    }

    public Map<String, T> getValidResultMap() {
        if (this.validResultMap == null) {
            this.validResultMap = Maps.newLinkedHashMap();
        }
        return validResultMap;
    }

    /**
     * Row numbers become string keys, for example row 5 is stored under "5".
     */
    public void addValidResult(int key, T value) {
        this.addValidResult(String.valueOf(key), value);
    }

    public void addValidResult(String key, T value) {
        // An empty key adds nothing and leaves the pass flag unchanged.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        this.setOk(false);
        this.getValidResultMap().put(key, value);
    }

    /**
     * 只合并错误的校验提示信息
     *
     * @param valid
     */
    public void mergeErrorValidResult(ValidResult<?> valid) {
        if (valid == null) {
            return;
        }

        // The other result's message replaces this one, and entries whose keys already exist are
        // overwritten.
        this.setErrMsg(valid.getErrMsg());
        for (Map.Entry<String, ?> entry : valid.getValidResultMap().entrySet()) {
            this.addValidResult(entry.getKey(), (T) entry.getValue());
        }
    }

    public List<T> getValidResultList() {
        if (this.validResultList == null) {
            this.validResultList = Lists.newArrayList();
        }
        return validResultList;
    }

    public void setValidResultList(List<T> validResultList) {
        this.validResultList = validResultList;
    }

}
