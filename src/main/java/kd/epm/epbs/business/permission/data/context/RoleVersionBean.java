/*
 * Tracks the cache version of one role's data permissions within an account, keyed by the account
 * id and role id joined with a pipe.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.util.SyncCacheUtil;

public class RoleVersionBean {

	private long roleId;

	// 当前应用缓存
	private Long curVersion;

	// cacheKey前缀
	private String prefixKey;

	public RoleVersionBean(long roleId, String acctId) {
		this.roleId = roleId;
		this.prefixKey = acctId + "|" + roleId;
	}

	public long getRoleId() {
		return roleId;
	}

	public String getPrefixKey() {
		return prefixKey;
	}

	public long getCurVersion() {
		if (curVersion == null) {
			// Read from the application cache once and then kept in the bean.
			curVersion = SyncCacheUtil.getTimeFromAppCache("dataperm_cache#" + this.prefixKey);
		}
		return this.curVersion;
	}

	public long getOrCreateVersion() {
		@SuppressWarnings("unchecked")
		Long versionTime = (Long) ThreadCache.get("RoleVersionBean#" + this.prefixKey, () -> {
			return SyncCacheUtil.getOrCreateAppCacheTime("dataperm_cache#" + this.prefixKey);
		});
		return versionTime;
	}

	public String genCacheKey(long modelId, long bizGroupId) {
		// E.g. account a, role 3, model 10, group 2 gives a|3|10|2.
		return this.prefixKey + "|" + modelId + "|" + bizGroupId;
	}
}
