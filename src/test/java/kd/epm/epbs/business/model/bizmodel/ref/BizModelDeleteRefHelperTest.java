/*
 * Checks that BizModelDeleteRefHelper treats a business model as referenced when relation fields
 * of another business model select it. It also checks that the selecting model is not referenced
 * itself. Fixtures come from ModelTestData.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.model.ModelTestData;

class BizModelDeleteRefHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    @Test
    void businessModelPickedByRelationFieldsIsReferenced() {
        long modelId = ModelTestData.model(5501L);
        long domain = ModelTestData.domain(modelId);
        long picked = ModelTestData.bizModel(modelId, domain, "BM1", "C5501");
        long relation = ModelTestData.bizModel(modelId, domain, "BM2", null);
        // Both fields of BM2 select BM1, yet the expected message names BM2 only once.
        ModelTestData.save("epbs_relationmodelentity", "number", "F1", "name", "Field 1", "bizmodel", relation, "selectmodelid", picked);
        ModelTestData.save("epbs_relationmodelentity", "number", "F2", "name", "Field 2", "bizmodel", relation, "selectmodelid", picked);

        assertEquals("模型“BM1 BM1 name“被模型“BM2 BM2 name“引用，", BizModelDeleteRefHelper.getInstance(picked, modelId).hasRef().getMsg());
        // BM2 only selects another model, and nothing selects BM2, so it has no reference.
        assertFalse(BizModelDeleteRefHelper.getInstance(relation, modelId).hasRef().isHasRef());
    }
}
