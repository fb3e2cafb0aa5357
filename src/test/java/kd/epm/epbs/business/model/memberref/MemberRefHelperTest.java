/*
 * Checks that MemberRefHelper treats a member as referenced when a relation field of a business
 * model selects it, or when a cube of a business model holds data for it. It also covers the list
 * form of hasRef and the propValue switch. The cube is created with initOLAPBase and filled with
 * OlapTestData before the helper is asked.
 */
package kd.epm.epbs.business.model.memberref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.olap.OlapTestData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

class MemberRefHelperTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    @Test
    void memberUsedByRelationEntityOrHoldingCubeDataIsReferenced() {
        long modelId = ModelTestData.model(5201L);
        // tree returns the dimension id, the view id and the top member id, followed by the ids of
        // the given members in order, so E01 to E03 are at indexes 3 to 5.
        long[] tree = ModelTestData.tree(modelId, "Entity", "ENT", "E01", "E02", "E03");
        long dimId = tree[0];
        long viewId = tree[1];
        long e01 = tree[3];
        long e02 = tree[4];
        long e03 = tree[5];
        long domain = ModelTestData.domain(modelId);
        long cubeModel = ModelTestData.bizModel(modelId, domain, "BM1", "C5201");
        // BM1 uses the Entity view. Its cube C5201 is created and given a value of 10.0 for E01
        // under FMONEY.
        ModelTestData.dimModelRef(cubeModel, dimId, viewId);
        // A relation field of BM2 selects E02 through its dimmembers entry. This is a different
        // kind of reference from E01's cube data.
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject("epbs_relationmodelentity");
        field.set("number", "F1");
        field.set("name", "Field 1");
        field.set("bizmodel", ModelTestData.bizModel(modelId, domain, "BM2", null));
        field.set("dimensionid", dimId);
        field.getDynamicObjectCollection("dimmembers").addNew().set("memberid", e02);
        SaveServiceHelper.save(new DynamicObject[]{field});
        BizModelInitHelper.initOLAPBase(cubeModel, EpbsModelCacheHelper.get(modelId));
        OlapTestData.save("C5201", Collections.singletonList("Entity"), Collections.singletonList("FMONEY"), "E01", 10.0);

        MemberRefHelper helper = MemberRefHelper.getInstance(modelId, dimId);
        assertEquals("成员“E01 E01 name“被“多维数据BM1 BM1 name“引用，", helper.hasRef(e01).getMsg());
        assertEquals("成员“E02 E02 name“被“【模型】“BM2 BM2 name“的字段“F1 Field 1““引用，", helper.hasRef(e02).getMsg());
        assertFalse(helper.hasRef(e03).isHasRef());
        // With a list, the first referenced member decides the message. Unreferenced E03 comes
        // first and is passed over.
        assertEquals(helper.hasRef(e01).getMsg(), helper.hasRef(Arrays.asList(e03, e01)).getMsg(), "one referenced member is enough");

        // After setPropValue(true), E01's cube data no longer counts as a reference.
        helper.setPropValue(true);
        assertFalse(helper.hasRef(e01).isHasRef(), "property values are not checked against cubes or relation models");
    }
}
