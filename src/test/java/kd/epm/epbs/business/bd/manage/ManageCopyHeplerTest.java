/*
 * Checks that ManageCopyHepler.actionCopy makes a separate copy of a base-data object, and how a
 * later grid edit on that copy is saved. Each test first fixes the context user. The first test
 * loads the copy and compares it with its source field by field. The second test records one cell
 * change, passes it through ManageHelper.createSaveBasicData and reads the stored value back.
 */
package kd.epm.epbs.business.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.common.util.GlobalIdUtil;

class ManageCopyHeplerTest {

    @BeforeEach
    void setUp() {
        // User 6631 is what the copy's creator_id is expected to be.
        ModelTestData.context(6631L);
    }

    private static List<String> entryNames(DynamicObject object) {
        return object.getDynamicObjectCollection("centryentity").stream().map(r -> r.getString("cnumber")).collect(Collectors.toList());
    }

    @Test
    void aCopyIsANewObjectWithNewEntryIdsAndTheCopySuffix() {
        DynamicObject source = BaseDataTestData.object("I6CP");
        long newId = GlobalIdUtil.genGlobalLongId();
        // With an empty name and number, the copy takes the source's number and name plus the
        // "_copy" suffix: "I6CP" becomes "I6CP_copy" and "object I6CP" becomes "object I6CP_copy".
        // The call returns the id it was handed.
        assertEquals(newId, ManageCopyHepler.actionCopy(source.getPkValue(), "", "", newId));

        DynamicObject copy = BusinessDataServiceHelper.loadSingle(newId, "epbs_basedataobject");
        assertEquals("I6CP_copy", copy.getString("number"));
        assertEquals("object I6CP_copy", copy.getString("name"));
        // mtype "2" marks the record as a copy; the tree test expects such records to be left out
        // of the catalog tree.
        assertEquals("2", copy.getString("mtype"));
        assertEquals(6631L, copy.getLong("creator_id"));
        assertEquals(entryNames(source), entryNames(copy));
        // Entry rows match by cnumber but get fresh ids, so the copy's entries are rows of their
        // own.
        assertNotEquals(source.getDynamicObjectCollection("centryentity").get(0).getLong("id"),
                copy.getDynamicObjectCollection("centryentity").get(0).getLong("id"));
        // Reloading the source shows the copy did not rename it.
        assertEquals("I6CP", BusinessDataServiceHelper.loadSingle(source.getPkValue(), "epbs_basedataobject").getString("number"));

        long namedId = GlobalIdUtil.genGlobalLongId();
        // A given name and number replace the suffixed defaults.
        ManageCopyHepler.actionCopy(source.getPkValue(), new LocaleString("named"), "I6CP2", namedId);
        DynamicObject named = BusinessDataServiceHelper.loadSingle(namedId, "epbs_basedataobject");
        assertEquals("I6CP2", named.getString("number"));
        assertEquals("named", named.getString("name"));
    }

    @Test
    void aGridEditOnACopyIsSavedInTheSourcesValueColumns() {
        DynamicObject source = BaseDataTestData.object("I6CR");
        long copyId = GlobalIdUtil.genGlobalLongId();
        ManageCopyHepler.actionCopy(source.getPkValue(), "", "", copyId);
        // The select-field model is looked up by the copy's id; it maps the grid's show column b0
        // to the actual field0 column asserted below.
        ModelCustomSelectField fields = ManageHelper.getCustomSelectFieldModel(String.valueOf(copyId), "copy");
        List<ModelEntryGridChange> changes = new ArrayList<>();
        // The arguments are: record id 66310001, value "kept", base row 0 (none), column b0 at
        // index 0.
        ManageHelper.setCacheEntryentityChangeData(changes, 66310001L, "kept", 0L, 0L, "b0", 0);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
        row.set("objectid", copyId);
        List<DynamicObject> dataSets = new ArrayList<>();
        ManageHelper.createSaveBasicData(SerializationUtils.toJsonString(changes), List.of(row), fields.getShowField(), fields.getActualField(), dataSets);
        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
        assertEquals("kept", QueryServiceHelper.queryOne("epbs_basedata", "field0", new QFilter("objectid", "=", copyId).toArray()).getString("field0"));
    }
}
