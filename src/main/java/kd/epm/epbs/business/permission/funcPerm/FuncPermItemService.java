/*
 * Finds the registered permission item bound to a button and checks whether the current user holds
 * it. Lookups go from app to form to button key through the register built in the constructor. Any
 * step that finds no item, or a target form outside the current app, lets the action pass.
 * Otherwise PermissionServiceHelper decides, using the model dimension or bos_org depending on the
 * galaxy system property.
 */
package kd.epm.epbs.business.permission.funcPerm;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.register.PermItemListRegister;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;

import org.jetbrains.annotations.NotNull;

/*
 * 功能权限项服务
 */
public class FuncPermItemService {

	private PermItemListRegister register;
	
	public FuncPermItemService() {
		this.register = PropRegisterFactory.createInstance(PermItemListRegister.class);
	}
	
	/**
	 * The register is indexed by app, then by form, then by button key; a form with no entry
	 * yields null.
	 */
	protected PermItemBean findBean(String formId, String appId, String btnKey) {
	    Map<String, PermItemBean> map = register.getResult(appId).get(formId);
		if(map != null) {
			return map.get(btnKey);
		}
		return null;
	}
	
	/**
	 * A missing app id returns null, which the check methods treat as allowed.
	 */
	public PermItemBean getPermItemBean(IFormView formView, String btnKey) {
		
	    String appId = formView.getFormShowParameter().getAppId();
	    if (StringUtils.isEmpty(appId)) {
	        return null;
	    }
	    
	    PermItemBean bean = null;
	    
	    if (formView.getFormShowParameter() instanceof ListShowParameter) {
	        ListShowParameter parameter = (ListShowParameter)formView.getFormShowParameter();
	        bean = findBean(parameter.getBillFormId(), appId, btnKey);
        }
	    
	    // When the list's bill form has no item for the key, the view's entity id is tried.
	    if (bean == null) {
	        bean = findBean(formView.getEntityId(), appId, btnKey);
        }
	    
		return bean;
	}
	
	public boolean check(IFormView formView, String btnKey, long modelId) {
		
		PermItemBean bean = getPermItemBean(formView, btnKey);
		
		// A button with no registered item is not permission-controlled and passes.
		if(bean == null) {
			return true;
		}
		
		return check(bean, formView.getFormShowParameter().getAppId(), modelId);
	}
	
	private boolean isModelManager(long modelId) {
        return false;
	}
	
	protected boolean check(PermItemBean bean, String curAppId, long modelId) {
		
		if (isModelManager(modelId)) {
		    return true;
		}
		
		PermissionControlType pct = EntityMetadataCache.getPermissionControlType(bean.getTarFormId());
		
		// 对象既不属于当前应用、也未发布到当前应用时，跳过功能权限验证
		if( pct != null) {
			List<String> publishApps = pct.getPublishApps();
			if( publishApps != null) {
				String appId = BizAppServiceHelp.getAppIdByFormNum(bean.getTarFormId());
				// The caller passes an app number, which is converted to the app id before
				// comparing.
				String currAppId = AppMetadataCache.getAppInfo(curAppId).getId();
				if( !currAppId.equals(appId) && !publishApps.contains(currAppId) ) {
					return true;
				}
			}
		}
		
		// The platform returns 0 for no permission; any other value allows the action.
		int is = checkPermission(modelId, AppMetadataCache.getAppInfo(curAppId).getId(), bean);
		if(is == 0) { // 0-无权限
			return false;
		}
		return true;
	}
	
	
	protected int checkPermission(long modelId, String appId, PermItemBean bean) {
	    //非银河 使用epbs平台隔离校验功能权限
	    int is;
	    if(!PermItemHelper.isGalaxySystem()) {
	        // Model 0 means no model, so the check uses the DIM_NULL dimension instead of
	        // epbs_model.
	        String permIsoDimType = modelId == 0 ? "DIM_NULL" : "epbs_model";
	        is = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), permIsoDimType, modelId,
	                appId, bean.getTarFormId(), bean.getPermItemId());
        } else {
            is = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),"bos_org",
                    0L, appId, bean.getTarFormId(), bean.getPermItemId());
        }
        return is;
	}

    public boolean check(@NotNull String formId, @NotNull String btnKey, @NotNull long modelId, @NotNull String appId) {
        // Any blank key, form or app skips the check and allows the action.
        if (StringUtils.isEmpty(btnKey) || StringUtils.isEmpty(formId) || StringUtils.isEmpty(appId)) {
            return true;
        }

        PermItemBean bean = findBean(formId, appId, btnKey);
        if (bean == null) {
            return true;
        }

        return check(bean, appId, modelId);
    }
}
