/*
 * Base for factories that return shared permission service instances; newInstance only casts its
 * argument to the requested type and creates nothing.
 */
package kd.epm.epbs.business.permission.data.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.data.service.IPermService;

/**
 * 
 * @description  数据权限工厂
 */
public class AbstractDataPermFactory<R extends IPermService> {
	protected static final Log log = LogFactory.getLog(AbstractDataPermFactory.class);
	
	@SuppressWarnings("unchecked")
	protected static <R extends IPermService> R newInstance(R service) {
        return (R)service;
    }
	
}
