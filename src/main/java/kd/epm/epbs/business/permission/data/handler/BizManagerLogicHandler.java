/*
 * Narrows business ids to those the current user manages. Admins, and users with no admin
 * permission set hit for the business number, get the input back unchanged. Otherwise the manager
 * entries of the matched permission trees are gathered and intersected with the input.
 */
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

public class BizManagerLogicHandler implements IBizPermLogicHandler {

    @Override
    public Collection<Long> getBizIds(IBizPermContext _ctx, Collection<Long> bizIds) {
        if(_ctx.isAdmin()){
            return bizIds;
        }
        MatchPermSetItem matchDimItem = DataPermCacheHelper.findAuthSet(_ctx.getModelId()).hitAdmin(_ctx.getBizNum(),false);
        if (matchDimItem == null) {
            return bizIds;
        }
        Collection<Long> newIds = getBizIds(_ctx, matchDimItem);
        // A null input means no restriction, so the managed ids are returned as they are.
        if (bizIds == null) {
            return newIds;
        }
        // Intersection into a new set: input {1,2,3} with managed ids {2,5} gives {2}.
        return bizIds.stream().filter(e -> newIds.contains(e)).collect(Collectors.toSet());
    }

    protected Collection<Long> getBizIds(IBizPermContext _ctx, MatchPermSetItem matchDimItem){
        // The permission type's value, as a string, is the key used both to feed and to read the
        // biz handler.
        String key = _ctx.getDataPermType().getVal() + "";
        IBizDataPermHandler bizHandler = _ctx.getBizHandler();
        if (bizHandler != null) {
            // With a biz handler, each manager member goes to beforeCollect, and the ids come back
            // from afterCollect under the same key, or an empty set if that key is absent.
            handler(_ctx, matchDimItem, memItem -> bizHandler.beforeCollect(key, memItem));
            Map<String, Collection<Long>> map = bizHandler.afterCollect();
            return map.getOrDefault(key, Collections.emptySet());
        }
        Collection<Long> newIds = new HashSet<>(16);
        handler(_ctx, matchDimItem, memItem -> newIds.add(memItem.getMemId()));
        return newIds;
    }

    protected void handler(IBizPermContext _ctx, MatchPermSetItem matchDimItem, Consumer<DataPermMemItem> consumer) {
        DataPermCacheHelper.hitDataPerm(_ctx, Collections.singleton(matchDimItem), (item, treeItems) -> {
            for (DataPermTreeItem treeItem : treeItems) {
                for (DataPermValueItem dataPermValueItem : treeItem.getManager()) {
                    // Only the first entry of each manager value's member array is used.
                    consumer.accept(dataPermValueItem.getMembs()[0]);
                }
            }

            return false;
        });
    }

}
