/*
 * Base permission context that holds the model, view, permission type and business model ids, with
 * the admin flag, role ids and role versions computed lazily. Each lazy value is looked up on its
 * first call and kept in a field, so later calls reuse it even after setModelId changes the model.
 * getUserId reads the current request on every call instead of storing it.
 */
package kd.epm.epbs.business.permission.data.context;

import com.google.common.collect.Sets;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.permission.data.DataPermServiceHelper;
import kd.epm.epbs.business.permission.data.service.IDataPermHandler;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public abstract class PermContext implements IPermContext {

	private static final long serialVersionUID = -8360081832756506901L;

	private Long modelId;

	/**
	 * Defaults to 0, which DefaultDataPermHandler treats as no view filter.
	 */
	private long viewId;

	/**
	 * Boxed so that null marks a value not yet computed.
	 */
	private Boolean isAdmin;

	private Collection<Long> bizModelIds;

	protected IDataPermHandler handler;

	private DataPermTypeEnum dataPermType;

	private Collection<Long> roleIds;

	private Collection<RoleVersionBean> roles;

	public PermContext(Long modelId, DataPermTypeEnum dataPermType) {
		this(modelId, modelId, dataPermType);
	}

	public PermContext(Long modelId, Long bizModelId, DataPermTypeEnum dataPermType) {
		this.modelId = modelId;
		// A hash set, so equal ids collapse: (10, 10) gives {10}, while (10, 20) gives {10, 20}.
		this.bizModelIds = Sets.newHashSet(modelId, bizModelId);
		this.dataPermType = dataPermType;
	}

	@Override
	public long getViewId() {
		return viewId;
	}

	@Override
	public void setViewId(long viewId) {
		this.viewId = viewId;
	}

	@Override
	public Long getModelId() {
		return modelId;
	}

	@Override
	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	@Override
	public Collection<Long> getBizModelIds() {
		return bizModelIds;
	}

	@Override
	public void setBizModelIds(Collection<Long> bizModelIds) {
		this.bizModelIds = bizModelIds;
	}

	@Override
	public Long getUserId() {
		return RequestContext.getOrCreate().getCurrUserId();
	}

	@Override
	public boolean isAdmin() {
		if (isAdmin == null) {
			// Admin when the model is in the current user's limited model list; computed once per
			// context.
			isAdmin = ModelPermHelper.getLimitedModelListByUser().contains(getModelId());
		}
		return isAdmin;
	}

	@Override
	public IDimDataPermHandler getHandler() {
		// Fresh handler bound to this context on each call.
		DefaultDataPermHandler handler = new DefaultDataPermHandler();
		handler.setContext(this);
		return handler;
	}

	@Override
	public DataPermTypeEnum getDataPermType() {
		return dataPermType;
	}

	@Override
	public void setDataPermType(DataPermTypeEnum dataPermType) {
		this.dataPermType = dataPermType;
	}

	public Collection<Long> getRoleIds() {
		if (roleIds == null) {
			// Queried through DataPermServiceHelper with this context; a null result is queried
			// again on the next call.
			roleIds = DataPermServiceHelper.queryDataPermRoleIds(this);
		}
		return roleIds;
	}

	@Override
	public Collection<RoleVersionBean> getRoles() {
		if (roles == null) {
			// Same lazy pattern as getRoleIds: a null result is queried again.
			roles = DataPermServiceHelper.queryRoleVersions(this);
		}
		return roles;
	}
}
