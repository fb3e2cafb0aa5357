/*
 * Turns spreadsheet import rows into MemberExcelVO objects and then into DynamicObject member
 * records, using the shared IMemberContext for view, model, dimension, user and time. The calls
 * run in order: toMember builds a value object from a row, MemberExcelVO.checkAddNewOrUpdate
 * (which calls checkUpdate here) marks it as new or changed, and then toMemberObject fills either
 * a fresh record or one taken from the update map. Subclasses can replace single steps through the
 * protected hooks getObject, dealBasePropInfo, dealAddNewBasePropInfo, dealCustomProperty and
 * createExcelVo.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.IMemberContext;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.common.enums.DataTypeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;

public class MemberVoUtils {

    private final IMemberContext context;

    protected IMemberContext getContext() {
        return context;
    }

    public MemberVoUtils(IMemberContext context) {
        this.context = context;
    }

    public String getFields() {
        String fields = "id,number,name,longnumber,shownumber,aggoprt,sourcetype,datatype,isleaf,level,"
                + "dseq,description,modifier,modifytime,parent.id,shortname,member,enable,dimension";
        if (getContext().hasCustomProperty()) {
        }
        return fields;
    }

    /**
     * Reads fixed zero-based columns: 0 number, 1 name, 2 parent number, 3 short name, 4
     * aggregation text and 5 description. A null row yields null, and a missing short name or
     * description becomes an empty string.
     */
    public MemberExcelVO toMember(int index, Map<Integer, String> rowData) {
        if (rowData == null) {
            return null;
        }
        MemberExcelVO member = createExcelVo();
        member.setRowIndex(index);
        member.setNumber(rowData.get(0));
        member.setName(rowData.get(1));
        member.setParentNumber(rowData.get(2));
        String shortName = rowData.get(3);
        member.setShortName(shortName == null ? "" : shortName);
        // Aggregation text is parsed only for a SaveMemberContext; in any other context the
        // aggregation stays null.
        if (getContext() instanceof SaveMemberContext) {
            member.transAggoprt(rowData.get(4));
        }
        String description = rowData.get(5);
        member.setDescription(description == null ? "" : description);
        member.setViewId(getContext().getViewId());
        return member;
    }

    public MemberExcelVO createExcelVo() {
        return new MemberExcelVO();
    }

    /**
     * True when the name, the description, the short name in the current language, the aggregation
     * value or a custom property differs from the stored member; Objects.equals counts two nulls
     * as equal.
     */
    public boolean checkUpdate(MemberExcelVO excelVO, MemberBean current) {
        return !Objects.equals(excelVO.getName(), current.getName()) ||
                !Objects.equals(excelVO.getDescription(), current.getDesc()) ||
                !Objects.equals(excelVO.getLocaleShortName(),
                        current.getBaseMemberBean().getShortName()) ||
                !Objects.equals(excelVO.getAggoprt(), current.getAggoprt().getValue()) ||
                checkCustomProperty(excelVO, current);
    }

    private Boolean customProperty = null;

    /**
     * Sets the cached flag in customProperty on the first call and returns the cached value after
     * that.
     */
    protected boolean hasCustomProperty() {
        if (customProperty == null) {
            customProperty = false;
        }
        return customProperty;
    }

    protected boolean checkCustomProperty(MemberExcelVO excelVO, MemberBean current) {
        if (!hasCustomProperty()) {
            return false;
        }
        return false;
    }

    /**
     * Returns null for rows that are neither new nor changed, so checkAddNewOrUpdate must run
     * first or every row is skipped. New rows get a generated global id if none is set, the model
     * and view scoping fields, a creator, the file-import source type, a parent and a sequence.
     * Both paths then refresh level, long number, modifier, time, description, short name, enable
     * (stored as "1" or "0") and the leaf flag.
     */
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        if (!excelVO.isAddNew() && !excelVO.isUpdate()) {
            return null;
        }
        DynamicObject object = getObject(excelVO, updateObjects);

        dealBasePropInfo(excelVO, object);

        if (excelVO.isUpdate()) {
            object.set("id", excelVO.getId());
        } else {
            // The generated id is also stored on excelVO, so the value object and the record carry
            // the same id.
            if (IDUtils.isNull(excelVO.getId())) {
                excelVO.setId(DBServiceHelper.genGlobalLongId());
            }
            object.set("id", excelVO.getId());
            dealAddNewBasePropInfo(excelVO, object);
            object.set("creator", getContext().getUserId());
            object.set("createtime", getContext().getTime());
            object.set("sourcetype", MemberSourceTypeEnum.FILEIMPORT.getValue());
            object.set("reftype", "0");
            object.set("datatype", DataTypeEnum.DEFAULT.getCode());
            object.set("dseq", excelVO.getSeq());
            object.set("parent", excelVO.getParentId());
        }
        object.set("level", excelVO.getLevel());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("modifier", getContext().getUserId());
        object.set("modifytime", getContext().getTime());
        object.set("description", excelVO.getDescription());
        object.set("shortname", excelVO.getShortName());
        object.set("enable", excelVO.isEnable() ? "1" : "0");
        object.set("isleaf", excelVO.isLeaf());

        dealCustomProperty(excelVO, object);

        return object;
    }

    /**
     * For updates, updateObjects must hold an entry under the member id, because the caller writes
     * to the returned object without a null check. New rows get an empty object of the context's
     * member model.
     */
    protected DynamicObject getObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        return excelVO.isUpdate() ? updateObjects.get(excelVO.getId()) :
                DynamicObjectUtils.newDynamicObject(getContext().getMemberModel());
    }

    protected void dealAddNewBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        object.set("model", getContext().getModel().getId());
        object.set("dimension", getContext().getDimensionId());
        object.set("view", getContext().getViewId());
        object.set("viewgp", getContext().getView().getGroupId());
        object.set("number", excelVO.getNumber());
    }

    protected void dealBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        object.set("name", excelVO.getName());
        object.set("shortname", excelVO.getShortName());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("shownumber", excelVO.getNumber());
        object.set("aggoprt", excelVO.getAggoprt());
        object.set("modifier", getContext().getUserId());
    }

    /**
     * Called last in toMemberObject, after all standard fields are set, so an override can add
     * extra properties.
     */
    protected void dealCustomProperty(MemberExcelVO excelVO, DynamicObject object) {
    }
}
