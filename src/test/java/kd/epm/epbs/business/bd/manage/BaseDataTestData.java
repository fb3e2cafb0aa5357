package kd.epm.epbs.business.bd.manage;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

/**
 * The platform's part for the base-data tests: base-data objects with their fields, the base data they show
 * (bd_currency), and the grid model the manage form builds for an object.
 */
public final class BaseDataTestData {
    private BaseDataTestData() {
    }

    /**
     * A base-data object showing "number" and "name" of its base data, with the custom fields 备注(remark),
     * required, kept in field0, and 等级(grade), locked, kept in field1.
     */
    public static DynamicObject object(String number) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("epbs_basedataobject");
        object.set("number", number);
        object.set("name", new LocaleString("object " + number));
        object.set("type", "1");
        object.set("mtype", "1");
        DynamicObjectCollection fields = object.getDynamicObjectCollection("entryentity");
        for (String[] f : new String[][] {{"number", "编码"}, {"name", "名称"}}) {
            DynamicObject row = fields.addNew();
            row.set("sourcenumber", f[0]);
            row.set("znumber", f[0]);
            row.set("zname", f[1]);
        }
        DynamicObjectCollection custom = object.getDynamicObjectCollection("centryentity");
        for (String[] f : new String[][] {{"remark", "备注"}, {"grade", "等级"}}) {
            DynamicObject row = custom.addNew();
            row.set("cnumber", f[0]);
            row.set("cname", f[1]);
            // Only remark is required and only grade is locked, so a test can tell the two rules
            // apart.
            row.set("mustinput", "remark".equals(f[0]));
            row.set("islocked", "grade".equals(f[0]));
        }
        // Saved first so the custom rows have ids for the relation rows below.
        SaveServiceHelper.save(new DynamicObject[] {object});
        for (int i = 0; i < custom.size(); i++) {
            // Row i is kept in column "field" + i, following entry order: remark in field0, grade
            // in field1.
            ModelTestData.save("epbs_basedatarelation", "fieldid", custom.get(i).getLong("id"), "fieldname", "field" + i);
        }
        // Reloaded so the caller gets the object as stored, with its ids filled in.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), "epbs_basedataobject");
    }

    public static long currency(String number, String name) {
        return ModelTestData.save("bd_currency", "number", number, "name", name);
    }

    /** A stored custom value of the object for the base data (type "2": edited). */
    public static void customValue(DynamicObject object, long sourceId, String field0) {
        ModelTestData.save("epbs_basedata", "type", "2", "objectid", object.getLong("id"), "sourceid", sourceId, "field0", field0);
    }

    /** The manage form's grid: columns a0..a2 and b0..b2. */
    public static EntryGrid grid() {
        EntryGrid grid = new EntryGrid();
        for (String key : Arrays.asList("a0", "a1", "a2", "b0", "b1", "b2")) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(key);
            grid.getItems().add(edit);
        }
        return grid;
    }

    /**
     * The grid model the manage form builds for the object: over the base entity's rows whose number starts so, or
     * over the object's own rows for an empty entity name.
     */
    public static ModelEntryGrid gridModel(DynamicObject object, String entityName, String numberPrefix) {
        ModelEntryGrid model = new ModelEntryGrid();
        model.setObjectId(object.getLong("id"));
        model.setName(object.getString("name"));
        model.setEntityName(entityName);
        // Ordered by number so the rows come out in a fixed order.
        model.setOrderBys("number");
        EntryGrid grid = grid();
        // With an empty entity name no select fields or filter are set; only the custom fields
        // below are added.
        if (!entityName.isEmpty()) {
            model.setSelectFields(ManageHelper.getSelectFields(grid, object.getDynamicObjectCollection("entryentity"), model));
            // The prefix becomes a like filter: "CN" gives number like "CN%".
            ManageHelper.getFilterRule(model, null, new QFilter("number", "like", numberPrefix + "%").toSerializedString(),
                    entityName, null);
        }
        // Custom fields are added in both cases, after any filter.
        ManageHelper.createCustomSelectFields(object.getString("id"), object, grid, model);
        return model;
    }
}
