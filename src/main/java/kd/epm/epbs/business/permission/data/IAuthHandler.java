/*
 * Permission settings handler that receives a proxy form plugin and a typed context, then opens
 * its settings view.
 */
package kd.epm.epbs.business.permission.data;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.bean.IContext;

/**
 * 权限设置接口
 */
public interface IAuthHandler<T extends IContext> {

    void setProxyPlugin(AbstractFormPlugin proxyPlugin);

    void setCtx(T ctx);
    /**
     * 打开设置界面
     */
    void openF7();

}
