package kd.epm.epbs.business.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.portal.service.VersionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.OlapTestData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * The platform's part for the rule tests: the request context, the platform's version row, and a
 * model with dimensions Account (short A: members 1, 2, 3 under Account) and Entity (short E: E01,
 * E02 under Entity), each in view V&lt;dimension id&gt;, and a business model BM&lt;model id&gt; on cube
 * C&lt;model id&gt; built from them.
 */
public final class RuleTestData {

    private RuleTestData() {
    }

    /** The request context of user 42, and the platform's version row the rule engine reads. */
    public static void context() {
        ModelTestData.context();
        // Set after ModelTestData.context(), which builds the context this changes.
        RequestContext.get().setAccountId("acct-rules");
        // Saved only when no version row exists, so calling this from several test classes adds
        // just one.
        if (QueryServiceHelper.queryOne("bas_industry_version", "version", null) == null) {
            ModelTestData.save("bas_industry_version", "productnumber", "cosmic_bos", "version", VersionService.PLATFORM_VERSION);
        }
    }

    /** A model with the two dimensions and a business model on its cube; gives the business model's id. */
    public static long cubeModel(long modelId) {
        ModelTestData.model(modelId);
        // cell() and money() address the cube as "C" + modelId, so the cube number here must keep
        // that form.
        long bizModel = ModelTestData.bizModel(modelId, ModelTestData.domain(modelId), "BM" + modelId, "C" + modelId);
        dimension(modelId, bizModel, "Account", "A", "1", "2", "3");
        dimension(modelId, bizModel, "Entity", "E", "E01", "E02");
        // Built after both dimensions are linked, so the cube has Account and Entity.
        BizModelInitHelper.initOLAPBase(bizModel, EpbsModelCacheHelper.get(modelId));
        return bizModel;
    }

    private static void dimension(long modelId, long bizModel, String number, String shortNumber, String... members) {
        long[] tree = ModelTestData.tree(modelId, number, shortNumber, members);
        ModelTestData.dimModelRef(bizModel, tree[0], tree[1]);
    }

    /** The view number of the model's dimension. */
    public static String view(long modelId, String dimNumber) {
        // The view number is "V" plus the dimension's id in the cached model, e.g. V5 for
        // dimension id 5.
        return "V" + EpbsModelCacheHelper.get(modelId).getDimension(dimNumber).getId();
    }

    /** Writes the money cell of the account and entity, as an OLAP client does. */
    public static void cell(long modelId, String account, String entity, double value) {
        // The values account and entity follow the order of the dimension list.
        OlapTestData.save("C" + modelId, Arrays.asList("Account", "Entity"), Collections.singletonList("FMONEY"), account, entity, value);
    }

    /** The money of the account and entity, or null when the cell is empty. */
    public static Object money(long modelId, String account, String entity) {
        SelectCommandInfo query = new SelectCommandInfo();
        query.addMeasures("FMONEY");
        query.addFilter("Account", account);
        query.addFilter("Entity", entity);
        List<Map<String, Object>> rows = OlapServiceHelper.queryData(query, OlapManagerHelper.getOlapConnection("C" + modelId));
        // An empty cell gives no rows, hence null rather than 0.
        return rows.isEmpty() ? null : rows.get(0).get("FMONEY");
    }

    /** An enabled rule of the model with one segment per script, on the business model; gives its id. */
    public static long rule(long modelId, long bizModel, String number, String... scripts) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("epbs_rule_entity");
        rule.set("number", number);
        rule.set("model", modelId);
        rule.set("sequence", 1);
        rule.set("status", "1");
        for (int i = 0; i < scripts.length; i++) {
            DynamicObject segment = rule.getDynamicObjectCollection("entryentity").addNew();
            // Segments are named from 1 up: R1-1, R1-2, and so on.
            segment.set("segment_name", number + "-" + (i + 1));
            segment.set("segment_jsexpr", scripts[i]);
            // The same script serves as both the expression and the commit expression.
            segment.set("segment_commitjsexpr", scripts[i]);
            segment.set("segment_ownermodel", bizModel);
            segment.set("segment_isenable", "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Read after the save, so it is the stored rule's id.
        return rule.getLong("id");
    }

    /** The records of the rule's runs. */
    public static List<DynamicObject> records(long ruleId) {
        return Arrays.asList(BusinessDataServiceHelper.load("epbs_rule_executerecord", "rule,bizmodel,executestatus,executelog,executor",
                new kd.bos.orm.query.QFilter("rule", "=", ruleId).toArray()));
    }
}
