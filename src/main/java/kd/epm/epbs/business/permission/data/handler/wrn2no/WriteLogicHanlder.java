/*
 * Returns the members a user may write on a dimension and supplies two helpers that turn a tree's
 * permission value entries into member ids. The subclasses use the same matched-set lookup through
 * hitDim and the same tree walk through hitDataPerm. handler keeps only ids still in the input,
 * removing each as it is taken and signalling when the input is used up. handlerRm keeps the
 * collected ids that were not in the input.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IPermLogicHandler;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

public class WriteLogicHanlder implements IPermLogicHandler {

    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds){
        if (_ctx.isAdmin()) {
            // Admins are not filtered, so the input is returned as it is, null included.
            return membIds;
        }
        List<MatchPermSetItem> matchDimItems = DataPermCacheHelper.findAuthSet(_ctx.getModelId()).hitDim(dimNum);
        if(CollectionUtils.isEmpty(matchDimItems)){
            // No permission set on this dimension leaves the input unfiltered.
            return membIds;
        }
        Collection<Long> cols = new HashSet<>(10);
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : null;
        // The first matched set's item resolves members for every matched set.
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();
        IDimDataPermHandler handler = _ctx.getHandler();
        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems,(permDimItem, dataPermTreeItems) -> {
            // Each matched set's index picks which slot of a value entry's member array belongs to
            // this dimension.
            int indexof = permDimItem.getIndex();
            for(DataPermTreeItem dataPermTreeItem : dataPermTreeItems){
                // A true from handler ends the walk because no input ids remain to match.
                if(handler(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols)){
                    return true;
                }
            }
            return false;
        });
        return cols;
    }


    /**
     * 收集权限成员到cols，成员已全部匹配时返回true
     * @param handler
     * @param dataPermValueItems
     * @param singleDimItem
     * @param indexof
     * @param membIds
     * @param cols
     * @return
     */
    protected boolean handler(IDimDataPermHandler handler,
                         DataPermValueItem[] dataPermValueItems,
                         SinglePermDimItem singleDimItem,
                         int indexof, Collection<Long> membIds,
                         Collection<Long> cols) {
        for(DataPermValueItem dataPermValueItem : dataPermValueItems) {
            // The context handler expands the member in this dimension's slot into ids. Entries
            // that expand to nothing are skipped.
            Collection<Long> collect = handler.collect(singleDimItem, dataPermValueItem.getMembs()[indexof]);
            if (CollectionUtils.isNotEmpty(collect)){
                if(membIds == null) {//不限成员
                    cols.addAll(collect);
                }else{
                    // An emptied input is noticed only at the next entry that has members, so the
                    // entry that drains it still ends the loop with false.
                    if(membIds.isEmpty()) {//终止计算
                        return true;
                    }
                    for(Long membid : collect){
                        // remove both tests and consumes the id, so an id found in two entries is
                        // added once. Example: input {1,2} with collect {2,3} adds 2 and leaves
                        // {1}.
                        if(membIds.remove(membid)){
                            cols.add(membid);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works like handler with the test reversed. Collected ids absent from membIds go into cols,
     * while present ones are removed from membIds and left out. Once membIds is empty, every
     * collected id goes to cols, and it never stops early. Example: membIds {3} with collect {2,3}
     * adds 2 and leaves membIds empty.
     */
    protected void handlerRm(IDimDataPermHandler handler,
                              DataPermValueItem[] dataPermValueItems,
                              SinglePermDimItem singleDimItem,
                              int indexof, Collection<Long> membIds,
                              Collection<Long> cols) {
        for(DataPermValueItem dataPermValueItem : dataPermValueItems) {
            Collection<Long> collect = handler.collect(singleDimItem, dataPermValueItem.getMembs()[indexof]);
            if (CollectionUtils.isNotEmpty(collect)){
                if(membIds == null) {//不限成员
                    cols.addAll(collect);
                }else{
                    if(membIds.isEmpty()) {//加入,不退出
                        cols.addAll(collect);
                        continue;
                    }
                    for(Long membid : collect){
                        if(!membIds.remove(membid)){
                            cols.add(membid);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {
        return null;
    }
}
