// Stand-in of the host platform's form view, written for this project.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

/**
 * A form shown to the user, with the data model it edits. Only the model is required; an open page
 * (FormView) offers the rest, any other view refuses it.
 */
public interface IFormView {
    IDataModel getModel();

    /** The id of the form shown, e.g. "epbs_model". */
    default String getEntityId() {
        throw unsupported();
    }

    /** The page that opened this one, or null. */
    default IFormView getParentView() {
        throw unsupported();
    }

    default IPageCache getPageCache() {
        throw unsupported();
    }

    /** The open page with the id, or null. */
    default IFormView getView(String pageId) {
        throw unsupported();
    }

    /** The open page with the id, to change its state without running its plug-ins; null when none is open. */
    default IFormView getViewNoPlugin(String pageId) {
        throw unsupported();
    }

    /** The control with the key, as the control type the caller expects, or null. */
    default <T extends Control> T getControl(String key) {
        throw unsupported();
    }

    /** The plug-ins of the form, in order. */
    default List<IFormPlugin> getPlugIns() {
        throw unsupported();
    }

    /** Queues a call-back the client makes to this page under the name. */
    default void addClientCallBack(String name) {
        throw unsupported();
    }

    /** Sends the other page's pending actions (e.g. its queued call-backs) to its client. */
    default void sendFormAction(IFormView view) {
        throw unsupported();
    }

    /** The id of this open page. */
    default String getPageId() {
        throw unsupported();
    }

    /** Shows the user a short tip. */
    default void showTipNotification(String tip) {
        throw unsupported();
    }

    /** Shows the user a short tip for the given milliseconds. */
    default void showTipNotification(String tip, int duration) {
        throw unsupported();
    }

    /** Shows the user a short success notice for the given milliseconds. */
    default void showSuccessNotification(String tip, int duration) {
        throw unsupported();
    }

    /** Shows the user a short success notice. */
    default void showSuccessNotification(String tip) {
        throw unsupported();
    }

    /** Shows or hides the controls with the keys. */
    default void setVisible(Boolean visible, String... keys) {
        throw unsupported();
    }

    /** Sends the whole form's values to the client again. */
    default void updateView() {
        throw unsupported();
    }

    /** Sends the control's values to the client again. */
    default void updateView(String key) {
        throw unsupported();
    }

    /** Opens the form the parameter names. */
    default void showForm(FormShowParameter parameter) {
        throw unsupported();
    }

    /** The parameter this page was opened with. */
    default FormShowParameter getFormShowParameter() {
        throw unsupported();
    }

    /** The main page of the session, or null. */
    default IFormView getMainView() {
        throw unsupported();
    }

    /** Brings this page to the front. */
    default void activate() {
        throw unsupported();
    }

    /** Closes this page. */
    default void close() {
        throw unsupported();
    }

    /** Enables or disables the fields with the keys on the entry row. */
    default void setEnable(Boolean enable, int row, String... keys) {
        throw unsupported();
    }

    /** Has the client download the file at the URL. */
    default void download(String url) {
        throw unsupported();
    }

    /** Shows the user a message box. */
    default void showMessage(String message) {
        throw unsupported();
    }

    /** The form's root container, holding all its controls. */
    default Control getRootControl() {
        throw unsupported();
    }

    /** Hands the value to the page that opened this one, when this one closes. */
    default void returnDataToParent(Object value) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not an open page");
    }
}
