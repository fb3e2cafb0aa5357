/*
 * Tests for the query designer's function picker. Each test builds a picker page with its function
 * tree, then calls the helper in the order a user would: filter the tree, pick a function, then
 * pick fields. The tests check the script, column name and return type the helper writes into the
 * page model, and the notifications or exceptions it raises. A field click reads the function
 * chosen by the last function click on the same model, so the two calls must come in that order.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;

class QueryDesignerFuncHelperTest {

    /** The function picker page, with its tree of functions. */
    private static FormView picker() {
        // The nanoTime suffix gives every picker its own page id, so tests do not share a model or
        // notifications.
        FormView view = new FormView("epdm_analysis_func", "FUNC-" + System.nanoTime(), null);
        TreeView tree = new TreeView();
        // This key is the one the tree is read back by after filtering.
        tree.setKey("funcstreeviewap");
        view.addControl(tree);
        return view;
    }

    @Test
    void extractVariablesListsThePlaceholdersInOrder() {
        // Worked: "a ${x} ${y}${x} $z {w}" yields x, y, x. Repeats are kept in order of
        // appearance, while "$z" (no braces) and "{w}" (no dollar sign) are not counted.
        assertEquals(Arrays.asList("x", "y", "x"), QueryDesignerFuncHelper.extractVariables("a ${x} ${y}${x} $z {w}"));
    }

    @Test
    void pickingAFunctionThenAFieldWritesTheScriptAndTheColumnName() {
        FormView view = picker();
        IDataModel model = view.getModel();
        Html help = new Html();

        // Filtering with lowercase "ro" is expected to leave ROUND as the only child of the first
        // root node.
        QueryDesignerFuncHelper.initFuncTree(view, "ro");
        // The help control gets the function's usage text with its ${...} placeholders already
        // filled in, which the assertion checks.
        QueryDesignerFuncHelper.funcClick(view, model, "ROUND", help);
        QueryDesignerFuncHelper.fieldClick(view, model, "famount#decimal");

        List<TreeNode> functions = ((TreeView) view.getControl("funcstreeviewap")).getNodes().get(0).getChildren();
        assertEquals("ROUND", functions.get(0).getId());
        assertEquals(1, functions.size());
        assertTrue(help.getContent().contains("ROUND(number[,digits])") && !help.getContent().contains("${"), help.getContent());
        // Worked: ROUND plus field "famount#decimal" gives script "ROUND(famount,?)" with "?" left
        // for the digits argument, column name "f_round_famount", and return type "decimal", taken
        // from the part after "#".
        assertEquals("ROUND(famount,?)|f_round_famount|decimal", model.getValue("script") + "|" + model.getValue("field") + "|"
                + model.getValue("returntype"));
    }

    @Test
    void fieldsAddUpInColasmdAndAFieldOfTheWrongTypeIsRefused() {
        FormView view = picker();
        IDataModel model = view.getModel();
        // COLASMD accepts several fields in turn, unlike ROUND.
        QueryDesignerFuncHelper.funcClick(view, model, "COLASMD", new Html());

        QueryDesignerFuncHelper.fieldClick(view, model, "famount#decimal");
        QueryDesignerFuncHelper.fieldClick(view, model, "ftax#integer");
        // A varchar field does not fit COLASMD's number parameter, so the click adds a
        // notification and leaves the script as it was, instead of throwing.
        QueryDesignerFuncHelper.fieldClick(view, model, "fname#varchar");

        // The two numeric fields are joined with "+" inside one call.
        assertEquals("COLASMD(famount+ftax)", model.getValue("script"));
        assertEquals(Arrays.asList("字段类型不符，函数参数类型：number，字段类型：varchar"), view.getNotifications());
    }

    @Test
    void aFieldNeedsAFunctionFirstAndAnUnknownFunctionIsRefused() {
        FormView view = picker();
        IDataModel model = view.getModel();

        // On a fresh picker no function has been chosen, so the click only notifies.
        QueryDesignerFuncHelper.fieldClick(view, model, "famount#decimal");

        assertEquals(Arrays.asList("请先选择函数。"), view.getNotifications());
        // An unsupported function name throws, where a bad field only notifies.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> QueryDesignerFuncHelper.funcClick(view, model, "AVG", new Html()));
        assertEquals("暂时不支持函数[AVG]", refused.getMessage());
    }
}
