package kd.epm.epbs.business.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FileResourceImportHelperTest {

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A row read from an import file: its columns are field paths, e.g. "catalog.number". */
    private static DynamicObject importRow(String entity, String... values) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < values.length; i += 2) {
            type.addProperty(new DynamicSimpleProperty(values[i], String.class));
        }
        DynamicObject row = new DynamicObject(type);
        for (int i = 0; i < values.length; i += 2) {
            row.set(values[i], values[i + 1]);
        }
        return row;
    }

    @Test
    void dataModelIsFoundByCatalogAndNumber() {
        DynamicObject catA = save("epdm_dm_catalog", "number", "IMP_CAT_A");
        DynamicObject catB = save("epdm_dm_catalog", "number", "IMP_CAT_B");
        save("epdm_dm", "number", "IMP_DM", "catalog", catA.getPkValue());
        DynamicObject inB = save("epdm_dm", "number", "IMP_DM", "catalog", catB.getPkValue());

        DynamicObject found = FileResourceImportHelper.getLocalDynamicObject("epdm_dm", "number", "IMP_DM",
                importRow("epdm_dm", "catalog.number", "IMP_CAT_B", "number", "IMP_DM"));
        assertEquals(inB.getPkValue(), found.getPkValue(), "both fields decide, not the number alone");
        assertEquals("IMP_CAT_B", found.getDynamicObject("catalog").getString("number"));
        assertNull(FileResourceImportHelper.getLocalDynamicObject("epdm_dm", "number", "IMP_DM",
                importRow("epdm_dm", "catalog.number", "IMP_CAT_C", "number", "IMP_DM")));
    }

    @Test
    void presetFieldIsFoundByDataModelAndField() {
        DynamicObject model = save("epdm_dm", "number", "IMP_DM_PRESET");
        DynamicObject preset = save("epdm_dm_preset", "datamodel", model.getPkValue(), "field", "famount");

        DynamicObject found = FileResourceImportHelper.getLocalDynamicObject("epdm_dm_preset", "number", null,
                importRow("epdm_dm_preset", "datamodel.number", "IMP_DM_PRESET", "field", "famount"));
        assertEquals(preset.getPkValue(), found.getPkValue());
        assertNull(FileResourceImportHelper.getLocalDynamicObject("epdm_dm_preset", "number", null,
                importRow("epdm_dm_preset", "datamodel.number", "IMP_DM_PRESET", "field", "fother")));
    }

    @Test
    void otherEntitiesAreFoundByTheirNumber() {
        DynamicObject model = save("epbs_model", "number", "IMP_M1");
        assertEquals(model.getPkValue(), FileResourceImportHelper.getLocalDynamicObject("epbs_model", "number", "IMP_M1", null).getPkValue());
        assertNull(FileResourceImportHelper.getLocalDynamicObject("epbs_model", "number", "IMP_M2", null));
    }
}
