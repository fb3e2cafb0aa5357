package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Checks that the fields of a form are filled in.
 */
public final class ControlValIfNullUtil {
    private ControlValIfNullUtil() {
    }

    /** True, after telling the user which one, when one of the fields is empty on the form. */
    public static boolean validateFail2ShowTips(IFormView view, String[] fieldKeys) {
        for (String key : fieldKeys) {
            Object value = view.getModel().getValue(key);
            boolean empty = value == null || value instanceof DynamicObject && ((DynamicObject) value).getPkValue() == null
                    || (value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value).toString().trim().isEmpty();
            if (empty) {
                view.showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ControlValIfNullUtil_1", "epm-epbs-common"), key));
                return true;
            }
        }
        return false;
    }
}
