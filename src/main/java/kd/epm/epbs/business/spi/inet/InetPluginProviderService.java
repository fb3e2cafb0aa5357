/*
 * Delivers a context to every open page of the target form without a direct call. For each page
 * found, the context is serialized to Base64 into that page's cache under KEY_CACHE, a client
 * callback with that name is registered, and the form action is sent so that InetConsumerService
 * can pick it up.
 */
package kd.epm.epbs.business.spi.inet;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface InetPluginProviderService<T, K> {

    String KEY_CACHE = "epbs&InetPluginProviderService";

    IFormView getView();

    default EpbsOperationResult<K> sendMessage(String targetFormId, IContext<T> context) {
        for (String pageId : InteractivePageUtil.getPageId(getView().getPageCache(), targetFormId)) {
            IFormView view = getView().getViewNoPlugin(pageId);
            if (view != null) {
                view.getPageCache().put(KEY_CACHE, SerializationUtils.serializeToBase64(context));
                view.addClientCallBack(KEY_CACHE);
                getView().sendFormAction(view);
            }
        }
        // An empty result is returned right away; it never carries a consumer's reply.
        return new EpbsOperationResult<>();
    }

}
