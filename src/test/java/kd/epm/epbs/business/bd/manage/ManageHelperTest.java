/*
 * Exercises the grid side of ManageHelper. Covered are naming and hiding columns from an object's
 * entries, filling a page of grid rows from base rows and stored custom values, turning recorded
 * cell changes into epbs_basedata records, and joining a filter rule with a search. setUp gives
 * each test a fresh FormView and an empty list plugin bound to it. createBasicData can therefore
 * lock cells on that view, and the test reads back which cells are enabled. Grid rows are gathered
 * in a bare collection built by rows().
 */
package kd.epm.epbs.business.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class ManageHelperTest {
    private FormView view;
    private AbstractListPlugin plugin;

    @BeforeEach
    void setUp() {
        ModelTestData.context(6611L);
        // A random page id keeps each test's view and page cache apart.
        view = new FormView("epbs_basedatamanage", UUID.randomUUID().toString(), null);
        plugin = new AbstractListPlugin() {
        };
        plugin.setView(view);
    }

    /**
     * createBasicData appends to the collection it is given, so each call gets a new, empty one.
     */
    private static DynamicObjectCollection rows() {
        return new DynamicObjectCollection(new DynamicObjectType("epbs_basedatamanage"), null);
    }

    /**
     * Reads one field from every row in order; for example, seq on the first page gives [1, 2].
     */
    private static List<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void selectFieldsNameTheColumnsAndHideTheOthers() {
        DynamicObject object = BaseDataTestData.object("I6SEL");
        EntryGrid grid = BaseDataTestData.grid();
        ModelEntryGrid model = new ModelEntryGrid();
        // The result is the field names of the columns that have a field, joined by commas. The
        // model's show fields get the headers as "label(field)", and column a0's header is set to
        // the same text.
        assertEquals("number,name", ManageHelper.getSelectFields(grid, object.getDynamicObjectCollection("entryentity"), model));
        assertEquals(List.of("编码(number)", "名称(name)"), model.getShowFields());
        assertEquals("编码(number)", grid.getColumnProperty("a0", "header").toString());
        List<FieldEdit> edits = grid.getFieldEdits();
        // a1 has a field and stays visible; a2 has none and is hidden.
        assertTrue(edits.get(1).isVisible());
        assertFalse(edits.get(2).isVisible(), "a2 has no field");
    }

    @Test
    void basicDataPagesTheBaseRowsWithTheirCustomValuesAndLocksTheLockedColumns() {
        DynamicObject object = BaseDataTestData.object("I6GRD");
        long euro = BaseDataTestData.currency("I6G01", "Euro");
        long yen = BaseDataTestData.currency("I6G02", "Yen");
        long pound = BaseDataTestData.currency("I6G03", "Pound");
        BaseDataTestData.customValue(object, yen, "kept");
        ModelEntryGrid model = BaseDataTestData.gridModel(object, "bd_currency", "I6G");

        DynamicObjectCollection first = rows();
        // Page 0 with size 2 yields the first two base rows, seq 1 and 2. Page 1 at size 2 starts
        // at seq 3, so the numbering runs on across pages.
        ManageHelper.createBasicData(model, first, 0, 2, plugin);
        assertEquals(List.of(1, 2), column(first, "seq"));
        assertEquals(List.of("I6G01", "I6G02"), column(first, "a0"));
        // sourceid holds the base row's id as a string.
        assertEquals(List.of(String.valueOf(euro), String.valueOf(yen)), column(first, "sourceid"));
        assertEquals(List.of("Euro", "Yen"), column(first, "a1"));
        assertNull(first.get(0).get("id"), "a base row without a custom record has no id");
        // Yen's stored custom value fills b0 of its row. Euro has no custom record, so its id
        // stays null.
        assertEquals("kept", first.get(1).get("b0"));
        // Row index 1 has the grade column b1 disabled on the view, while b0 stays editable.
        assertFalse(view.isEnable(1, "b1"), "grade is locked");
        assertTrue(view.isEnable(1, "b0"));

        DynamicObjectCollection second = rows();
        ManageHelper.createBasicData(model, second, 1, 2, plugin);
        assertEquals(List.of(3), column(second, "seq"));
        assertEquals(List.of(String.valueOf(pound)), column(second, "sourceid"));
        // The lock is applied again on the later page, here at row index 2.
        assertFalse(view.isEnable(2, "b1"));
    }

    @Test
    void anObjectWithoutBaseEntityShowsItsEditedRowsAndTheUsersOwnNewOnes() {
        DynamicObject object = BaseDataTestData.object("I6CUS");
        // With no base entity, the custom value is stored against base row 0.
        BaseDataTestData.customValue(object, 0L, "edited");
        // Two new rows of type "1" are saved, one by the context user and one by user 6612.
        for (long creator : new long[] {6611L, 6612L}) {
            ModelTestData.save("epbs_basedata", "type", "1", "objectid", object.getLong("id"), "creator", creator, "field0", "new by " + creator);
        }
        DynamicObjectCollection rows = rows();
        ManageHelper.createBasicData(BaseDataTestData.gridModel(object, "", null), rows, 0, 10, plugin);
        // Only the context user's new row shows, after the edited row. The edited row has type "2"
        // and the new row has type "1".
        assertEquals(List.of("edited", "new by 6611"), column(rows, "b0"));
        assertEquals(List.of("2", "1"), column(rows, "type"));
    }

    @Test
    void gridEditsBecomeRecordsOfTheObject() {
        DynamicObject object = BaseDataTestData.object("I6SAV");
        long euro = BaseDataTestData.currency("I6S01", "Euro");
        long yen = BaseDataTestData.currency("I6S02", "Yen");
        BaseDataTestData.customValue(object, euro, "old");
        ModelEntryGrid model = BaseDataTestData.gridModel(object, "bd_currency", "I6S");
        DynamicObjectCollection rows = rows();
        ManageHelper.createBasicData(model, rows, 0, 10, plugin);
        // This is the id of euro's stored record, read back from the grid row.
        long stored = rows.get(0).getLong("id");
        long newId = 66130001L;
        List<ModelEntryGridChange> changes = new ArrayList<>();
        ManageHelper.setCacheEntryentityChangeData(changes, stored, "first", euro, 0L, "b0", 0);
        ManageHelper.setCacheEntryentityChangeData(changes, stored, "new", euro, 0L, "b0", 0);
        // An id with no stored record, for yen in column b1 at index 1, becomes a new record under
        // exactly that id.
        ManageHelper.setCacheEntryentityChangeData(changes, newId, "A", yen, 0L, "b1", 1);
        // Maps the show columns to actual fields, so b0 goes to field0 and b1 to field1.
        ModelCustomSelectField fields = ManageHelper.getCustomSelectFieldModel(object.getString("id"), object.getString("name"));

        List<DynamicObject> dataSets = new ArrayList<>();
        ManageHelper.createSaveBasicData(SerializationUtils.toJsonString(changes), rows, fields.getShowField(), fields.getActualField(), dataSets);
        // createSaveBasicData only fills dataSets; nothing is stored until this save.
        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));

        List<String> records = QueryServiceHelper.query("epbs_basedata", "id,sourceid,type,field0,field1",
                new QFilter("objectid", "=", object.getLong("id")).toArray(), "sourceid").stream()
                .map(r -> r.getLong("id") + ":" + r.getLong("sourceid") + ":" + r.get("type") + ":" + r.get("field0") + ":" + r.get("field1"))
                .collect(Collectors.toList());
        // Sorted by sourceid, euro's record keeps its id with field0 "new" and an empty field1.
        // Yen's new record holds field1 "A". Both records have type 2.
        assertEquals(List.of(stored + ":" + euro + ":2:new:", newId + ":" + yen + ":2::A"), records);
    }

    @Test
    void filterRuleJoinsTheRuleWithTheSearchAndKeepsItForTheGrid() {
        BaseDataTestData.currency("I6F01", "Euro");
        BaseDataTestData.currency("I6F02", "Yen");
        BaseDataTestData.currency("I6X03", "Yen");
        ModelEntryGrid model = new ModelEntryGrid();
        // The rule keeps the currencies whose number starts with I6F.
        String rule = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":[\"I6F%\"]}]}}";
        // The rule is joined with the serialized search name = Yen. Only I6F02 meets both: I6F01
        // fails the search, and I6X03 is a Yen that fails the rule.
        QFilter[] filters = ManageHelper.getFilterRule(model, rule, new QFilter("name", "=", "Yen").toSerializedString(), "bd_currency", null);
        assertEquals(List.of("I6F02"), QueryServiceHelper.query("bd_currency", "number", filters).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        // The joined filter is also kept in the model's filterStr, and it matches the same single
        // row.
        assertEquals(1, QueryServiceHelper.query("bd_currency", "number", new QFilter[] {QFilter.fromSerializedString(model.getFilterStr())}).size());

        // With neither a rule nor a search, the result is an empty array.
        assertEquals(0, ManageHelper.getFilterRule(model, null, null, "bd_currency", null).length);
        assertEquals(1, QueryServiceHelper.query("bd_currency", "number", new QFilter[] {QFilter.fromSerializedString(model.getFilterStr())}).size(),
                "no condition leaves the grid's filter as it was");
    }
}
