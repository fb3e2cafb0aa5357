/*
 * Computes the business ids a user may neither read nor write. It takes the ids granted by the
 * inherited read-or-write logic and returns the remaining candidate ids. When no candidates are
 * given, it returns every business member the context's handler reports minus the granted ones.
 * getMemberIds first narrows the cached permission sets to the business number plus the requested
 * and target dimensions, then walks their trees.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

/**
 * @see  按不授权维度组合逻辑处理 非权限组对象，获取权限组对象下维度权限
 * <p>kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizNoLogicHanlder</p>
 */public class BizNoLogicHanlder extends BizReadWriteLogicHanlder {

    @Override
    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        // The parent returns ids granted through read or write entries, with except entries
        // removed. A null from it yields an empty set, and an empty set leaves the candidates
        // untouched.
        Collection<Long> readWrites = super.getBizIds(ctx, bizIds);
        if (readWrites == null) {
            return Collections.emptySet();
        } else if (readWrites.isEmpty()) {
            return bizIds;
        } else {
            if (bizIds == null) {
                // With no candidate list, the complement is taken over all members from the
                // business handler; removeAll runs on the collection getAllMemberIds returns.
                bizIds = ctx.getBizHandler().getAllMemberIds();
                bizIds.removeAll(readWrites);
            } else {
                // Example: candidates {1,2,3} with granted {2} give {1,3}.
                bizIds = bizIds.stream().filter(e -> !readWrites.contains(e)).collect(Collectors.toSet());
            }
        }
        return bizIds;
    }

    @Override
    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        if (ctx.isAdmin()) {
            return null;
        }
        Set<String> dimNums = new HashSet<>(dimMemId.keySet());
        dimNums.add(tarDimNum);
        // Admins get null, and so does any call whose business number and dimensions hit no
        // permission set item.
        Collection<MatchPermSetItem> permDimItems = DataPermCacheHelper.findAuthSet(ctx.getModelId()).hit(ctx.getBizNum(), dimNums);
        if (CollectionUtils.isEmpty(permDimItems)) {
            return null;
        }
        DataPermCacheHelper.hitDataPerm(ctx, permDimItems, (permSetItem, dataPermTreeItems) -> {
            for (DataPermTreeItem item : dataPermTreeItems) {

            }
            return false;
        });

        return null;
    }
}
