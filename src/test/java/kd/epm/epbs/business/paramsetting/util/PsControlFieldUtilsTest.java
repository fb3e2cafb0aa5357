/*
 * Checks that parameter form controls parsed from JSON become layout items, entity properties and
 * edits, and that a shown parameter row renders as text. The JSON form holds a control of type 14
 * that builds combo fields and a control of type 9 that maps to DATERANGE. Each control is parsed
 * once and then fed to createFieldAp, createFieldProp and createFieldEdit.
 */
package kd.epm.epbs.business.paramsetting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;

class PsControlFieldUtilsTest {
    /**
     * Level carries two combo items with the values 1 and 2, while Period has no styles.
     */
    private static final String FORM = "{\"formId\":\"f1\",\"controls\":["
            + "{\"type\":14,\"number\":\"Level\",\"name\":{\"zh_CN\":\"级别\"},\"styles\":{\"comboxItems\":["
            + "{\"value\":\"1\",\"title\":{\"zh_CN\":\"一级\"}},{\"value\":\"2\",\"title\":{\"zh_CN\":\"二级\"}}]}},"
            + "{\"type\":9,\"number\":\"Period\"}]}";

    @Test
    void comboControlBecomesFieldPropertyAndEdit() {
        ParamSetFormModel form = PsControlFieldUtils.castJson2Form(FORM);
        assertEquals("f1", form.getFormId());
        ParamSetControl combo = form.getControls().get(0);

        FieldAp ap = PsControlFieldUtils.createFieldAp(combo);
        // Keys are the control number in lower case, so Level becomes level.
        assertEquals("level", ap.getKey());
        ComboField field = assertInstanceOf(ComboField.class, ap.getField());
        assertEquals("2", field.getItems().get(1).getValue());

        MainEntityType type = new MainEntityType("dynamic");
        PsControlFieldUtils.createFieldProp(combo, type);
        ComboProp prop = assertInstanceOf(ComboProp.class, type.getProperty("level"));
        // The combo property built from the control is expected to be must-input.
        assertTrue(prop.isMustInput());
        assertEquals("二级", prop.getComboItems().get(1).getName().getLocaleValue());
        // The stored values 2,1 are shown by their item titles, and the output follows item order
        // rather than the input order.
        assertEquals("一级,二级", ParamSettingUtils.formatPropString("2,1", prop));

        // The supplier passed here returns null, and the edit is still built with the lowercased
        // key.
        FieldEdit edit = PsControlFieldUtils.createFieldEdit(combo, () -> null);
        assertInstanceOf(ComboEdit.class, edit);
        assertEquals("level", edit.getFieldKey());
    }

    @Test
    void dateRangeControlBecomesTwoRelatedDates() {
        ParamSetControl range = PsControlFieldUtils.castJson2Form(FORM).getControls().get(1);
        assertEquals(PsControlTypeEnum.DATERANGE, PsControlTypeEnum.getEnumByIndex(range.getType()));
        MainEntityType type = new MainEntityType("dynamic");
        PsControlFieldUtils.createFieldProp(range, type);
        // The range becomes date properties keyed period_startdate and period_enddate, and the
        // start property points at the end one.
        DateProp start = assertInstanceOf(DateProp.class, type.getProperty("period_startdate"));
        assertEquals("period_enddate", start.getRelateDateTimeRange());
        DateRangeEdit edit = assertInstanceOf(DateRangeEdit.class, PsControlFieldUtils.createFieldEdit(range, () -> null));
        assertEquals("period_enddate", edit.getEndDateFieldKey());
    }

    @Test
    void shownParameterIsRenderedByItsType() {
        // The row type gets plain properties under the exact names that convertShowParam reads,
        // including the dotted entryentity.params.
        DynamicObjectType rowType = new DynamicObjectType("row");
        for (String name : List.of("isshow", "type", "defaultparams", "entryentity.params")) {
            rowType.addProperty(new DynamicSimpleProperty(name, Object.class));
        }
        DynamicObject row = new DynamicObject(rowType);
        row.set("isshow", true);
        // Type 0 with a stored value of 1 renders 是, a null stored value renders 否, and a row not
        // marked as shown renders an empty string.
        row.set("type", "0");
        row.set("defaultparams", "0");
        row.set("entryentity.params", "1");
        assertEquals("是", ParamSettingUtils.convertShowParam(row));
        row.set("entryentity.params", null);
        assertEquals("否", ParamSettingUtils.convertShowParam(row));
        row.set("isshow", false);
        assertEquals("", ParamSettingUtils.convertShowParam(row));
    }
}
