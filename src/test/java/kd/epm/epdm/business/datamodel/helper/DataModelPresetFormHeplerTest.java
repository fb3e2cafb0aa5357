/*
 * Tests for rebuilding the field list of a preset data model's integration resource from its
 * preset field rows. updateTableModel reads the epdm_dm_preset rows of a model id. It then loads
 * the iscx_resource with that id and writes back its details: the fields are rebuilt and the other
 * keys, such as remark, are kept. It refuses a model with no field rows, and a missing resource or
 * one that is not a table.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.etl.helper.MainModelTestData;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

class DataModelPresetFormHeplerTest {

    @BeforeAll
    static void setUp() {
        MainModelTestData.setUp();
    }

    /** The integration platform's resource of a data model. */
    private static void resource(long id, String type, String details) {
        // The resource is saved under the model's own id, which is how updateTableModel finds it.
        ModelTestData.save("iscx_resource", "id", id, "number", "RES" + id, "type", type, "details_tag", details);
    }

    private static void preset(long model, String field, String content, String datatype) {
        // One preset row per field: the field name, its content (used as the label) and its data
        // type.
        ModelTestData.save("epdm_dm_preset", "datamodel", model, "field", field, "content", content, "datatype", datatype);
    }

    @Test
    void presetModelFieldListIsRebuiltFromItsFieldRows() {
        long voucher = DataModelPresetEnum.T_EPM_VOUCHER.getId();
        // The old details hold a remark that must be kept, an old digest format and an old field
        // list.
        resource(voucher, "DataModel.Table", "{\"digest_format\":\"old\",\"remark\":\"kept\",\"fields\":[{\"field\":\"fold\"}]}");
        preset(voucher, "fnumber", "编码", "VARCHAR");
        preset(voucher, "famount", "金额", "DECIMAL");

        Map<String, Object> result = DataModelPresetFormHepler.updateTableModel(voucher);
        assertEquals(voucher, result.get("id"));
        assertEquals("success", result.get("msg"));

        // The details are read back from the stored resource rather than from the returned map.
        JSONObject details = JSON.parseObject(BusinessDataServiceHelper.loadSingle(voucher, "iscx_resource").getString("details_tag"));
        assertEquals("kept", details.getString("remark"));
        // The digest format is rebuilt as "#{fnumber}" rather than kept.
        assertEquals("#{fnumber}", details.getString("digest_format"));
        JSONArray fields = details.getJSONArray("fields");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            names.add(f.getString("field") + ":" + f.getString("data_type") + ":" + f.getBoolean("is_primary_key"));
            // Every rebuilt field gets a positive id.
            assertTrue(f.getLongValue("id") > 0);
        }
        // fid comes first as the BIGINT primary key. fpkeyid is also BIGINT but not a key, and
        // sits at index 3.
        assertEquals("fid:BIGINT:true", names.get(0));
        assertEquals("fpkeyid:BIGINT:false", names.get(3));
        assertTrue(names.containsAll(Arrays.asList("fnumber:VARCHAR:false", "famount:DECIMAL:false")));
        // A field's label comes from the preset row's content.
        assertEquals("编码", fields.getJSONObject(names.indexOf("fnumber:VARCHAR:false")).getString("label"));
    }

    @Test
    void rebuildNeedsFieldRowsAndATableResource() {
        // A fresh global id has no preset rows and no resource.
        long id = DB.genGlobalLongId();
        // Field rows are checked first, so this error comes before any resource lookup.
        assertEquals("fields为空,必须传入字段内容。", assertThrows(KDBizException.class,
                () -> DataModelPresetFormHepler.updateTableModel(id)).getMessage());
        preset(id, "fnumber", "编码", "VARCHAR");
        // With field rows but no resource, the missing resource is reported.
        assertEquals("id为" + id + "的资源不存在。", assertThrows(KDBizException.class,
                () -> DataModelPresetFormHepler.updateTableModel(id)).getMessage());
        resource(id, "DataModel.View", null);
        // A resource of type DataModel.View gets the same message as a missing one.
        assertEquals("id为" + id + "的资源不存在。", assertThrows(KDBizException.class,
                () -> DataModelPresetFormHepler.updateTableModel(id)).getMessage());
    }
}
