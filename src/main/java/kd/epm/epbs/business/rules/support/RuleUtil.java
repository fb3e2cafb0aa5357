/*
 * Static helpers for the rule module: saving execution records, checking script syntax, turning
 * scope dimensions and expression items into rule-formula script text, expanding members through
 * the model and member caches, and printing parsed expressions. convertExpression2Js is the main
 * path. It renders each item as text, with buildFormula handling dimension items, and splits the
 * result into equations on semicolons. It then parses each equation with DefaultRuleParser, quotes
 * its operators, puts the converted formulas back in and wraps each equation in RUNS(...). The
 * helpers keep no shared state apart from the constant operator pattern.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleFactor;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.formulas.DataFormula;
import kd.epm.epbs.business.rules.support.formulas.DimMemberFormula;
import kd.epm.epbs.business.rules.support.formulas.ExcludeFormula;
import kd.epm.epbs.business.rules.support.formulas.Formula;
import kd.epm.epbs.business.rules.support.formulas.FormulaRegister;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.IncludeFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.ScopeFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.MemberParam;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleExpressionNodeEnum;
import kd.epm.epbs.common.enums.RuleFactorFlagEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.OperationExpr;
import kd.epm.epbs.common.formula.expr.OperationType;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RuleUtil {

    /**
     * Matches a run of operator characters as one group, so in "a>=b" the match is ">=" rather
     * than ">" and "=".
     */
    public static final Pattern PATTERN = Pattern.compile("[+\\-*/><=]+");

    /**
     * Builds one record per rule id, in the same order, and saves the whole array in one call,
     * returning what the save returns; an empty id array saves an empty array.
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {

        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        return (DynamicObject[]) SaveServiceHelper.save(execInfos);
    }
    /**
     * Writes the rule id, the start time in epoch milliseconds and the current user id from the
     * request context.
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
        execInfo.set("bizrule", bizRuleId);
        execInfo.set("starttime", System.currentTimeMillis());//设置开始时间
        execInfo.set("executor", RequestContext.get().getCurrUserId());
    }

    /**
     * An empty result means the parser accepted the script; any exception is caught and its
     * message returned, and that message may itself be null.
     */
    public static String checkScriptGrammar(String script) {
        String res = "";
        try {
            DefaultRuleParser.getInstance().parse(script);
        }catch (Exception e ){
            res = e.getMessage();
        }
        return res;
    }

    /**
     * The number is checked before the name, so when both are empty only the number message comes
     * back; StringUtils.isEmpty treats null and "" alike.
     */
    private static String checkNumberAndName(String name, String number){
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "RuleUtil_5", "epm-epbs-business");
        }
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "RuleUtil_6", "epm-epbs-business");
        }
        return "";
    }

    /**
     * Pairs a formula with a stack of parenthesis strings; popParentheses on an empty stack throws
     * EmptyStackException, so callers check isEmptyParentheses first.
     */
    static class FormulaParentheses{
        private final Formula formula;

        private final Stack<String> parentheses;

        public FormulaParentheses(Formula formula){
            this.formula = formula;
            parentheses = new Stack<>();
        }

        public Formula getFormula() {
            return formula;
        }

        public Stack<String> getParentheses() {
            return parentheses;
        }

        public void popParentheses(){
            parentheses.pop();
        }
        public void pushParentheses(String content){
            parentheses.push(content);
        }

        public boolean isEmptyParentheses(){
            return parentheses.isEmpty();
        }
    }

    /**
     * Upper-cases a function name with the English locale so locale-specific case rules cannot
     * change the letters; other expression types are left alone.
     */
    private static void restoreFunctionExpr(Expression ex){
        if(ex instanceof FunctionExpr){
            FunctionExpr functionExpr = (FunctionExpr) ex;
            functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Lower-case counterpart of restoreFunctionExpr, with the same locale reason and the same
     * no-op for non-function expressions.
     */
    private static void formatFunctionExpr(Expression ex){
        if(ex instanceof FunctionExpr){
            FunctionExpr functionExpr = (FunctionExpr) ex;
            String functionName = functionExpr.getFuncionName();
            functionExpr.setFuncionName(functionName.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * For each scope dimension, the include formula is added before the exclude formula, and a
     * dimension with neither members nor excepts adds nothing; any failure is rethrown as
     * KDBizException carrying only the message.
     */
    public static String convertScope2Js(List<RuleScopeDim> ruleScopeDims) {
        try {
            ScopeFormula scopeFormula = new ScopeFormula();
            ruleScopeDims.forEach(ruleScopeDim -> {
                Formula param = buildFormula(ruleScopeDim, true);
                if(Objects.nonNull(param)){
                    scopeFormula.paramItem(param);
                }
                param = buildFormula(ruleScopeDim, false);
                if(Objects.nonNull(param)){
                    scopeFormula.paramItem(param);
                }

            });
            return scopeFormula.convertToRuleFormula();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 规则表达式的javascript文本
     * @param ruleExpressionItem 规则表达式每个结点
     * @return 表达式字符串
     * @throws KDBizException 表达式不是等式时抛出
     */
    public static String convertExpression2Js(List<RuleExpressionItem> ruleExpressionItem){
        // A null or empty item list returns "" before any parsing.
        try {
            if(CollectionUtils.isEmpty(ruleExpressionItem)){
                return "";
            }
            StringBuilder jsBuilder = new StringBuilder();
            // 构建javascript表达式字符串
            for(RuleExpressionItem expressionItem : ruleExpressionItem){
                // Dimension items become data-fetch formulas, and target items get no model-number
                // parameter; all other items, operators included, are copied as raw text.
                if(isDim(expressionItem)){
                    Formula formula = buildFormula(expressionItem, expressionItem.getFactorFlag() == RuleFactorFlagEnum.Target);
                    if(formula != null){
                        jsBuilder.append(formula.convertToRuleFormula());
                    }
                }else{
                    jsBuilder.append(expressionItem.getText());
                }
            }
            // 按分号拆分表达式，每个表达式必须是等式
            String[] expressions = jsBuilder.toString().split(";");
            List<String> jsFormulas = new ArrayList<>(expressions.length);
            for(String expression : expressions){
                // A segment passes when "=" splits it into at least two parts, so "a>=b" passes
                // and "a=" fails, because split drops trailing empty strings. A trailing ";" is
                // harmless, but ";;" yields an empty segment that fails.
                String[] split = expression.split("=");
                if(split.length < 2){
                    throw new KDBizException(String.format(ResManager.loadKDString("表达式%s必须是左右等式", "RuleUtil_8", "epm-epbs-business"), expression));
                }
                jsFormulas.add(expression);
            }
            // The builder is cleared and reused to collect the final RUNS(...) statements.
            jsBuilder.setLength(0);
            // 表达式对应javascript语法
            for(String jsFormula : jsFormulas){
                // p1 is the equation text in which each formula of p2 appears as its UUID, and the
                // replacements below rely on that.
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(jsFormula);
                String formulaUUID = formulaPair.p1;
                Map<String,String> uuid2Temp = new HashMap<>(formulaPair.p2.size());
                Map<String,String> uuid2Formula = new HashMap<>(formulaPair.p2.size());
                // Placeholders are numbered from 1, so the third formula becomes "{{3}}"; "{{1}}"
                // cannot match inside "{{10}}" because the closing braces must follow the digit.
                int count = 1;
                // 运算符不识别函数和取数，这里只能转成临时字符串进行替换
                for(IFormula formula : formulaPair.p2){
                    String uuid = formula.getUUID();
                    uuid2Temp.put(uuid,String.format("{{%s}}",count));
                    uuid2Formula.put(String.format("{{%s}}",count),formula.convertToRuleFormula());
                    count++;
                }
                // 对运算符按字符串倒序排序
                Matcher matcher = PATTERN.matcher(formulaUUID);
                // A set removes repeated operators, and since its order is arbitrary the list is
                // sorted before any replacement.
                Set<String> links = new HashSet<>();
                while(matcher.find()){
                    String group = matcher.group();
                    links.add(group);
                }
                // "+" comes first, so the "+" that later replacements insert is not rewritten
                // again. Other operators are ordered in reverse string order, so "<>" and ">="
                // come before "<", ">" and "=". That way a longer operator is replaced before its
                // single-character prefix can split it.
                List<String> sortedLinks = links.stream().sorted((s1, s2) -> {
                    if (s1.equals("+") || s2.equals("+")) {
                        return Boolean.compare(s2.equals("+"), s1.equals("+"));
                    }
                    return s2.compareToIgnoreCase(s1);
                }).collect(Collectors.toList());
                // 运算符加引号后拼接
                for(String sortedLink : sortedLinks){
                    // Every occurrence of an operator is replaced in one pass with String.replace,
                    // which matches literally, not as a regex.
                    String replacedSortedLink = sortedLink;
                    if ("<>".equals(sortedLink)) {
                        replacedSortedLink = "!=";
                    }
                    // Each operator becomes +"op"+ so the script concatenates operands and
                    // operators into one string. "<>" is written as "!=".
                    formulaUUID = formulaUUID.replace(sortedLink, "+\"" + replacedSortedLink + "\"+");
                }
                // Worked case: for u1=u2, the operator step gives u1+"="+u2, the UUID step gives
                // {{1}}+"="+{{2}}, and the formula step gives f1+"="+f2.
                String formulaJs = formulaUUID;
                // Each UUID is replaced everywhere with its placeholder, so a formula referenced
                // twice gets the same placeholder both times.
                for(Map.Entry<String, String> entry : uuid2Temp.entrySet()){
                    String k = entry.getKey();
                    String v = entry.getValue();
                    formulaJs = formulaJs.replace(k,v);
                }
                for(Map.Entry<String, String> entry : uuid2Temp.entrySet()){
                    formulaJs = formulaJs.replaceFirst(entry.getKey(),entry.getValue());
                }
                // Converted formula text goes in only after the operators were quoted, so operator
                // characters inside a converted formula are not wrapped in quotes.
                for(Map.Entry<String, String> entry : uuid2Formula.entrySet()){
                    formulaJs = formulaJs.replace(entry.getKey(), entry.getValue());
                }
                // Each equation becomes one statement, so two equations give
                // "RUNS(...);RUNS(...);".
                jsBuilder.append(String.format("RUNS(%s)", formulaJs));
                jsBuilder.append(";");
            }
            return jsBuilder.toString();
        } catch (KDBizException e) {
            // Only KDBizException is caught and rethrown with its message; other runtime
            // exceptions pass through unchanged.
            throw new KDBizException(e.getMessage());
        }
    }

    private static boolean isUserInput(RuleExpressionItem expressionItem){
        return RuleExpressionNodeEnum.UserInput == expressionItem.getNodeType();
    }

    /**
     * A signal node whose text names a registered function counts as a function, not a signal.
     */
    private static boolean isSignal(RuleExpressionItem expressionItem){
        return RuleExpressionNodeEnum.Signal == expressionItem.getNodeType() && !isFunction(expressionItem);
    }

    /**
     * Null or empty text is never a function; otherwise the answer comes from the FormulaRegister
     * lookup by the item's text.
     */
    private static boolean isFunction(RuleExpressionItem expressionItem){
        // 属于内置函数
        if(StringUtils.isEmpty(expressionItem.getText())){
            return false;
        }
        return FormulaRegister.existFormula(expressionItem.getText());
    }

    private static boolean isDim(RuleExpressionItem expressionItem){
        return RuleExpressionNodeEnum.Dim == expressionItem.getNodeType();
    }

    /**
     * With include true, the member list feeds an IncludeFormula; with include false, the excepts
     * list feeds an ExcludeFormula. In both cases the dimension number comes first, followed by
     * one DimMemberFormula per member with view number, member number, range and type in that
     * order. It returns null when the chosen list is null or empty.
     */
    private static Formula buildFormula(RuleScopeDim ruleScopeDim, boolean include){
        if(include){
            if(CollectionUtils.isNotEmpty(ruleScopeDim.getMembers())){
                Formula includeFormula = new IncludeFormula();
                includeFormula.paramItem(ruleScopeDim.getNumber());
                ruleScopeDim.getMembers().forEach(member -> {
                    Formula dimMember = new DimMemberFormula()
                            .paramItem(member.getViewNumber())
                            .paramItem(member.getNumber())
                            .paramItem(member.getRange())
                            .paramItem(member.getType());
                    includeFormula.paramItem(dimMember);
                });
                return includeFormula;
            }
        }else{
            if(CollectionUtils.isNotEmpty(ruleScopeDim.getExcepts())){
                Formula excludeFormula = new ExcludeFormula();
                excludeFormula.paramItem(ruleScopeDim.getNumber());
                ruleScopeDim.getExcepts().forEach(member -> {
                    Formula dimMember = new DimMemberFormula()
                            .paramItem(member.getViewNumber())
                            .paramItem(member.getNumber())
                            .paramItem(member.getRange())
                            .paramItem(member.getType());
                    excludeFormula.paramItem(dimMember);
                });
                return excludeFormula;
            }
        }
        return null;
    }

    /**
     * A dimension item becomes a DataFormula with one comma-joined "factor@member" parameter;
     * factor A with members 1 and 2 plus factor B with member 3 gives "A@1,A@2,B@3". A registered
     * function name is built through reflection, and any other node returns null.
     */
    private static Formula buildFormula(RuleExpressionItem expressionItem, boolean isTarget){
        Formula formula = null;
        if(RuleExpressionNodeEnum.Dim == expressionItem.getNodeType()){
            // 取数函数
            formula = new DataFormula();
            // Source items get the model number as their first parameter, ahead of the member
            // string; target items start directly with the member string.
            if(!isTarget){
                formula.paramItem(expressionItem.getModel().getNumber());
            }
            StringJoiner stringJoiner = new StringJoiner(",");
            for(RuleFactor ruleFactor: expressionItem.getRuleFactors()){
                for(RuleMember member: ruleFactor.getMembers()){
                    stringJoiner.add(String.format("%s@%s", ruleFactor.getNumber(), member.getNumber()));
                }
            }
            formula.paramItem(stringJoiner.toString());
        }else if(isFunction(expressionItem)){
            // 规则内置支持函数
            Class<? extends IFormula> formulaModelClazz = FormulaRegister.getRuleSupportFormulaModelClazz(expressionItem.getText());
            try {
                formula = (Formula)formulaModelClazz.newInstance();
            } catch (Exception e) {
                // Any reflection failure becomes a RuleException with code 20006 and the function
                // text.
                throw new RuleException(CommonErrorCode.create("20006", expressionItem.getText()));
            }
        }
        return formula;
    }

    /**
     * 查找所有成员
     *
     * @param memberParam 必要参数（modelId、dimNumber、viewNumber、memberNumber、rangeNumber）
     * @return 成员编码集
     */
    public static List<String> findAllMembers(MemberParam memberParam) {
        // An unrecognised range value returns just the given member number, without checking that
        // the member exists.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberParam.getRangeNumber());
        if (rangeEnum == null) {
            return Collections.singletonList(memberParam.getMemberNumber());
        }

        // The dimension id comes from the model cache by dimension number, and the result is
        // dereferenced without a null check.
        long dimensionId = EpbsModelCacheHelper.get(memberParam.getModelId()).getDimension(memberParam.getDimNumber()).getId();


        EpbsMemberCache emrMemberCache = EpbsMemberCacheHelper.get(memberParam.getModelId(), dimensionId);
        // The member is looked up by view number and member number; a missing member raises a
        // RuleException naming both.
        MemberBean member = emrMemberCache.getMember(memberParam.getViewNumber(), memberParam.getMemberNumber());
        if (member == null) {
            throw new RuleException(String.format(ResManager.loadKDString("视图[%1$s]下的成员[%2$s]不存在", "RuleUtil_7", "epm-epbs-business"),
                    memberParam.getViewNumber(), memberParam.getMemberNumber()));
        }
        long memberId = member.getId();
        // The cache expands the member by the range, and only the members' numbers are returned,
        // in the order the cache gives them.
        List<MemberBean> members = emrMemberCache.getMembers(memberId, rangeEnum);
        return members.stream().map(BaseBean::getNumber).collect(Collectors.toList());
    }

    /**
     * 查找所有成员
     *
     * @param memberParam 必要参数（modelId、viewNumber、memberNumber、rangeNumber）
     * @param dimensionId 维度ID
     * @return 成员编码集
     */
    public static List<String> findAllMembers(MemberParam memberParam, long dimensionId) {
        // Same as the other overload, except that the caller supplies the dimension id, so the
        // model cache is not consulted.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberParam.getRangeNumber());
        if (rangeEnum == null) {
            return Collections.singletonList(memberParam.getMemberNumber());
        }
        EpbsMemberCache emrMemberCache = EpbsMemberCacheHelper.get(memberParam.getModelId(), dimensionId);
        MemberBean member = emrMemberCache.getMember(memberParam.getViewNumber(), memberParam.getMemberNumber());
        if (member == null) {
            throw new RuleException(String.format(ResManager.loadKDString("视图[%1$s]下的成员[%2$s]不存在", "RuleUtil_7", "epm-epbs-business"),
                    memberParam.getViewNumber(), memberParam.getMemberNumber()));
        }
        long memberId = member.getId();
        List<MemberBean> members = emrMemberCache.getMembers(memberId, rangeEnum);
        return members.stream().map(BaseBean::getNumber).collect(Collectors.toList());
    }

    /**
     * 检查维度集中是否存在某个成员
     * @param numbers 已经关联的维度集
     * @param number 需要查找的维度
     * @return 是否存在
     */
    public static boolean existNumber(List<String> numbers, String number) {
        // Uses List.contains, so the match is by equals and takes linear time; a null list throws
        // NullPointerException.
        return numbers.contains(number);
    }

    /**
     * Operation and function expressions are printed through the parser's output with custom
     * hooks, and any other parameter becomes "+" followed by its quoted text. All spaces are
     * removed at the end, including spaces inside quoted text.
     */
    public static String getExprFormatOperate(ParamItem expression) {
        StringBuffer sb = new StringBuffer();

        if (expression.getParam() instanceof OperationExpr){
            OperationExpr operationExpr = (OperationExpr)expression.getParam();
            operationExpr.output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    // Both hooks upper-case function names, so names are printed in upper case
                    // whatever case they were parsed in.
                    restoreFunctionExpr(ex);
                    // For a unary expression whose operation type is 1, the last character already
                    // written is overwritten with a space, and the final space removal then
                    // deletes it.
                    if(ex instanceof UnaryOperationExpr && ((UnaryOperationExpr) ex).getOperationType() == 1){
                        if(sb.length() > 0){
                            sb.setCharAt(sb.length() - 1,' ');
                        }
                    }
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    return op;
                }

                @Override
                public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
                    // Brackets are added only when the outer operator's priority compares greater
                    // than the inner one's; equal priorities print without brackets.
                    if(OperationType.comparePRI(myself.getOperationType(),expression.getOperationType())>0){
                        return true;
                    }
                    return false;
                }
            });
        }else if(expression.getParam() instanceof FunctionExpr){
            FunctionExpr functionExpr = (FunctionExpr)expression.getParam();
            // The function branch uses the same name hooks and leaves operators unchanged, but
            // keeps the default bracket handling.
            functionExpr.output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    return op;
                }

            });
        }else {
            // 其他参数加引号后拼接
            sb.append("+").append(wrapQuote(expression.toString()));
        }
        return sb.toString().replace(" ","");
    }
    /**
     * Adds double quotes with no escaping, so ab becomes "ab" and quotes inside str are kept as
     * they are.
     */
    public static String wrapQuote(String str){
        return "\"" + str + "\"";
    }

    /**
     * Builds a contains pattern, so abc becomes %abc%; any % or _ already in condition stays in
     * the pattern.
     */
    public static String likeFormat(String condition) {
        return "%"+condition+"%";
    }
}
