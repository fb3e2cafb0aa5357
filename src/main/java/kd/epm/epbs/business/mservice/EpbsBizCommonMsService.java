/*
 * Declares the common business microservice: one required generic dispatch method,
 * bizCommonMethod, plus default methods for model admin assignment and for reading application
 * configuration and permission items through ConfigurationContext. The two constants give the
 * interface's simple class name and the dispatch method's name as text.
 */
package kd.epm.epbs.business.mservice;

import java.util.Map;

import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.factory.PermItemFactory;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface EpbsBizCommonMsService {

    String BizCommonMsService = EpbsBizCommonMsService.class.getSimpleName();

    String BizCommonMethod = "bizCommonMethod";

    <T> EpbsContext<T> bizCommonMethod(EpbsContext context);

    /**
     * 用户模型授权
     * */
    default <T> EpbsOperationResult<T> assignModelAdmin(ModelAdminAssignBean context){
        // The default does no work and returns an empty result; implementations override it to
        // act.
        return new EpbsOperationResult();
    }

    /**
     * 读取应用的配置属性
     * */
    default EpbsOperationResult<String> syncConfigProp(EpbsAppContext<AppConfigPropBean> context){
        EpbsOperationResult result = new EpbsOperationResult();
        // The context's data is cast to IAppConfigProp to pick the property, looked up under the
        // app number of the context's app type; data of another type fails with
        // ClassCastException.
        result.setData(ConfigurationContext.INSTANCE.loadProp(context.getAppType().getAppNum(),
                (IAppConfigProp) context.getData()));
        return result;
    }


    default EpbsOperationResult<Map<String, Map<String, PermItemBean>>> queryPermItems(EpbsAppContext context){
        EpbsOperationResult result = new EpbsOperationResult();
        // Two steps: read the permission item file path configured for the app, then build the
        // nested map of permission items from that path.
        String prop = ConfigurationContext.INSTANCE.loadProp(context.getAppType().getAppNum(),
                AppConfigPropEnum.PERMITEM_FILE_PATH);
        result.setData(PermItemFactory.genPermItems(prop));
        return result;
    }

}
