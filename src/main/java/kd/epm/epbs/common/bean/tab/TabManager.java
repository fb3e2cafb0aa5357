package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The tabs of one tab group, in order, and the one selected; kept in the page cache between requests.
 */
public class TabManager<T extends TabInfo<?>> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<T> tabs = new ArrayList<>();
    private String selectedKey;

    public List<T> getTabs() {
        return tabs;
    }

    /** The tab with the key, or null. */
    public T getTabInfo(String tabKey) {
        // tabKey must not be null, or equals throws NullPointerException. Tabs without a key never
        // match.
        return tabs.stream().filter(t -> tabKey.equals(t.getTabKey())).findFirst().orElse(null);
    }

    /** Adds the tab; a tab with the same key is replaced in its place. */
    public void addTabInfo(T tabInfo) {
        for (int i = 0; i < tabs.size(); i++) {
            // The stored tab's key has equals called on it, so a stored tab with a null key throws
            // NullPointerException here.
            if (tabs.get(i).getTabKey().equals(tabInfo.getTabKey())) {
                tabs.set(i, tabInfo);
                return;
            }
        }
        tabs.add(tabInfo);
    }

    public void selectTabInfo(String tabKey) {
        // Any key is accepted, even one with no tab; getSelectedTabInfo then returns null.
        this.selectedKey = tabKey;
    }

    /** The selected tab, or null when none is selected. */
    public T getSelectedTabInfo() {
        return selectedKey == null ? null : getTabInfo(selectedKey);
    }

    /** Drops the tab with the key; when it was selected, none is. */
    public void releaseByKey(String tabKey) {
        tabs.removeIf(t -> tabKey.equals(t.getTabKey()));
        if (tabKey.equals(selectedKey)) {
            selectedKey = null;
        }
    }

    public void releaseAll() {
        tabs.clear();
        selectedKey = null;
    }

    /** Shows the selected tab in the tab control. */
    public void activeTab(Tab tab) {
        if (selectedKey != null) {
            // Only when a tab is selected; otherwise the control keeps its current tab.
            tab.activeTab(selectedKey);
        }
    }

    /** Keeps this manager in the page cache under the key. */
    public void cacheTabManager(IPageCache pageCache, String key) {
        // Stores a snapshot. Changes made after this call reach the page cache only when it is
        // called again.
        pageCache.put(key, ObjectSerialUtil.toByteSerialized(this));
    }
}
