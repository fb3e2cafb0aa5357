/*
 * Checks business model service rules: which numbers are accepted, enabling and disabling from a
 * form, registered enable checks, and conflicts when a dimension is added. It also covers the
 * app's dimension types and finding and clearing cubes by number or domain. Form-based calls go
 * through a plugin bound to a business model page shown from a model home view, so notifications
 * can be read back from that view. Enable checks live in a static list shared by all callers, so
 * the test that adds checks clears it in a finally block.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlEnableRefHelper;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefResult;
import kd.epm.epbs.business.model.bizmodel.muitlref.IBizModelMuitlEnableRef;
import kd.epm.epbs.business.olap.OlapTestData;

class BizModelServiceHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    /** The registered enable checks, which a subclass of the helper reaches. */
    private static final class EnableChecks extends BizModelMuitlEnableRefHelper {
        static List<IBizModelMuitlEnableRef> list() {
            return bizModelMuitlEnableRefList;
        }
    }

    /**
     * The page is shown from a home view so that the plugin's view is a real child page. A null id
     * stands for a record that was never saved.
     */
    private static AbstractFormPlugin bizModelForm(String pageId, OperationStatus status, Object id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_bizmodel");
        parameter.setPageId(pageId);
        parameter.setStatus(status);
        parameter.setCustomParam("id", id);
        FormView home = new FormView("epbs_model", "home-" + pageId, null);
        home.showForm(parameter);
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(home.getView(pageId));
        return plugin;
    }

    @Test
    void numberStatusAndEnableChecks() {
        // Accepted and rejected sample numbers: hyphens and single dots inside the number pass,
        // but a bare "BM", a leading dot, a doubled dot and "OTHER" are refused.
        assertTrue(BizModelServiceHelper.checkNumber("BM-01.a"));
        assertFalse(BizModelServiceHelper.checkNumber("BM"));
        assertFalse(BizModelServiceHelper.checkNumber(".BM1"));
        assertFalse(BizModelServiceHelper.checkNumber("BM..1"));
        assertFalse(BizModelServiceHelper.checkNumber("OTHER"));

        long modelId = ModelTestData.model(5801L);
        long domain = ModelTestData.domain(modelId);
        long bizModel = ModelTestData.bizModel(modelId, domain, "BM1", "C5801");
        AbstractFormPlugin edit = bizModelForm("bm-5801", OperationStatus.EDIT, String.valueOf(bizModel));
        // Disabling returns "0", writes "0" to the stored row and leaves one success notification.
        assertEquals("0", BizModelServiceHelper.setStatus(false, edit, "epbs_bizmodel"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(bizModel, "epbs_bizmodel").getString("enable"));
        assertEquals(Collections.singletonList("禁用成功。"), ((FormView) edit.getView()).getNotifications());
        AbstractFormPlugin unsaved = bizModelForm("bm-5801-new", OperationStatus.ADDNEW, null);
        // Without an id nothing changes: the result is "" and the user is asked to save first.
        assertEquals("", BizModelServiceHelper.setStatus(true, unsaved, "epbs_bizmodel"));
        assertEquals(Collections.singletonList("请先保存数据后再进行操作。"), ((FormView) unsaved.getView()).getNotifications());

        BizModelMuitlRefParam params = new BizModelMuitlRefParam();
        // With no checks registered, enabling completes without an exception.
        BizModelServiceHelper.executeBizModelMuitlEnable(modelId, bizModel, params);
        List<IBizModelMuitlEnableRef> checks = EnableChecks.list();
        try {
            // A failing check with an empty message produces the generic enable-failed text.
            checks.add((m, b, p) -> BizModelMuitlRefResult.fail(""));
            assertEquals("启用失败。", assertThrows(KDBizException.class,
                    () -> BizModelServiceHelper.executeBizModelMuitlEnable(modelId, bizModel, params)).getMessage());
            // A failing check placed first supplies its own message, even though the empty-message
            // check is still registered after it.
            checks.add(0, (m, b, p) -> BizModelMuitlRefResult.fail("BM1 has no cube"));
            assertEquals("BM1 has no cube", assertThrows(KDBizException.class,
                    () -> BizModelServiceHelper.executeBizModelMuitlEnable(modelId, bizModel, params)).getMessage());
        } finally {
            // Clearing the list keeps these checks from affecting any later test.
            checks.clear();
        }
    }

    @Test
    void dimensionTypeAndRelationNumberConflictsAreReported() {
        long modelId = ModelTestData.model(5802L);
        // Each dimension() call saves its own dimension type row. Version1 and Version2 are both
        // of type Version.
        long v1 = ModelTestData.dimension(modelId, "Version1", "V1", "Version");
        long v2 = ModelTestData.dimension(modelId, "Version2", "V2", "Version");
        long entity = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long domain = ModelTestData.domain(modelId);
        long bizModel = ModelTestData.bizModel(modelId, domain, "BM1", "C5802");
        long view = ModelTestData.view(modelId, v1);
        ModelTestData.dimModelRef(bizModel, v1, view);
        Set<String> views = Collections.singleton(String.valueOf(view));

        // BM1 already uses Version1 through its reference, so adding Version2 of the same type is
        // refused with a message naming the model, the type and the existing dimension. Version1
        // itself and the Entity dimension give "".
        assertEquals("多维模型“BM1 name”已经存在Version type类型维度“Version1 dim”，同一个多维模型不允许存在多个Version type类型的维度，增加“Version type”维度失败。",
                BizModelServiceHelper.checkDimTypeData(domain, modelId, String.valueOf(v2), views, "epbs_dimmodelref"));
        assertEquals("", BizModelServiceHelper.checkDimTypeData(domain, modelId, String.valueOf(v1), views, "epbs_dimmodelref"));
        assertEquals("", BizModelServiceHelper.checkDimTypeData(domain, modelId, String.valueOf(entity), views, "epbs_dimmodelref"));

        // a field of the business model itself, saved without a domain
        ModelTestData.save("epbs_relationmodelentity", "number", "Version2", "name", "Field", "bizmodel", bizModel);
        // The relation field's number Version2 equals v2's number, so v2 is refused. v1 does not
        // clash and gives "".
        assertEquals("关系模型“BM1 name”已经存在编码为“Version2”的维度，增加“Version2”维度失败。",
                BizModelServiceHelper.checkRelationNumber(domain, "epbs_relationmodelentity", "epbs_dimension", v2));
        assertEquals("", BizModelServiceHelper.checkRelationNumber(domain, "epbs_relationmodelentity", "epbs_dimension", v1));
    }

    @Test
    void dimensionTypesOfTheModelsAppLessTheRemovedOnes() {
        // Types are read by the model's app number. Period has status "0" and is left out, Version
        // is removed by the caller, and Custom is in the result even though no Custom row was
        // saved.
        long modelId = ModelTestData.save("epbs_model", "id", 5804L, "number", "M5804", "name", "model 5804", "srcappnum", "app5804");
        for (String type : new String[] {"Account", "Version", "Entity"}) {
            ModelTestData.save("epbs_dimtype", "number", type + "5804", "type", type, "appnumber", "app5804", "status", "1");
        }
        ModelTestData.save("epbs_dimtype", "number", "Period5804", "type", "Period", "appnumber", "app5804", "status", "0");
        assertEquals(List.of("Account", "Entity", "Custom"), BizModelServiceHelper.queryDimTypeByRemoveList(modelId, List.of("Version")));
    }

    @Test
    void cubesOfTheDomainAreFoundAndCleared() {
        long modelId = ModelTestData.model(5803L);
        long domain = ModelTestData.domain(modelId);
        ModelTestData.bizModel(modelId, domain, "BM1", "C5803");
        ModelTestData.bizModel(modelId, domain, "BM2", null);
        // BM1 has the OLAP cube C5803. BM2 is a relation model with no cube.
        OlapTestData.cube("C5803", modelId);

        // With domain 0 the cube is looked up by number. With a null number, any cube of the
        // domain's business models counts.
        assertTrue(BizModelServiceHelper.isExistCube("C5803", 0L, modelId, "epbs_bizmodel"));
        assertFalse(BizModelServiceHelper.isExistCube("C0000", 0L, modelId, "epbs_bizmodel"));
        assertTrue(BizModelServiceHelper.isExistCube(null, domain, modelId, "epbs_bizmodel"), "a cube of the domain's models counts");

        // Clearing drops the cubes of the loaded business models, while both business model rows
        // remain.
        BizModelServiceHelper.clearCubes(BusinessDataServiceHelper.load("epbs_bizmodel", "cubenumber",
                new QFilter("businessdomainid", "=", domain).toArray()), modelId);
        assertFalse(BizModelServiceHelper.isExistCube(null, domain, modelId, "epbs_bizmodel"));
        assertEquals(2, QueryServiceHelper.query("epbs_bizmodel", "id", new QFilter("model", "=", modelId).toArray()).size());
    }
}
