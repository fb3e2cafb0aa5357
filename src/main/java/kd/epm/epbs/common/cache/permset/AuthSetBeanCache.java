package kd.epm.epbs.common.cache.permset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.PermDimItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;

/**
 * A model's authorisation rule sets (epbs_auth_set) as their groups, in the sets' order; answers which groups a
 * question on a dimension or a business hits.
 */
public class AuthSetBeanCache implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The groups, in the order of their first query row: by dseq, then group id. The hit methods
     * scan this list, so "first" means the earliest rule set.
     */
    private final List<PermDimItem> groups = new ArrayList<>();

    /** Reads the model's rule sets. */
    public AuthSetBeanCache(long modelId) {
        // LinkedHashMap keeps the sorted query order. Each group's dimension numbers therefore
        // stay in entry seq order, with position 0 first.
        Map<Long, List<DynamicObject>> rows = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_auth_set",
                "authbiz_id,authtype,entryentity.group,entryentity.dimnumber",
                new QFilter("model_id", "=", modelId).toArray(), "dseq,entryentity.group,entryentity.seq")) {
            // A row whose group is 0 belongs to no group and is skipped.
            if (row.getLong("entryentity.group") != 0L) {
                rows.computeIfAbsent(row.getLong("entryentity.group"), k -> new ArrayList<>()).add(row);
            }
        }
        rows.forEach((groupId, details) -> {
            // Only the group's first row supplies authbiz and authtype for the whole group.
            long authBiz = details.get(0).getLong("authbiz_id");
            // authtype is read as text; text that is not a byte number throws
            // NumberFormatException.
            byte authType = Byte.parseByte(details.get(0).getString("authtype"));
            // A one-entry group becomes a SinglePermDimItem, the only kind hitDim and hitSingleDim
            // match.
            if (details.size() == 1) {
                groups.add(new SinglePermDimItem(groupId, authBiz, authType, details.get(0).getString("entryentity.dimnumber")));
            } else {
                groups.add(new PermDimItem(groupId, authBiz, authType,
                        details.stream().map(d -> d.getString("entryentity.dimnumber")).toArray(String[]::new)));
            }
        });
    }

    /** The single-dimension groups of the dimension (dimension rule sets). */
    public List<MatchPermSetItem> hitDim(String dimNum) {
        List<MatchPermSetItem> hits = new ArrayList<>();
        for (PermDimItem g : groups) {
            if (g instanceof SinglePermDimItem && g.getAuthType() == AuthTypeEnum.DIM.getType() && dimNum.equals(g.getDimNums()[0])) {
                hits.add(new MatchPermSetItem(g, 0, false));
            }
        }
        return hits;
    }

    /** The first single-dimension group of the dimension, or null. */
    public SinglePermDimItem hitSingleDim(String dimNum) {
        List<MatchPermSetItem> hits = hitDim(dimNum);
        // hitDim keeps group order, so this is the earliest dimension group; the cast holds
        // because hitDim only adds SinglePermDimItem.
        return hits.isEmpty() ? null : (SinglePermDimItem) hits.get(0).getItem();
    }

    /** The business groups of the business set (named first in each group), hit at the business. */
    public Collection<MatchPermSetItem> hitBiz(String bizNum) {
        List<MatchPermSetItem> hits = new ArrayList<>();
        for (PermDimItem g : groups) {
            // A business group names its business set at position 0, so the hit is at index 0 with
            // biz true.
            if (g.getAuthType() == AuthTypeEnum.BIZ.getType() && g.getDimNums()[0].equals(bizNum)) {
                hits.add(new MatchPermSetItem(g, 0, true));
            }
        }
        return hits;
    }

    /**
     * The first administration group of the business set (dim false) or of the dimension (dim true), hit at its
     * first position; null when there is none.
     */
    public MatchPermSetItem hitAdmin(String number, boolean dim) {
        // Administration groups are told apart by authbiz, the preset tab of dimension or of
        // business administration.
        long tab = dim ? AuthTypeTabEnum.ADMIN_DIM.getBizId() : AuthTypeTabEnum.ADMIN_BIZ.getBizId();
        for (PermDimItem g : groups) {
            if (g.getAuthType() == AuthTypeEnum.ADMIN.getType() && g.getAuthBiz() == tab && g.getDimNums()[0].equals(number)) {
                return new MatchPermSetItem(g, 0, !dim);
            }
        }
        return null;
    }

    /**
     * The business groups of the business set whose dimensions are all among dimNums: each hit at the business,
     * then at each of its dimensions.
     */
    public Collection<MatchPermSetItem> hit(String bizNum, Collection<String> dimNums) {
        List<MatchPermSetItem> hits = new ArrayList<>();
        for (MatchPermSetItem biz : hitBiz(bizNum)) {
            String[] dims = biz.getItem().getDimNums();
            boolean all = true;
            // Position 0 is the business set itself. A group of just the business set always
            // qualifies. E.g. ["B1","Entity","Account"] with dimNums {"Entity","Account","Year"}
            // hits at 0 (biz), 1 and 2.
            for (int i = 1; i < dims.length; i++) {
                all &= dimNums.contains(dims[i]);
            }
            if (all) {
                hits.add(biz);
                for (int i = 1; i < dims.length; i++) {
                    hits.add(new MatchPermSetItem(biz.getItem(), i, false));
                }
            }
        }
        return hits;
    }

    /** The dimensions the model's dimension rule sets control. */
    public Collection<String> getUsefulPermDim() {
        // LinkedHashSet drops repeated dimensions and keeps the order they are first seen in.
        Set<String> dims = new LinkedHashSet<>();
        for (PermDimItem g : groups) {
            if (g.getAuthType() == AuthTypeEnum.DIM.getType()) {
                dims.addAll(java.util.Arrays.asList(g.getDimNums()));
            }
        }
        return dims;
    }
}
