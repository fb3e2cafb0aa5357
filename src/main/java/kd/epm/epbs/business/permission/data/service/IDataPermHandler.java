/*
 * Contract for a handler that receives a PermContext and resolves permission members, given by
 * number, into ids singly or as collections.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;

import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public interface IDataPermHandler {

  void setContext(PermContext context);

  /**
   * By default the number is returned unchanged, whether or not it refers to a dimension.
   */
  default String getEntityNumber(boolean isDim,String number) {
    return number;
  }

  long resolveMember(String number, DataPermMemItem memItem);

  Collection<Long> resolveMemberCollection(String number, DataPermMemItem memItem);

  /**
   * Tests one member id against the member item.
   */
  boolean quickMatch(long memberId, String number, DataPermMemItem memItem);

  Collection<Long> getMemeberId();


}
