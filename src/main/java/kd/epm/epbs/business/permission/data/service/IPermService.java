/*
 * Root permission-service contract; setCtx does nothing by default.
 */
package kd.epm.epbs.business.permission.data.service;

import kd.epm.epbs.business.permission.data.context.IPermContext;

public interface IPermService<T extends IPermContext> {

  default void setCtx(T ctx){

  }

}
