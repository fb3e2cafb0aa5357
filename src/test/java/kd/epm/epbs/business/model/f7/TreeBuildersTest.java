/*
 * Tests the F7 tree builders. The member tree shows one view's members nested under their parents.
 * The period tree repeats the periods under each standard year. The property tree lists the
 * properties a business model may use, together with their values. The parameters are created as
 * empty anonymous subclasses, and the builders are built from them; the member and period trees
 * are drawn with one shared page cache. texts lists a node's child captions, which the fixtures
 * suffix with " name".
 */
package kd.epm.epbs.business.model.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.business.model.ModelTestData;

class TreeBuildersTest {
    /**
     * One page cache, taken from a detached member F8 view, is passed to every buildTree call that
     * needs one.
     */
    private static final IPageCache PAGE = new FormView("epbs_new_memberf8", "tree-page", null).getPageCache();

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    private static List<String> texts(TreeNode node) {
        // Returns null, not an empty list, when a node has no children list, so that the tests can
        // assert that a leaf has no children at all.
        return node.getChildren() == null ? null : node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void memberTreeHoldsTheViewsMembersUnderTheirParents() {
        long modelId = ModelTestData.model(6101L);
        long dimId = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long viewId = ModelTestData.view(modelId, dimId);
        // Builds the tree Entity > E01 > E0101 and Entity > E02. X01 is added through a second
        // view call, and it must stay out of this view's tree.
        long root = ModelTestData.member(modelId, dimId, viewId, "Entity", 0L, 1, false);
        long e01 = ModelTestData.member(modelId, dimId, viewId, "E01", root, 1, false);
        ModelTestData.member(modelId, dimId, viewId, "E02", root, 2, true);
        ModelTestData.member(modelId, dimId, viewId, "E0101", e01, 1, true);
        ModelTestData.member(modelId, dimId, ModelTestData.view(modelId, dimId), "X01", 0L, 1, true);
        MemberF7Parameter parameter = new MemberF7Parameter(modelId, dimId) {
        };
        parameter.setViewId(viewId);

        // getTreeBuilder is given the parameter itself, which supplies the model, dimension and
        // view.
        TreeNode tree = parameter.getTreeBuilder(parameter).buildTree(PAGE);

        // The root's only child is the view's top member. X01, though it is also a top member,
        // does not appear.
        assertEquals(Arrays.asList("Entity name"), texts(tree), "the top member of the view only");
        TreeNode top = tree.getChildren().get(0);
        assertEquals(Arrays.asList("E01 name", "E02 name"), texts(top));
        assertEquals(Arrays.asList("E0101 name"), texts(top.getChildren().get(0)));
        // E02 is a leaf, so its children list is null.
        assertNull(top.getChildren().get(1).getChildren());
    }

    @Test
    void periodTreeRepeatsThePeriodsUnderEachStandardYear() {
        long modelId = ModelTestData.model(6102L);
        long yearDim = ModelTestData.dimension(modelId, "Year", "Y", "Year");
        long yearView = ModelTestData.view(modelId, yearDim);
        long years = ModelTestData.member(modelId, yearDim, yearView, "Year", 0L, 1, false);
        ModelTestData.member(modelId, yearDim, yearView, "FY2024", years, 1, true);
        long fy2025 = ModelTestData.member(modelId, yearDim, yearView, "FY2025", years, 2, true);
        ModelTestData.member(modelId, yearDim, yearView, "FY2099", years, 3, true);
        // fisstandard is set directly in the member table for FY2024 and FY2025, so FY2099 stays
        // non-standard and must not appear.
        DB.execute(DBRoute.basedata, "update t_epbs_entitymembertree set fisstandard = '1' where fdimensionid = ? "
                + "and fnumber in ('FY2024', 'FY2025')", new Object[]{yearDim});
        long periodDim = ModelTestData.dimension(modelId, "Period", "P", "Period");
        long periodView = ModelTestData.view(modelId, periodDim);
        long periods = ModelTestData.member(modelId, periodDim, periodView, "Period", 0L, 1, false);
        ModelTestData.member(modelId, periodDim, periodView, "M01", periods, 1, true);
        long m02 = ModelTestData.member(modelId, periodDim, periodView, "M02", periods, 2, true);
        // The constructor takes the numbers of the year and period dimensions.
        PeriodMemberF7Parameter parameter = new PeriodMemberF7Parameter(modelId, "Year", "Period") {
        };
        parameter.setFunctionType(1);
        // Preselects the pair FY2025/M02, which is checked through getSelected below.
        parameter.addSelectedPeriodList(new SelectedPeriod(fy2025, m02));

        PeriodDynamicTreeBuilder builder = parameter.getTreeBuilder(parameter);
        TreeNode tree = builder.buildTree(PAGE);

        assertEquals(Arrays.asList("FY2024 name", "FY2025 name"), texts(tree), "a node per standard year, named as the year");
        // A period node's caption is the year caption followed directly by the period caption, for
        // example "FY2025 name" + "M01 name".
        assertEquals(Arrays.asList("FY2025 nameM01 name", "FY2025 nameM02 name"), texts(tree.getChildren().get(1)));
        // A selected node's id joins the year and period member ids with "@".
        assertEquals(fy2025 + "@" + m02, builder.getSelected().get(0).getId());
        assertFalse(builder.isShowRoot());
    }

    @Test
    void propertyTreeHoldsTheEnumeratedPropertiesOfTheBusinessModel() {
        long modelId = ModelTestData.model(6103L);
        long dimId = ModelTestData.dimension(modelId, "Entity", "ENT", "Entity");
        long domain = ModelTestData.domain(modelId);
        long bm1 = ModelTestData.bizModel(modelId, domain, "BM1", "C6103");
        long bm2 = ModelTestData.bizModel(modelId, domain, "BM2", "C6104");
        // Of the three properties, only Region (datatype "1", scope "1") is expected. Remark
        // differs by datatype, and Channel differs by scope and is bound to BM2.
        long region = ModelTestData.save("epbs_customproperty", "number", "P1", "name", "Region", "model", modelId, "dimension", dimId,
                "datatype", "1", "scope", "1");
        ModelTestData.save("epbs_customproperty", "number", "P2", "name", "Remark", "model", modelId, "dimension", dimId,
                "datatype", "2", "scope", "1");
        ModelTestData.save("epbs_customproperty", "number", "P3", "name", "Channel", "model", modelId, "dimension", dimId,
                "datatype", "1", "scope", "2", "bizmodel", bm2);
        ModelTestData.save("epbs_custompropvalue", "number", "V1", "name", "North", "property", region);
        ModelTestData.save("epbs_custompropvalue", "number", "V2", "name", "South", "property", region);
        MemberF7Parameter parameter = new MemberF7Parameter(modelId, dimId) {
        };
        parameter.setBizModelId(bm1);

        // The property builder's buildTree takes no page cache.
        TreeNode tree = parameter.getCustomPropertyTreeBuilder(parameter).buildTree();

        assertEquals(Arrays.asList("Region"), texts(tree));
        // Property values are listed under their property, in the order they were saved.
        assertEquals(Arrays.asList("North", "South"), texts(tree.getChildren().get(0)));
    }
}
