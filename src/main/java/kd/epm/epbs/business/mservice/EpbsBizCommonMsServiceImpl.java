/*
 * Dispatches a generic request by its operation key to a handler, wraps the handler's result
 * together with the key in a new EpbsContext, and times the call with a watch logger.
 */
package kd.epm.epbs.business.mservice;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(EpbsBizCommonMsServiceImpl.class);

    @Override
    public <T> EpbsContext<T> bizCommonMethod(EpbsContext context) {

        // A null context or empty key returns an empty context before the watch starts, so nothing
        // is logged.
        if(null == context ||
                StringUtils.isEmpty(context.getOpKey())){
            return new EpbsContext(null, null);
        }

        log.startWatch();
        T result = null;
        String opKey = context.getOpKey();
        // A key with no matching enum constant, or any constant other than QueryModelPerm, leaves
        // result null but still logs and returns the key.
        AppBizServiceEnum service = AppBizServiceEnum.getByName(opKey);
        if(null != service){
            switch (service){
                case QueryModelPerm:{
                    result = queryModelPerm(context);
                }break;
                default:break;
            }
        }
        log.infoEnd(String.format("epbs mservice api[%s] end.",opKey));
        return new EpbsContext(opKey, result);
    }


    /**
     * Returns null here; being protected, it can be overridden by a subclass to supply permission
     * data.
     */
    protected <T> T queryModelPerm(EpbsContext context) {
        return null;
    }

}
