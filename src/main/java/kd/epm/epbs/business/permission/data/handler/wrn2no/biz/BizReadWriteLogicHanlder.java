/*
 * Treats a business id as granted when it has either a write or a read entry, while except entries
 * still exclude it. getBizIds reuses the parent's collection and intersection, which reach these
 * rules through the overridden handlerBiz.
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
 * @see  编辑默认授权查看数据，不授权编辑仅查看不授权编辑处理逻辑
 * <p>kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizReadWriteLogicHanlder</p>
 */public class BizReadWriteLogicHanlder extends BizWriteLogicHanlder {

    @Override
    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        return super.getBizIds(ctx, bizIds);
    }

    protected void handlerBiz(DataPermTreeItem dataPermTreeItem, Consumer<DataPermMemItem> permHandler, Consumer<DataPermMemItem> exceptHandler) {
        // The parent hands write members to the granted consumer and except members to the except
        // consumer. Read members are then added to the granted consumer as well. Example: read
        // {1}, write {2}, except {2} give granted {1,2}, and the final result is {1}.
        super.handlerBiz(dataPermTreeItem, permHandler, exceptHandler);
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getRead()) {
            permHandler.accept(dataPermValueItem.getMembs()[0]);
        }
    }

    @Override
    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        return null;
    }
}
