/*
 * Checks whether apps are licensed by looking up each app's id by app number and asking the
 * license service about it. An app counts as licensed when the service returns a non-empty string.
 */
package kd.epm.epbs.business.paramsetting.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang.StringUtils;

public class LicenseUtils {
	public static boolean checkLicense(String appNum) {
		String appId = AppMetadataCache.getAppInfo(appNum).getId();
		String licenseInfo = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
		return StringUtils.isNotEmpty(licenseInfo);
	}

	public static Map<String, Boolean> checkLicenses(List<String> appNums) {
		Map<String, Boolean> map = new HashMap<>();
		appNums.forEach(appNum -> {
			String appId = AppMetadataCache.getAppInfo(appNum).getId();
			String licenseInfo = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
			// putIfAbsent keeps the first result, so a repeated app number in the list is checked
			// again but does not change the map entry.
			map.putIfAbsent(appNum, StringUtils.isNotEmpty(licenseInfo));
		});
		return map;
	}
}
