package kd.epm.epbs.common.model.bean;

/**
 * A model (体系) as stored in epbs_model.
 */
public class ModelBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**
     * Besides BaseBean's fields, only these two; both stay null until set.
     */
    private String showNumber;
    private String srcAppNum;

    /** The number shown to users. */
    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    /** Number of the app the model was created in, e.g. "eb" or "cm". */
    public String getSrcAppNum() {
        return srcAppNum;
    }

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }
}
