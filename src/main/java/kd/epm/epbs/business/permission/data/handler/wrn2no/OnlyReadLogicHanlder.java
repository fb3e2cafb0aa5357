/*
 * Finds the members a user may read but not write on a dimension. Read entries of every matched
 * tree are collected into readCols first, consuming ids from the copied input. Write entries then
 * go through handlerRm into writeCols, and the write set is subtracted from the read set at the
 * end.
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

public class OnlyReadLogicHanlder extends WriteLogicHanlder{



    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds){
        List<MatchPermSetItem> matchDimItems = DataPermCacheHelper.findAuthSet(_ctx.getModelId()).hitDim(dimNum);
        if(CollectionUtils.isEmpty(matchDimItems)){
            // No permission set on the dimension means no read-only members.
            return Collections.emptySet();
        }
        Collection<Long> readCols = new HashSet<>(10);
        Collection<Long> writeCols = new HashSet<>(10);
        // A copy is made because the helpers remove matched ids from it; a null input stays null,
        // meaning no member restriction.
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : null;
        // The first matched set's item resolves members for all matched sets.
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();
        IDimDataPermHandler handler = _ctx.getHandler();
        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems,(permDimItem, dataPermTreeItems) -> {
            int indexof = permDimItem.getIndex();
            for(DataPermTreeItem dataPermTreeItem : dataPermTreeItems){
                // handler's true result is ignored here, so every tree is still walked for its
                // write entries.
                handler(handler, dataPermTreeItem.getRead(), singleDimItem, indexof, tempCols, readCols);
            }

            for(DataPermTreeItem dataPermTreeItem : dataPermTreeItems){
                handlerRm(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, writeCols);
            }

            return false;
        });
        // Example: input {1,2,3} with read {1,2} leaves tempCols {3}. Write {2,3} puts 2 into
        // writeCols and only removes 3, so {1} is returned.
        readCols.removeAll(writeCols);
        return readCols;
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {
        return null;
    }

}
