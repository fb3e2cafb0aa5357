/*
 * Immutable holder for the dimension, view, member and exclusion-range numbers plus the model id
 * that together identify a member reference; every field is set once in the constructor and read
 * through getters.
 */
package kd.epm.epbs.business.rules.support.vo;

/**
 * 成员参数
 *
 */
public class MemberParam {
    private final String dimNumber; // 维度number
    private final String viewNumber; // 视图number
    private final String memberNumber; // 成员number
    private final String rangeNumber; // 排除成员范围：memberRange
    private final Long modelId;
    private final boolean customProperty;

    public MemberParam(String dimNumber, String viewNumber, String memberNumber, String rangeNumber, Long modelId, String type) {
        this.dimNumber = dimNumber;
        this.viewNumber = viewNumber;
        this.memberNumber = memberNumber;
        this.rangeNumber = rangeNumber;
        this.modelId = modelId;
        // The type string is reduced to one flag: true only when it equals "2"; any other value,
        // including null, gives false because equals is called on the literal.
        this.customProperty = "2".equals(type);
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getRangeNumber() {
        return rangeNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean isCustomProperty() {
        return customProperty;
    }
}
