/*
 * Contract for dimension-member permissions: member ids or numbers a context may see,
 * single-member checks, a query filter over permitted ids and the dimensions under permission
 * control.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

public interface IDimPermService extends IPermService {

  Collection<Long> getAllMembIds(IPermContext ctx,String dimNum);


  /**
   * selectIds limits the answer to the given ids; the "all" variant passes null.
   */
  Collection<Long> getMembIds(IPermContext ctx,
      String dimNum, Collection<Long> selectIds);

  Collection<String> getAllMembNums(IPermContext ctx,String dimNum);

  Collection<String> getMembNums(IPermContext ctx,String dimNum, Collection<String> selectNums);

  boolean check(IPermContext ctx,String memDimNum, Long memberId);

  /**
   * includeIds are added to the permitted ids before the filter is built.
   */
  QFilter getQFitler(IPermContext ctx,String memDimNum, String fieldKey, Collection<Long> includeIds);

  Collection<String> getPermControlDims(IPermContext ctx);

  Collection<String> getRefDimGroupNums(IPermContext ctx, String dimNum);

  Collection<Long> getMemberIdsByGroup(IPermContext ctx,
      String dimNum, Map<String, Collection<Long>> dim2Membs);

  boolean check(IPermContext ctx, Map<String,MemberPermItem> memberGroup);
}
