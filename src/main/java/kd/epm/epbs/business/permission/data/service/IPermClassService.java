/*
 * Contract for permissions keyed by a class name and an object id.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;

import kd.epm.epbs.business.permission.data.context.PermContext;

public interface IPermClassService extends IPermService {

  Collection<Long> getIds(PermContext ctx,String className);

  boolean check(PermContext ctx,String className, Long objId);

}
