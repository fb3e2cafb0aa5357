/*
 * Checks the member picker utilities against model 6001, whose Entity dimension has a top member
 * and twelve leaves, E01 to E12, in one view. openF7 shows a modal single-select lookup list,
 * filtered and ordered to the view's members. openF8 shows a plain form for multiple selection.
 * Both pass the picker parameter as JSON plus its class name. A test view records every form it is
 * asked to show, so the show parameters can be inspected after the call. The edit-field variant
 * and the fuzzy-search listener are checked against the same tree.
 */
package kd.epm.epbs.business.member.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

class NewF7UtilsTest {
    private static long modelId;
    private static long dimId;
    private static long viewId;
    private static long e05;
    private static long e06;

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
        modelId = ModelTestData.model(6001L);
        // String.format with %02d gives E01 to E12, so the numbers sort in member order.
        String[] members = new String[12];
        for (int i = 0; i < members.length; i++) {
            members[i] = String.format("E%02d", i + 1);
        }
        long[] tree = ModelTestData.tree(modelId, "Entity", "ENT", members);
        dimId = tree[0];
        viewId = tree[1];
        // tree() returns {dimension, view, top member, members...}, so E05 sits at index 3 + 4 = 7
        // and E06 at 8.
        e05 = tree[7];
        e06 = tree[8];
    }

    private static MemberF7Parameter entityParameter() {
        // The anonymous subclass gives the parameter this test's own type name, which the picker
        // must pass on as Member_F7_Param_ClassName.
        MemberF7Parameter parameter = new MemberF7Parameter(modelId, "Entity") {
        };
        parameter.setViewId(viewId);
        return parameter;
    }

    /**
     * The array hands the new view back to the caller. Each shown parameter is recorded and still
     * passed to super.showForm, so the child view can be looked up by its page id afterwards.
     */
    private static List<FormShowParameter> shownFrom(FormView[] view, String pageId) {
        List<FormShowParameter> shown = new ArrayList<>();
        view[0] = new FormView("epbs_dimension", pageId, null) {
            @Override
            public void showForm(FormShowParameter parameter) {
                shown.add(parameter);
                super.showForm(parameter);
            }
        };
        return shown;
    }

    @Test
    void pickersOpenWithTheirParameters() {
        FormView[] view = new FormView[1];
        List<FormShowParameter> shown = shownFrom(view, "f7-6001");
        MemberF7Parameter parameter = entityParameter();

        NewF7Utils.openF7(view[0], parameter, new CloseCallBack("plugin", "pick"));
        ListShowParameter list = (ListShowParameter) shown.get(0);
        assertEquals("epbs_new_memberf7", list.getFormId());
        // The child page id starts with the parent page id and the dimension id, joined by
        // underscores.
        assertTrue(list.getPageId().startsWith("f7-6001_" + dimId + "_"));
        assertTrue(list.isLookUp());
        assertFalse(list.isMultiSelect());
        assertEquals(ShowType.Modal, list.getOpenStyle().getShowType());
        assertEquals("pick", list.getCloseCallBack().getActionId());
        assertEquals(list, view[0].getView(list.getPageId()).getFormShowParameter());
        JSONObject json = JSON.parseObject((String) list.getCustomParam("Member_F7_Param"));
        assertEquals(dimId, json.getLongValue("dimensionId"));
        assertEquals(ModelTestData.TREE, json.getString("entityNumber"));
        assertEquals(parameter.getClass().getTypeName(), list.getCustomParam("Member_F7_Param_ClassName"));
        // The list's own filters and ordering are run against the member tree to see exactly what
        // the picker would list.
        List<String> listed = QueryServiceHelper.query(ModelTestData.TREE, "number", list.getListFilterParameter().getQFilters()
                .toArray(new QFilter[0]), list.getListFilterParameter().getOrderBy()).stream().map(o -> o.getString("number"))
                .collect(Collectors.toList());
        // 13 is the top member Entity plus the twelve leaves; no other model's members show up.
        assertEquals(13, listed.size());
        assertEquals("Entity", listed.get(0), "parents before children");

        NewF7Utils.openF8(view[0], entityParameter(), new CloseCallBack("plugin", "pickMany"));
        FormShowParameter f8 = shown.get(1);
        assertFalse(f8 instanceof ListShowParameter);
        assertEquals("epbs_new_memberf8", f8.getFormId());
        // The F8 form reports functionType 1 in its JSON.
        assertEquals(1, JSON.parseObject((String) f8.getCustomParam("Member_F7_Param")).getIntValue("functionType"));
    }

    @Test
    void f8CarriesTheMembersPickedBefore() {
        FormView[] view = new FormView[1];
        List<FormShowParameter> shown = shownFrom(view, "f8-6001");
        MemberF7Parameter parameter = entityParameter();
        parameter.setSelectIds(Set.of(e05, e06));

        NewF7Utils.openF8(view[0], parameter, new CloseCallBack("plugin", "pickMany"));

        // selectIds arrives as a JSON object keyed by member id text, so the keys are turned back
        // into longs to compare them.
        JSONObject picked = JSON.parseObject((String) shown.get(0).getCustomParam("Member_F7_Param")).getJSONObject("selectIds");
        assertEquals(Set.of(e05, e06), picked.keySet().stream().map(Long::valueOf).collect(Collectors.toSet()));
    }

    @Test
    void editOpensThePickerWithItsValueSelectedAndRootLeftOut() {
        BasedataEdit edit = new BasedataEdit();
        ListShowParameter list = new ListShowParameter();
        DynamicObject value = BusinessDataServiceHelper.loadSingle(e05, ModelTestData.TREE);

        // The event carries E05 as the field's current value, and the picker fills the list
        // parameter passed in with it.
        NewF7Utils.openF7(new BeforeF7SelectEvent(edit, list, value, "getLookUpList"), entityParameter());

        assertEquals(e05, list.getListSelectedRowCollection().get(0).getPrimaryKeyValue());
        // Only the twelve leaves remain, because the top member is filtered out of the edit-field
        // picker.
        assertEquals(12, QueryServiceHelper.query(ModelTestData.TREE, "number", list.getListFilterParameter().getQFilters()
                .toArray(new QFilter[0])).size(), "the dimension's top member may not be picked");
    }

    @Test
    void fuzzySearchSuggestsAtMostTenMembers() {
        BasedataEdit edit = new BasedataEdit();
        edit.addBasedataFuzzySearchListener(NewF7FuzzySearchListener.getInstance(entityParameter()));
        // Thirteen members exist, but the suggestions stop at 10. Each suggestion is [id as text,
        // number, name], and the fifth is E05.
        List<Object> all = edit.fuzzySearch();
        assertEquals(10, all.size());
        assertEquals(Arrays.asList(String.valueOf(e05), "E05", "E05 name"), all.get(4));

        // "E1%" matches only E10, E11 and E12.
        edit.setSearchFilter(new QFilter("number", "like", "E1%"));
        assertEquals(3, edit.fuzzySearch().size());
    }
}
