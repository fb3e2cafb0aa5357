/*
 * Returns the business ids that lack write permission. It runs the parent's write logic and takes
 * the complement against the candidate ids, or against all business members when no candidates are
 * given.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.data.context.IBizPermContext;

/**
 * @see  按不授权查看维度组合逻辑处理
 * <p>kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizReadNoLogicHanlder</p>
 */public class BizReadNoLogicHanlder extends BizWriteLogicHanlder {

    @Override
    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        // A null from the parent yields an empty set, and an empty set returns the candidates
        // unchanged. Example: candidates {5,6} with writable {6} give {5}.
        Collection<Long> writes = super.getBizIds(ctx, bizIds);
        if (writes == null) {
            return Collections.emptySet();
        } else if (writes.isEmpty()) {
            return bizIds;
        } else {
            if (bizIds == null) {
                // removeAll runs directly on the collection returned by getAllMemberIds.
                bizIds = ctx.getBizHandler().getAllMemberIds();
                bizIds.removeAll(writes);
            } else {
                bizIds = bizIds.stream().filter(e -> !writes.contains(e)).collect(Collectors.toSet());
            }
        }
        return bizIds;
    }

    @Override
    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        if (ctx.isAdmin()) {
            return null;
        }
        return null;
    }
}
