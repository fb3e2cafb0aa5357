/*
 * Resolves a user's data permission on business members from the cached permission sets of the
 * context's model. Write entries grant access and except entries exclude it. getBizIds collects
 * members from sets hitting the business number, either into plain sets or into the context's
 * business handler, via the overridable handlerBiz; getResults then intersects the candidates with
 * the granted ids and drops the excepted ones. getMemberIds walks the sets matching the business
 * number and dimensions, recording granted and excepted members per group set into a
 * DataPermResult. Subclasses change only which entry lists count as granted or excepted.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.handler.DataPermResult;
import kd.epm.epbs.business.permission.data.handler.DataPermRowResult;
import kd.epm.epbs.business.permission.data.handler.IBizPermLogicHandler;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.IDUtils;

/**
 * @see  编辑授权逻辑，未授权编辑无权限，不授才查看无权限展示
 * <p>kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizWriteLogicHanlder</p>
 */public class BizWriteLogicHanlder implements IBizPermLogicHandler {
    /**
     * Business handler taken from the context in getMemberIds. It is set to null after its
     * gathered map is flushed into the result, so the flush runs once.
     */
    private IBizDataPermHandler bizHandler;
    /**
     * Last permission set item seen by the callback in getMemberIds. It is kept on the instance,
     * so it carries over into later calls on the same object.
     */
    private MatchPermSetItem prePermSet;

    /**
     * Runs handlerBiz on each tree item of each permission set item hit. The method is final, so
     * subclasses vary behaviour only through handlerBiz.
     */
    protected final void handler(IBizPermContext ctx, Collection<MatchPermSetItem> permDimItems,
                           Consumer<DataPermMemItem> permHandler, Consumer<DataPermMemItem> exceptHandler) {
        DataPermCacheHelper.hitDataPerm(ctx, permDimItems, (permDimItem, dataPermTreeItems) -> {
            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                handlerBiz(dataPermTreeItem, permHandler, exceptHandler);
            }
            return false;
        });
    }

    /**
     * Passes on only the first member of each write or except value item, whereas getMemberIds
     * picks the member at the set item's own index.
     */
    protected void handlerBiz(DataPermTreeItem dataPermTreeItem, Consumer<DataPermMemItem> permHandler, Consumer<DataPermMemItem> exceptHandler) {
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
            permHandler.accept(dataPermValueItem.getMembs()[0]);
        }
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
            exceptHandler.accept(dataPermValueItem.getMembs()[0]);
        }
    }

    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        // Admins, and models with no set hitting this business number, get the candidates back
        // unchanged, null included.
        if (ctx.isAdmin()) {
            return bizIds;
        }

        Collection<MatchPermSetItem> permDimItems = DataPermCacheHelper.findAuthSet(ctx.getModelId()).hitBiz(ctx.getBizNum());
        if (CollectionUtils.isEmpty(permDimItems)) {
            return bizIds;
        }
        IBizDataPermHandler<?> bizHandler = ctx.getBizHandler();
        if (bizHandler == null) {
            Collection<Long> cols = new HashSet<>(16);
            Collection<Long> exceptCols = new HashSet<>(16);
            handler(ctx, permDimItems,
                            item -> cols.add(item.getMemId()),
                            item -> exceptCols.add(item.getMemId()));
            // 取交集
            return getResults(bizIds == null ? cols : new HashSet<>(bizIds), cols, exceptCols);
        }
        // With a handler, granted members are grouped under the data permission type's value as a
        // string, and excepted ones under the EXCEPT value. Both groups are then read back by the
        // same keys from afterCollect.
        handler(ctx, permDimItems,
                        item -> bizHandler.beforeCollect(ctx.getDataPermType().getVal() + "", item),
                        item -> bizHandler.beforeCollect(DataPermValEnum.EXCEPT.getVal() + "", item));
        Collection<Long> cols = bizHandler.afterCollect().get(ctx.getDataPermType().getVal() + "");
        Collection<Long> exceptCols = bizHandler.afterCollect().get(DataPermValEnum.EXCEPT.getVal() + "");
        // 取交集
        return getResults(bizIds == null ? cols : new HashSet<>(bizIds), cols, exceptCols);
    }

    /**
     * Returns perms itself when CollectionUtils reports it empty. Otherwise it keeps, in a new
     * set, the candidates found in perms, then removes the excepted ids. Example: candidates
     * {1,2,3}, perms {2,3,4} and except {3} give {2}; with null candidates, getBizIds passes perms
     * as the candidates, giving {2,4}.
     */
    protected Collection<Long> getResults(Collection<Long> bizIds, Collection<Long> perms, Collection<Long> exceptPerms) {
        if (CollectionUtils.isEmpty(perms)) {
            return perms;
        }
        if (bizIds != null) {
            bizIds = bizIds.stream().filter(e -> perms.contains(e)).collect(Collectors.toSet());
        }
        if (!exceptPerms.isEmpty() && bizIds != null && CollectionUtils.isNotEmpty(bizIds)) {
            bizIds.removeIf(e -> exceptPerms.contains(e));
        }
        return bizIds;
    }

    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemIds) {
        if (ctx.isAdmin()) {
            return null;
        }
        // The key set is copied so dimMemIds stays unchanged, and the target dimension is added so
        // sets covering it are hit too.
        Set<String> dimNums = new HashSet<>(dimMemIds.keySet());
        dimNums.add(tarDimNum);
        AuthSetBeanCache authSet = DataPermCacheHelper.findAuthSet(ctx.getModelId());
        Collection<MatchPermSetItem> permDimItems = authSet.hit(ctx.getBizNum(), dimNums);
        if (CollectionUtils.isEmpty(permDimItems)) {
            return null;
        }
        DataPermResult<Long> result = new DataPermResult<>();
        bizHandler = ctx.getBizHandler();
        IDimDataPermHandler handler = ctx.getHandler();
        // Business-level records go under the business number with a "|0" suffix, e.g. "BIZ"
        // becomes "BIZ|0".
        String bizKey = ctx.getBizNum() + "|0";
        DataPermCacheHelper.hitDataPerm(ctx, permDimItems, (permSetItem, dataPermTreeItems) -> {
            // From the second set item on, if a handler exists and bizId is positive, the
            // handler's gathered map is flushed. Each key "prefix&groupSetId&valueKey" is split;
            // keys with prefix 0 are added as except records, and every key is also added as a
            // plain record under bizKey.
            if (prePermSet != null && bizHandler != null && bizId > 0) {
                Map<String, Collection<Long>> map = bizHandler.afterCollect();
                map.forEach((key, ids) -> {
                    String[] split = key.split("&");
                    if (split[0].equals("0")) {
                        result.addExceptRecord(IDUtils.toLong(split[1]), split[2], bizKey, ids);
                    }
                    result.addRecord(IDUtils.toLong(split[1]), split[2], bizKey, ids);
                });
                bizHandler = null;
            }
            // index selects this set item's member in each value item. prePermSet is updated
            // before the branch, so the dimension branch reads the current item.
            int index = permSetItem.getIndex();
            prePermSet = permSetItem;
            if (permSetItem.isBiz()) {
                // Business set items contribute only for a positive bizId. With a handler, write
                // and except members are both queued under "0&groupSetId&valueKey". Without one,
                // write members become plain records and except members become except records.
                if (bizId > 0) {
                    for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
                            if (bizHandler != null) {
                                bizHandler.beforeCollect("0&" + permSetItem.getItem().getGroupSetId() + "&" + dataPermValueItem.getKey(),
                                                dataPermValueItem.getMembs()[index]);
                            } else {
                                result.addRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), bizKey,
                                                Collections.singleton(dataPermValueItem.getMembs()[index].getMemId()));
                            }
                        }
                        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
                            if (bizHandler != null) {
                                bizHandler.beforeCollect("0&" + permSetItem.getItem().getGroupSetId() + "&" + dataPermValueItem.getKey(),
                                                dataPermValueItem.getMembs()[index]);
                            } else {
                                result.addExceptRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), bizKey,
                                                Collections.singleton(dataPermValueItem.getMembs()[index].getMemId()));
                            }
                        }
                    }
                }
            } else {
                // Because prePermSet is the current item here, dimNum is the dimension at its
                // index. hitSingleDim supplies the cached item that handler.collect uses to expand
                // a member into ids, which are recorded under that dimension.
                String dimNum = prePermSet.getItem().getDimNums()[prePermSet.getIndex()];
                SinglePermDimItem singlePermDimItem = authSet.hitSingleDim(dimNum);
                for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                    for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
                        Collection<Long> collect = handler.collect(singlePermDimItem, dataPermValueItem.getMembs()[permSetItem.getIndex()]);
                        result.addRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), dimNum, collect);
                    }
                    for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
                        Collection<Long> collect = handler.collect(singlePermDimItem, dataPermValueItem.getMembs()[permSetItem.getIndex()]);
                        result.addExceptRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), dimNum, collect);
                    }
                }
            }
            return false;
        });

        // Except rows are walked by group set id, value key and dimension. For each non-empty id
        // set, the ids given for that value key in dimMemIds are checked for overlap.
        Map<Long, Map<String, DataPermRowResult<Long>>> allExceptRows = result.getAllExceptRows();
        allExceptRows.forEach((preGroupSetId, map) -> {
            map.forEach((k, row) -> {
                Map<String, Collection<Long>> rows = row.getRows();
                rows.forEach((dimNum, ids) -> {
                    if (CollectionUtils.isNotEmpty(ids)) {
                        Collection<Long> longs = dimMemIds.get(k);
                        if (longs != null && ids.stream().anyMatch(e -> longs.contains(e))) {

                        }
                    }
                });
            });
        });

        return null;
    }
}
