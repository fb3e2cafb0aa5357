/*
 * Tests messages sent to several pages of one form through InetPluginProviderService. The sender
 * view's page cache holds a comma-separated list of page ids under the target form id. Each listed
 * page that is open gets the context in its InetConsumerService plug-in, and the sender leaves an
 * entry under KEY_CACHE in that page's cache. A client call-back under another name must not count
 * as a message.
 */
package kd.epm.epbs.business.spi.inet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

class InetPluginProviderServiceTest {

    static class Text implements IContext<String> {
        private static final long serialVersionUID = 1L;
        final String text;

        Text(String text) {
            this.text = text;
        }
    }

    /**
     * Records each received text so the test can count deliveries; getView answers with the page
     * it was opened on.
     */
    static class Receiver implements InetConsumerService<String, String> {
        final List<String> received = new ArrayList<>();
        private IFormView view;

        @Override
        public IFormView getView() {
            return view;
        }

        @Override
        public EpbsOperationResult<String> receiveMessage(IContext<String> context) {
            received.add(((Text) context).text);
            return new EpbsOperationResult<>();
        }
    }

    private static Receiver open(String pageId) {
        Receiver receiver = new Receiver();
        FormView view = new FormView("inet_target", pageId, new MainEntityType("inet_target"));
        view.addPlugIn(receiver);
        // The view is set after the plug-in is added, so getView returns the page the plug-in sits
        // on.
        receiver.view = view;
        return receiver;
    }

    @Test
    void contextGoesThroughEachTargetPageCacheToItsConsumer() {
        Receiver first = open("inet_p1");
        Receiver second = open("inet_p2");
        FormView senderView = new FormView("inet_sender", "inet_p_sender", new MainEntityType("inet_sender"));
        // inet_closed has no open page, and the send still succeeds and reaches the two pages on
        // either side.
        senderView.getPageCache().put("inet_target", "inet_p1,inet_closed,inet_p2");
        // The provider needs only getView from the test, so a lambda can stand in as the sender.
        InetPluginProviderService<String, String> sender = () -> senderView;

        assertTrue(sender.sendMessage("inet_target", new Text("refresh")).isSuccess());
        assertNotNull(first.getView().getPageCache().get(InetPluginProviderService.KEY_CACHE));
        assertEquals(List.of("refresh"), first.received);
        assertEquals(List.of("refresh"), second.received);

        // A call-back named "other" adds nothing, so first still holds a single message.
        first.clientCallBack(new ClientCallBackEvent(first.getView(), "other"));
        assertEquals(1, first.received.size(), "other call-backs are not messages");
    }
}
