/*
 * Tests page-to-page messages through IPluginProviderService.sendMessage. The sender's plug-in
 * names a target form id. The target page is found through the sender view's page cache, which
 * maps the form id to a page id, or else through the parent view when its form id matches. The
 * context goes to the target page's plug-in that implements IConsumerService, and that plug-in's
 * result is returned. A page with no such plug-in, or no page at all, gives a failed result with
 * "not found method!".
 */
package kd.epm.epbs.business.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

class IPluginProviderServiceTest {

    /**
     * Context holding one string; receivers cast to it to read the text.
     */
    static class Text implements IContext<String> {
        private static final long serialVersionUID = 1L;
        final String text;

        Text(String text) {
            this.text = text;
        }
    }

    /** A target form's plug-in: answers with what it got. */
    static class Receiver implements IFormPlugin, IConsumerService<String, String> {
        private final String name;

        Receiver(String name) {
            this.name = name;
        }

        @Override
        public EpbsOperationResult<String> receiveMessage(IContext<String> context) {
            // The reply joins the plug-in name and the text, e.g. "target got hello".
            return new EpbsOperationResult<>(true, name + " got " + ((Text) context).text);
        }
    }

    /** A plug-in with a method of the same name that is not offered to other pages. */
    static class Bystander implements IFormPlugin {
        /**
         * Has the same method but does not implement IConsumerService, so sendMessage must pass it
         * over.
         */
        public EpbsOperationResult<String> receiveMessage(IContext<String> context) {
            return new EpbsOperationResult<>(true, "must not be called");
        }
    }

    /**
     * Only getView is written here, so sendMessage is the interface's default method working from
     * that view.
     */
    static class Sender implements IFormPlugin, IPluginProviderService<String, String> {
        private final IFormView view;

        Sender(IFormView view) {
            this.view = view;
        }

        @Override
        public IFormView getView() {
            return view;
        }
    }

    /**
     * Opens a page with the given form and page id and one plug-in; callers keep the returned view
     * only where they need it.
     */
    private static FormView page(String formId, String pageId, IFormPlugin plugIn) {
        FormView view = new FormView(formId, pageId, new MainEntityType(formId));
        view.addPlugIn(plugIn);
        return view;
    }

    @Test
    void messageReachesTheTargetPagesConsumerAndItsAnswerComesBack() {
        FormView sender = new FormView("spi_sender", "spi_p_sender", new MainEntityType("spi_sender"));
        page("spi_target", "spi_p_target", new Receiver("target"));
        // This cache entry, from target form id to page id, is what leads the message to the
        // target page.
        sender.getPageCache().put("spi_target", "spi_p_target");

        EpbsOperationResult<String> result = new Sender(sender).sendMessage("spi_target", new Text("hello"));
        assertTrue(result.isSuccess());
        assertEquals("target got hello", result.getMessage());
    }

    @Test
    void parentIsReachedByItsFormIdAndUnknownTargetsFail() {
        FormView parent = page("spi_parent", "spi_p_parent", new Receiver("parent"));
        FormView sender = new FormView("spi_child", "spi_p_child", new MainEntityType("spi_child"));
        // The parent is not in the page cache and is found by its form id alone.
        sender.setParentView(parent);
        Sender plugIn = new Sender(sender);
        assertEquals("parent got hi", plugIn.sendMessage("spi_parent", new Text("hi")).getMessage());

        page("spi_plain", "spi_p_plain", new Bystander());
        sender.getPageCache().put("spi_plain", "spi_p_plain");
        // spi_plain has a page whose plug-in is not a consumer, and spi_nowhere has no page; both
        // give the same failure.
        for (String target : new String[] {"spi_plain", "spi_nowhere"}) {
            EpbsOperationResult<String> result = plugIn.sendMessage(target, new Text("hi"));
            assertFalse(result.isSuccess());
            assertEquals("not found method!", result.getMessage());
        }
    }
}
