/*
 * Implements the functions that rule scripts call while a rule runs, all working against the
 * computing context taken from the outline. Nearly every function branches on whether the runtime
 * business model is multidimensional (data in an OLAP cube) or relational (rows read and saved
 * through the relation services). include and exclude turn member selections into ScopeInfo
 * objects, scope merges them and replaces the top of the context's scope stack, and runs then
 * reads that stack top (cube) or the runtime scope (relational) to limit its writes. dget reads
 * one value, while data, abs, round, mid and like only build or cut expression text for the script
 * engine to evaluate later.
 */
package kd.epm.epbs.business.rules.core;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.script.annotations.KSMethod;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.RdQueryService;
import kd.epm.epbs.business.relation.RdRuleSaveService;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.DimMember;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.log.ScriptDebugLogInfoUtil;
import kd.epm.epbs.business.rules.support.vo.MemberParam;
import kd.epm.epbs.business.rules.trace.OlapComTraceUtil;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.RelationFieldBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.collections.comparators.BooleanComparator;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 表达式 rules
 */
public class RuleFunctionManager implements RuleFunction {
    private static final Log LOG = LogFactory.getLog(RuleFunctionManager.class);

    /**
     * Starts as the outline's context and can be replaced through setRulesEngineContext; the
     * getter and the direct reads in scope and executeOlapCommand both use this one field.
     */
    private ComputingContext computingContext;

    public static final String tracer_type = "olap";//告警 轨迹
    public static final String tracer_type_compute = "olap-compute";// 告警 轨迹
    public static final String audit_name = "olap_cost";//告警 轨迹
    public static final String tracer_dbroutekey = "route"; // olap告警 轨迹
    public static final String tracer_parameter = "parameter";//告警 轨迹
    public static final String tracer_sql = "sql";//告警 轨迹
    private final OlapConnection olapConnection;


    private final IOutline outline;


    /**
     *运算指令 集合
     */
    private final BatchCommandInfo batchCommands = new BatchCommandInfo();


    public RuleFunctionManager(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
        // Caches the outline's context at construction, so a context set later on the outline
        // itself is not seen unless setRulesEngineContext is called.
        this.computingContext = outline.getComputingContext();
    }



    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public IOutline getOutline() {
        return outline;
    }


    /**
     * 设置公式执行器环境
     */
    public void setRulesEngineContext(ComputingContext rulesEngineContext) {
        this.computingContext = rulesEngineContext;
    }

    /**
     * 获取公式执行环境
     */
    @Override
    public ComputingContext getRulesEngineContext() {
        return computingContext;
    }

    @Override
    @KSMethod
    public String log(Object args) {
        // A null argument logs nothing and yields an empty string; any other value is logged under
        // the current rule's business model id and echoed back as its text.
        if (args == null) {
            return "";
        }
        ScriptDebugLogInfoUtil.log(String.valueOf(getRulesEngineContext().getRule().getBizModelId()), args);
        return args.toString();
    }

    @Override
    @KSMethod
    public Object dget(String bizModelNumber, String expression) {
        //格式类似
        //dget('cube:CS00001', 'dim001:member001 @ dim002:Year/member002 @ memSAcct:member003')
        // cube方式
        // dget(expression) -> FDATA(expression)
        //关系模型 dget(dimension:member)
        //关系模型 dget(dimension:field)

        if (StringUtils.isEmpty(expression)) {
            throw new RuleException(ResManager.loadKDString("DGE函数必须指定两个参数，如果使用默认模型，请指定第一个参数为\"\"", "RuleFunctionManager_22", "epm-epbs-business", new Object[0]));
        }

        // 关系模型 直接使用参数的
        String scopeExpr  = expression;

        // For input such as cube('CS01','d1:m1 @ d2:m2') the split at the first comma leaves
        // 'd1:m1 @ d2:m2') and the text between the single quotes, d1:m1 @ d2:m2, becomes the
        // scope expression.
        if (expression.startsWith("cube(")){
            scopeExpr  = StringUtils.substringBetween(expression.split(",", 2)[1], "'");
        }
        ScopeInfo scopeInfo = ScopeInfo.parserScopeExpr(getRulesEngineContext().getModelId(), scopeExpr);

        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        // Collectors.toMap throws IllegalStateException if the same dimension name appears twice
        // in the expression's filters.
        Map<String, List<String>> map = targetFilters.stream().collect(Collectors.toMap(DimensionFilterItem::getName, DimensionFilterItem::getValues));

        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();


        // 坐标不参与运算
        // 过滤值
        ScopeInfo contextScope = getRulesEngineContext().getRuntimeScope();
        Map<String, List<String>> map1 = contextScope.getFilters().stream().collect(Collectors.toMap(DimensionFilterItem::getName, DimensionFilterItem::getValues));

        map.forEach((k, v) -> {
            selectCommandInfo.addDims(new String[]{k});
            selectCommandInfo.addFilter(k, v.toArray(new String[]{}));
        });
        // Runtime-scope filters fill in only the dimensions the expression leaves out, so an
        // expression filter on a dimension always overrides the current coordinate for that
        // dimension.
        map1.forEach((k, v) -> {
            if (!map.containsKey(k)) {
                selectCommandInfo.addDims(new String[]{k});
                selectCommandInfo.addFilter(k, v.toArray(new String[]{}));
            }
        });

        // 增加度量字段
        selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        // Two rows are enough to tell a unique result from a non-unique one without reading the
        // whole match set.
        selectCommandInfo.setTop(2);

        BizModelBean bizModelBean;
        // An empty model number falls back to the rule's own business model; otherwise the number
        // is looked up, and then tried as a numeric id.
        if (StringUtils.isEmpty(bizModelNumber)) {
            bizModelBean = getRulesEngineContext().getBizModelBean();
        } else {
            bizModelBean = getBizModelBeanByBizModelNumber(bizModelNumber);
            if (bizModelBean == null) {
                throw new RuleException(String.format(ResManager.loadKDString("模型[%s]不存在", "RuleFunctionManager_18", "epm-epbs-business", new Object[0]), bizModelNumber));
            }
        }

        Object measure = null;

        // 多维
        if (bizModelBean.getBizModelType() == BizModelTypeEnum.MUITL) {
            String cube = bizModelBean.getCube();
            List<Map<String, Object>> result = OlapServiceHelper.queryData(selectCommandInfo, OlapServiceHelper.getOlapConnection(cube, getRulesEngineContext().getModelId()));
            if (result.size() > 1) {
                throw new RuleException(String.format(ResManager.loadKDString("取数结果不唯一，请调整查询范围%s。", "RuleFunctionManager_1", "epm-epbs-business", new Object[0]), scopeInfo));
            }

            // No matching cell is read as zero rather than as an error.
            if (result.isEmpty()) {
                return BigDecimal.ZERO;
            }

            measure = result.get(0).get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            return getValue(measure);

        } else if (bizModelBean.getBizModelType() == BizModelTypeEnum.RELATION) {
            // 关系 使用关系的scope使用传入参数的
            try (RdResultSet rdResultSet = queryRelationData(bizModelBean.getNumber(), ((RelationScopeInfo) scopeInfo).getRelationFilters())) {

                RdRow[] rows = rdResultSet.getRows();
                if (rows.length > 1) {
                    throw new RuleException(String.format(ResManager.loadKDString("取数结果不唯一，请调整查询范围%s。", "RuleFunctionManager_1", "epm-epbs-business", new Object[0]), scopeInfo));
                }

                if (rows.length == 0) {
                    return BigDecimal.ZERO;
                }
                // The first row object itself is handed to getValue, which converts it only if it
                // is a number.
                measure = rows[0];

                return getValue(measure);
            }


        } else {
            throw new RuleException(String.format(ResManager.loadKDString("仅支持多维和关系模型，当前模型[%s]", "RuleFunctionManager_2", "epm-epbs-business", new Object[0]), bizModelNumber));
        }


    }

    @NotNull
    private static Object getValue(Object measure) {
        // Normalises a read value: null becomes zero, BigDecimal passes through, and any other
        // Number is rebuilt from its text, so a Double 1.5 becomes BigDecimal 1.5 rather than its
        // binary expansion; anything else is returned unchanged.
        if (measure == null) {
            return BigDecimal.ZERO;
        }
        if (measure instanceof BigDecimal) {
            return (BigDecimal) measure;
        }
        if (measure instanceof Number) {
            return new BigDecimal(measure.toString());
        }

        return measure;
    }


    private RdResultSet queryRelationData(String number, Collection<RelationDimensionFilterItem> relationFilters) {
        // Builds a query on the given relational model inside the context's model and adds one
        // filter per relation filter item, keeping each item's name and values.
        RdQueryComInfo queryComInfo = new RdQueryComInfo(getRulesEngineContext().getModelId(), number);
        relationFilters.forEach(filter -> queryComInfo.addFilter(filter.getName(), filter.getValues()));

        return new RdQueryService().queryData(queryComInfo, 0, 0);
    }

    @Override
    public ScopeInfo include(String dimNumber, DimMember[] dimMembers) {

        // This set is shared by every element of dimMembers. The single filter item added after
        // the loop therefore holds the members of all elements.
        Set<String> allMembers = new HashSet<>();
        // Chooses the scope class from the runtime model type, so the caller gets a
        // RelationScopeInfo for relational models and a plain ScopeInfo for cube models.
        boolean isMulti = getRulesEngineContext().isRuntimeBizModelMulti();
        ScopeInfo scopeInfo;
        if (isMulti) {
            scopeInfo = new ScopeInfo();
        } else {
            scopeInfo = new RelationScopeInfo();
        }

        Arrays.stream(dimMembers)
                .forEach(dimMember -> {
                    MemberParam memberParam = new MemberParam(dimNumber, dimMember.getViewNumber(), dimMember.getMemberNumber(),
                            dimMember.getRange(), getRulesEngineContext().getModelId(), dimMember.getType());

                    if (!isMulti) {//关系
                        // Finds the dimension id of the first relational field whose number equals
                        // dimNumber; with no match the id stays zero.
                        Map<Long, RelationFieldBean> relationFieldMap = getRulesEngineContext().getBizModelBean().getRelationFieldMap();
                        long dimensionId = 0;
                        for (Map.Entry<Long, RelationFieldBean> entry : relationFieldMap.entrySet()) {
                            RelationFieldBean v = entry.getValue();
                            if (dimNumber.equals(v.getNumber())) {
                                dimensionId = v.getDimensionId();
                                break;
                            }
                        }
                        // A matched dimension with a non-FIELD member type is expanded into member
                        // numbers; otherwise the member number is read as a field condition code
                        // and the range as the value formatted for that condition, giving one
                        // relation filter per member.
                        if (dimensionId != 0 && !ScopeMemberTypeEnum.FIELD.getType().equals(dimMember.getType())) {
                            allMembers.addAll(RuleUtil.findAllMembers(memberParam, dimensionId));
                        } else {  //如果是关系模型中前端字段选择方式,需特殊处理
                            FieldConditionEnum fieldConditionEnum = FieldConditionEnum.getEnumFromCode(memberParam.getMemberNumber());
                            RelationDimensionFilterItem relationDimensionFilterItem = new RelationDimensionFilterItem(memberParam.getDimNumber(), fieldConditionEnum.getCondition(), FieldConditionEnum.getFormatCondition(fieldConditionEnum, memberParam.getRangeNumber()));
                            ((RelationScopeInfo) scopeInfo).getRelationFilters().add(relationDimensionFilterItem);
                        }
                    } else {//多维
                        allMembers.addAll(RuleUtil.findAllMembers(memberParam));
                    }

                });

        // The filter item is added even when no members were collected, as happens when every
        // member took the field-condition branch, so it then carries an empty list.
        scopeInfo.getFilters().add(new DimensionFilterItem(dimNumber, Lists.newArrayList(allMembers)));

        return scopeInfo;
    }


    @Override
    public ScopeInfo exclude(String dimNumber, DimMember[] dimMembers) {
        // Unlike include, members are always expanded the cube way without a dimension id, and the
        // result is always a plain ScopeInfo whatever the runtime model type.
        Set<String> allMembers = new HashSet<>();

        Arrays.stream(dimMembers)
                .forEach(dimMember -> {
                    MemberParam memberParam = new MemberParam(dimNumber, dimMember.getViewNumber(), dimMember.getMemberNumber(),
                            dimMember.getRange(), getRulesEngineContext().getModelId(), dimMember.getType());

                    allMembers.addAll(RuleUtil.findAllMembers(memberParam));
                });

        // Built from a single filter item with false as the second constructor argument, where
        // include uses the default constructor.
        ScopeInfo scopeInfo = new ScopeInfo(new DimensionFilterItem(dimNumber, Lists.newArrayList(allMembers)), false);
        return scopeInfo;
    }

    @Override
    @KSMethod
    public DimMember rangeMember(String viewNumber, String memberNumber, String range, String type) {
        // Only bundles the four arguments; member expansion happens later in include or exclude.
        return new DimMember(viewNumber, memberNumber, range, type);
    }

    @Override
    @KSMethod
    public void runs(String[] expressions) {
        ComputingContext rulesEngineContext = getRulesEngineContext();
        BizModelBean bizModelBean = rulesEngineContext.getBizModelBean();

        // 多维
        if (rulesEngineContext.isRuntimeBizModelMulti()) {
            // In the cube branch each expression becomes its own computing command in its own
            // Level, added in array order, and the whole batch goes to OLAP in one call.
            Objects.requireNonNull(expressions);

            BatchCommandInfo commands = new BatchCommandInfo();

            for (String expression : expressions) {
                ComputingCommandInfo command = new ComputingCommandInfo();

                // 投放范围
                if (CollectionUtils.isNotEmpty(rulesEngineContext.getScopeStack())) {
                    // Peek, not pop: the scope set by the last scope call stays on the stack for
                    // later runs calls and is shared by every expression in this batch.
                    command.setFilter((List<DimensionFilterItem>) rulesEngineContext.getScopeStack().peek().getFilters());
                }

                command.setMainMeaName("FMONEY");

                AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
                // Splits at the first equals sign only, so a=b=c gives target a and formula b=c;
                // both sides are trimmed before use.
                String[] split = expression.split("=", 2);
                item.setExpressLeft(split[0].trim());
                item.setExpression(split[1].trim());
                command.getExpressionItems().add(item);
                Level level = new Level();
                level.addCommand(command);

                commands.addLevel(level);
            }

            executeOlapCommand(commands);

        } else {
            // 关系模型这里需要判断公式是否合法
            String message = checkExpression(expressions, bizModelBean.getRelationFieldMap());
            List<String> relationFields = new ArrayList<>();
            Map<String, String> num2DataType = new HashMap<>();
            bizModelBean.getRelationFieldMap().forEach((k, v) -> {
                relationFields.add(v.getNumber());
                num2DataType.put(v.getNumber(), v.getDataTye());
            });
            // Sorting names in descending order puts a name before any shorter name it starts
            // with, for example amount2 before amount, so the longer field is replaced first and
            // its prefix cannot break it up.
            relationFields.sort((String s1, String s2) -> s2.compareToIgnoreCase(s1));

            if (StringUtils.isNotEmpty(message)) {
                throw new RuleException(message);
            }

            IRdSaveService saveService = new RdRuleSaveService();

            RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(rulesEngineContext.getModelId(), bizModelBean.getNumber());
            for (String expression : expressions) {
                // 范围过滤
                addCustomFilter(rdSaveComInfo);

                Map<String, Object> rowMap = new HashMap<>();

                String[] split = expression.split("=", 2);
                String value = split[1];
                // Unlike the cube branch the target is not trimmed, so the data type lookup needs
                // the exact field number left of the first equals sign.
                String dataType = num2DataType.get(split[0]);
                BizModelErTypeEnum bizModelErTypeEnum = BizModelErTypeEnum.getBizModelErTypeEnum(dataType);
                // Every field name in the formula is swapped for its converted form before the
                // formula is stored.
                for (String relationField : relationFields) {
                    value = value.replace(relationField, BizModelErInitHelper.convertFieldName(relationField));
                }

                // Numeric target fields get a BigDecimal when the formula is a plain number and a
                // back-quoted formula otherwise; other types get the formula text as is.
                if (bizModelErTypeEnum == BizModelErTypeEnum.NUMBER) {
                    rowMap.put(split[0], createBigDecimal(value));

                } else {
                    rowMap.put(split[0], value);

                }
                RdRow rdRow = RdRow.buildRow(rowMap);
                // 关系模型没有ID，但是保存服务会校验ID，给一个固定值吧
                rdRow.setPkId(1L);
                rdSaveComInfo.setRdRows(Collections.singletonList(rdRow));
                // Each expression is saved in a separate call with one row, so a failure throws
                // after the earlier expressions have already been saved.
                RdResultSave resultSave = saveService.saveDataMult(rdSaveComInfo);

                if (!resultSave.isOk()) {
                    throw new RuleException(resultSave.getMessage());
                }
            }
        }
    }


    @NotNull
    private static Object createBigDecimal(String value) {
        // Text such as 12.5 becomes BigDecimal 12.5, while a formula such as a+b cannot be parsed
        // and comes back as `a+b` in back quotes.
        try {
            return new BigDecimal(value);

        } catch (Exception e) {
            // 非数字时按表达式原样返回
        }
        return String.format("`%s`", value);
    }

    private void addCustomFilter(RdSaveComInfo rdSaveComInfo) {
        // Only relational runtime scopes produce a filter; for any other scope the request keeps
        // whatever filter it already had.
        ScopeInfo scope = getRulesEngineContext().getRuntimeScope();
        if (scope instanceof RelationScopeInfo) {
            RelationScopeInfo runtimeScope = (RelationScopeInfo) scope;
            EPDMFilter customFilter = null;

            // Plain dimension filters are joined with AND as in-conditions first, then relation
            // filters with their own conditions; a scope with no filters of either kind sets the
            // filter to null.
            for (DimensionFilterItem dimensionFilterItem : runtimeScope.getFilters()) {
                if (customFilter == null) {
                    customFilter = new EPDMFilter(dimensionFilterItem.getName(), "in", dimensionFilterItem.getValues());
                } else {
                    customFilter.and(new EPDMFilter(dimensionFilterItem.getName(), "in", dimensionFilterItem.getValues()));
                }
            }

            for (RelationDimensionFilterItem filter : runtimeScope.getRelationFilters()) {
                if (customFilter == null) {
                    customFilter = new EPDMFilter(filter.getName(), filter.getCondition(), filter.getValues());
                } else {
                    customFilter.and(new EPDMFilter(filter.getName(), filter.getCondition(), filter.getValues()));
                }
            }


            rdSaveComInfo.setCustomFilter(customFilter);
        }
    }

    private String checkExpression(String[] expressions, Map<Long, RelationFieldBean> relationFieldBeanMap) {
        // Empty text means every expression is valid; an expression without an equals sign returns
        // its error at once, and the first unknown target field stops the scan.
        String message = "";
        for (String expression : expressions) {
            if (!expression.contains("=")) {
                return ResManager.loadKDString("计算表达式定义错误。", "RuleFunctionManager_17", "epm-epbs-business", new Object[0]);
            }
            String targetNum = expression.split("=", 2)[0];

            Optional<RelationFieldBean> first = relationFieldBeanMap.values().stream().filter(bean -> targetNum.equals(bean.getNumber())).findFirst();
            if (!first.isPresent()) {
                message = String.format(ResManager.loadKDString("表达式中%s字段不存在，请检查。", "RuleFunctionManager_4", "epm-epbs-business", new Object[0]), targetNum);
                break;
            }


        }

        return message;
    }

    @Override
    @KSMethod
    public String data(String bizModelNumber, String expression) {
        // The lookup falls back to reading the argument as a numeric model id when no model has
        // that number.
        BizModelBean bizModelBean = getBizModelBeanByBizModelNumber(bizModelNumber);

        // The branch follows the runtime model type, not the type of the model named in the
        // argument.
        if (getRulesEngineContext().isRuntimeBizModelMulti()) {
            // 多维 直接返回
            return String.format("cube('%s','%s')", bizModelBean.getCube(), expression);

        } else {

            // data('m1','f1@ALL') gives f1 once the same-model check passes; only models equal to
            // the running one are accepted.
            if (expression.contains("@ALL")) {
                expression = expression.replace("@ALL", "");
            }

            // 关系 使用cube的表达式
            //关系模型 fdata('ds2',int1)  expression是全局
            // 从上下文里面找到当前关系模型判断 不支持跨模型  fdata('关系1',关系1中的数值字段)

            String contextBizModelNumber = getRulesEngineContext().getBizModelBean().getNumber();

            if (!StringUtils.equals(contextBizModelNumber, bizModelNumber)) {
                throw new RuleException(String.format(ResManager.loadKDString("暂不支持跨关系模型[%1$s]，当前关系模型[%2$s]", "RuleFunctionManager_5", "epm-epbs-business", new Object[0]), bizModelNumber, contextBizModelNumber));
            }


        }

        return expression;

    }

    @Override
    @KSMethod
    public String data(String expression) {
        // Removes every @ALL marker and leaves the rest of the text as it is.
        if (expression.contains("@ALL")) {
            return expression.replace("@ALL", "");
        } else {
            return expression;
        }
    }

    @Override
    @KSMethod
    public Object currMember(String dimNumber, int offset) {
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("函数第一个参数必填。", "RuleFunctionManager_6", "epm-epbs-business", new Object[0]));
        }

        ScopeInfo runtimeScope = getRulesEngineContext().getRuntimeScope();
        // Returns the runtime scope's filter item for the dimension, the first with that name, and
        // requires the scope class to match the model type: a plain scope for cube models and a
        // RelationScopeInfo for relational ones.
        if (getRulesEngineContext().isRuntimeBizModelMulti()) {
            // 多维
            if (runtimeScope instanceof RelationScopeInfo) {
                throw new KDBizException(ResManager.loadKDString("当前适用范围与模型不匹配", "RuleFunctionManager_7", "epm-epbs-business", new Object[0]));
            }
            Optional<DimensionFilterItem> filterItem = runtimeScope.getFilters()
                    .stream()
                    .filter(dimensionFilterItem -> dimensionFilterItem.getName().equals(dimNumber))
                    .findFirst();
            if (!filterItem.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("多维模型字段缺失。", "RuleFunctionManager_8", "epm-epbs-business", new Object[0]));
            }
            return filterItem.get();
        } else {
            // 关系
            if (!(runtimeScope instanceof RelationScopeInfo)) {
                throw new KDBizException(ResManager.loadKDString("当前适用范围与模型不匹配", "RuleFunctionManager_7", "epm-epbs-business", new Object[0]));
            }
            Optional<RelationDimensionFilterItem> filterItem = ((RelationScopeInfo) runtimeScope).getRelationFilters()
                    .stream()
                    .filter(dimensionFilterItem -> dimensionFilterItem.getName().equals(dimNumber))
                    .findFirst();
            if (!filterItem.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("关系模型字段缺失。", "RuleFunctionManager_9", "epm-epbs-business", new Object[0]));
            }
            return filterItem.get();
        }



    }


    private BizModelBean getBizModelBeanByBizModelNumber(String bizModelNumber) {
        // Looks up by number in the model cache first, then treats the same text as an id;
        // NumberUtils.toLong gives 0 for text that is not a number.
        BizModelBean bizModelByNum = EpbsModelCacheHelper.get(getRulesEngineContext().getModelId()).getBizModelByNum(bizModelNumber);
        if (bizModelByNum == null) {
            return getBizModelBeanByBizModelId(bizModelNumber);
        }
        return bizModelByNum;
    }

    private BizModelBean getBizModelBeanByBizModelId(String bizModelId) {
        return EpbsModelCacheHelper.get(getRulesEngineContext().getModelId()).getBizModelById(NumberUtils.toLong(bizModelId));
    }


    private void executeOlapCommand(CommandInfo command) {

        // The trace span is closed by try-with-resources even when execution throws, and the trace
        // id is set on the command before it runs.
        try (
                TraceSpan ts = Tracer.create(tracer_type_compute, tracer_type_compute)
        ) {
            // Uses the connection held by the context, not the one given to the constructor.
            OlapCommand cmd = new OlapCommand(computingContext.getOlapConnection(), command);
            OlapComTraceUtil.setTraceId(command);
            cmd.executeNonQuery();
        }

    }




    @Override
    @KSMethod
    public ScopeInfo scope(ScopeInfo... scopeInfo) {
        // The model and business model ids set here are used only on the cube path; the relational
        // path builds a fresh RelationScopeInfo instead.
        ScopeInfo newScopeInfo = new ScopeInfo();
        BizModelBean bizModelBean = computingContext.getBizModelBean();
        newScopeInfo.setModelId(computingContext.getModelId());
        newScopeInfo.setBizmodelId(bizModelBean.getId());
        List<ScopeInfo> scopeInfos = Arrays.asList(scopeInfo);
        // Arrays.asList is backed by the varargs array, so this sort also reorders the caller's
        // array and puts the included scopes ahead of the excluded ones.
        scopeInfos.sort((s1, s2) -> BooleanComparator.getTrueFirstComparator().compare(s1.isInclude(), s2.isInclude()));

        ScopeInfo scope;
        if (computingContext.isRuntimeBizModelMulti()) {
            scope = newScopeInfo.scope(scopeInfos);
        } else {
            scope = new RelationScopeInfo();
            // The merge is done on the new RelationScopeInfo itself, and that object is what gets
            // pushed and returned.
            scope.scope(scopeInfos);
        }


        Stack<ScopeInfo> scopeStack = computingContext.getScopeStack();

        // Pops the current top before pushing, so the stack never grows past one more entry than
        // before and each call replaces the scope the previous call set.
        if (!scopeStack.isEmpty()) {
            scopeStack.pop();
        }
        if (scope != null)
            scopeStack.push(scope);

        return scope;
    }


    @Override
    @KSMethod
    public boolean and(Boolean... condition) {
        // Starts from true, so and() with no arguments gives true; once the result is false, later
        // elements are no longer read because && short-circuits.
        boolean result = true;

        for (Boolean one : condition) {
            result = result && one;
        }

        return result;
    }

    @Override
    @KSMethod
    public boolean or(Boolean... condition) {
        // Starts from false, so or() with no arguments gives false; after the first true, later
        // elements are skipped by ||.
        boolean result = false;

        for (Boolean one : condition) {
            result = result || one;
        }

        return result;
    }

    /**
     * 关系模型中，对某个字段 进行取绝对值，方便在悬着范围中使用
     */
    @Override
    public String abs(Object... objects) {

        // Builds text, not a number: arguments are joined without a separator, so abs('a','b')
        // gives abs(ab).
        if (objects.length < 1) {
            throw new KDBizException(ResManager.loadKDString("ABS函数必须传入参数", "RuleFunctionManager_19", "epm-epbs-business", new Object[0]));
        }
        StringBuilder paramBuilder = new StringBuilder();
        for (Object object : objects) {
            paramBuilder.append(object);
        }

        return String.format("abs(%s)", paramBuilder);
    }

    /**
     * 截取字符串
     * mid('关系1.字段','INSTR长度+1','字段长度-(INSTR长度+1)")
     */
    @Override
    public String mid(Object... paramMap) {

        // Any error inside the try, including the range checks and a non-integer position or
        // length, reaches the caller as a RuleException wrapping it.
        if (paramMap.length != 3) {
            throw new KDBizException(ResManager.loadKDString("MID函数只能传入三个参数", "RuleFunctionManager_11", "epm-epbs-business", new Object[0]));
        }
        try {
            String text = paramMap[0].toString();
            // 开始截取的位置，从1开始
            int cutPos = Integer.parseInt(paramMap[1].toString());
            // 截取长度
            int cutLength = Integer.parseInt(paramMap[2].toString());
            if (cutPos < 1) {
                throw new KDBizException(ResManager.loadKDString("截取位置不能小于1。", "RuleFunctionManager_12", "epm-epbs-business", new Object[0]));
            }
            if (cutLength < 0) {
                throw new KDBizException(ResManager.loadKDString("截取长度不能小于0。", "RuleFunctionManager_13", "epm-epbs-business", new Object[0]));
            }
            if (cutPos > text.length()) {
                return "";
            }
            // 开始位置也需要减1
            int beginIndex = cutPos - 1;

            // For text abcdef, position 2 and length 3, the begin index is 1 and the result is
            // bcd; position 5 and length 10 ends at min(6, 14) = 6 and gives ef; position 7 gives
            // an empty string.
            return (text.substring(beginIndex, Math.min(text.length(), beginIndex + cutLength)));

        } catch (Exception e) {
            throw new RuleException(e);
        }

    }

    /**
     * 数字四舍五入，支持对cube语句或者关系模型字段取值
     *
     * @param objects 第一个参数为字段 第二个参数为小数位
     * @return "round(var,0)";
     * or
     * "round(cube('dget','CNY@FIM002@entry'， 1}，0)"
     */
    @Override
    public Object round(Object... objects) {
        // Returns expression text for later evaluation; the value is not rounded here.
        if (objects.length < 2) {
            throw new RuleException(String.format(ResManager.loadKDString("round函数需要2个参数，但当前设置仅提供了%d个。", "RuleFunctionManager_14", "epm-epbs-business", new Object[0]), objects.length));
        }
        StringBuilder firstParamBuilder = new StringBuilder();
        boolean hasFactor = false;
        // The script parser splits a cube(...) argument at its inner commas. Every argument except
        // the last is glued back together with commas to rebuild the first parameter. The last
        // argument is always the decimal count.
        if (objects.length > 2) {
            // Arguments cube('c1', 'd1:m1 @ d2:m2') and 2 are rebuilt as cube('c1','d1:m1 @
            // d2:m2') and produce round(cube('c1','d1:m1 @ d2:m2'),2).
            for (int i = 0; i < objects.length - 1; i++) {
                if (i > 0) {
                    firstParamBuilder.append(',');
                }
                firstParamBuilder.append(objects[i]);
                //格式类似 round(dget(,'db011:mop_input_d300 @ db02:2023 @ MEASURES:FMONEY'),0)  中间值为有,拆分，需要重新组装
                if (!hasFactor && objects[i].toString().startsWith("cube(")) {
                    hasFactor = true;
                }
            }


        } else {
            firstParamBuilder.append(objects[0].toString());
        }

        String firstParam = firstParamBuilder.toString();

        if (StringUtils.isEmpty(firstParam)) {

            throw new RuleException(ResManager.loadKDString("round函数的第1个参数不能为空。", "RuleFunctionManager_15", "epm-epbs-business", new Object[0]));
        }
        try {
            // The decimal count is only checked for being an integer; the original argument text,
            // not the parsed value, is put into the result.
            Integer.parseInt(objects[objects.length - 1].toString());

        } catch (Exception e) {
            throw new RuleException(ResManager.loadKDString("round函数的第2个参数必须是整数。", "RuleFunctionManager_16", "epm-epbs-business", new Object[0]));

        }

        return String.format("round(%s,%s)", firstParam, objects[objects.length - 1]);
    }

    @Override
    public Object like(Object... objects) {
        // Joins the text of all arguments with no separator, so like('a','%') gives a%.
        String join = Joiner.on("").join(objects);

        return join;
    }
}
