/*
 * Checks rule sets (epbs_auth_set) per model: default sets stored under model 0, copying them into
 * a model, reading them back as tabs, checking whether a model's permission trees use a group, and
 * saving them through AuthSetSaveOp. setUp creates models 74001 and 74002, each with an Entity
 * dimension named 实体. It also adds one dimension business under app emr and one default set with
 * group 74901. The tests then change 74001 and 74002 in ways that don't overlap.
 */
package kd.epm.epbs.business.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetSaveOp;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;

class AuthSetUtilsTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context(7401L);
        // Both models belong to app emr, and each gets its own Entity dimension.
        for (long modelId : new long[] {74001L, 74002L}) {
            ModelTestData.save("epbs_model", "id", modelId, "number", "M" + modelId, "shownumber", "M" + modelId, "srcappnum", "emr");
            ModelTestData.save("epbs_dimension", "number", "Entity", "name", "实体", "model", modelId);
        }
        ModelTestData.save("epbs_auth_bizset", "number", "DIM", "name", "维度", "biztype", "0", "entitynumber", "epbs_dimension",
                "type", ",1,4,", "appnum", "emr");
        // Model 0 holds the default set that copyDefaultAuthSet2Model copies.
        DynamicObject defaults = set(0L, 74901L);
        SaveServiceHelper.save(new DynamicObject[] {defaults});
    }

    /** A single-dimension rule set of the model with one group on Entity. */
    private static DynamicObject set(long modelId, long groupId) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
        set.set("model", modelId);
        set.set("appnum", "emr");
        set.set("authtype", "1");
        set.set("authbiz", AuthTypeTabEnum.SINGLE_DIM.getBizId());
        DynamicObject entry = set.getDynamicObjectCollection("entryentity").addNew();
        entry.set("group", groupId);
        entry.set("dimnumber", "Entity");
        entry.set("entitynumber", "epbs_entitymembertree");
        // hasperm true is what queryAuthSets later reports through isHasPerm.
        entry.set("hasperm", true);
        return set;
    }

    private static List<Long> groups(long modelId) {
        List<Long> groups = new java.util.ArrayList<>();
        // Filters on model_id and returns one result per set entry, so the list holds one group id
        // per entry.
        QueryServiceHelper.query("epbs_auth_set", "entryentity.group", new QFilter("model_id", "=", modelId).toArray())
                .forEach(row -> groups.add(row.getLong("entryentity.group")));
        return groups;
    }

    /** A data-permission tree of the model whose tab and one row use the group. */
    private static void assignGroup(long modelId, long groupId) {
        DynamicObject tree = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_tree");
        tree.set("model", modelId);
        // The tree's tab entry names the group; the assign row then refers to the tree by the
        // primary key it got when saved.
        tree.getDynamicObjectCollection("entryentity").addNew().set("groupset", groupId);
        SaveServiceHelper.save(new DynamicObject[] {tree});
        ModelTestData.save("epbs_dataperm_assign", "groupset", groupId, "permtree", tree.getPkValue(), "permval", 2);
    }

    @Test
    void defaultsAreCopiedOnceAndReadAsTheModelsTabs() {
        AuthSetUtils.copyDefaultAuthSet2Model(74001L);
        // A second copy adds nothing: the model still has the one default group, with the same id
        // 74901.
        AuthSetUtils.copyDefaultAuthSet2Model(74001L);
        assertEquals(List.of(74901L), groups(74001L));

        // Reads the model's dimension tabs: single-dimension first and multi-dimension second,
        // even though no multi-dimension set is stored.
        List<AuthBizBean> beans = AuthSetUtils.queryAuthSets(AuthTypeEnum.DIM, 74001L, 1, null);
        assertEquals(2, beans.size());
        assertEquals(AuthTypeTabEnum.SINGLE_DIM.getBizId(), beans.get(0).getAuthbiz());
        assertEquals(AuthTypeTabEnum.Multi_DIM.getBizId(), beans.get(1).getAuthbiz());
        AuthSetDetailBean detail = beans.get(0).getDatas().get(74901L).getDetails().get(0);
        // The entry stores only the number Entity; the name 实体 matches the model's dimension
        // record.
        assertEquals("实体", detail.getName());
        assertTrue(beans.get(0).getDatas().get(74901L).isHasPerm());
        assertTrue(beans.get(1).getDatas().isEmpty());
    }

    @Test
    void groupCheckFindsRowsOfTheModelsTrees() {
        // Group 74902 is not used by any tree yet.
        assertFalse(AuthSetUtils.groupCheck(74001L, Collections.singleton(74902L)));
        assignGroup(74001L, 74902L);
        assertTrue(AuthSetUtils.groupCheck(74001L, Collections.singleton(74902L)));
        // The tree using the group belongs to 74001, so 74002 answers false.
        assertFalse(AuthSetUtils.groupCheck(74002L, Collections.singleton(74902L)), "another model's trees");
    }

    @Test
    void saveKeepsGroupsOfTheSameMembersAndDropsRemovedOnesWithTheirRows() {
        AuthBizBean bean = new AuthBizBean(AuthTypeTabEnum.SINGLE_DIM.getBizId(), "single_dim", "单维度", "epbs_dimension");
        bean.addData(74911L, new AuthSetDetailBean("epbs_entitymembertree", "Entity", "实体"), true);
        // genDys turns the beans into records and save writes them; group 74911 is kept as given.
        new AuthSetSaveOp(74002L, "emr", AuthTypeEnum.DIM).genDys(List.of(bean)).save();
        assertEquals(List.of(74911L), groups(74002L));

        AuthBizBean again = new AuthBizBean(AuthTypeTabEnum.SINGLE_DIM.getBizId(), "single_dim", "单维度", "epbs_dimension");
        // Same member table and dimension but group id 1: the stored id stays 74911, so the id
        // passed in is not what decides the group.
        again.addData(1L, new AuthSetDetailBean("epbs_entitymembertree", "Entity", "实体"), false);
        new AuthSetSaveOp(74002L, "emr", AuthTypeEnum.DIM).genDys(List.of(again)).save();
        assertEquals(List.of(74911L), groups(74002L), "the same members keep their group");

        // Now a tree and an assign row of model 74002 use group 74911.
        assignGroup(74002L, 74911L);
        // Saving no beans removes the set, and with it the assign rows and tree entries that used
        // its group.
        new AuthSetSaveOp(74002L, "emr", AuthTypeEnum.DIM).genDys(Collections.emptyList()).save();
        assertTrue(groups(74002L).isEmpty());
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("groupset", "=", 74911L).toArray()));
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_tree", new QFilter("entryentity.groupset", "=", 74911L).toArray()));
    }
}
