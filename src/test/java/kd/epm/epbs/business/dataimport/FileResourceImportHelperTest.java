/*
 * Checks how the import helper finds the stored row that matches an imported one. Data models
 * match on catalog number plus number, preset fields on data model number plus field, and any
 * other entity on its number alone. importRow builds an in-memory row whose property names are the
 * column paths of the file, so dotted paths such as "catalog.number" are plain keys.
 */
package kd.epm.epbs.business.dataimport;

import static kd.epm.epbs.business.model.ModelTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class FileResourceImportHelperTest {

    /** A row read from an import file: its columns are field paths, e.g. "catalog.number". */
    private static DynamicObject importRow(String entity, String... values) {
        // The type is built on the fly with one String property per column name, so no entity
        // metadata is needed.
        DynamicObjectType type = new DynamicObjectType(entity);
        // values alternates name and value, hence the step of two. An odd count would index past
        // the end in the second loop.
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
        long catA = save("epdm_dm_catalog", "number", "IMP_CAT_A");
        long catB = save("epdm_dm_catalog", "number", "IMP_CAT_B");
        // Two data models share the number IMP_DM in different catalogs, so matching on the number
        // alone could not choose between them.
        save("epdm_dm", "number", "IMP_DM", "catalog", catA);
        long inB = save("epdm_dm", "number", "IMP_DM", "catalog", catB);

        DynamicObject found = FileResourceImportHelper.getLocalDynamicObject("epdm_dm", "number", "IMP_DM",
                importRow("epdm_dm", "catalog.number", "IMP_CAT_B", "number", "IMP_DM"));
        assertEquals(inB, found.getPkValue(), "both fields decide, not the number alone");
        assertEquals("IMP_CAT_B", found.getDynamicObject("catalog").getString("number"));
        // The number exists, but no catalog IMP_CAT_C does, so nothing matches.
        assertNull(FileResourceImportHelper.getLocalDynamicObject("epdm_dm", "number", "IMP_DM",
                importRow("epdm_dm", "catalog.number", "IMP_CAT_C", "number", "IMP_DM")));
    }

    @Test
    void presetFieldIsFoundByDataModelAndField() {
        long model = save("epdm_dm", "number", "IMP_DM_PRESET");
        long preset = save("epdm_dm_preset", "datamodel", model, "field", "famount");

        // The value argument is null here: a preset row is matched from the row's datamodel.number
        // and field columns.
        DynamicObject found = FileResourceImportHelper.getLocalDynamicObject("epdm_dm_preset", "number", null,
                importRow("epdm_dm_preset", "datamodel.number", "IMP_DM_PRESET", "field", "famount"));
        assertEquals(preset, found.getPkValue());
        assertNull(FileResourceImportHelper.getLocalDynamicObject("epdm_dm_preset", "number", null,
                importRow("epdm_dm_preset", "datamodel.number", "IMP_DM_PRESET", "field", "fother")));
    }

    @Test
    void otherEntitiesAreFoundByTheirNumber() {
        long model = save("epbs_model", "number", "IMP_M1");
        // The row argument is null for other entities, and only the number value decides.
        assertEquals(model, FileResourceImportHelper.getLocalDynamicObject("epbs_model", "number", "IMP_M1", null).getPkValue());
        assertNull(FileResourceImportHelper.getLocalDynamicObject("epbs_model", "number", "IMP_M2", null));
    }
}
