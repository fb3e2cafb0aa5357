package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * Opens forms from a plug-in.
 */
public final class FormOpener {
    private FormOpener() {
    }

    /**
     * Opens the form from the plug-in's view with the parameters as its custom parameters; when the form closes,
     * the plug-in is called back under closeCallBackId (none when it is empty).
     */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String closeCallBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        // A null map means no custom parameters. putAll copies the entries, so later changes to
        // params don't reach the form.
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        // Without an id no CloseCallBack is set, and the plug-in hears nothing when the form
        // closes.
        if (StringUtils.isNotEmpty(closeCallBackId)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));
        }
        plugin.getView().showForm(parameter);
    }
}
