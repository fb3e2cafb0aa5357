/*
 * Works out which members of a dimension lack write permission. It starts from a copy of the
 * input, or from every member the context handler lists for the dimension when the input is null.
 * It strips each member reached through a write entry and returns what is left.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

public class ReadNoLogicHanlder extends WriteLogicHanlder{

    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds) {
        if (_ctx.isAdmin()) {
            // Admins get the full input from the write handler, so none are left over here.
            return Collections.emptySet();
        }
        List<MatchPermSetItem> matchDimItems = DataPermCacheHelper.findAuthSet(_ctx.getModelId()).hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return Collections.emptySet();
        }
        Collection<Long> cols = new HashSet<>(10);
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();
        IDimDataPermHandler handler = _ctx.getHandler();
        // With a null input, the candidates come from the context handler for the first matched
        // set's item.
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : handler.getMemeberIds(singleDimItem);
        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {
            int indexof = permDimItem.getIndex();
            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                handlerRm(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols);
            }
            return false;
        });
        // Example: candidates {1,2,3} with write members {2,9}. 2 is removed, 9 was never present,
        // so {1,3} comes back.
        return tempCols;
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {
        return null;
    }
}
