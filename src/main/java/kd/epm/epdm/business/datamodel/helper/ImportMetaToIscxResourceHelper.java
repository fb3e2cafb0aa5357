/*
 * Opens the editor form for a model produced by an import, choosing a new-model path or an
 * overwrite path from flags in the import data map. For a new model, Model_Type picks the edit
 * form. For an overwrite, the stored resource record decides the form. Each path passes the
 * caller's callback and then shows a notification on the caller's view.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.ResourceTypeEnum;

/**
 * 导入模型占位符单据开单帮助类
 *
 */
public class ImportMetaToIscxResourceHelper {

    public static void showImportModel(Map<String, Object> data, AbstractFormPlugin form,
            String callback) {
        // The add-new flag is checked first, so when both IsByImport_addNew and IsByImport_update
        // are set only the new-model path runs; when neither is set nothing opens.
        if (D.x(data.get("IsByImport_addNew"))) {
            // A Model_Type other than ENTITY, TABLE or VIEW opens no form and shows no message.
            if ("ENTITY".equals(D.s(data.get("Model_Type")))) {
                FormOpener.showForm(form, ResourceTypeEnum.DataEntity.getEditFormId(),
                        null, data, callback);
                // Entity imports get a tip rather than a success message, asking the user to check
                // each attribute row's data type and sub-fields before saving.
                form.getView().showTipNotification(ResManager.loadKDString(
                                "请校验属性分录中各字段的【数据类型】及各字段的【下级字段】是否正确，并保存。",
                                "ImportMetaToIscxResourceHelper_1",
                                "epm-epbs-business"), Integer.valueOf(3500));
            } else if ("TABLE".equals(D.s(data.get("Model_Type")))) {
                FormOpener.showForm(form, ResourceTypeEnum.DataTable.getEditFormId(),
                        null, data, callback);
                form.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("导入模型成功，请编辑后进行保存。", "ImportMetaToIscxResourceHelper_2",
                                        "epm-epbs-business"), 3500);
            } else if ("VIEW".equals(D.s(data.get("Model_Type")))) {
                FormOpener.showForm(form, ResourceTypeEnum.DataView.getEditFormId(),
                        null, data, callback);
                form.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("导入模型成功，请编辑后进行保存。", "ImportMetaToIscxResourceHelper_2",
                                        "epm-epbs-business"), 3500);
            }
        } else if (D.x(data.get("IsByImport_update"))) {
            // The existing resource to overwrite is named by iscx_resource_ID, and the same data
            // map is passed on to receive the editor keys.
            openResourceEditorByImport(D.l(data.get("iscx_resource_ID")), form,
                    data, callback);
            form.getView()
                    .showSuccessNotification(ResManager.loadKDString("导入覆盖模型成功，请编辑修改后重新保存。",
                            "ImportMetaToIscxResourceHelper_3",
                            "epm-epbs-business"), 3500);
        }

    }


    /**
     * 打开资源编辑页面
     * 
     * @param resourceId
     *            资源id
     */
    public static void openResourceEditorByImport(long resourceId,
            AbstractFormPlugin form, Map<String, Object> parasData,
            String callback) {
        // 查询资源类型
        DynamicObject res = BusinessDataServiceHelper.loadSingle(
                resourceId,
                "epdm_dm",
                "type,dev_tenant,name");
        // The edit form comes from the stored type of the resource, not from the import data, so
        // an overwrite opens the editor matching the existing record.
        ResourceTypeEnum type = ResourceTypeEnum
                .get(res.getString("type.id"));
        // 打开表单

        parasData.put("id", resourceId);
        parasData.put("openResourceEditor2", Boolean.TRUE);
        // parasData is changed in place, and the readOnly custom parameter of the currently open
        // form is copied into it, so the editor opens read-only when its opener was.
        boolean readOnly = D.x(form.getView().getFormShowParameter().getCustomParam("readOnly"));
        parasData.put("readOnly", readOnly);
        FormOpener.showForm(form, type.getEditFormId(), null, parasData, callback);
    }

}
