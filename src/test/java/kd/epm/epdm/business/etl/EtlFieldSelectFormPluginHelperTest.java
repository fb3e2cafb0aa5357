/*
 * Tests the field picker helper against the preset cash-flow model. Its fields come back depth
 * first, fields named in an exclusion list are left out, and a picked nested field is copied into
 * a task's target-field row. In both calls shown, fbatchno never appears in the result.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EtlFieldSelectFormPluginHelperTest {

    @BeforeAll
    static void setUp() {
        EtlTestData.setUp();
    }

    /**
     * Renders each field as parent id, full number and leaf flag. One string then checks order and
     * nesting at once: "5>dims.fcurrency:true" is the child of the dims group, whose id in the
     * model JSON is 5.
     */
    private static List<String> rows(List<Map<String, Object>> fields) {
        return fields.stream().map(f -> f.get("pid") + ">" + f.get("fullnumber") + ":" + f.get("isLeaf")).collect(Collectors.toList());
    }

    @Test
    void pickerListsTheModelFieldsDepthFirstLessFixedAndChosenOnes() {
        // With "forg" in the second list, the result keeps fid, famount and the dims group
        // followed by its child.
        List<Map<String, Object>> all = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(EtlTestData.CASHFLOW,
                Collections.singletonList("forg"), null);
        assertEquals(Arrays.asList("0>fid:true", "0>famount:true", "0>dims:false", "5>dims.fcurrency:true"), rows(all));

        // With the second list null and the third naming forg and fbatchno, only forg and the dims
        // group come back.
        assertEquals(Arrays.asList("0>forg:true", "0>dims:false"), rows(EtlFieldSelectFormPluginHelper.getFieldsByDataModel(
                EtlTestData.CASHFLOW, null, Arrays.asList("forg", "fbatchno"))));

        DynamicObjectCollection entry = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task").getDynamicObjectCollection("tar_fields");
        entry.addNew();
        // Index 3 is the dims.fcurrency leaf. The row receives the bare name "fcurrency", without
        // the group prefix, and the field's data type.
        EtlFieldSelectFormPluginHelper.fillData(all.subList(3, 4), entry);
        assertEquals("fcurrency", entry.get(0).getString("field"));
        assertEquals("VARCHAR", entry.get(0).getString("data_type"));
    }
}
