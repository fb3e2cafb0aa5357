/*
 * Callback taking a matched permission set and its permission trees and answering a boolean to the
 * caller.
 */
package kd.epm.epbs.business.permission.data.handler;

import java.util.List;

import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

@FunctionalInterface
public interface DataPermFunction<U>  {
    boolean accept(MatchPermSetItem item, List<DataPermTreeItem> treeItems);
}
