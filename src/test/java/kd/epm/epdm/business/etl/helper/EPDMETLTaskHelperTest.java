/*
 * Tests EPDMETLTaskHelper's reading of a task's parameter rows and of the target fields a data
 * model requires to be mapped. Parameters come from a fixture task with two rows; target fields
 * come from the preset cash-flow model and from a new model with nested fields.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.etl.EtlTestData;
import kd.epm.epdm.common.enums.ETLStatusEnum;

class EPDMETLTaskHelperTest {

    @BeforeAll
    static void setUp() {
        EtlTestData.setUp();
    }

    private static List<String> names(List<JSONObject> fields) {
        return fields.stream().map(f -> f.getString("field")).collect(Collectors.toList());
    }

    @Test
    void taskParametersAndTheTargetFieldsToMap() {
        long task = EtlTestData.task("T_H1", ETLStatusEnum.Deployed.getNumber());
        Map<String, String> names = EPDMETLTaskHelper.getNumberNameMapById(task);
        assertEquals("年度", names.get("p_year"));
        assertEquals(2, names.size());
        // The callback runs on each parameter's config map before it is returned. Here it sets
        // VALUE to "x", which replaces the stored value.
        List<Map<String, Object>> config = EPDMETLTaskHelper.getParamConfigById(task, m -> m.put(EPDMETLTaskHelper.VALUE, "x"));
        assertEquals(2, config.size());
        assertEquals("x", config.get(0).get(EPDMETLTaskHelper.VALUE));

        // For the preset model every field except fbatchno is listed, whether required or not.
        // Nested fields are named group.field.
        assertEquals(Arrays.asList("fid", "forg", "famount", "dims.fcurrency"),
                names(EPDMETLTaskHelper.getTarFields(BusinessDataServiceHelper.loadSingle(EtlTestData.CASHFLOW, "epdm_dm"))));
        long own = EtlTestData.model(0L, "t_etl_own", "[{\"field\":\"fa\",\"is_required\":true},{\"field\":\"fb\"},"
                + "{\"field\":\"g\",\"fields\":[{\"field\":\"fc\",\"is_required\":true},{\"field\":\"fd\",\"is_required\":false}]}]");
        // For this new model only the required fields come back, fa and g.fc. fb and fd, which are
        // not required, are dropped.
        assertEquals(Arrays.asList("fa", "g.fc"), names(EPDMETLTaskHelper.getTarFields(BusinessDataServiceHelper.loadSingle(own, "epdm_dm"))));
    }
}
