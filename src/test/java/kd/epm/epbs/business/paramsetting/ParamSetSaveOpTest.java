/*
 * Checks the save operation for parameter definitions. Incomplete codes, names or descriptions are
 * refused with their own message and nothing is stored. A new code is stored with its tree nodes
 * and refused when saved again. An existing id updates its row, while an id with no row is
 * refused. Every definition goes through ParamTestData.define.
 */
package kd.epm.epbs.business.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.EpbsOperationResult;

class ParamSetSaveOpTest {

    @BeforeAll
    static void setUp() {
        ParamTestData.setUp();
    }

    /**
     * Asserts that the save failed and returns its message, so each caller compares only the text.
     */
    private static String refusal(ParamSettingModel model) {
        EpbsOperationResult<?> result = ParamTestData.define(model);
        assertFalse(result.isSuccess());
        return result.getMessage();
    }

    @Test
    void incompleteDefinitionsAreRefused() {
        // Each definition breaks a single rule, because definition() fills the code, name,
        // description, type and default.
        assertEquals("编码不能为空。", refusal(ParamTestData.definition("", PsDataTypeEnum.BOOL, "0")));
        assertEquals("编码只能包含半角英文字母、数字和下划线。", refusal(ParamTestData.definition("P-1", PsDataTypeEnum.BOOL, "0")));
        ParamSettingModel noName = ParamTestData.definition("P_NONAME", PsDataTypeEnum.BOOL, "0");
        noName.setName(new LocaleString(""));
        assertEquals("名称不能为空。", refusal(noName));
        ParamSettingModel noDesc = ParamTestData.definition("P_NODESC", PsDataTypeEnum.BOOL, "0");
        noDesc.setDesc(null);
        assertEquals("说明不能为空。", refusal(noDesc));
        // Neither refused definition may leave a row behind.
        assertFalse(QueryServiceHelper.query("epbs_preset_param", "id", new QFilter("number", "in",
                new String[] {"P_NONAME", "P_NODESC"}).toArray()).iterator().hasNext());
    }

    @Test
    void newNumberIsCreatedWithItsNodesAndRefusedTheSecondTime() {
        // The tree node's appnum eb is read back through the stored node reference, which proves
        // the link was saved.
        long node = ModelTestData.save("epbs_paramsettree", "number", "NODE1", "appnum", "eb");
        ParamSettingModel model = ParamTestData.definition("P_NODES", PsDataTypeEnum.TEXT, "x");
        model.setNodes(Collections.singletonList(node));

        assertTrue(ParamTestData.define(model).isSuccess());
        DynamicObject row = QueryServiceHelper.queryOne("epbs_preset_param", "id,name,nodeids.fbasedataid.appnum",
                new QFilter("number", "=", "P_NODES").toArray());
        assertEquals("name of P_NODES", row.getString("name"));
        assertEquals("eb", row.getString("nodeids.fbasedataid.appnum"));

        // A second definition reusing P_NODES without an id counts as a duplicate code.
        assertEquals("编码已存在,请重新定义设置。", refusal(ParamTestData.definition("P_NODES", PsDataTypeEnum.TEXT, "y")));
    }

    @Test
    void existingIdUpdatesItsDefinitionAndAForeignIdIsRefused() {
        ParamTestData.define(ParamTestData.definition("P_EDIT", PsDataTypeEnum.TEXT, "old"));
        long id = QueryServiceHelper.queryOne("epbs_preset_param", "id", new QFilter("number", "=", "P_EDIT").toArray()).getLong("id");

        ParamSettingModel edit = ParamTestData.definition("P_EDIT", PsDataTypeEnum.TEXT, "new");
        // Giving the definition the stored row's id turns the save into an update of its name and
        // default.
        edit.setId(id);
        edit.setName(new LocaleString("renamed"));
        assertTrue(ParamTestData.define(edit).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "epbs_preset_param");
        assertEquals("renamed", stored.getLocaleString("name").getLocaleValue());
        assertEquals("new", stored.getString("defaultparams"));
        // Model 0 has no stored value here, so the helper returns the updated default.
        assertEquals("new", ParamSettingServiceHelper.getString(0L, "P_EDIT"));

        // An id with no row behind it is refused even though the code itself exists.
        edit.setId(id + 1000);
        assertEquals("编码定义不合法，未找到对应的记录。", refusal(edit));
    }
}
