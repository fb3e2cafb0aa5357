/*
 * Describes one source-to-target column mapping. init copies the column names, their descriptions,
 * the fixed value, the aggregation function and the number of a value conversion rule from a
 * DynamicObject row. initVcRule must run afterwards: it looks that number up in a map of rule
 * rows, builds the matching ValueConvertRule subtype, records its VcRuleType name, and fills the
 * rule through NodeUtil plus fields specific to its type. Jackson property names bind the finished
 * entry to JSON.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.flow.VcRuleType;
import kd.epm.epdm.business.etl.vo.iscx.node.ConstLookupTable;
import kd.epm.epdm.business.etl.vo.iscx.node.JavaRule;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptRule;
import kd.epm.epdm.business.etl.vo.iscx.node.SqlRule;
import kd.epm.epdm.business.etl.vo.iscx.node.ValueConvertRule;

/**
 * 数据映射
 */
public class MappingEntry implements IField{



    /**
     * Key into the rule map given to initVcRule; init takes it from the vc_rule column.
     */
    @JsonProperty("vc_number")
    private String vcNumber;

    /**
     * Remains null until initVcRule finds a rule whose type it handles.
     */
    @JsonProperty("vc_rule")
    private ValueConvertRule vcRule;

    // 聚合逻辑
    @JsonProperty("aggr_fn")
    private String aggrFn;

    // 映射固定值
    @JsonProperty("fixed_value")
    private String fixedValue;

    // 数据库字段(标识)
    @JsonProperty("tar_column")
    private String tarColumn;
    // 数据库字段(描述)
    @JsonProperty("tar_desc")
    private String tarDesc;
    // 数据源库字段(标识)
    @JsonProperty("src_column")
    private String srcColumn;
    // 数据源库字段(描述)
    @JsonProperty("src_desc")
    private String srcDesc;

    /**
     * VcRuleType name matching the rule that was built; null when no rule was built.
     */
    @JsonProperty("vc_rule_type")
    private String ruleType;

    @Override
    public MappingEntry init(DynamicObject src) {

        setTarColumn(src.getString("tar_column"));
        setTarDesc(src.getString("tar_desc"));

        setFixedValue(src.getString("fixed_value"));

        setSrcColumn(src.getString("src_column"));
        setSrcDesc(src.getString("src_desc"));

        setAggrFn(src.getString("aggr_fn"));
        setVcNumber(src.getString("vc_rule"));

        return this;
    }

    /**
     * Does nothing when the map lacks this number. For each handled type, the new rule is stored
     * before NodeUtil.setValueConvertRule is called with getVcRule(), so NodeUtil and the
     * type-specific setters after it work on the same instance.
     */
    public void initVcRule(DynamicObject taskParameter, Map<String, DynamicObject> vcRuleMap){
        String vcNumber = getVcNumber();
        if (vcRuleMap.containsKey(vcNumber)){
            DynamicObject vcRuleDy = vcRuleMap.get(vcNumber);
            String type = vcRuleDy.getString("type");
            // The rule row's type must not be null, because a switch on a null String throws
            // NullPointerException.
            switch (type){
                case "constant":
                    setRuleType(VcRuleType.ConstLookupTable.getName());
                    ConstLookupTable vcRule = new ConstLookupTable(CatalogEnum.DataMapping);
                    setVcRule(vcRule);
                    NodeUtil.setValueConvertRule(getVcRule(), taskParameter, vcRuleDy);
                    // 常量置换表
                    DynamicObjectCollection tlbs = vcRuleDy.getDynamicObjectCollection("constant_entity");
                    // The lookup tag is set only when the constant entity has rows; with none it
                    // is left unset here.
                    if (null != tlbs && !tlbs.isEmpty()){
                        StringBuilder tlb_tag = new StringBuilder();
                        for (DynamicObject tlbDy : tlbs) {
                            // The check is true before the first pair is appended, so pairs join
                            // with newlines: rows (A,1) and (B,2) give "A:1\nB:2". A first pair of
                            // just ":" (both values empty) is still shorter than two, so the next
                            // pair joins without a newline.
                            if (tlb_tag.length() < 2){
                                tlb_tag.append(tlbDy.getString("src")).append(':').append(tlbDy.getString("tar"));
                            }else {
                                tlb_tag.append("\n").append(tlbDy.getString("src")).append(':').append(tlbDy.getString("tar"));
                            }
                        }
                        vcRule.setTlbTag(tlb_tag.toString());
                    }
                    break;
                case "SQL":
                    setRuleType(VcRuleType.SQLRule.getName());
                    SqlRule sqlRule = new SqlRule(CatalogEnum.DataMapping);
                    setVcRule(sqlRule);
                    NodeUtil.setValueConvertRule(getVcRule(), taskParameter, vcRuleDy);
                    // For SQL rules, script_tag holds the statement text and script holds its
                    // title; script rules below read the same two columns.
                    sqlRule.setSql(vcRuleDy.getString("script_tag"));
                    // 名称
                    sqlRule.setSqlTitle(vcRuleDy.getString("script"));
                    break;
                case "script":
                    setRuleType(VcRuleType.ScriptRule.getName());
                    ScriptRule scriptRule = new ScriptRule(CatalogEnum.DataMapping);
                    setVcRule(scriptRule);
                    NodeUtil.setValueConvertRule(getVcRule(), taskParameter, vcRuleDy);
                    scriptRule.setScript(vcRuleDy.getString("script_tag"));
                    // 名称
                    scriptRule.setScriptTitle(vcRuleDy.getString("script"));
                    break;
                case "java":
                    setRuleType(VcRuleType.JavaRule.getName());
                    JavaRule javaRule = new JavaRule(CatalogEnum.DataMapping);
                    setVcRule(javaRule);
                    NodeUtil.setValueConvertRule(getVcRule(), taskParameter, vcRuleDy);
                    // Java rules take only the class name beyond the common settings.
                    javaRule.setClassName(vcRuleDy.getString("class_name"));
                    break;
                // Key and comb rules, like unknown types, build no rule and leave vcRule and
                // ruleType unset.
                case "key":
                    // 主键映射规则

                    break;
                case "comb":

                    break;
                default:
            }
        }
    }

    public String getVcNumber() {
        return vcNumber;
    }

    public void setVcNumber(String vcNumber) {
        this.vcNumber = vcNumber;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public ValueConvertRule getVcRule() {
        return vcRule;
    }

    public void setVcRule(ValueConvertRule vcRule) {
        this.vcRule = vcRule;
    }

    public String getAggrFn() {
        return aggrFn;
    }

    public void setAggrFn(String aggrFn) {
        this.aggrFn = aggrFn;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public String getTarColumn() {
        return tarColumn;
    }

    public void setTarColumn(String tarColumn) {
        this.tarColumn = tarColumn;
    }

    public String getTarDesc() {
        return tarDesc;
    }

    public void setTarDesc(String tarDesc) {
        this.tarDesc = tarDesc;
    }

    public String getSrcColumn() {
        return srcColumn;
    }

    public void setSrcColumn(String srcColumn) {
        this.srcColumn = srcColumn;
    }

    public String getSrcDesc() {
        return srcDesc;
    }

    public void setSrcDesc(String srcDesc) {
        this.srcDesc = srcDesc;
    }
}
