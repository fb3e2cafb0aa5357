/*
 * Checks that a business model's OLAP cube is built and kept in step with its dimension members.
 * setUp only installs the request context; each test saves its own model tree, business model and
 * dimension reference, then calls initOLAPBase with the cached model. The first test adds a member
 * and calls updateOLAPBase to sync it, drops members singly and in batches, and reads the result
 * back from the cube. The last test stores values and reads the top member's total to show how
 * each member's aggregation sign and the reference's aggregation type set the roll-up.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.OlapTestData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

class BizModelInitHelperTest {
    private static final List<String> ENTITY = Collections.singletonList("Entity");
    private static final List<String> MONEY = Collections.singletonList("FMONEY");

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    private static Set<String> members(String... numbers) {
        return new HashSet<>(Arrays.asList(numbers));
    }

    /**
     * The Entity member numbers currently in cube C5701, as a set, since the order is not checked.
     */
    private static Set<String> cubeMembers(long modelId) {
        return new HashSet<>(OlapServiceHelper.getMembersOfDimFromOlap("Entity", "C5701", modelId));
    }

    @Test
    void cubeIsBuiltFromTheBusinessModelAndFollowsItsMembers() {
        long modelId = ModelTestData.model(5701L);
        long[] tree = ModelTestData.tree(modelId, "Entity", "ENT", "E01", "E02");
        long dimId = tree[0];
        long viewId = tree[1];
        long root = tree[2];
        // X01 sits at the top of a second view of the same dimension. The business model
        // references the first view, so X01 must stay out of the cube.
        ModelTestData.member(modelId, dimId, ModelTestData.view(modelId, dimId), "X01", 0L, 1, true);
        long bizModel = ModelTestData.bizModel(modelId, ModelTestData.domain(modelId), "BM1", "C5701");
        ModelTestData.dimModelRef(bizModel, dimId, viewId);

        BizModelInitHelper.initOLAPBase(bizModel, EpbsModelCacheHelper.get(modelId));

        assertTrue(OlapServiceHelper.isExistCube("C5701", modelId));
        assertTrue(OlapServiceHelper.isExistDimension("C5701", modelId, "ENT"), "the dimension has its short number as alias");
        // Only the top member and the two leaves of the referenced view are in the cube; X01 is
        // not.
        assertEquals(members("Entity", "E01", "E02"), cubeMembers(modelId), "only the members of the business model's view");

        // E03 is added to the view after the cube exists, and it only reaches the cube once
        // updateOLAPBase runs for the dimension.
        ModelTestData.member(modelId, dimId, viewId, "E03", root, 3, true);
        BizModelInitHelper.updateOLAPBase(modelId, dimId);
        assertEquals(members("Entity", "E01", "E02", "E03"), cubeMembers(modelId));

        BizModelInitHelper.dropDimensionMember(modelId, bizModel, "Entity", "E03");
        // E09 never existed, and the batch still drops E01 without failing.
        BizModelInitHelper.batchDropDimensionMembers(modelId, bizModel, "Entity", Arrays.asList("E01", "E09"));
        assertEquals(members("Entity", "E02"), cubeMembers(modelId));

        // Business model 1 does not exist, so E02 survives.
        BizModelInitHelper.batchDropDimensionMembers(modelId, 1L, "Entity", Collections.singletonList("E02"));
        assertEquals(members("Entity", "E02"), cubeMembers(modelId), "an unknown business model drops nothing");
    }

    @Test
    void aBusinessModelUsingSomeOfTheModelsDimensionsBuildsItsCube() {
        long modelId = ModelTestData.model(5704L);
        long[] entity = ModelTestData.tree(modelId, "Entity", "ENT", "E01");
        // Account belongs to the model, but no reference ties it to BM1, so its cube gets no
        // Account dimension.
        ModelTestData.tree(modelId, "Account", "ACC", "A01");
        long bizModel = ModelTestData.bizModel(modelId, ModelTestData.domain(modelId), "BM1", "C5704");
        ModelTestData.dimModelRef(bizModel, entity[0], entity[1]);

        BizModelInitHelper.initOLAPBase(bizModel, EpbsModelCacheHelper.get(modelId));

        assertTrue(OlapServiceHelper.isExistDimension("C5704", modelId, "ENT"));
        assertFalse(OlapServiceHelper.isExistDimension("C5704", modelId, "Account"));
    }

    /**
     * Filtering Entity on its own top member returns that member's value, which the cube rolls up
     * from the leaves.
     */
    private static BigDecimal rootValue(String cube, long modelId) {
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims("Entity");
        query.addMeasures("FMONEY");
        query.addFilter("Entity", "Entity");
        return (BigDecimal) OlapServiceHelper.queryData(query, cube, modelId).get("Entity");
    }

    @Test
    void membersAddUpByTheirSignUnlessTheBusinessModelTotalsEveryMember() {
        long modelId = ModelTestData.model(5702L);
        long[] tree = ModelTestData.tree(modelId, "Entity", "ENT", "E01", "E02");
        long dimId = tree[0];
        long viewId = tree[1];
        // Every member is saved with aggregation 1. Setting E02 to 2 makes it subtract from its
        // parent.
        DB.execute(DBRoute.basedata, "update t_epbs_entitymembertree set faggoprt = 2 where fnumber = 'E02' and fdimensionid = ?",
                new Object[]{dimId});
        long domain = ModelTestData.domain(modelId);
        long bySign = ModelTestData.bizModel(modelId, domain, "BM1", "C5702");
        long totals = ModelTestData.bizModel(modelId, domain, "BM2", "C5703");
        ModelTestData.dimModelRef(bySign, dimId, viewId);
        long totalsRef = ModelTestData.dimModelRef(totals, dimId, viewId);
        // Aggregation type '1' on BM2's reference makes every member add, whatever its own sign.
        DB.execute(DBRoute.basedata, "update t_epbs_dimmodelref set faggoprttype = '1' where fid = ?", new Object[]{totalsRef});

        // Both cubes are built and then get the same data: E01 = 10 and E02 = 4.
        for (String cube : Arrays.asList("C5702", "C5703")) {
            BizModelInitHelper.initOLAPBase("C5702".equals(cube) ? bySign : totals, EpbsModelCacheHelper.get(modelId));
            OlapTestData.save(cube, ENTITY, MONEY, "E01", 10.0);
            OlapTestData.save(cube, ENTITY, MONEY, "E02", 4.0);
        }

        // C5702 follows the signs, so 10 - 4 = 6, while C5703 adds all members, so 10 + 4 = 14.
        assertEquals(0, new BigDecimal("6").compareTo(rootValue("C5702", modelId)), "E01 - E02");
        assertEquals(0, new BigDecimal("14").compareTo(rootValue("C5703", modelId)), "E01 + E02");
    }
}
