/*
 * Checks that DimDeleteRefHelper reports a dimension as referenced when a business model uses it
 * through a dimension-model link, or when an authorisation set names it. It also checks that a
 * dimension with neither is free. Each case is read from the message, or from the flag, returned
 * by hasRef.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.model.ModelTestData;

class DimDeleteRefHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    @Test
    void dimensionUsedByBusinessModelsOrAuthSetsIsReferenced() {
        long modelId = ModelTestData.model(5401L);
        long used = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long authorised = ModelTestData.dimension(modelId, "Account", "ACC", "Custom");
        long free = ModelTestData.dimension(modelId, "Version", "VER", "Version");
        long domain = ModelTestData.domain(modelId);
        // Links the Entity dimension and one of its views to BM1. The expected message names the
        // domain "D1 Domain 1" before the business model.
        ModelTestData.dimModelRef(ModelTestData.bizModel(modelId, domain, "BM1", "C5401"), used, ModelTestData.view(modelId, used));
        // The authorisation set is keyed by the dimension number "Account". The expected message
        // for it uses a different wording from the business-model case.
        ModelTestData.authSet(modelId, "Account");

        assertEquals("维度“ENT Entity“被模型“D1 Domain 1-BM1 BM1 name“引用，", DimDeleteRefHelper.getInstance(used, modelId).hasRef().getMsg());
        assertEquals("维度”Account dim”被授权设置引用", DimDeleteRefHelper.getInstance(authorised, modelId).hasRef().getMsg());
        // Version is neither linked nor authorised, so it is free.
        assertFalse(DimDeleteRefHelper.getInstance(free, modelId).hasRef().isHasRef());
    }
}
