/*
 * Finds the first area of a page, in area list order, whose user-defined sign equals the given
 * sign, or null when the page is null or none match.
 */
package kd.epm.epbs.business.page.model.util;

import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;

public class PageManageUtil {
	
	public static Area findAreaByUserDefindSign(Page page, String sign) {
		if (page==null) {
			return null;
		}
		for (Area e : page.getAreaList()) {
			// The sign argument is the receiver, so an area whose user-defined sign is null simply
			// does not match.
			if (sign.equals(e.getUserDefindSign())) {
				return e;
			}
		}
		return null;
	}
  
    
}
