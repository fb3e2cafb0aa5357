/*
 * Sends an IContext payload to another form by building a CommandParam that names receiveMessage
 * on the target form, then passing it to InteractivePageUtil.invoke with the current view. The
 * first entry of the command's result list is returned if it is an EpbsOperationResult. Otherwise
 * a failed result is built.
 */
package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IPluginProviderService<T, K> {

    IFormView getView();

    default EpbsOperationResult<K> sendMessage(String targetFormId, IContext<T> context) {
        CommandParam commandParam = createCommandParam(targetFormId, context);
        InteractivePageUtil.invoke(getView(), commandParam);
        // An empty result list and a first entry of another type both fall through to the "not
        // found method!" failure.
        if (!commandParam.getResult().isEmpty() && commandParam.getResult().get(0) instanceof EpbsOperationResult) {
            return (EpbsOperationResult<K>) commandParam.getResult().get(0);
        }
        return new EpbsOperationResult(false, "not found method!");
    }

    default CommandParam createCommandParam(String targetFormId, IContext<T> context){
        CommandParam commandParam = new CommandParam(getView().getEntityId(), targetFormId, "receiveMessage", new  Object[] {context});
        IFormView parentView = getView().getParentView();
        // When the target form is the direct parent view, the command is flagged to call the
        // parent.
        if (parentView != null && parentView.getEntityId().equals(targetFormId)) {
            commandParam.setIsInvokeParent();
        }
        return commandParam;
    }

    default EpbsOperationResult<K> sendMessage(IContext<T> context) {
        return sendMessage("", context);
    }

}
