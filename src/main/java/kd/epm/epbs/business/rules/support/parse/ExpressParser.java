/*
 * Turns an Excel-style formula string into rule formula models. parse builds an expression tree,
 * writes its encoded text while drawing codes from the encoder, and makes the function calls
 * reachable through operators into level-0 formulas. It then searches parameters still held as
 * expressions for further calls, giving each a fresh code and a level one deeper than its parent.
 * parseAll returns the tree's leaf expressions instead. Operator parameters of a function are
 * flattened into single text parameters, keeping brackets where precedence needs them.
 */
package kd.epm.epbs.business.rules.support.parse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.support.formulas.FormulaCalculateFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.ParamList;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.Functional;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.util.Pair;

public class ExpressParser {

    /**
     * A null expression fails here with NullPointerException, whereas parseAll throws
     * KDBizException.
     */
    public Pair<String, List<IFormula>> parse(String express, EncoderService encoder) throws Exception {
        if (express == null) {
            throw new NullPointerException(ResManager.loadKDString("表达式不能为空。", "ExpressParser_1",
                    "epm-epbs-business", new Object[0]));
        }
        Expression exprs = ExcelFormulaParserHelper.parse(express);
        StringBuffer buffer = new StringBuffer();
        // The callback ignores its argument and takes the encoder's next code, so codes follow the
        // order in which encoding asks for them.
        exprs.outputEncodeExpr(buffer, (x) -> {
            return encoder.getCode();
        });
        List<Functional> lst = new ArrayList();
        collectFunctionExpr(lst, exprs);
        // Lists.transform gives a lazy view, so the forEach and addAll below each re-run the
        // conversion and build their own formula objects from the same nodes.
        List<IFormula> formulas = (List)Lists.transform(lst, (f) -> {
            return this.transFormulaExpr2Formula(f, true);
        });
        List<IFormula> extendFormulas = new ArrayList();
        formulas.forEach((f) -> {
            extendFunctionExprOnParams(f, encoder, 0, extendFormulas);
        });
        // Calls found nested in parameters come first in the returned list, followed by the
        // top-level formulas.
        extendFormulas.addAll(formulas);
        return Pair.onePair(buffer.toString(), extendFormulas);
    }

    /**
     * Encoding still runs and draws codes from the encoder, but its text is discarded and only the
     * leaf expressions are returned.
     */
    public List<Expression> parseAll(String express, EncoderService encoder) throws Exception {
        if (express == null) {
            throw new KDBizException(ResManager.loadKDString("表达式不能为空。", "ExpressParser_1",
                    "epm-epbs-business", new Object[0]));
        }
        Expression exprs = ExcelFormulaParserHelper.parse(express);
        StringBuffer buffer = new StringBuffer();
        exprs.outputEncodeExpr(buffer, (x) -> {
            return encoder.getCode();
        });
        List<Expression> lst = new ArrayList();
        recursiveCollectExpr(lst, exprs);
        return lst;
    }

    /**
     * Descends into function parameters, both operator sides and unary operands, adding every
     * other node; if SUM(a,-b)+1 parses that way, it yields a, b and 1.
     */
    private void recursiveCollectExpr(List<Expression> lst, Expression exprs) {
        if (exprs instanceof FunctionExpr) {
            ((FunctionExpr) exprs).getParameters().stream().map((parameter) -> {
                return (Expression) parameter;
            }).forEach((e) -> {
                this.recursiveCollectExpr(lst, e);
            });
        } else if (exprs instanceof BinaryOperationExpr) {
            recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            recursiveCollectExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        } else {
            lst.add(exprs);
        }
    }

    /**
     * Only a FunctionExpr can become a formula; any other Functional fails with a KDBizException
     * naming its text.
     */
    private IFormula transFormulaExpr2Formula(Functional f, boolean isSyncroUuid) {
        if (f instanceof FunctionExpr) {
            return this.constructFormulaModel((FunctionExpr) f, isSyncroUuid);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("当前内容【%s】不是函数表达式 ", "ExpressParser_2", "epm-epbs-business", new Object[0]), f.toString()));
        }
    }

    private IFormula constructFormulaModel(FunctionExpr f, boolean isSyncroUuid) {
        // The factory picks the formula class from the function name, and the parameters are
        // filled before initParam receives the list.
        IFormula formula = FormulaCalculateFactory.getFormulaModel(f.getFuncionName());
        ParamList paramlist = new ParamList();
        f.getParameters().forEach((p) -> {
            fillParam(isSyncroUuid, p, paramlist);
        });
        formula.initParam(paramlist);
        // With the flag, models copy the node's UUID, including function parameters built through
        // fillParam; collectFunctionExpr passes false and assigns a fresh code itself.
        if (isSyncroUuid) {
            formula.setUUID(f.getUUID());
        }

        formula.setCalcLevel(0);
        return formula;
    }

    /**
     * Each call adds exactly one item, which lets the binary branch read the left and right
     * operands at positions 0 and 2.
     */
    private void fillParam(boolean isSyncroUuid, Object p, ParamList paramlist) {
        if (p instanceof FunctionExpr) {
            paramlist.add(new ParamItem(constructFormulaModel((FunctionExpr) p, isSyncroUuid)));
        } else if (p instanceof BinaryOperationExpr) {
            // A binary operand is flattened into one text parameter: left, operator, right,
            // concatenated with no spaces; an operand that binds looser keeps its brackets.
            ParamList paramList1 = new ParamList();
            fillParam(isSyncroUuid, ((BinaryOperationExpr) p).getLeft(), paramList1);
            fillParam(isSyncroUuid, replaceOperation((BinaryOperationExpr)p), paramList1);
            fillParam(isSyncroUuid, ((BinaryOperationExpr) p).getRight(), paramList1);
            // Example: in (a+b)*c the left text a+b becomes (a+b) when PLAIN.needBracket says so,
            // giving (a+b)*c.
            bracket((BinaryOperationExpr) p, ((BinaryOperationExpr) p).getLeft(), paramList1.get(0));
            bracket((BinaryOperationExpr) p, ((BinaryOperationExpr) p).getRight(), paramList1.get(2));

            StringBuilder param = new StringBuilder();
            paramList1.forEach(p1 -> param.append(p1.toString()));
            paramlist.add(new ParamItem(param));
        } else {
            // Any other node, including the operator string and unary expressions, is kept as the
            // object itself.
            paramlist.add(new ParamItem(p));
        }

    }
    
    private static void bracket(BinaryOperationExpr p, Expression operand, ParamItem item) {
        if (operand instanceof BinaryOperationExpr && ICustomerFormat.PLAIN.needBracket(p, (BinaryOperationExpr) operand)) {
            item.fixParam("(" + item + ")");
        }
    }

    /**
     * 替换算术运算符,目前仅支持!=,其余沿用原来使用该运算符的方式
     */
    private static String replaceOperation(BinaryOperationExpr p){
    	// 运算类型15为不等于
    	if(p.getOperationType() == 15){
    		return "!=";
    	}
    	return p.getOperation();
    }

    /**
     * Only parameters still held as Expression objects are searched; formula parameters and
     * flattened operator text are skipped.
     */
    private void extendFunctionExprOnParams(IFormula f, EncoderService encoder, int parentLevel, List<IFormula> extendFormulas) {
        f.getParamList().forEach((p) -> {
            if (p.getParam() instanceof Expression) {
                collectFunctionExpr((Expression) p.getParam(), encoder, parentLevel, extendFormulas);
            }

        });
    }

    /**
     * Operators and unary operands are searched at the same level; only entering a function call
     * deepens it.
     */
    private void collectFunctionExpr(Expression exprs, EncoderService encoder, int parentLevel, List<IFormula> extendFormulas) {
        if (exprs instanceof FunctionExpr) {
            IFormula formula = this.transFormulaExpr2Formula((Functional) exprs, false);
            // The fresh code goes on both the node and the formula, so the two share one UUID.
            String uuid = encoder.getCode();
            exprs.setUUID(uuid);
            formula.setUUID(uuid);
            // Example: a call inside a level-0 formula's parameter gets level 1, and a call inside
            // that one gets level 2.
            int level = parentLevel + 1;
            formula.setCalcLevel(level);
            extendFormulas.add(formula);
            this.extendFunctionExprOnParams(formula, encoder, level, extendFormulas);
        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), encoder, parentLevel, extendFormulas);
            collectFunctionExpr(((BinaryOperationExpr) exprs).getRight(), encoder, parentLevel, extendFormulas);
        } else if (exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(((UnaryOperationExpr) exprs).getOperand(), encoder, parentLevel, extendFormulas);
        }

    }

    /**
     * Stops at each Functional without entering its parameters, and drops leaves that are neither
     * operators nor functions.
     */
    private void collectFunctionExpr(List<Functional> lst, Expression exprs) {
        if (exprs instanceof Functional) {
            lst.add((Functional) exprs);
        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        }

    }
}
