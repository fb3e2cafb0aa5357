/*
 * Grants business ids that have a read entry but no write or except entry. Read entries count as
 * granted, while write and except entries both count as exclusions. getBizIds is inherited
 * unchanged from the write logic, which feeds entries through this handlerBiz and then intersects
 * and excludes in getResults.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;

/**
 * @see  授权查看数据默认授权编辑数据，不授权查看仅编辑不授权查看处理逻辑
 * <p>kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizOnlyReadLogicHanlder</p>
 */public class BizOnlyReadLogicHanlder extends BizWriteLogicHanlder {

    @Override
    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        return super.getBizIds(ctx, bizIds);
    }

    /**
     * Replaces the parent's rule rather than extending it, and passes on only the first member of
     * each value item. Because write entries go to the except consumer, an id with both read and
     * write is dropped. Example: read {1,2} with write {2} gives {1}.
     */
    protected void handlerBiz(DataPermTreeItem dataPermTreeItem, Consumer<DataPermMemItem> permHandler, Consumer<DataPermMemItem> exceptHandler) {
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getRead()) {
            permHandler.accept(dataPermValueItem.getMembs()[0]);
        }
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
            exceptHandler.accept(dataPermValueItem.getMembs()[0]);
        }
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
            exceptHandler.accept(dataPermValueItem.getMembs()[0]);
        }
    }

    @Override
    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        if (ctx.isAdmin()) {
            return null;
        }
        return null;
    }
}
