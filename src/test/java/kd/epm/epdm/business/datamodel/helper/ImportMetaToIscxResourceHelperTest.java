/*
 * Tests for how the data-model list page reacts after a model is imported. showImportModel reads
 * flags from the import data. For a new model it opens the editor matching Model_Type. For an
 * update it opens the editor of the existing model's type, passing its id. The close callback
 * carries the action id given by the caller. A page subclass records each opened form and exposes
 * its notifications for the assertions.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.ModelTestData;

class ImportMetaToIscxResourceHelperTest {

    /** The data-model list page: keeps the forms it opens, and shows a timed notice as a notice. */
    private static final class ListPage extends FormView {
        /**
         * Forms in the order showForm received them.
         */
        final List<FormShowParameter> opened = new ArrayList<>();

        ListPage() {
            super("epdm_dm_list", "IMPORT-" + System.nanoTime(), null);
        }

        @Override
        public void showForm(FormShowParameter parameter) {
            // Recorded before the real call, so a form counts as opened even if the base view does
            // more with it.
            opened.add(parameter);
            super.showForm(parameter);
        }

        /** The list page is itself open, not read-only. */
        @Override
        public FormShowParameter getFormShowParameter() {
            return new FormShowParameter();
        }
    }

    @Test
    void anImportedModelOpensTheEditorItsModelTypeNames() {
        ListPage page = new ListPage();
        AbstractFormPlugin form = new AbstractFormPlugin() {
        };
        form.setView(page);

        // TABLE and ENTITY name editors; OTHER names none and must open nothing.
        for (String type : new String[] {"TABLE", "ENTITY", "OTHER"}) {
            Map<String, Object> data = new HashMap<>();
            data.put("IsByImport_addNew", true);
            data.put("Model_Type", type);
            // "imported" is used as the action id of the opened editor's close callback.
            ImportMetaToIscxResourceHelper.showImportModel(data, form, "imported");
        }

        assertEquals(List.of("epdm_dm_table", "epdm_dm_entity"), page.opened.stream().map(FormShowParameter::getFormId)
                .collect(Collectors.toList()), "an unknown model type opens nothing");
        // The model type is passed on to the editor as a custom parameter.
        assertEquals("TABLE", page.opened.get(0).getCustomParam("Model_Type"));
        assertEquals("imported", page.opened.get(0).getCloseCallBack().getActionId());
        // After the three imports the page holds exactly these two notices, in this order.
        assertEquals(List.of("导入模型成功，请编辑后进行保存。", "请校验属性分录中各字段的【数据类型】及各字段的【下级字段】是否正确，并保存。"),
                page.getNotifications());
    }

    @Test
    void anImportOverAnExistingModelOpensTheEditorOfItsType() {
        ListPage page = new ListPage();
        AbstractFormPlugin form = new AbstractFormPlugin() {
        };
        form.setView(page);
        // The existing model is a DataModel.Table, which should pick the table editor.
        long model = ModelTestData.save("epdm_dm", "number", "DM_IMP1", "name", "imported", "type", "DataModel.Table");
        Map<String, Object> data = new HashMap<>();
        data.put("IsByImport_update", true);
        // On update the existing model is found by the id under iscx_resource_ID.
        data.put("iscx_resource_ID", model);

        ImportMetaToIscxResourceHelper.showImportModel(data, form, "imported");

        assertEquals("epdm_dm_table", page.opened.get(0).getFormId());
        // The editor receives that model id as its "id" parameter.
        assertEquals(model, page.opened.get(0).getCustomParam("id"));
    }
}
