/*
 * Answers dimension-member permission queries by forwarding each one to the handler that
 * DataPermDispatcher picks for the context. The "all" variants call the filtered ones with a null
 * selection. check asks for a single member and reports whether it came back. getQFitler turns the
 * allowed ids into a query filter. getPermControlDims reads the useful permission dimensions from
 * the model's auth set.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.dis.DataPermDispatcher;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

public class DimPermService implements IDimPermService {

  public static final DimPermService INSTANCE = new DimPermService();

  private DimPermService() {
  }

  @Override
  public Collection<Long> getAllMembIds(IPermContext ctx, String dimNum) {
    // A null selection asks the dispatched handler for every permitted member of the dimension.
    return getMembIds(ctx, dimNum, null);
  }

  @Override
  public Collection<Long> getMembIds(IPermContext ctx, String dimNum, Collection<Long> membIds) {
    return DataPermDispatcher.dispatch(ctx).getMemIds(ctx, dimNum, membIds);
  }

  @Override
  public Collection<String> getMembNums(IPermContext ctx, String dimNum,
      Collection<String> membNums) {
    return DataPermDispatcher.dispatch(ctx).getMemNumbers(ctx, dimNum, membNums);
  }

  @Override
  public Collection<String> getAllMembNums(IPermContext ctx, String dimNum) {
    return getMembNums(ctx, dimNum, null);
  }

  @Override
  public boolean check(IPermContext ctx, String dimNum, Long membId) {
    // The handler's result must be non-null; membId 5 is permitted exactly when the returned
    // collection is non-empty.
    Collection<Long> memIds = DataPermDispatcher.dispatch(ctx)
        .getMemIds(ctx, dimNum, Collections.singleton(membId));
    return !memIds.isEmpty();
  }

  @Override
  public Collection<Long> getMemberIdsByGroup(IPermContext ctx, String dimNum,
      Map<String, Collection<Long>> dim2Membs) {
    return null;
  }

  @Override
  public boolean check(IPermContext ctx, Map<String, MemberPermItem> memberGroup) {
    return false;
  }

  @Override
  public QFilter getQFitler(IPermContext ctx, String dimNum, String fieldKey,
      Collection<Long> includeIds) {
    // A null result here means the context may see every member.
    Collection<Long> allMembIds = getAllMembIds(ctx, dimNum);
    // 可以查看全部
    if (allMembIds == null) {
      // The constant condition 1 = 1 matches every row, so nothing is filtered out.
      return new QFilter("1", "=", 1);
    }
    // includeIds must be non-null; its ids are added directly into the collection the handler
    // returned.
    allMembIds.addAll(includeIds);
    return new QFilter(fieldKey, "=", allMembIds);
  }

  @Override
  public Collection<String> getPermControlDims(IPermContext ctx) {
    // Looks up the auth set by the context's model id through DataPermCacheHelper.
    return DataPermCacheHelper.findAuthSet(ctx.getModelId()).getUsefulPermDim();
  }

  @Override
  public Collection<String> getRefDimGroupNums(IPermContext ctx, String dimNum) {
    return null;
  }
}
