package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

class BizModelInitHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    private static Set<String> members(String... numbers) {
        return new HashSet<>(Arrays.asList(numbers));
    }

    private static Set<String> cubeMembers(long modelId) {
        return new HashSet<>(OlapServiceHelper.getMembersOfDimFromOlap("Entity", "C5701", modelId));
    }

    @Test
    void cubeIsBuiltFromTheBusinessModelAndFollowsItsMembers() {
        long modelId = ModelTestData.model(5701L);
        long dimId = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long viewId = ModelTestData.view(modelId, dimId);
        long otherView = ModelTestData.view(modelId, dimId);
        long root = ModelTestData.member(modelId, dimId, viewId, "Entity", 0L, 1, false);
        ModelTestData.member(modelId, dimId, viewId, "E01", root, 1, true);
        ModelTestData.member(modelId, dimId, viewId, "E02", root, 2, true);
        ModelTestData.member(modelId, dimId, otherView, "X01", 0L, 1, true);
        long domain = ModelTestData.save("epbs_businessdomain", "number", "D1", "name", "Domain 1", "model", modelId);
        long bizModel = ModelTestData.bizModel(modelId, domain, "BM1", "C5701");
        ModelTestData.dimModelRef(bizModel, dimId, viewId);

        BizModelInitHelper.initOLAPBase(bizModel, EpbsModelCacheHelper.get(modelId));

        assertTrue(OlapServiceHelper.isExistCube("C5701", modelId));
        assertTrue(OlapServiceHelper.isExistDimension("C5701", modelId, "ENT"), "the dimension has its short number as alias");
        assertEquals(members("Entity", "E01", "E02"), cubeMembers(modelId), "only the members of the business model's view");

        ModelTestData.member(modelId, dimId, viewId, "E03", root, 3, true);
        BizModelInitHelper.updateOLAPBase(modelId, dimId);
        assertEquals(members("Entity", "E01", "E02", "E03"), cubeMembers(modelId));

        BizModelInitHelper.dropDimensionMember(modelId, bizModel, "Entity", "E03");
        BizModelInitHelper.batchDropDimensionMembers(modelId, bizModel, "Entity", Arrays.asList("E01", "E09"));
        assertEquals(members("Entity", "E02"), cubeMembers(modelId));

        BizModelInitHelper.batchDropDimensionMembers(modelId, 1L, "Entity", Collections.singletonList("E02"));
        assertEquals(members("Entity", "E02"), cubeMembers(modelId), "an unknown business model drops nothing");
    }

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
        long dimId = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long viewId = ModelTestData.view(modelId, dimId);
        long root = ModelTestData.member(modelId, dimId, viewId, "Entity", 0L, 1, false);
        ModelTestData.member(modelId, dimId, viewId, "E01", root, 1, true);
        ModelTestData.member(modelId, dimId, viewId, "E02", root, 2, true);
        DB.execute(DBRoute.basedata, "update t_epbs_entitymembertree set faggoprt = 2 where fnumber = 'E02' and fdimensionid = ?",
                new Object[]{dimId});
        long domain = ModelTestData.save("epbs_businessdomain", "number", "D1", "name", "Domain 1", "model", modelId);
        long bySign = ModelTestData.bizModel(modelId, domain, "BM1", "C5702");
        long totals = ModelTestData.bizModel(modelId, domain, "BM2", "C5703");
        ModelTestData.dimModelRef(bySign, dimId, viewId);
        long totalsRef = ModelTestData.dimModelRef(totals, dimId, viewId);
        DB.execute(DBRoute.basedata, "update t_epbs_dimmodelref set faggoprttype = '1' where fid = ?", new Object[]{totalsRef});

        for (String cube : Arrays.asList("C5702", "C5703")) {
            BizModelInitHelper.initOLAPBase("C5702".equals(cube) ? bySign : totals, EpbsModelCacheHelper.get(modelId));
            ModelTestData.cell(cube, "Entity", "E01", 10.0);
            ModelTestData.cell(cube, "Entity", "E02", 4.0);
        }

        assertEquals(0, new BigDecimal("6").compareTo(rootValue("C5702", modelId)), "E01 - E02");
        assertEquals(0, new BigDecimal("14").compareTo(rootValue("C5703", modelId)), "E01 + E02");
    }
}
