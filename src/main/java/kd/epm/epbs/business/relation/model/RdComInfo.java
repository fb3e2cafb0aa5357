/*
 * Holds the model id and one business-model key (id or number) for a relation query or save, and
 * lazily resolves the relation model bean that field lookup, type mapping and required-field lists
 * all read from. Subclasses add query- or save-specific state on top of this. Filters passed in
 * are built on field numbers, which toEPDMFilter rewrites into converted field names.
 */
package kd.epm.epbs.business.relation.model;

import java.util.List;
import java.util.Locale;

import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.model.bean.relation.FieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.lang3.StringUtils;

public class RdComInfo {

    private Long modelId;
    private String bizModelNumber;
    private Long bizModelId;
    private RelationModelBean relationModelBean;
    private EPDMFilter customFilter;

    public RdComInfo(Long modelId,String bizModelNumber) {
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
    }

    public RdComInfo(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * appId
     */
    public String getAppId() {
        // Lower-cases with the English locale so the result does not depend on the JVM's default
        // locale.
        return ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Resolves the bean once and caches it, preferring the id when IDUtils treats it as set and
     * otherwise using a non-empty number. With neither key usable the field stays null, the lookup
     * runs again on the next call, and the dependent getters return null or 0.
     */
    public RelationModelBean getRelationModelBean() {
        if (null == this.relationModelBean) {
            if(IDUtils.isNotNull(bizModelId)){
                this.relationModelBean = RelationModelBeanProvider.getRelationModelBeanById(getModelId(), this.bizModelId);
            }else if(StringUtils.isNotEmpty(bizModelNumber)){
                this.relationModelBean = RelationModelBeanProvider.getRelationModelBeanByNum(getModelId(), this.bizModelNumber);
            }
        }
        return this.relationModelBean;
    }

    public Long getDataModelId() {
        RelationModelBean bean = getRelationModelBean();
        // Falls back to 0 rather than null when no bean resolves.
        return null != bean ? bean.getBizDataModelId() : 0L;
    }

    /**
     * 获取对应字段
     *
     * @param fieldNumber 字段编码
     * @return FieldBean FieldBean
     */
    public FieldBean getFieldBean(final String fieldNumber) {
        RelationModelBean bean = this.getRelationModelBean();
        return null != bean ? bean.getFieldBeanMap().get(fieldNumber) : null;
    }

    public BizModelErTypeEnum getFieldType(final String fieldNumber) {
        return this.getFieldType(this.getFieldBean(fieldNumber));
    }

    /**
     * MODEL and DIMLIB relation fields are treated as STRING whatever their stored data type; any
     * other field maps its data type through BizModelErTypeEnum. A null field gives a null type,
     * which RdRow.getValueByType takes as a signal to return the raw value.
     */
    public BizModelErTypeEnum getFieldType(final FieldBean fieldBean) {
        if (null == fieldBean) {
            return null;
        }
        BizModelErTypeEnum typeEnum;
        if ((RelationTypeEnum.MODEL == fieldBean.getTypeEnum()) || (RelationTypeEnum.DIMLIB == fieldBean.getTypeEnum())) {
            typeEnum = BizModelErTypeEnum.STRING;
        } else {
            typeEnum = BizModelErTypeEnum.getBizModelErTypeEnum(fieldBean.getDataType());
        }
        return typeEnum;
    }

    /**
     * Null, not an empty list, when no bean resolves.
     */
    public List<String> getMustInputFields(){
        RelationModelBean bean = this.getRelationModelBean();
        return null != bean ?  bean.getMustInputFields() : null;
    }

    public void setCustomFilter(EPDMFilter customFilter) {
        this.customFilter = customFilter;
    }

    public EPDMFilter getCustomFilter() {
        return customFilter;
    }

    /**
     * Builds a new filter tree with the same shape, converting the field of each node and
     * recursing into every and/or child. For example, a and (b or c) becomes a' and (b' or c').
     * Null or empty child lists are skipped.
     */
    public EPDMFilter toEPDMFilter(EPDMFilter epf){
        String field = this.convertNumber(epf.getField());
        EPDMFilter filter = new EPDMFilter(field, epf.getQcp(), epf.getValue());
        if( null != epf.getAnd() && !epf.getAnd().isEmpty()){
            for (EPDMFilter f : epf.getAnd()) {
                filter.and(toEPDMFilter(f));
            }
        }
        if( null != epf.getOr() && !epf.getOr().isEmpty()){
            for (EPDMFilter f : epf.getOr()) {
                filter.or(toEPDMFilter(f));
            }
        }
        return filter;
    }

    /**
     *  转换字段名称
     * @param number 字段
     * @return 字段名称
     */
    public String convertNumber(String number){
        return BizModelErInitHelper.convertFieldName(number);
    }


}
