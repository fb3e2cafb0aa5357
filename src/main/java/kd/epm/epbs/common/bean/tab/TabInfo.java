package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One tab of a tab group: its key, its title and the data shown on it.
 */
public class TabInfo<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String tabKey;
    private LocaleString name;
    /**
     * Serialized with the tab, so the data must be serializable too.
     */
    private T data;

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    /**
     * The title has a setter but no getter here; it is kept and serialized with the tab.
     */
    public void setName(LocaleString name) {
        this.name = name;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
