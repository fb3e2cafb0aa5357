/*
 * Receives messages pushed by InetPluginProviderService through a client callback. When the
 * callback named after KEY_CACHE fires, the Base64-serialized context stored under that key in
 * this view's page cache is deserialized and handed to receiveMessage.
 */
package kd.epm.epbs.business.spi.inet;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;

public interface InetConsumerService<T, K>
        extends IConsumerService<T, K> , IFormPlugin {

    IFormView getView();

    @Override
    default void clientCallBack(ClientCallBackEvent e) {
        if (InetPluginProviderService.KEY_CACHE.equals(e.getName())) {
            String s = getView().getPageCache().get(InetPluginProviderService.KEY_CACHE);
            IContext<T> t = (IContext<T>) SerializationUtils.deSerializeFromBase64(s);
            // The result of receiveMessage is dropped, because a client callback has no caller to
            // return it to.
            receiveMessage(t);
        }
    }

}
