/*
 * Describes a slice of a model as a collection of dimension filters, each pairing a dimension name
 * with member numbers, plus an include flag and model ids. The scope and and methods, and create,
 * union member sets per dimension across ScopeInfo arguments into a new instance. The except
 * method removes members from this instance's own filters in place. The List-based scope builds a
 * new scope in which include entries add members and exclude entries start from every member of
 * the dimension in the business model cache. parserScopeExpr and parseDimStr turn a
 * comma-separated dim@member string into filters, checking dimensions and members against the
 * model caches.
 */
package kd.epm.epbs.business.rules.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @ClassName ScopeInfo
 * @Desc 维度范围信息
 */
public class ScopeInfo {

    private static final Log LOG = LogFactory.getLog(ScopeInfo.class);

    /**
     * The concrete type depends on the constructor: a new ArrayList for the no-argument form, an
     * immutable singleton set for the single-filter forms, or the caller's collection stored as
     * is. parserScopeExpr adds to it, which relies on the no-argument ArrayList.
     */
    private final Collection<DimensionFilterItem> filters ;
    /**
     * Model and business-model ids are read only by scope(List) for exclude entries, and no method
     * that builds a new ScopeInfo copies them into it.
     */
    private long modelId;
    private long bizmodelId;
    /**
     * Defaults to true; only the two constructors taking a boolean can set it false, and only
     * scope(List) acts on it.
     */
    private boolean isInclude = true;

    public ScopeInfo() {
        this.filters = new ArrayList<>();
        isInclude = true;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizmodelId() {
        return bizmodelId;
    }

    public void setBizmodelId(long bizmodelId) {
        this.bizmodelId = bizmodelId;
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        this.filters = filters;
    }

    public ScopeInfo(DimensionFilterItem filter) {
        this.filters = Collections.singleton(filter);
    }

    public ScopeInfo(DimensionFilterItem filter,boolean isInclude) {
        this(filter);
        this.isInclude = isInclude;
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters,boolean isInclude) {
        this(filters);
        this.isInclude = isInclude;
    }

    public final Collection<DimensionFilterItem> getFilters() {
        return this.filters;
    }

    @Override
    public String toString() {
        // Example: filters Entity:[A,B] and Period:[P1] print as
        // ScopeInfo{Entity:[A,B],Period:[P1]}.
        StringBuilder sb = new StringBuilder("ScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (filters != null) {
            filters.forEach((f) -> {
                sj.add(String.format("%s:[%s]", f.getName(), String.join(",", f.getValues())));
            });
        }

        sb.append(sj).append('}');
        return sb.toString();
    }

    /**
     * Unions the values of every scope's filters into tempMap keyed by dimension name, creating a
     * HashSet the first time a dimension is seen.
     */
    private void mergeScope(ScopeInfo[] scopes, Map<String, Set<String>> tempMap) {
        for (ScopeInfo scope : scopes) {
            for (DimensionFilterItem filter : scope.getFilters()) {
                String dimName = filter.getName();
                Set<String> filterValues = tempMap.get(dimName);
                if (filterValues == null) {
                    filterValues = new HashSet<>();
                }

                filterValues.addAll(filter.getValues());
                tempMap.put(dimName, filterValues);
            }
        }
    }

    /**
     * Gives the same result as scope(Object...): members of matching dimensions are added
     * together, not intersected.
     */
    public ScopeInfo and(Object... anys) {
        return this.scope(anys);
    }

    // 取值时，进行排除
    public ScopeInfo scope(List<ScopeInfo> scopeInfos) {
        // The LinkedHashMap keeps dimensions in first-seen order across the list, and values are
        // held in Lists, so a member included twice appears twice.
        Map<String, List<String>> dim2Values = new LinkedHashMap<>();
        scopeInfos.forEach(scopeInfo -> {
            scopeInfo.getFilters().forEach(dimensionFilterItem -> {
                if(scopeInfo.isInclude) {
                    // An include entry with null or empty values creates no entry, so that
                    // dimension is left out of the result rather than given an empty filter.
                    if (CollectionUtils.isNotEmpty(dimensionFilterItem.getValues())) {
                        dim2Values.computeIfAbsent(dimensionFilterItem.getName(), k -> new ArrayList<>()).addAll(dimensionFilterItem.getValues());
                    }
                } else { // 排除：从业务模型该维度的全部成员中去掉
                    // The full member set is loaded only on the first entry for a dimension, using
                    // this instance's modelId and bizmodelId. If an earlier include already
                    // created the list, members are removed from it instead. Example: include
                    // A[x,y] then exclude A[y] gives [x], while exclude A[y] then include A[y]
                    // gives all members of A with y removed and then appended again.
                    dim2Values.computeIfAbsent(dimensionFilterItem.getName(), k -> {
                        EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(modelId);
                        Set<MemberBean> bizModelAllDimMembers = emrModelCache.getBizModelAllDimMembers(bizmodelId, dimensionFilterItem.getName());
                        Set<String> allMembers = bizModelAllDimMembers.stream().map(memberBean -> memberBean.getNumber()).collect(Collectors.toSet());
                        return new ArrayList<>(allMembers);
                    }).removeAll(dimensionFilterItem.getValues());
                }
            });
        });
        List<DimensionFilterItem> scopeFilters = new ArrayList<>();
        dim2Values.forEach((k,v)->{
            scopeFilters.add(new DimensionFilterItem(k,v));
        });
        // The new scope has the default include flag and zero model ids.
        ScopeInfo scopeInfo = new ScopeInfo(scopeFilters);
        return scopeInfo;
    }

    /**
     * Leaves this instance and the arguments unchanged, since values are copied into new sets and
     * lists.
     */
    public ScopeInfo scope(Object... anys) {
        Map<String, Set<String>> tempMap = new HashMap<>(16);
        // A single Object[] argument, such as an array passed from script, is unwrapped and its
        // elements are merged; a single plain ScopeInfo argument takes the else branch.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge((Object[]) items, tempMap);
        } else {
            merge(anys, tempMap);
        }

        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        // This instance's dimensions come first, in their own order. A dimension also present in
        // the arguments gets the union and is removed from tempMap so it is not added again below.
        // Example: this A[x] with argument A[y],B[z] gives A holding x and y, then B[z].
        for (DimensionFilterItem filter : this.filters) {
            Set<String> otherFilter = tempMap.get(filter.getName());
            DimensionFilterItem filterItem;
            if (otherFilter == null) {
                filterItem = new DimensionFilterItem(filter.getName(), new ArrayList<>(filter.getValues()));
            } else {
                otherFilter.addAll(filter.getValues());
                filterItem = new DimensionFilterItem(filter.getName(), new ArrayList<>(otherFilter));
                tempMap.remove(filterItem.getName());
            }
            tempFilter.add(filterItem);
        }

        // Dimensions found only in the arguments follow, in HashMap iteration order.
        for (Map.Entry<String, Set<String>> entry : tempMap.entrySet()) {
            tempFilter.add(new DimensionFilterItem(entry.getKey(), new ArrayList<>(entry.getValue())));
        }

        return new ScopeInfo(tempFilter);
    }

    /**
     * Unlike scope, this edits the value lists of this instance's own filter items and returns
     * this, so anything holding those items sees the change.
     */
    public ScopeInfo except(Object... anys) {
        Map<String, Set<String>> exceptMap = new HashMap<>(16);
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object items = anys[0];
            merge((Object[]) items, exceptMap);
        } else {
            merge(anys, exceptMap);
        }

        // Excluded dimensions with no matching filter here are ignored, and only the first filter
        // with a matching name is changed. Example: A[x,y,z] except A[y] leaves A holding x and z,
        // in HashSet order rather than the original order.
        for (Map.Entry<String, Set<String>> filter : exceptMap.entrySet()) {
            DimensionFilterItem inFilter = null;
            Set<String> src = new HashSet<>(filter.getValue());
            for (DimensionFilterItem in : this.getFilters()) {
                if (in.getName().equals(filter.getKey())) {
                    inFilter = in;
                    Set<String> tar = new HashSet<>(in.getValues());
                    tar.removeAll(src);

                    inFilter.setValues(new ArrayList<>(tar));
                    in.setValues(new ArrayList<>(tar));
                    break;
                }
            }
        }

        return this;
    }

    /**
     * Rejects any element that is not a ScopeInfo, null included, with a RuleException naming the
     * element's class.
     */
    private static void merge(Object[] anys, Map<String, Set<String>> tempMap) {
        for (Object any : anys) {
            if (!(any instanceof ScopeInfo)) {
                throw new RuleException(String.format(ResManager.loadKDString("构造维度过滤条件时，使用了无法识别的类型：%s", "ScopeInfo_2", "epm-epbs-business", new Object[0]), any == null ? null : any.getClass()));
            }

            mergeWithScopeInfo(tempMap, any);
        }

    }

    /**
     * The first filter for a dimension is copied into a new HashSet, so later addAll calls never
     * write into a filter's own value list.
     */
    private static void mergeWithScopeInfo(Map<String, Set<String>> tempMap, Object any) {
        ScopeInfo scopeInfo = (ScopeInfo) any;
        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
            List<String> values = filter.getValues();
            String dimName = filter.getName();
            Set<String> members = tempMap.get(dimName);
            if (members == null) {
                tempMap.put(dimName, new HashSet<>(values));
            } else {
                members.addAll(values);
            }
        }
    }

    /**
     * Parses text such as Entity[A,B] into dimension Entity with members A and B, using the first
     * '[' and the first ']'. Text lacking either bracket throws RuntimeException.
     */
    private static void mergeWithString(Map<String, Set<String>> tempMap, Object any) {
        int beforeIndex = ((String) any).indexOf('[');
        int afterIndex = ((String) any).indexOf(']');
        if (beforeIndex >= 0 && afterIndex >= 0) {
            String dimName = ((String) any).substring(0, beforeIndex).trim();
            String subStr = ((String) any).substring(beforeIndex + 1, afterIndex).trim();
            // Only the whole bracket content is trimmed, so Entity[A, B] yields members A and " B"
            // with its leading space.
            String[] array = subStr.split(",");
            Set<String> members = tempMap.computeIfAbsent(dimName, k -> new HashSet<>(16));
            members.addAll(Arrays.asList(array));
        } else {
            throw new RuntimeException("the format of string: " + any + " is unSupport");
        }
    }

    public static boolean instance(Object arg) {
        return arg instanceof ScopeInfo;
    }

    /**
     * Starts from an empty scope, so the result holds just the per-dimension union of the
     * arguments.
     */
    public static ScopeInfo create(Object... scopeInfo) {
        ScopeInfo newScopeInfo = new ScopeInfo();
        newScopeInfo = newScopeInfo.scope(scopeInfo);
        return newScopeInfo;
    }

    public boolean isInclude(){
        return isInclude;
    }

    /**
     * Each parsed dimension becomes a one-member filter; the model id is used for validation only
     * and is not stored on the returned scope.
     */
    public static ScopeInfo parserScopeExpr(long modelId, String scopeExpr){
        Map<String, String> map = parseDimStr(modelId, scopeExpr);
        ScopeInfo scope = new ScopeInfo();
        map.forEach((key, val)->{
            scope.getFilters().add(new DimensionFilterItem(key, Collections.singletonList(val)));
        });
        return scope;
    }

    public static Map<String, String> parseDimStr(long modelId, String scopeExpr) {
        Map<String, String> dimMap = new HashMap<>(4);
        Map<String, String> shortNums = EpbsModelCacheHelper.get(modelId).getShortDimNum2DimNum();

        if (scopeExpr.trim().isEmpty()) {
            return dimMap;
        }

        // Example: with shortNums mapping E to Entity, "E@A1, Entity.B2" first maps Entity to A1,
        // then the later token for the same dimension overwrites it with B2.
        String[] dims = scopeExpr.split(",");
        for (String temp : dims) {
            // Splits at the first '@' or '.' only, so a member number may itself contain those
            // characters; a token with neither yields one part and is rejected.
            String[] split = temp.split("[@.]", 2);
            if (split.length < 2) {
                throw new RuleException(String.format(ResManager.loadKDString("维度成员串%s格式错误，格式为维度@成员", "BizRuleUtil_19", "fi-bcm-business", new Object[0]), temp));
            } else {
                String dim = split[0].trim();
                String mem = split[1].trim();
                String key;
                // A full dimension number is accepted as is and is checked first; otherwise the
                // token must be a short number, which is mapped to the full one.
                if (shortNums.containsValue(dim)) {
                    key = dim;
                } else {
                    if (!shortNums.containsKey(dim)) {
                        throw new RuleException(String.format(ResManager.loadKDString("维度编码%s不存在", "BizRuleUtil_14", "fi-bcm-business", new Object[0]), dim));
                    }

                    key = shortNums.get(dim);
                }

                Map<Long, MemberBean> memberMap = EpbsMemberCacheHelper.get(modelId, key).getMemberMap();
                MemberBean memberBean = null;
                // Member lookup is a linear, case-sensitive scan of the dimension's cached members
                // by number.
                for (Map.Entry<Long, MemberBean> entry : memberMap.entrySet()) {
                    MemberBean v = entry.getValue();
                    if (mem.equals(v.getNumber())) {
                        memberBean = v;
                        break;
                    }
                }
                // 查询维度成员是否存在
                if (memberBean == null) {
                    throw new RuleException(String.format(ResManager.loadKDString("成员编码%s不存在", "BizRuleUtil_15", "fi-bcm-business", new Object[0]), mem));
                }
                dimMap.put(key, mem);
            }
        }
        return dimMap;
    }

}
