// Stand-in of the host platform's form view, written for this project: one open page, with its page cache,
// plug-ins and controls; the open pages of the session are found by page id.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private final String entityId;
    private final String pageId;
    private final IDataModel model;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<IFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private IFormView parentView;
    private final Map<String, Object> values = new HashMap<>();
    private FormShowParameter formShowParameter;
    private Object returnData;
    private final List<String> notifications = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();

    /** Opens a page of the form; its model's data is of the given type. */
    public FormView(String entityId, String pageId, MainEntityType dataEntityType) {
        this.entityId = entityId;
        this.pageId = pageId;
        this.model = new IDataModel() {
            @Override
            public MainEntityType getDataEntityType() {
                return dataEntityType;
            }

            @Override
            public Object getValue(String name) {
                return values.get(name);
            }

            /** The page's values as one data object of the form's type. */
            @Override
            public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
                kd.bos.dataentity.entity.DynamicObject data = new kd.bos.dataentity.entity.DynamicObject(dataEntityType);
                values.forEach(data::set);
                return data;
            }

            @Override
            public void setValue(String name, Object value) {
                values.put(name, value);
            }
        };
        PAGES.put(pageId, this);
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    /** Places a control on the form. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** The control placed with the key, or one inside a placed container. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control found = controls.get(key);
        for (Control c : controls.values()) {
            if (found != null) {
                break;
            }
            found = find(c, key);
        }
        return (T) found;
    }

    private static Control find(Control control, String key) {
        if (!(control instanceof Container)) {
            return null;
        }
        for (Control item : ((Container) control).getItems()) {
            Control found = key.equals(item.getKey()) ? item : find(item, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the form as a page of the session under the parameter's page id (a new id when it has none), opened from this one. */
    @Override
    public void showForm(FormShowParameter parameter) {
        String id = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString();
        parameter.setPageId(id);
        FormView page = new FormView(parameter.getFormId(), id, null);
        page.parentView = this;
        page.formShowParameter = parameter;
    }

    /** The parameter the page was opened with by showForm; null for a page made directly. */
    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showTipNotification(String tip) {
        notifications.add(tip);
    }

    @Override
    public void showSuccessNotification(String tip) {
        notifications.add(tip);
    }

    /** The page keeps the notice; how long it would show does not matter here. */
    @Override
    public void showTipNotification(String tip, int duration) {
        notifications.add(tip);
    }

    @Override
    public void showSuccessNotification(String tip, int duration) {
        notifications.add(tip);
    }

    @Override
    public void showMessage(String message) {
        notifications.add(message);
    }

    /** Keeps whether the fields with the keys can be edited on the entry row. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enables.put(row + ":" + key, enable);
        }
    }

    /** Whether the field can be edited on the entry row: true unless setEnable said otherwise. */
    public boolean isEnable(int row, String key) {
        return enables.getOrDefault(row + ":" + key, true);
    }

    /** The stand-in client shows the model's values as they are; there is nothing to send. */
    @Override
    public void updateView(String key) {
    }

    /** Closes the page: it is no longer found by its id. */
    @Override
    public void close() {
        // In this stub closing only forgets the page: the opener's plug-ins are not called back
        // with the value kept by returnDataToParent. The platform does call them back, through
        // closedCallBack, for a form opened with a close call-back.
        PAGES.remove(pageId);
    }

    /** Keeps the URL; the stand-in client downloads nothing. */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** The URLs handed to the client to download, in order. */
    public List<String> getDownloads() {
        return downloads;
    }

    /** Keeps the value for the page that opened this one. */
    @Override
    public void returnDataToParent(Object value) {
        returnData = value;
    }

    /** The tips and notices shown to the user on this page, in order. */
    public List<String> getNotifications() {
        return notifications;
    }

    public void addPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }

    @Override
    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /**
     * The stand-in client answers at once: each call-back the page queued comes back to the page's
     * plug-ins, in order.
     */
    @Override
    public void sendFormAction(IFormView view) {
        FormView page = (FormView) view;
        List<String> names = new ArrayList<>(page.clientCallBacks);
        page.clientCallBacks.clear();
        for (String name : names) {
            for (IFormPlugin plugIn : page.plugIns) {
                plugIn.clientCallBack(new ClientCallBackEvent(page, name));
            }
        }
    }
}
