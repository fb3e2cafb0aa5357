/*
 * Holds the rule segments of one rule record, kept in priority order, together with its model,
 * domain, number and sequence. The loading constructor reads the record and its entry rows from
 * the model's rule entity, skips disabled rows, and registers one RuleSegment per remaining row.
 * The other constructor takes header fields directly and leaves the set empty until register is
 * called. Equality and hashing use the id only, while ordering between sets uses seq.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 规则定义
 */
public class Rules implements Iterable<Rule>, Comparable<Rules> {

    public static final Log LOG = LogFactory.getLog(Rules.class);

    /**
     * Ordered by Rule.compareTo, so iteration goes by ascending priority, and a rule whose
     * priority equals one already held is not added.
     */
    private final Set<Rule> rules = new TreeSet<>();
    private final long id;
    private Long modelId;
    private Long domainId;
    private String number;
    private int seq;
    private boolean debug;

    public Rules(long modelId, long id) {
        this(modelId, id, false);
    }

    /**
     * isDebug also picks which script column each segment loads, not only how errors are reported
     * later.
     */
    public Rules(long modelId, long id, boolean isDebug) {
        this.modelId = modelId;
        this.id = id;
        this.debug = isDebug;
        DynamicObject rule = null;
        try {
            rule = BusinessDataServiceHelper.loadSingle(getMetaDataEntity(modelId),
                    "number,model,domain,sequence,"
                            + "entryentity.segment_name,"
                            + "entryentity.segment_jsexpr,"
                            + "entryentity.segment_commitjsexpr,"
                            + "entryentity.segment_ownermodel_id,"
                            + "entryentity.seq,"
                            + "entryentity.segment_isenable",
                    new QFilter[]{new QFilter("id", "=", id)});
        } catch (Exception e) {
            // On a failed lookup the set stays empty, domainId and number stay null, and seq stays
            // 0; getNumber can still fetch the number later.
            LOG.error("查询规则异常。", e);
        }

        if (rule != null) {
            domainId = rule.getLong("domain_id");
            seq = rule.getInt("sequence");
            number = rule.getString("number");
            DynamicObjectCollection ruleSegments
                    = rule.getDynamicObjectCollection("entryentity");

            ruleSegments.forEach(ruleSegment -> {
                // Only rows whose flag equals the DisEnabled value are skipped; any other value,
                // including null, keeps the row.
                if (!RuleStatusEnum.RuleLogicStatusEnum.DisEnabled.getValue().equals(ruleSegment.getString("segment_isenable"))) {
                    String jsexpr;
                    // Debug runs use the working expression in segment_jsexpr; normal runs use the
                    // committed expression in segment_commitjsexpr.
                    if (isDebug) {
                        jsexpr = ruleSegment.getString("segment_jsexpr");
                    } else  {
                        jsexpr = ruleSegment.getString("segment_commitjsexpr");
                    }
                    register(new RuleSegment(ruleSegment.getString("segment_name"),
                            jsexpr,
                            ruleSegment.getLong("segment_ownermodel_id"),
                            ruleSegment.getInt("seq")));
                }
            });
        }
    }

    /**
     * The physical entity name for the rule entity is resolved per model from the model cache.
     */
    private static String getMetaDataEntity(long modelId) {
        return EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_rule_entity");
    }

    /**
     * This constructor does no lookup, leaves debug false, and holds no rules until register is
     * called.
     */
    public Rules(long id, Long modelId, Long domainId, String number, int seq) {
        this.id = id;
        this.modelId = modelId;
        this.domainId = domainId;
        this.number = number;
        this.seq = seq;
    }

    public void register(Rule rule) {
        rules.add(rule);
    }

    public void register(Collection<Rule> rules) {
        this.rules.addAll(rules);
    }

    @NotNull
    @Override
    public Iterator<Rule> iterator() {
        return rules.iterator();
    }

    public void clear() {
        rules.clear();
    }


    /**
     * Loaded lazily when number is null or empty, then cached. If the record no longer exists,
     * requireNonNull throws with a message saying the rule was deleted.
     */
    public String getNumber() {
        if (StringUtils.isEmpty(number)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getMetaDataEntity(modelId), "number", new QFilter[]{new QFilter("id", "=", id)});
            Objects.requireNonNull(dynamicObject, String.format(ResManager.loadKDString("当前规则[%d]已被删除。", "Rules_1", "epm-epbs-business", new Object[]{}), id));
            number = dynamicObject.getString("number");
        }
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public boolean isEmpty() {
        return this.rules.isEmpty();
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Rules other = (Rules) o;
        // Two Rules with the same id are equal even when their segments, seq or debug flag differ.
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Compares seq only, so a sorted collection treats two Rules with the same seq as one element
     * even when their ids differ.
     */
    @Override
    public int compareTo(@NotNull Rules o) {
        return Integer.compare(this.getSeq(), o.getSeq());
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
