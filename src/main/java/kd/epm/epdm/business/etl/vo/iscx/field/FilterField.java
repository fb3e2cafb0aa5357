/*
 * Holds one filter condition, filled either from a DynamicObject row by init or from JSON through
 * the Jackson property names. init copies most columns unchanged. When the row is flagged as a
 * variable, it makes sure the fixed value is a "<%...%>" placeholder, building one from the column
 * and comparison operator unless the stored value already starts with "<%".
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.epdm.common.enums.CompareTypeEnum;

/**
 * 过滤条件逻辑字段
 */
public class FilterField implements IField{

    private String id;

    @JsonProperty("filter_link")
    private String link;

    // 名称描述
    @JsonProperty("filter_label")
    private String label;

    // 过滤条件 固定值
    @JsonProperty("filter_value_fixed")
    private String valueFixed;

    // 过滤条件字段
    @JsonProperty("filter_column")
    private String column;

    // 过滤条件比较运算符
    @JsonProperty("filter_compare")
    private String compare;

    // 左括号
    @JsonProperty("filter_left_bracket")
    private String leftBracket;

    //右括号
    @JsonProperty("filter_right_bracket")
    private String rightBracket;

    @Override
    public FilterField init(DynamicObject src) {

        setId(src.getString("id"));
        setLink(src.getString("filter_link"));
        setLabel(src.getString("filter_label"));

        setColumn(src.getString("filter_column"));

        if (src.getBoolean("isvar")){
            // 参数情况
            if (!StringUtils.isEmpty(src.getString("filter_value_fixed")) && src.getString("filter_value_fixed").startsWith("<%")){
                setValueFixed(src.getString("filter_value_fixed"));
            }else {
                CompareTypeEnum compareTypeEnum = CompareTypeEnum.get(src.getString("filter_compare"));
                // With column "t.amt" and an enum constant named GT, this gives "t.amt_gt". After
                // dots are replaced it becomes "t_amt_gt", and finally "<%t_amt_gt%>".
                String variable = (src.getString("filter_column")+"_" + compareTypeEnum.name()).toLowerCase(Locale.ROOT);
                if (!StringUtils.isEmpty(variable)){

                    // Dots become underscores, so a qualified column still yields a single flat
                    // placeholder name.
                    variable = variable.replace(".", "_");
                }
                variable = "<%" + variable + "%>";
                setValueFixed(variable);
            }

        }else {
            // Rows that are not variables keep the stored value exactly, whether null, empty or a
            // literal.
            setValueFixed(src.getString("filter_value_fixed"));
        }

        setCompare(src.getString("filter_compare"));
        setLeftBracket(src.getString("filter_left_bracket"));
        setRightBracket(src.getString("filter_right_bracket"));
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValueFixed() {
        return valueFixed;
    }

    public void setValueFixed(String valueFixed) {
        this.valueFixed = valueFixed;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
