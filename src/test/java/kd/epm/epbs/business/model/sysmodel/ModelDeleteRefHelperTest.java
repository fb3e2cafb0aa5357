/*
 * Checks that ModelDeleteRefHelper treats a model as referenced when it has a business domain
 * other than the default one, a business model, or an authorisation set. It also checks that a
 * model with only the default domain is free. Each case uses its own model id, and the result is
 * read from hasRef.
 */
package kd.epm.epbs.business.model.sysmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.model.ModelTestData;

class ModelDeleteRefHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    @Test
    void modelWithDomainsBusinessModelsOrPermissionsIsReferenced() {
        long domainModel = ModelTestData.model(5301L);
        // The default domain is saved too, but the expected message names only D1.
        ModelTestData.save("epbs_businessdomain", "number", "Default_Business_Domain", "name", "Default", "model", domainModel);
        long domain = ModelTestData.domain(domainModel);
        assertEquals("体系“S5301 model 5301“被模型“D1 Domain 1“引用，", ModelDeleteRefHelper.getInstance(domainModel).hasRef().getMsg());

        long bizModelModel = ModelTestData.model(5302L);
        // BM1 belongs to 5302 but uses the domain of 5301. The message credits BM1 to model 5302.
        ModelTestData.bizModel(bizModelModel, domain, "BM1", "C5302");
        assertEquals("体系“S5302 model 5302“被模型“BM1 BM1 name“引用，", ModelDeleteRefHelper.getInstance(bizModelModel).hasRef().getMsg());

        long authModel = ModelTestData.model(5303L);
        ModelTestData.dimension(authModel, "Entity", "ENT", "Entity");
        ModelTestData.authSet(authModel, "Entity");
        // The authorisation-set message prints the model name without the quotes used in the other
        // messages.
        assertEquals("体系model 5303被授权设置引用", ModelDeleteRefHelper.getInstance(authModel).hasRef().getMsg());

        long free = ModelTestData.model(5304L);
        ModelTestData.save("epbs_businessdomain", "number", "Default_Business_Domain", "name", "Default", "model", free);
        // Only Default_Business_Domain exists under this model, so hasRef finds nothing.
        assertFalse(ModelDeleteRefHelper.getInstance(free).hasRef().isHasRef(), "the default domain alone does not hold a model");
    }
}
