/*
 * Tests DimensionServiceHelper in three areas: validation of the add form through checkAddData,
 * saving a dimension together with its default group and view, and recomputing leaf flags from the
 * member tree. check opens the dimension form in add mode as a page under a model page, types in
 * the number and short number, and hands the view to an empty plugin, because checkAddData takes a
 * plugin. An empty string from check means the input was accepted; otherwise the refusal message
 * is returned.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class DimensionServiceHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    /** The dimension form of the model, opened to add, with the number and short number typed in. */
    private static String check(long modelId, String number, String shortNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_dimension");
        // The page id is built from the model, number and short number, so each call gets its own
        // page, which getView then finds by that id.
        parameter.setPageId("dim-" + modelId + "-" + number + "-" + shortNumber);
        // The duplicate-number checks are scoped to this model. The refusal messages in the second
        // test name "model 5602".
        parameter.setCustomParam("model", modelId);
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView home = new FormView("epbs_model", "home-" + modelId, null);
        home.showForm(parameter);
        FormView page = (FormView) home.getView(parameter.getPageId());
        page.getModel().setValue("dimnumber", number);
        page.getModel().setValue("dimshortnumber", shortNumber);
        // The empty anonymous subclass exists only to carry the view into checkAddData.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(page);
        return DimensionServiceHelper.checkAddData(plugin);
    }

    /**
     * Builds an unsaved dimension named after its number plus " dim". A dimension type record is
     * saved on each call, with both its number and type set to the given type.
     */
    private static DynamicObject newDimension(long modelId, String number, String shortNumber, String type) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        dim.set("number", number);
        dim.set("name", number + " dim");
        dim.set("shortnumber", shortNumber);
        dim.set("model", modelId);
        dim.set("dtypeid", ModelTestData.save("epbs_dimtype", "number", type, "type", type));
        return dim;
    }

    @Test
    void checkedDimensionIsSavedWithItsDefaultGroupAndView() {
        long modelId = ModelTestData.model(5601L);
        ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        // An empty string means no rule refused the number pair.
        assertEquals("", check(modelId, "Account", "ACC"));

        // saveData returns JSON carrying the new dimension's dimId and its default view's viewId.
        JSONObject saved = DimensionServiceHelper.saveData(newDimension(modelId, "Account", "ACC", "Custom"));

        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,dseq,status", new QFilter("number", "=", "Account")
                .and("model", "=", modelId).toArray());
        assertEquals(dim.getLong("id"), saved.getLongValue("dimId"));
        // Account is saved with sequence 1 and status "1".
        assertEquals(1, dim.getInt("dseq"));
        assertEquals("1", dim.getString("status"));
        // A non-period dimension gets a default, non-group view numbered after the dimension. It
        // sits under a group node numbered by the short number, here ACC.
        DynamicObject view = QueryServiceHelper.queryOne("epbs_struct_view", "number,name,isgroup,isdefault,parent.number,parent.isgroup",
                new QFilter("id", "=", saved.getLongValue("viewId")).toArray());
        assertEquals("Account", view.getString("number"));
        assertEquals("默认视图", view.getString("name"));
        assertFalse(view.getBoolean("isgroup"));
        assertTrue(view.getBoolean("isdefault"));
        assertEquals("ACC", view.getString("parent.number"));
        assertTrue(view.getBoolean("parent.isgroup"));

        // A Period-type dimension gets its view in epbs_period_view instead, with period type "1",
        // ending in month 12 on day 31.
        JSONObject period = DimensionServiceHelper.saveData(newDimension(modelId, "Period", "PER", "Period"));
        DynamicObject periodView = QueryServiceHelper.queryOne("epbs_period_view", "name,periodtype,startmonth,endmonth,endday",
                new QFilter("id", "=", period.getLongValue("viewId")).toArray());
        assertEquals("月期间", periodView.getString("name"));
        assertEquals("1", periodView.getString("periodtype"));
        assertEquals("12", periodView.getString("endmonth"));
        assertEquals("31", periodView.getString("endday"));
        // The sequence goes to 2, one past Account's 1.
        assertEquals(2, QueryServiceHelper.queryOne("epbs_dimension", "dseq", new QFilter("id", "=", period.getLongValue("dimId"))
                .toArray()).getInt("dseq"), "after the highest sequence of the model's dimensions");
    }

    @Test
    void malformedOrTakenNumbersAreRefused() {
        long modelId = ModelTestData.model(5602L);
        ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        // The same message covers a leading digit, an underscore and a reserved word used as the
        // short number.
        String malformed = "维度编码和简码只可包含半角数字和半角字母（多维库保留字段all、other、none不能作为编码和简码），不可以数字开头，请修改后重试。";
        assertEquals(malformed, check(modelId, "1Acc", "ACC"));
        assertEquals(malformed, check(modelId, "Acc_1", "ACC"));
        assertEquals(malformed, check(modelId, "Account", "none"));
        assertEquals("体系”model 5602“下已存在维度编码”Entity“。", check(modelId, "Entity", "ENT2"));
        // The number check ignores case: "entity" clashes with Entity, and the message echoes the
        // number as typed.
        assertEquals("体系”model 5602“下已存在维度编码”entity“。", check(modelId, "entity", "ENT2"));
        // Short numbers are checked for clashes separately from numbers.
        assertEquals("体系”model 5602“下已存在维度简码”ENT“。", check(modelId, "Account", "ENT"));
        // A number equal to its own short number is refused, even when neither exists yet.
        assertEquals("维度编码和维度简码不能一致。", check(modelId, "Account", "Account"));
    }

    @Test
    void leafFlagsFollowTheMemberTree() {
        long modelId = ModelTestData.model(5603L);
        long dimId = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long viewId = ModelTestData.view(modelId, dimId);
        // The leaf flags are set wrong on purpose: the parent is marked as a leaf and childless
        // E02 as a non-leaf, so that only a recomputation can make the assertions pass.
        long parent = ModelTestData.member(modelId, dimId, viewId, "Entity", 0L, 1, true);
        ModelTestData.member(modelId, dimId, viewId, "E01", parent, 1, true);
        long childless = ModelTestData.member(modelId, dimId, viewId, "E02", parent, 2, false);

        // Only the ids passed here are recomputed. E01 is left out, and its flag is not checked.
        DimensionServiceHelper.updateIsLeafByParentId(new Long[]{parent, childless}, modelId, dimId, ModelTestData.TREE);

        assertFalse(BusinessDataServiceHelper.loadSingle(parent, ModelTestData.TREE).getBoolean("isleaf"));
        assertTrue(BusinessDataServiceHelper.loadSingle(childless, ModelTestData.TREE).getBoolean("isleaf"));
    }
}
