package kd.epm.epdm.business.datamodel.helper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 * The field rows of the preset data models (voucher, balance, cash flow) and the base data their number fields
 * hold: the voucher rows' dimensions ("fdim1", "fdim2", ...), the user-added fields shown as list columns, and
 * the names or objects of the numbers a list page shows.
 */
public class DataModelPresetHelper {

    private static final String EPDM_DATAMODEL_PRESET = "epdm_dm_preset";

    /** A voucher row's dimension column: "fdim" and its number. */
    private static final String LINE_DIM = "fdim\\d+";

    /** The base data whose numbers a preset model's field holds, by field; the same in every preset model. */
    private static final Map<String, String> FIELD_BASE_DATA = Map.of(
            "faccount", "bd_accountview",
            "fcashflowitem", "gl_cashflowitem",
            "fcurrency", "bd_currency");

    /**
     * The field rows of the preset models that meet the filter the function makes of the base filter (rows of a
     * preset model), by model number.
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(UnaryOperator<QFilter> filter) {
        Multimap<String, EPDMDataModelPreset> presets = ArrayListMultimap.create();
        // "datamodel > 0" keeps only rows tied to a model; the function adds its own conditions to
        // this base filter.
        QFilter qFilter = filter.apply(new QFilter("datamodel", ">", 0L));
        for (DynamicObject row : QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "datamodel.number,field,content,preset",
                new QFilter[]{qFilter}, "id")) {
            presets.put(row.getString("datamodel.number"),
                    new EPDMDataModelPreset(row.getString("field"), row.getString("content"), row.getBoolean("preset")));
        }
        return presets;
    }

    /** The field rows of the voucher rows' dimensions, in the order of their numbers. */
    public static Collection<EPDMDataModelPreset> getDataModelPresetsLineDim() {
        return queryPresetByFilter(f -> f.and("datamodel.number", "=", DataModelPresetEnum.T_EPM_VOUCHER.getNumber()))
                .values().stream()
                .filter(p -> p.getField() != null && p.getField().matches(LINE_DIM))
                .sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getField().substring(4))))
                .collect(Collectors.toList());
    }

    /** The voucher rows' dimensions set up, as row fields ("dim1" for the column "fdim1"), in order. */
    public static Set<String> getDimSetting() {
        // substring(1) drops the leading "f". The LinkedHashSet keeps the numeric order and drops
        // repeats.
        return getDataModelPresetsLineDim().stream().map(p -> p.getField().substring(1))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Adds the model's user-added fields as list columns (field "fx" shows "x", captioned with its name) at the index. */
    public static void addUserPresetToCol(List<IListColumn> listColumns, DataModelPresetEnum model, int index) {
        List<IListColumn> columns = new ArrayList<>();
        for (EPDMDataModelPreset preset : queryPresetByFilter(f -> f.and("datamodel.number", "=", model.getNumber())).values()) {
            // Only rows not marked preset become columns.
            if (!preset.isPreSet()) {
                ListColumn column = new ListColumn();
                // For example, the field "fnote1" gives the key "note1"; an empty field name
                // throws.
                column.setListFieldKey(preset.getField().substring(1));
                column.setCaption(new LocaleString(preset.getContent()));
                columns.add(column);
            }
        }
        // An index past the end appends the columns; a negative index throws.
        listColumns.addAll(Math.min(index, listColumns.size()), columns);
    }

    /** Adds the model's user-added fields as list columns after the others. */
    public static void addUserPresetToCol(List<IListColumn> listColumns, DataModelPresetEnum model) {
        addUserPresetToCol(listColumns, model, listColumns.size());
    }

    /** Fills the map with the names of the account numbers, then runs the actions that read it. */
    public static void queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum model, Map<String, String> numberNameMap,
                                                               Collection<String> numbers, List<Runnable> actions) {
        queryPresetFieldNumberNameMapThenDoAction(model, numberNameMap, numbers, actions, "faccount");
    }

    /**
     * Fills the map with the names of the numbers the model's field holds (the base data's number to name; a
     * number with no base data is left out), then runs the actions that read it.
     */
    public static void queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum model, Map<String, String> numberNameMap,
                                                                 Collection<String> numbers, List<Runnable> actions, String field) {
        for (DynamicObject row : QueryServiceHelper.query(FIELD_BASE_DATA.get(field), "number,name",
                new QFilter[]{new QFilter("number", "in", new ArrayList<>(numbers))})) {
            // When two rows share a number, the last row's name stays.
            numberNameMap.put(row.getString("number"), row.getString("name"));
        }
        // The actions run only after the map is filled, so each can read every name; an action
        // that throws stops the ones after it.
        actions.forEach(Runnable::run);
    }

    /** Fills the map with the base data objects of the numbers the model's field holds, then runs the actions. */
    public static void queryPresetFieldNumberDynThenDoAction(DataModelPresetEnum model, Map<String, DynamicObject> numberDynMap,
                                                             Collection<String> numbers, List<Runnable> actions, String field) {
        // Only id, number and name are loaded on each object.
        for (DynamicObject object : BusinessDataServiceHelper.load(FIELD_BASE_DATA.get(field), "id,number,name",
                new QFilter[]{new QFilter("number", "in", new ArrayList<>(numbers))})) {
            numberDynMap.put(object.getString("number"), object);
        }
        actions.forEach(Runnable::run);
    }

    private DataModelPresetHelper() {
    }
}
