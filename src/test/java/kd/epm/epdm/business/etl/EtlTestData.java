/*
 * Builds fixtures shared by the ETL tests on top of MainModelTestData: the preset cash-flow model,
 * extra data models, the EPM_SELF data link with a link type, and complete ETL tasks. Each test
 * class calls setUp from @BeforeAll. Tasks then use link() and CASHFLOW, so setUp must run before
 * task. Numbers passed to task also name the task's own source model and, in IscxService, its
 * trigger ("EPM_" plus the number).
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.etl.helper.MainModelTestData;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

/** The platform's part for the ETL tests: context, a data link, data models, and ETL tasks. */
public final class EtlTestData {
    /** The preset cash-flow model: fid, forg (required), famount, fbatchno (filled by the run), dims.fcurrency. */
    public static final long CASHFLOW = DataModelPresetEnum.T_EPM_CASHFLOW.getId();

    private EtlTestData() {
    }

    public static void setUp() {
        // link() reads the EPM_SELF link without a null check, so the main-model fixtures must
        // exist before any task is built.
        MainModelTestData.setUp();
        // The model is saved only when missing, so several test classes can call setUp in one run.
        if (BusinessDataServiceHelper.loadSingle(CASHFLOW, "iscx_resource") == null) {
            // Ids 1 to 6 are the field ids. dims (id 5) is a REF group whose nested field
            // fcurrency has id 6, which is why the picker shows pid 5 for it.
            model(CASHFLOW, "t_epm_cashflow", "[{\"id\":1,\"field\":\"fid\",\"data_type\":\"BIGINT\"},"
                    + "{\"id\":2,\"field\":\"forg\",\"data_type\":\"VARCHAR\",\"is_required\":true},"
                    + "{\"id\":3,\"field\":\"famount\",\"data_type\":\"DECIMAL\"},{\"id\":4,\"field\":\"fbatchno\",\"data_type\":\"VARCHAR\"},"
                    + "{\"id\":5,\"field\":\"dims\",\"data_type\":\"REF\",\"fields\":"
                    + "[{\"id\":6,\"field\":\"fcurrency\",\"data_type\":\"VARCHAR\",\"is_required\":true}]}]");
        }
    }

    /** A data model (integration resource) with the id (0: a new one), number and field list. */
    public static long model(long id, String number, String fields) {
        // An id of 0 saves a new resource. The field array is wrapped as {"fields": ...} in
        // details_tag.
        return ModelTestData.save("iscx_resource", "id", id, "number", number, "name", "model " + number, "type", "DataModel.Table",
                "details_tag", "{\"fields\":" + fields + "}");
    }

    /** The app's own data link, with its link type. */
    public static DynamicObject link() {
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id",
                new QFilter("number", "=", "EPM_SELF").toArray());
        // The link type is saved before the link so the link can reference a stored record. It is
        // attached only once.
        if (link.getDynamicObject("dum_link") == null) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_dum_link");
            type.set("number", "DB");
            SaveServiceHelper.save(new DynamicObject[] {type});
            link.set("dum_link", type);
            SaveServiceHelper.save(new DynamicObject[] {link});
        }
        return link;
    }

    /**
     * A task from a new source model to the cash-flow model: parameters p_year=2024 and p_org=O1, a variable filter
     * on fyear, fnumber read and mapped onto forg by the constant rule VC_ORG (O1:100, O2:200).
     */
    public static long task(String number, String status) {
        // The VC_ORG rule is created once and then reused by every task.
        if (!QueryServiceHelper.exists("epdm_etl_vc_form", new QFilter("number", "=", "VC_ORG").toArray())) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("epdm_etl_vc_form");
            rule.set("number", "VC_ORG");
            rule.set("type", "constant");
            for (String pair : new String[] {"O1:100", "O2:200"}) {
                DynamicObject row = rule.getDynamicObjectCollection("constant_entity").addNew();
                // Each "src:tar" pair is split at the colon, so "O1:100" gives src O1 and tar 100.
                row.set("src", pair.split(":")[0]);
                row.set("tar", pair.split(":")[1]);
            }
            SaveServiceHelper.save(new DynamicObject[] {rule});
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", number);
        task.set("name", "task " + number);
        task.set("status", status);
        task.set("linksrc", link());
        task.set("linktar", link());
        // Each task gets its own empty source model, numbered "t_src_" plus the task number.
        task.set("datamodesrc", model(0L, "t_src_" + number, JSON.toJSONString(new Object[0])));
        task.set("datamodetar", CASHFLOW);
        // IscxService appends ";" and a line setting tar.fbatchno to this script when it builds
        // the flow.
        task.set("default_script_tag", "tar.x=1");
        DynamicObjectCollection params = task.getDynamicObjectCollection("params");
        // Order matters: tests read p_year at index 0 and p_org at index 1.
        for (String[] p : new String[][] {{"p_year", "年度", "int", "2024"}, {"p_org", "组织", "varchar", "O1"}}) {
            DynamicObject row = params.addNew();
            row.set("param_number", p[0]);
            row.set("param_name", p[1]);
            row.set("param_type", p[2]);
            row.set("param_value", p[3]);
        }
        // The filter is variable and has no fixed value. Deploying turns it into the placeholder
        // <%fyear_eq%>.
        DynamicObject filter = task.getDynamicObjectCollection("filters").addNew();
        filter.set("filter_column", "fyear");
        filter.set("filter_compare", "=");
        filter.set("isvar", true);
        task.getDynamicObjectCollection("result_fields").addNew().set("field", "fnumber");
        task.getDynamicObjectCollection("tar_fields").addNew().set("field", "forg");
        DynamicObject mapping = task.getDynamicObjectCollection("mapping_entries").addNew();
        mapping.set("src_column", "fnumber");
        mapping.set("tar_column", "forg");
        mapping.set("vc_rule", "VC_ORG");
        SaveServiceHelper.save(new DynamicObject[] {task});
        // The id is assigned by the save, so it is read only afterwards.
        return task.getLong("id");
    }
}
