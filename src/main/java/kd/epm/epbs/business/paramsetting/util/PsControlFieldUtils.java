/*
 * Turns ParamSetControl descriptions into the three pieces of a dynamic form: layout items with
 * Field metadata, runtime properties on a MainEntityType, and FieldEdit controls bound to an
 * IFormView. All three take their key from the control number lowercased with Locale.ROOT, so the
 * property, field and editor built from one control meet under the same key. Range types use
 * matching suffixes (_startdate/_enddate, _starttime/_endtime) in createFieldProp and
 * createFieldEdit, so the range editor finds its two properties. fillStyle applies the control's
 * styles map to any target. The JSON helpers log conversion failures and return null instead of
 * throwing.
 */
package kd.epm.epbs.business.paramsetting.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.JSONUtils;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.common.util.ReflectUtils;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * Description: 动态表单工具类
 */
public class PsControlFieldUtils {
    /**
     * Shared by every method here: failures are logged and swallowed, and the method returns null
     * or a fallback value.
     */
    private static final Log LOG = LogFactory.getLog(PsControlFieldUtils.class);

    /**
     * 控件转换成控件AP
     */
    public static FieldAp createFieldAp(ParamSetControl paramSetControl) {
        // Key and field id are the lowercased number, e.g. "MyParam" becomes "myparam", which is
        // the same key createField gives the nested Field. Titles sit above the input ("v"), and
        // update events fire when the value changes.
        FieldAp f7Field = new FieldAp();
        f7Field.setName(paramSetControl.getNameWithDefault());
        f7Field.setFieldId(paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT));
        f7Field.setKey(paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT));
        f7Field.setLabelDirection("v");
        f7Field.setShowTitle(true);
        Field field = PsControlFieldUtils.createField(paramSetControl);
        f7Field.setField(field);
        f7Field.setFireUpdEvt(true);
        return f7Field;
    }

    /**
     * 创建Field字段
     */
    public static Field createField(ParamSetControl paramSetControl) {
        // The numeric type picks the enum constant, and that constant builds the concrete Field
        // subtype that fillStyle then configures.
        PsControlTypeEnum psControlTypeEnum = PsControlTypeEnum.getEnumByIndex(paramSetControl.getType());
        Field field = psControlTypeEnum.createField();
        fillStyle(field, paramSetControl);
        // Id and key are set after fillStyle, so a style entry named "id" or "key" applied by
        // reflection is overwritten here and cannot break the key match with the FieldAp.
        field.setId(paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT));
        field.setKey(paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT));
        return field;
    }

    /**
     * json转换成paramSetControl
     */
    public static ParamSetControl castJson2Control(String val) {
        // Returns null when the JSON cannot be parsed, so callers must check for null before use.
        try {
            return JSONUtils.cast(val, ParamSetControl.class);
        } catch (IOException e) {
            LOG.error("method failed", e);
        }
        return null;
    }

    /**
     * json转换成ParamSetFormModel
     */
    public static ParamSetFormModel castJson2Form(String val) {
        // Same contract as castJson2Control: null on an IOException.
        try {
            return JSONUtils.cast(val, ParamSetFormModel.class);
        } catch (IOException e) {
            LOG.error("method failed", e);
        }
        return null;
    }

    /**
     * 对象转换成json
     */
    public static String toJsonString(Object t) {
        // Null means serialization failed; the exception is only logged.
        try {
            return JSONUtils.toString(t);
        } catch (IOException e) {
            LOG.error("method failed", e);
        }
        return null;
    }


    /**
     * Nothing is applied when the styles map is null or empty. Otherwise each entry is applied in
     * the map's iteration order, and a failing entry does not stop the entries after it.
     */
    private static void fillStyle(Object obj, ParamSetControl paramSetControl) {
        if (paramSetControl.getStyles() == null || paramSetControl.getStyles().isEmpty()) {
            return;
        }
        paramSetControl.getStyles().forEach((fieldKey, v) -> {
            // Combo items are turned into items only for a runtime ComboProp or a metadata
            // ComboField. For any other target, "comboxItems" is skipped without reaching the
            // reflective branch.
            if ("comboxItems".equals(fieldKey)) {
                if (obj instanceof ComboProp) {
                    // Each item map must hold a String under "value" and a locale-to-text map
                    // under "title". For example {value:"A", title:{zh_CN:"甲"}} becomes a
                    // ValueMapItem with value "A".
                    List<ValueMapItem> comboItems = ((List<Map>) v).stream().map(e -> new ValueMapItem(null, (String) e.get("value"), LocaleString.fromMap((Map<String, String>) e.get("title")))).collect(Collectors.toList());
                    // Radio groups switch off combo value checking. This runs after
                    // createFieldProp's RADIOGROUP case sets the check to true, so for radio
                    // groups the final state is false.
                    if (PsControlTypeEnum.RADIOGROUP.getIndex() == paramSetControl.getType()) {
                        ((ComboProp) obj).setComboValueCheck(false);
                    }
                    ((ComboProp) obj).setComboItems(comboItems);
                } else if (obj instanceof ComboField) {
                    // ComboItems are numbered 0, 1, 2… in list order. A missing "value" key
                    // becomes an empty string.
                    List<ComboItem> list = new ArrayList<>(10);
                    int i = 0;
                    for (Map<String, Object> item : (List<Map<String, Object>>) v) {
                        list.add(new ComboItem(i++, LocaleString.fromMap((Map<String, String>) item.get("title")), item.getOrDefault("value","").toString()));
                    }
                    if (PsControlTypeEnum.RADIOGROUP.getIndex() == paramSetControl.getType()) {
                        ((ComboField) obj).setComboValueCheck(false);
                    }
                    ((ComboField) obj).setItems(list);
                }
            } else if ("baseEntityId".equals(fieldKey) && obj instanceof BasedataField) {
                ((BasedataField) obj).setBaseEntityNumber(v.toString());
            } else {
                // 其余样式按同名setter反射赋值
                try {
                    // The style key is turned into a setter name, e.g. "maxLength" becomes
                    // setMaxLength(v). A missing setter, a wrong argument type, or an empty key
                    // (charAt fails inside the try) is logged, and that entry is skipped.
                    // "baseEntityId" on a target that is not a BasedataField, such as
                    // BasedataProp, also lands here as setBaseEntityId.
                    MethodUtils.invokeMethod(obj, "set" + Character.toUpperCase(fieldKey.charAt(0)) + fieldKey.substring(1), v);
                } catch (Exception e) {
                    LOG.error("method failed", e);
                }
            }
        });
    }


    /**
     * 创建动单表单字段属性
     */
    public static void createFieldProp(ParamSetControl control, MainEntityType newMainType) {
        // Simple types only choose o and break to the shared tail at the end. Types that need
        // extra or paired properties register everything themselves and return early, so they skip
        // the tail and its mustInput(true).
        FieldProp o = null;
        String fieldKey = control.getNumberWithDefault().toLowerCase(Locale.ROOT);
        PsControlTypeEnum enumByIndex = PsControlTypeEnum.getEnumByIndex(control.getType());
        switch (enumByIndex) {
            case TEXT:
            case TELEPHONE:
            case EMAIL:
                // Telephone and email values are stored as plain text; only their editors differ
                // in createFieldEdit.
                o = new TextProp();
                break;
            case TEXTAREA:
                o = new TextAreaProp();
                break;
            case MULILANGTEXT:
                // A multilingual field needs a per-locale TextProp with the same name, registered
                // on the locale type and linked through the main type's locale property. The
                // field's value then resolves by language.
                MuliLangTextProp muliLangTextProp = new MuliLangTextProp();
                TextProp textProp = new TextProp();
                textProp.setName(fieldKey);
                textProp.setDbIgnore(true);
                DynamicObjectType orCreateLocaleType = newMainType.getOrCreateLocaleType();
                orCreateLocaleType.registerSimpleProperty(textProp);
                muliLangTextProp.setDbIgnore(true);
                muliLangTextProp.setName(fieldKey);
                muliLangTextProp.setLocaleProperty(newMainType.getLocaleProperty(), textProp);
                o = muliLangTextProp;
                break;
            case INT:
                o = new IntegerProp();
                break;
            case DECIMAL:
                o = new DecimalProp();
                break;
            case BIGINT:
                o = new BigIntProp();
                break;
            case DATE:
                // Date, datetime and time properties go through createProp, which also applies the
                // styles.
                newMainType.addProperty(createProp(fieldKey, DateProp.class, control));
                return;
            case DATERANGE:
                // The suffixes here must match the keys DateRangeEdit is given in createFieldEdit.
                // Each end names the other as its range partner, e.g. key "period" gives
                // "period_startdate" paired with "period_enddate".
                DateProp st = (DateProp) createProp(fieldKey + "_startdate", DateProp.class, control);
                DateProp end = (DateProp) createProp(fieldKey + "_enddate", DateProp.class, control);
                st.setRelateDateTimeRange(end.getName());
                end.setRelateDateTimeRange(st.getName());
                newMainType.addProperty(st);
                newMainType.addProperty(end);
                return;
            case DATETIME:
                newMainType.addProperty(createProp(fieldKey, DateTimeProp.class, control));
                return;
            case TIME:
                newMainType.addProperty(createProp(fieldKey, TimeProp.class, control));
                return;
            case TIMERANGE:
                // Same pairing as the date range, with _starttime/_endtime, which match the keys
                // TimeRangeEdit is given in createFieldEdit.
                TimeProp stime = (TimeProp) createProp(fieldKey + "_starttime", TimeProp.class, control);
                TimeProp endtime = (TimeProp) createProp(fieldKey + "_endtime", TimeProp.class, control);
                stime.setRelateTimeRange(endtime.getName());
                endtime.setRelateTimeRange(stime.getName());
                newMainType.addProperty(stime);
                newMainType.addProperty(endtime);
                return;
            case CHECKBOX:
                o = new BooleanProp();
                break;
            case RADIOGROUP:
                ComboProp comob = new ComboProp();
                // The radio group is a combo property that acts as a group control. Besides it,
                // one hidden BooleanProp per item is added below.
                comob.setGroupControl(true);
                comob.setComboValueCheck(true);
                comob.setDbIgnore(true);
                comob.setName(fieldKey);
                comob.setDisplayName(control.getNameWithDefault());
                PsControlFieldUtils.fillStyle(comob, control);
                // Set after fillStyle, so no style entry can make the radio group required.
                comob.setMustInput(false);
                newMainType.addProperty(comob);
                // Each item adds a boolean named key_radio_value, e.g. key "pay" with item value
                // "A" gives "pay_radio_A", labelled with the item title. Null styles or no
                // "comboxItems" add no booleans.
                if (control.getStyles() != null) {
                    ((List<Map>)(control.getStyles().getOrDefault("comboxItems", new ArrayList<>()))).forEach((Consumer<Map>) e -> {
                        BooleanProp booleanProp = new BooleanProp();
                        booleanProp.setDbIgnore(true);
                        booleanProp.setName(fieldKey + "_radio_" + e.get("value"));
                        booleanProp.setDisplayName(LocaleString.fromMap((Map<String, String>) e.get("title")));
                        newMainType.addProperty(booleanProp);
                    });
                }
                return;
            case RADIO:
                o = new BooleanProp();
                break;
            case COMBO:
                o = new ComboProp();
                break;
            case MULCOMBO:
                o = new MulComboProp();
                break;
            case USER:
                // The user reference takes its complex type from the prop's base entity id. A
                // companion simple property "<key>_id" holds the referenced id, and it is added
                // before the complex property is registered.
                UserProp userprop = new UserProp();
                userprop.setDbIgnore(true);
                userprop.setName(control.getNumberWithDefault().toLowerCase(Locale.ROOT));
                userprop.setDisplayName(control.getNameWithDefault());
                userprop.setAlias("");
                userprop.setComplexType(EntityMetadataCache.getDataEntityType(userprop.getBaseEntityId()));
                DynamicSimpleProperty iduserprop = userprop.createRefIDProp();
                iduserprop.setName(userprop.getName() + "_id");
                iduserprop.setDbIgnore(true);
                userprop.setRefIdProp(iduserprop);
                userprop.setRefIdPropName(iduserprop.getName());
                newMainType.addProperty(iduserprop);
                newMainType.registerComplexProperty(userprop);
                return;
            case BASEDATA:
                // fillStyle must run before the next statement: the "baseEntityId" style sets, via
                // the reflective setter, the entity id that getBaseEntityId() reads there.
                BasedataProp prop = new BasedataProp();
                prop.setDbIgnore(true);
                prop.setName(control.getNumberWithDefault().toLowerCase(Locale.ROOT));
                prop.setDisplayName(control.getNameWithDefault());
                prop.setAlias("");
                fillStyle(prop, control);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()));
                DynamicSimpleProperty idprop = prop.createRefIDProp();
                idprop.setName(prop.getName() + "_id");
                idprop.setDbIgnore(true);
                prop.setRefIdProp(idprop);
                prop.setRefIdPropName(idprop.getName());
                newMainType.addProperty(idprop);
                newMainType.registerComplexProperty(prop);
                return;
            case MULBASEDATA:
                // A multi-select base data field stores its selections in an entry type named
                // after the field key. That type copies the base entity's alias, is ignored by the
                // database when the alias is blank, and takes the route key only when an alias
                // exists.
                String baseEntityId = control.getStyles().getOrDefault("baseEntityId", "").toString();
                DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(baseEntityId);
                DynamicObjectType multiSelcType = new DynamicObjectType(fieldKey);
                multiSelcType.setAlias(originalType.getAlias());
                multiSelcType.setDbIgnore(StringUtils.isBlank(originalType.getAlias()));
                multiSelcType.setDBRouteKey(StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
                multiSelcType.setExtendName(baseEntityId);
                PsControlFieldUtils.registerProperties(multiSelcType, baseEntityId);
                // The entry rows are built by registerProperties; "name" is the property shown for
                // each selected row.
                MulBasedataProp prop2 = new MulBasedataProp(fieldKey, multiSelcType);
                prop2.setDbIgnore(true);
                prop2.setDisplayProp("name");
                prop2.setName(control.getNumberWithDefault().toLowerCase(Locale.ROOT));
                prop2.setDisplayName(control.getNameWithDefault());
                PsControlFieldUtils.fillStyle(prop2, control);
                newMainType.addProperty(prop2);
                return;
            default:
                break;
        }
        if (o != null) {
            // Shared tail for simple types: required by default, but mustInput(true) is set before
            // fillStyle, so a "mustInput" style entry can still clear it.
            o.setDbIgnore(true);
            o.setName(fieldKey);
            o.setDisplayName(control.getNameWithDefault());
            o.setMustInput(true);
            PsControlFieldUtils.fillStyle(o, control);
            newMainType.addProperty(o);
        }
    }

    /**
     * Defines the rows of a multi-select entry: a long primary key "pkid" (alias "Fpkid") and a
     * reference "fbasedataid" to basedataEntity, shown as "name,number". The reference itself is
     * database-ignored, while its id property "fbasedataid_id" shares the FBasedataId alias, so
     * the id is what maps to a column.
     */
    public static void registerProperties(DynamicObjectType type, String basedataEntity) {
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);
        BasedataProp baseProp = new BasedataProp();
        baseProp.setBaseEntityId(basedataEntity);
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        baseProp.setDisplayProp("name,number");
        LongProp idprop = new LongProp();
        idprop.setName("fbasedataid_id");
        idprop.setAlias("FBasedataId");
        baseProp.setRefIdProp(idprop);
        baseProp.setRefIdPropName(idprop.getName());
        type.addProperty(baseProp);
        type.addProperty(idprop);
    }

    /**
     * Instantiates the property class through its public no-arg constructor, then names it, marks
     * it database-ignored, labels it and applies the styles. On any failure it logs and returns a
     * bare DynamicProperty with none of these settings.
     */
    private static DynamicProperty createProp(String fieldKey, Class<? extends DynamicProperty> clazz, ParamSetControl control) {
        try {
            DynamicProperty o = clazz.getConstructor().newInstance();
            o.setName(fieldKey);
            o.setDbIgnore(true);
            o.setDisplayName(control.getNameWithDefault());
            PsControlFieldUtils.fillStyle(o, control);
            return o;
        } catch (Exception e) {
            LOG.error("method failed", e);
        }
        return new DynamicProperty();
    }

    /**
     * 创建动态表单控件
     */
    public static FieldEdit createFieldEdit(ParamSetControl paramSetControl, IFormView formView) {
        // The editor key must equal the property name created by createFieldProp for the same
        // control, or the editor would not bind to a value.
        String fielKey = paramSetControl.getNumberWithDefault().toLowerCase(Locale.ROOT);
        FieldEdit o = null;
        switch (PsControlTypeEnum.getEnumByIndex(paramSetControl.getType())) {
            case TEXT:
            case TEXTAREA:
            case MULILANGTEXT:
                o = new TextEdit();
                break;
            case TELEPHONE:
                o = new TelephoneEdit();
                break;
            case EMAIL:
                o = new EmailEdit();
                break;
            case INT:
                o = new IntegerEdit();
                break;
            case DECIMAL:
                o = new DecimalEdit();
                break;
            case BIGINT:
                // BIGINT reuses the integer editor; only the stored property type differs.
                o = new IntegerEdit();
                break;
            case DATE:
                o = new DateEdit();
                break;
            case DATERANGE:
                // Start and end keys carry the same suffixes createFieldProp used for the paired
                // date properties.
                DateRangeEdit dateRangeEdit = new DateRangeEdit();
                dateRangeEdit.setEndDateFieldKey(fielKey + "_enddate");
                dateRangeEdit.setStartDateFieldKey(fielKey + "_startdate");
                o = dateRangeEdit;
                break;
            case DATETIME:
                o = new DateTimeEdit();
                break;
            case TIME:
                o = new TimeEdit();
                break;
            case TIMERANGE:
                TimeRangeEdit timeRangeEdit = new TimeRangeEdit();
                timeRangeEdit.setEndDateFieldKey(fielKey + "_endtime");
                timeRangeEdit.setStartDateFieldKey(fielKey + "_starttime");
                o = timeRangeEdit;
                break;
            case CHECKBOX:
                // A checkbox uses the base FieldEdit, bound to the BooleanProp created for
                // CHECKBOX.
                o = new FieldEdit();
                break;
            case RADIOGROUP:
                ComboEdit radioGroupEdit;
                try {
                    // RadioGroupEdit is loaded by class name. If loading or setId fails, a plain
                    // ComboEdit is used instead, so the group still works as a combo.
                    radioGroupEdit = (ComboEdit) ReflectUtils.newInstance("kd.bos.form.field.RadioGroupEdit");
                    ReflectUtils.invokeMethod(radioGroupEdit, "setId", fielKey);
                } catch (Exception e) {
                    radioGroupEdit = new ComboEdit();
                }
                // This branch binds the editor itself and returns early, so it skips the shared
                // tail and gets no tips from createTips.
                radioGroupEdit.setKey(fielKey);
                radioGroupEdit.setFieldKey(fielKey);
                radioGroupEdit.setModel(formView.getModel());
                radioGroupEdit.setView(formView);
                List<kd.bos.form.field.ComboItem> list = new ArrayList<>();
                if (paramSetControl.getStyles() != null) {
                    ((List<Map>)(paramSetControl.getStyles().getOrDefault("comboxItems", new ArrayList<>()))).forEach((Consumer<Map>) e -> list.add(new kd.bos.form.field.ComboItem(LocaleString.fromMap((Map<String, String>) e.get("title")), (String) e.get("value"))));
                }
                radioGroupEdit.setCaption(paramSetControl.getNameWithDefault());
                ReflectUtils.invokeMethod(radioGroupEdit, "setComboItems", list);
                return radioGroupEdit;
            case RADIO:
                // The radio editor is also created by class name; it then gets the item setting
                // "1".
                o = (FieldEdit) ReflectUtils.newInstance("kd.bos.form.field.RadioEdit");
                ReflectUtils.invokeMethod(o, "setItems", "1");
                break;
            case COMBO:
                o = new ComboEdit();
                break;
            case MULCOMBO:
                o = new MulComboEdit();
                break;
            case USER:
                o = new UserEdit();
                break;
            case BASEDATA:
                o = new BasedataEdit();
                break;
            case MULBASEDATA:
                o = new MulBasedataEdit();
                ((MulBasedataEdit) o).setDisplayProp("name");
                break;
            default:
                break;
        }
        // Common binding for every editor except the radio group: key, field key, model, view,
        // then tips. An unmatched type leaves o null, and null is returned.
        if (o != null) {
            o.setKey(fielKey);
            o.setFieldKey(fielKey);
            o.setModel(formView.getModel());
            o.setView(formView);
            o.addTips(paramSetControl.createTips());
        }
        return o;
    }
}
