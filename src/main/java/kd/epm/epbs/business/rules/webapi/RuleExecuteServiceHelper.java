/*
 * Runs business rules and records each run as execution records of the model's rule execution
 * entity. The list overload does the work: it executes each rule with a DefaultRuleExecutor and
 * keeps failure messages by rule id. It then turns the per-model message lists that TraceLogCache
 * holds under the rule id into records and saves them. The single-rule overload wraps one rule in
 * a list. The model/template overload loads the enabled rules assigned to a template, rebuilds
 * them with their enabled segments and passes them on.
 */
package kd.epm.epbs.business.rules.webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.rules.api.DefaultRuleExecutor;
import kd.epm.epbs.business.rules.api.RuleExecutor;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfo;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfoEnum;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.enums.ExecuteStatusEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.collections4.CollectionUtils;

public class RuleExecuteServiceHelper {
    private final static Log LOG = LogFactory.getLog(RuleExecuteServiceHelper.class);

    /**
     * 批量：不同规则，规则执行记录生成返回结果
     *
     * @param bizRules
     * @return
     */
    public static Map<Long/* rule id */, String> executeBizRules(List<Rules> bizRules) {
        Map<Long, String> result = new HashMap<>(16);
        List<DynamicObject> records = new ArrayList<>();
        // isDebug turns true at the first debug rule and stays true for the rest of the list.
        // throwException is set only when a rule fails after that point.
        boolean isDebug = false;
        boolean throwException = false;
        for (Rules bizRule : bizRules) {
            // 默认执行器：用于执行业务规则
            if (!isDebug)
                isDebug = bizRule.isDebug();
            long starttime = System.currentTimeMillis();
            // A rule id that already holds a failure message is not run again, and empty rules are
            // not run. Records are still gathered below for both cases.
            if (!result.containsKey(bizRule.getId()) && !bizRule.isEmpty()) {
                try {
                    // The rule id is cached for OlapComTraceUtil.setTraceId, so OLAP commands
                    // issued during execution carry it; it is removed after a successful run.
                    TraceLogCache.put("ruleid", bizRule.getId());
                    RuleExecutor ruleExecutor = new DefaultRuleExecutor();
                    ruleExecutor.execute(bizRule);
                    TraceLogCache.remove("ruleid");
                } catch (Exception e) {
                    LOG.error("olap operator: excute script(" + bizRule.getId() + "), result: failure, spendtime ", e);
                    // The exception message becomes this rule id's result. The loop goes on unless
                    // debug mode makes it throw after saving.
                    result.put(bizRule.getId(), e.getMessage());
                    throwException = isDebug;
                }
            }

            // Expected to map each model id to that model's messages for this rule; when there is
            // no entry, no records are built.
            Map<Long, List<String>> resultMap = (Map<Long, List<String>>) TraceLogCache.get(bizRule.getId());
            if (resultMap != null) {
                resultMap.forEach((k, v) -> {
                    // 生成规则执行记录
                    DynamicObject ruleExecRecord = BusinessDataServiceHelper.newDynamicObject(EpbsModelCacheHelper.get(bizRule.getModelId()).getMetaDataEntity("epbs_rule_executerecord"));
                    ruleExecRecord.set("rule", bizRule.getId());
                    ruleExecRecord.set("bizmodel", k);//动态模型 EpbsModelCache
                    // starttime is taken before execution, while endtime is taken as each record
                    // is built.
                    ruleExecRecord.set("starttime", starttime);
                    ruleExecRecord.set("endtime", System.currentTimeMillis());
                    // An empty message list marks the run as a success; any message marks it as a
                    // failure.
                    ruleExecRecord.set("executestatus", v.isEmpty() ? ExecuteStatusEnum.SUCCESS.getIndex() : ExecuteStatusEnum.FAILED.getIndex());
                    ruleExecRecord.set("executor", RequestContext.get().getCurrUserId());

                    // Debug log entries are cached under the model id as a string key. Non-debug
                    // rules keep only LOG-level entries, while debug rules keep all of them.
                    List<BizRuleDebugLogInfo> infos = (List<BizRuleDebugLogInfo>) ThreadCache.get("" + k);
                    List<String> messages = null;
                    if (infos != null) {
                        messages = infos.stream().filter(bizRuleDebugLogInfo -> {
                            if (!bizRule.isDebug()) {
                                return (bizRuleDebugLogInfo.getLevel() == BizRuleDebugLogInfoEnum.LOG);
                            } else {
                                return true;
                            }
                        }).map(BizRuleDebugLogInfo::getInfo).collect(Collectors.toList());
                    }

                    if (CollectionUtils.isNotEmpty(messages)) {
                        // The filtered messages are appended through List.toString, e.g. "[a, b]",
                        // after the line-joined model messages.
                        ruleExecRecord.set("executelog", String.join(System.lineSeparator(), v) + System.lineSeparator() + messages);
                    } else {
                        ruleExecRecord.set("executelog", String.join(System.lineSeparator(), v));
                    }

                    records.add(ruleExecRecord);
                });
            }

            // Saves every record gathered so far, before any debug exception below, so the failing
            // rule's records are stored too.
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

            if (throwException) {
                // Ends the whole loop, and the result map is not returned in this case.
                throw new KDBizException(CommonErrorCode.create("20006"));
            }
        }
        return result;
    }

    /**
     * 单体：不同规则，的规则执行记录生成返回结果
     *
     * @param bizRule
     * @return
     */
    public static Map<Long/* rule id */, String> executeBizRules(Rules bizRule) {
        return executeBizRules(Collections.singletonList(bizRule));
    }

    /**
     * 数据模型下，特定模板下的一系列业务规则编译执行
     */
    public static Map<Long, String> executeBizRules(long modelId, long templateId) {
        //1、获取该模板关联的业务规则
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // Only the rule column is read from the template assignment entity.
        DynamicObjectCollection assignRules = QueryServiceHelper.query(
                epbsModelCache.getMetaDataEntity("epbs_rule_assigntemplate"),
                "rule",
                new QFilter[]{new QFilter("template", "=", templateId)});
        List<Long> ruleIds = assignRules.stream().map(dy -> dy.getLong("rule")).collect(Collectors.toList());
        //2、构建业务规则
        DynamicObject[] ruleDys = BusinessDataServiceHelper.load(
                epbsModelCache.getMetaDataEntity("epbs_rule_entity"),
                //构建业务规则时需要的字段
                "id,model,domain,number,sequence,entryentity,entryentity.seq," +
                        getEntryEntityFields("segment_", "name,isenable,commitjsexpr,ownermodel"),
                new QFilter[]{new QFilter("id", "in", ruleIds).and("status", "=", RuleStatusEnum.ENABLE.getStatus())});
        List<Rules> rulesList = new ArrayList<>(ruleDys.length);
        for (DynamicObject ruleDy : ruleDys) {
            Rules rules = new Rules(
                    ruleDy.getLong("id"),
                    ruleDy.getLong("model_id"),
                    ruleDy.getLong("domain_id"),
                    ruleDy.getString("number"),
                    ruleDy.getInt("sequence"));

            //使用子分录构建规则段
            DynamicObjectCollection ruleSegments = ruleDy.getDynamicObjectCollection("entryentity");
            ruleSegments.forEach(ruleSegment -> {
                //过滤掉禁用的规则段
                if (!RuleStatusEnum.RuleLogicStatusEnum.DisEnabled.getValue().equals(ruleSegment.getString("segment_isenable"))) {
                    rules.register(new RuleSegment(
                            ruleSegment.getString("segment_name"),
                            ruleSegment.getString("segment_commitjsexpr"),
                            ruleSegment.getLong("segment_ownermodel_id"),
                            ruleSegment.getInt("seq")));
                }
            });
            rulesList.add(rules);
        }
        //3、执行业务规则
        return executeBizRules(rulesList);
    }

    /**
     * 分录字段
     *
     * @param prefix 字段前缀
     * @param fields 提取字段
     * @return
     */
    private static String getEntryEntityFields(String prefix, String fields) {
        // Prefixes each field with the entry name and the given prefix, e.g. ("segment_",
        // "name,isenable") gives "entryentity.segment_name,entryentity.segment_isenable".
        StringJoiner stringJoiner = new StringJoiner(",");
        for (String field : fields.split(",")) {
            stringJoiner.add("entryentity." + prefix + field);
        }
        return stringJoiner.toString();
    }
}
