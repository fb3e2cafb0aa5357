/*
 * Resolves which business records a context may access by choosing a handler from the context's
 * data-permission type. Each result is memoized in the per-thread cache, keyed by the context and
 * the requested ids. getAllBizRecords is getBizRecords with no id filter. The member-id and
 * cell-check methods return null.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.handler.BizManagerLogicHandler;
import kd.epm.epbs.business.permission.data.handler.DataPermResult;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizNoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizOnlyReadLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizReadNoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizWriteLogicHanlder;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

public class BizDataPermService implements IBizRecordPermService {

    /**
     * The only instance, because the constructor is private.
     */
    public static final BizDataPermService INSTANCE = new BizDataPermService();

    @Override
    public Collection<Long> getAllBizRecords(IBizPermContext ctx) {
        // A null id collection is passed to the handler unchanged and adds an empty suffix to the
        // cache key.
        return getBizRecords(ctx, null);
    }

    @Override
    public Collection<Long> getMemberIds(IBizPermContext ctx, Long bizId, String dimNum) {
        return null;
    }

    @Override
    public Collection<Long> getMemberIds(IBizPermContext ctx, Long bizId, String dimNum,
        Map<String, MemberPermItem> dim2MemberIdMap) {
        return null;
    }

    @Override
    public Collection<Long> getBizRecords(IBizPermContext ctx, Collection<Long> bizIds) {
        // The key joins ctx.toString() with bizIds.toString(), so in one thread, contexts that
        // print alike with equal id strings share a result. The ids [1, 2] and [2, 1] produce
        // different keys.
        return (Collection<Long>)ThreadCache.get(ctx.toString()
                + (bizIds == null ? "" : bizIds.toString()),
            () -> {
            switch (ctx.getDataPermType()) {
                // READ_WRITE and WRITE both resolve through the write handler.
                case READ_WRITE:
                    return new BizWriteLogicHanlder().getBizIds(ctx, bizIds);
                case WRITE:
                    return new BizWriteLogicHanlder().getBizIds(ctx, bizIds);
                case MANAGE:
                    return new BizManagerLogicHandler().getBizIds(ctx, bizIds);
                case ONLY_READ:
                    return new BizOnlyReadLogicHanlder().getBizIds(ctx, bizIds);
                case NO:
                    return new BizNoLogicHanlder().getBizIds(ctx, bizIds);
                case READ_NO:
                    return new BizReadNoLogicHanlder().getBizIds(ctx, bizIds);
                // Any other permission type yields null, and that null is what ThreadCache
                // receives for this key.
                default:
                    return null;
            }
        });
    }

    @Override
    public DataPermResult<Long> checkCell(IBizPermContext ctx, Long bizId,
        Map<String, MemberPermItem> dim2MemberIdMap) {
        return null;
    }

    private BizDataPermService() {
    }
}
