// Stand-in of the host platform's form plug-in base, written for this project.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * A form plug-in bound to the view it runs in.
 */
public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The control with the key on the view. */
    public Control getControl(String key) {
        return view.getControl(key);
    }
}
