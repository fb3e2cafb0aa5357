/*
 * Supplies the dimension permission service as the shared DimPermService.INSTANCE, the same object
 * on every call.
 */
package kd.epm.epbs.business.permission.data.factory;

import kd.epm.epbs.business.permission.data.service.DimPermService;
import kd.epm.epbs.business.permission.data.service.IDimPermService;

public class DimPermFactory extends AbstractDataPermFactory<IDimPermService> {
	

	public static IDimPermService getInstance() {
        return newInstance(DimPermService.INSTANCE);
    }
	
}
