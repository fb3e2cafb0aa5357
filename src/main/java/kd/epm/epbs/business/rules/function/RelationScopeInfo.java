/*
 * Extends ScopeInfo with relational filters, each a field name, a condition and a value list, kept
 * alongside the inherited dimension filters. scope merges other scopes into this one in place.
 * except turns value sets into negated filters, folding a NOT IN into an existing IN on the same
 * field by subtracting values. The filter collection is stored by reference, so scopes built from
 * it share and change the same collection.
 */
package kd.epm.epbs.business.rules.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class RelationScopeInfo extends ScopeInfo {

    /**
     * Condition strings stored in filter items; creatExceptFilter folds values only when an
     * existing item uses IN and the new condition is NOT IN.
     */
    public static final String IN = "in";
    public static final String LIKE = "like";
    public static final String NOTLIKE = "not like";
    public static final String NOTIN = "not in";
    private Collection<RelationDimensionFilterItem> relationFilters;

    public RelationScopeInfo() {
        // This default list is mutable. The single-filter constructor also uses a mutable list,
        // so addAll on it works.
        this.relationFilters = new ArrayList<>();
    }

    /**
     * Stores the given collection as is, without copying; later addAll calls in scope and except
     * write into it, so it must accept additions.
     */
    public RelationScopeInfo(Collection<RelationDimensionFilterItem> relationFilters) {
        this.relationFilters = relationFilters;
    }

    public RelationScopeInfo(RelationDimensionFilterItem filter) {
        this.relationFilters = new ArrayList<>(Collections.singletonList(filter));
    }

    public Collection<RelationDimensionFilterItem> getRelationFilters() {
        return relationFilters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RelationScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (this.relationFilters != null) {
            // Each filter renders as name.condition:values, for example entity.in:[A, C], joined
            // by commas inside the braces.
            this.relationFilters.forEach(f -> sj.add(String.format("%s.%s:%s", f.getName(), f.getCondition(), String.join(",", f.getValues().toString()))));
        }
        sb.append(sj).append('}');
        return sb.toString();
    }


    @Override
    public ScopeInfo scope(List<ScopeInfo> scopeInfos) {
        // Dimension filters come from the superclass merge. Relation filters are then appended
        // from each RelationScopeInfo in the list, in order, and nothing here removes duplicates.
        // This scope is changed and returned, not a copy.
        this.getFilters().addAll(super.scope(scopeInfos).getFilters());
        for (ScopeInfo scopeInfo : scopeInfos) {
            if (scopeInfo instanceof RelationScopeInfo) {
                this.getRelationFilters().addAll(((RelationScopeInfo) scopeInfo).getRelationFilters());
            }
        }
        return this;
    }


    /**
     * Turns each map entry into one filter item with the given condition, copying the value set
     * into a list, or leaving the values null when the entry holds null.
     */
    private void creatRelationFilter(String condition, Map<String, Set<Object>> tempMap, List<RelationDimensionFilterItem> tempFilter) {
        for (Map.Entry<String, Set<Object>> entry : tempMap.entrySet()) {
            String key = entry.getKey();
            tempFilter.add(new RelationDimensionFilterItem(key, condition, entry.getValue() == null ? null : new ArrayList<>(entry.getValue())));
        }
    }


    private void merge(Object[] anys, Map<String, Set<Object>> tempInMap,
                       Map<String, Set<Object>> tempLikeMap, Map<String, Set<Object>> tempDimMap,
                       List<RelationDimensionFilterItem> tempFilter, Boolean isExceptFlag,
                       String datamodelNum, Set<String> extendNumbers) {

    }

    @Override
    public ScopeInfo except(Object... anys) {
        Map<String, Set<Object>> tempInMap = new HashMap<>(16);
        Map<String, Set<Object>> tempLikeMap = new HashMap<>(16);
        Map<String, Set<Object>> tempDimMap = new HashMap<>(16);
        List<RelationDimensionFilterItem> tempFilter = new ArrayList<>(10);
        // The IN and dimension maps yield NOT IN filters and the like map yields NOT LIKE filters,
        // each applied straight to relationFilters.
        creatExceptFilter(NOTIN, tempInMap);
        creatExceptFilter(NOTIN, tempDimMap);
        creatExceptFilter(NOTLIKE, tempLikeMap);
        //计算后的结果放回到scope中
        this.relationFilters.addAll(tempFilter);

        // The new scope shares the same filter collection object as this one, and keeps its
        // dimension filters and model ids.
        RelationScopeInfo relationScopeInfo = new RelationScopeInfo(this.relationFilters);
        relationScopeInfo.getFilters().addAll(this.getFilters());
        relationScopeInfo.setModelId(this.getModelId());
        relationScopeInfo.setBizmodelId(this.getBizmodelId());
        return relationScopeInfo;

    }

    /**
     * A null value set adds a filter with null values. Otherwise, when the condition is NOT IN and
     * an IN filter on the same field exists, the excluded values are removed from it in place,
     * keeping order, and no new filter is added. For example, IN entity [A, B, C] with NOT IN
     * entity {B} leaves IN entity [A, C]. All other input, including every NOT LIKE entry, appends
     * a new filter.
     */
    private void creatExceptFilter(String condition, Map<String, Set<Object>> tempMap) {
        for (Map.Entry<String, Set<Object>> filter : tempMap.entrySet()) {
            RelationDimensionFilterItem inFilter = null;
            if (filter.getValue() == null) {
                RelationDimensionFilterItem item = new RelationDimensionFilterItem(filter.getKey(), condition, null);
                this.relationFilters.add(item);
                continue;
            }
            Set<Object> src = new LinkedHashSet<>(filter.getValue());
            // 查看是否有相同字段 in 的过滤条件存在
            for (RelationDimensionFilterItem in : this.getRelationFilters()) {
                // Only the first matching IN filter on the field is reduced, because the loop
                // breaks there.
                if (in.getName().equals(filter.getKey()) && NOTIN.equals(condition) && IN.equals(in.getCondition())) {
                    //查到了相同的字段
                    inFilter = in;
                    Set<Object> tar = in.getValues() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(in.getValues());
                    tar.removeAll(src);
                    inFilter.setValues(new ArrayList<>(tar));
                    in.setValues(new ArrayList<>(tar));
                    break;
                }
            }
            if (inFilter == null) {
                String key = filter.getKey();
                RelationDimensionFilterItem item = new RelationDimensionFilterItem(key, condition, new ArrayList<>(src));
                this.relationFilters.add(item);
            }
        }
    }
}
