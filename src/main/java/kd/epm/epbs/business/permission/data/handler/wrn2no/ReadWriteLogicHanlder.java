/*
 * Collects the members a user may read or write on a dimension. For each tree, its write entries
 * and then its read entries go through the shared handler into one set. Admins, and dimensions
 * with no matching permission set, get the input back unchanged.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

public class ReadWriteLogicHanlder extends WriteLogicHanlder {

    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds){
        if (_ctx.isAdmin()) {
            return membIds;
        }
        List<MatchPermSetItem> matchDimItems = DataPermCacheHelper.findAuthSet(_ctx.getModelId()).hitDim(dimNum);
        if(CollectionUtils.isEmpty(matchDimItems)){
            return membIds;
        }
        Collection<Long> cols = new HashSet<>(10);
        // A copy is needed because handler removes each matched id from it. A null input keeps
        // every collected member.
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : null;
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();
        IDimDataPermHandler handler = _ctx.getHandler();
        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems,(permDimItem, dataPermTreeItems) -> {
            int indexof = permDimItem.getIndex();
            for(DataPermTreeItem dataPermTreeItem : dataPermTreeItems){
                // A true from either call stops the whole walk. Example: input {1,2}, write {1}
                // and read {2} give cols {1,2}, and the next entry that has members returns true.
                if(handler(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols)){
                    return true;
                }
                if(handler(handler, dataPermTreeItem.getRead(), singleDimItem, indexof, tempCols, cols)){
                    return true;
                }
            }
            return false;
        });
        // Unlike the early returns, this is always a new set, empty when nothing matched.
        return cols;
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {
        return null;
    }
}
