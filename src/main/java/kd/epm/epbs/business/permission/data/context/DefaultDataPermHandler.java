/*
 * Works out which dimension member ids a data permission item grants, using the per-model,
 * per-dimension member and property caches. setContext must run before collect or getMemeberIds,
 * because both read the model id and view id from the context. The number-based methods return
 * null.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

public class DefaultDataPermHandler implements IDimDataPermHandler<PermContext>{

	
	
	private PermContext _ctx;
	
	@Override
	public void setContext(PermContext _ctx) {
		this._ctx = _ctx;
	}
	
	
	@Override
	public Collection<Long> collect(SinglePermDimItem singlePermDimItem, DataPermMemItem memb) {
		
		// Property-value items are expanded through the property cache by view, and the item's
		// scope is not applied on this branch.
		if (_ctx.isDefinedPropertyFormId(memb.getEntityNumber())) { //维度属性
			EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
			return epbsPropCache.getMembers(memb.getMemId(), _ctx.getViewId()).stream().map(e -> e.getId()).collect(Collectors.toSet());
		}
		
		
		EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
		MemberBean member = epbsMemberCache.getMember(memb.getMemId());
		// A member that is not in the cache grants nothing.
		if (member == null) {
			return Collections.emptySet();
		}
		// View id 0 means no view filter; otherwise the member must belong to the context's view,
		// e.g. context view 5 with member view 7 gives an empty set.
		if(_ctx.getViewId() == 0L || member.getViewId() == _ctx.getViewId()) {
			// Expands the member by the item's scope and gathers ids into a set, which drops
			// duplicates.
			return epbsMemberCache.getMembers(memb.getMemId(), memb.getScope()).stream().map(e -> e.getId()).collect(Collectors.toSet());
		}
		return Collections.emptySet();
	}

	@Override
	public Collection<String> collectNums(SinglePermDimItem singlePermDimItem, DataPermMemItem memb) {
		return null;
	}
	
	
	@Override
	public Collection<Long> getMemeberIds(SinglePermDimItem singlePermDimItem) {
		EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
		// Ids of every cached member of the dimension for the context's view.
		return epbsMemberCache.getMembers(_ctx.getViewId()).stream().map(e -> e.getId()).collect(Collectors.toSet());
	}

	@Override
	public Collection<String> getMemeberNumber(SinglePermDimItem singlePermDimItem) {
		return null;
	}

}
