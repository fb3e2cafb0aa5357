/*
 * Supplies the business record permission service, returning the shared
 * BizDataPermService.INSTANCE on every call instead of a new object.
 */
package kd.epm.epbs.business.permission.data.factory;

import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.business.permission.data.service.IBizRecordPermService;

public class BizPermFactory extends AbstractDataPermFactory<IBizRecordPermService> {
	
	public static IBizRecordPermService getInstance() {
        return newInstance(BizDataPermService.INSTANCE);
    }

}
