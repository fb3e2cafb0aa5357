/*
 * Keeps per-model tab state for a form in its page cache, where each TabManager is stored in
 * serialized form. The static getInstance methods keep a serialized map from model id to helper
 * under the class name key. A helper holds only its model id, which prefixes each tab group key so
 * that groups of different models get different cache keys. Each method that changes tab state
 * reads the group's TabManager, changes it and writes it back with cacheTabManager, because the
 * object read from the cache is a separate copy. T is the bean type stored as each tab's data.
 */
package kd.epm.epbs.business.permission.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.Consumer;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.epm.epbs.business.permission.bean.TabBaseBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.DataRoleTabEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TabManagerHelper<T extends TabBaseBean> implements Serializable {

    private static final long serialVersionUID = 7637144069642291822L;

    /**
     * Set by getInstance; every tab method builds its cache keys from it.
     */
    private String modelId;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /**
     * A new helper for a model that is not cached yet is stored in the shared map.
     * Later calls for that model return the stored helper.
     */
    public static <T extends TabBaseBean> TabManagerHelper<T> getInstance(IPageCache pageCache, String selectBizModelId) {
        // The cached map is serialized, so each read yields new helper objects. This causes no
        // trouble here, because a helper carries only its model id.
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isEmpty(serial)) {
            Map<String, TabManagerHelper<T>> modelTabManager = new HashMap<>();
            TabManagerHelper<T> tabManagerHelper = new TabManagerHelper<>();
            tabManagerHelper.setModelId(selectBizModelId);
            modelTabManager.put(selectBizModelId, tabManagerHelper);
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
            return tabManagerHelper;
        }
        Map<String, TabManagerHelper<T>> modelTabManager = (Map<String, TabManagerHelper<T>>)
                ObjectSerialUtil.deSerializedBytes(serial);
        TabManagerHelper<T> tabManagerHelper = modelTabManager.get(selectBizModelId);
        if (tabManagerHelper == null) {
            tabManagerHelper = new TabManagerHelper<>();
            tabManagerHelper.setModelId(selectBizModelId);
            modelTabManager.put(selectBizModelId, tabManagerHelper);
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
        }
        return tabManagerHelper;
    }

    /**
     * Returns the whole model-to-helper map, and stores an empty map in the cache on first use.
     * Changes to the returned map are not written back by this method.
     */
    public static <T extends TabBaseBean> Map<String, TabManagerHelper<T>> getInstance(IPageCache pageCache) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isEmpty(serial)) {
            Map<String, TabManagerHelper<T>> modelTabManager = new HashMap<>();
            pageCache.put(TabManagerHelper.class.getName(), ObjectSerialUtil.toByteSerialized(modelTabManager));
            return modelTabManager;
        }
        return (Map<String, TabManagerHelper<T>>)
                ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * Replaces the data of the selected tab in the group. When no tab is selected nothing changes,
     * but the manager is still written back.
     */
    public void cacheByTabGroupKey(IPageCache pageCache, String tabGroupKey, T data) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);

        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            selectedTabInfo.setData(data);
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    /**
     * The consumer changes the selected tab's data in place, and writing the manager back
     * afterwards keeps those changes in the cache.
     */
    public void cacheByTabGroupKey(IPageCache pageCache, String tabGroupKey, Consumer<T> consumer) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);

        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            consumer.accept(selectedTabInfo.getData());
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    /**
     * Reads the selected tab's data from a fresh copy of the group's manager, and returns null
     * when no tab is selected.
     */
    public T getData(IPageCache pageCache, String tabGroupKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            return selectedTabInfo.getData();
        }
        return null;
    }


    /**
     * Performs the same lookup as getData and returns the same result.
     */
    public T getSelectedTabData(IPageCache pageCache, String tabGroupKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
        if (selectedTabInfo != null) {
            return selectedTabInfo.getData();
        }
        return null;
    }


    @NotNull
    private String transGroupKey(String tabGroupKey) {
        // Example: model M1 with group key tabA gives the cache key M1tabA.
        return modelId + tabGroupKey;
    }

    public TabManager<TabInfo<T>> getTabManager(IPageCache pageCache, String tabGroupKey) {
        String serializedStr = pageCache.get(transGroupKey(tabGroupKey));
        // A group that was never cached gets a new, empty TabManager, which is stored only when a
        // caller writes it back.
        return StringUtils.isNotEmpty(serializedStr) ? (TabManager<TabInfo<T>>) ObjectSerialUtil.deSerializedBytes(serializedStr) : new TabManager<>();
    }

    public void clear(IPageCache pageCache, String tabGroupKey) {
        clear(pageCache, tabGroupKey, null);
    }

    /**
     * With a tab key, only that tab is released; with a null or empty key, every tab of the group
     * is released.
     */
    public void clear(IPageCache pageCache, String tabGroupKey, String tabKey) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        if (StringUtils.isNotEmpty(tabKey)) {
            tabManager.releaseByKey(tabKey);
        } else {
            tabManager.releaseAll();
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    public void addTab(IPageCache pageCache, String tabGroupKey, boolean selectTab, T data) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);

        TabInfo<T> tabInfo = new TabInfo<>();
        // The bean's number serves both as the tab key and as the key used for selection below.
        tabInfo.setTabKey(data.getNumber());
        tabInfo.setName(data.getNameLocaleString());
        tabInfo.setData(data);
        tabManager.addTabInfo(tabInfo);

        if (selectTab) {
            tabManager.selectTabInfo(data.getNumber());
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    public void selectTab(IPageCache pageCache, String tabGroupKey, Consumer<T> consumer, Supplier<Tab> tabSupplier) {
        selectTab(pageCache, tabGroupKey, null, consumer, tabSupplier);
    }

    /**
     * Chooses the tab to show: the given key, else the currently selected tab, else the first tab,
     * which then becomes selected. If the group has no tabs, tabKey stays empty and the consumer
     * is not called.
     */
    public void selectTab(IPageCache pageCache, String tabGroupKey, String tabKey, Consumer<T> consumer, Supplier<Tab> tabSupplier) {
        TabManager<TabInfo<T>> tabManager = getTabManager(pageCache, tabGroupKey);
        if (StringUtils.isEmpty(tabKey)) {
            TabInfo<T> selectedTabInfo = tabManager.getSelectedTabInfo();
            if (selectedTabInfo != null) {
                tabKey = selectedTabInfo.getTabKey();
            } else if (CollectionUtils.isNotEmpty(tabManager.getTabs())) {
                tabKey = tabManager.getTabs().get(0).getTabKey();
                tabManager.selectTabInfo(tabKey);
            }
        } else {
            tabManager.selectTabInfo(tabKey);
        }
        // When the supplier returns null, no tab control is activated, but the selection is still
        // cached.
        Tab tab = tabSupplier.get();
        if (tab != null) {
            tabManager.activeTab(tab);
        }
        if (StringUtils.isNotEmpty(tabKey)) {
            consumer.accept(tabManager.getTabInfo(tabKey).getData());
        }
        tabManager.cacheTabManager(pageCache, transGroupKey(tabGroupKey));
    }

    /**
     * Removes the model's helper from a deserialized copy of the shared map. Then it uses that
     * helper's model id to clear every top-level tab group listed in DataRoleTabEnum.
     */
    public static void remove(IPageCache pageCache, String modelId) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isNotEmpty(serial)) {
            Map<String, TabManagerHelper> modelTabManager =
                    (Map<String, TabManagerHelper>) ObjectSerialUtil.deSerializedBytes(pageCache.get(TabManagerHelper.class.getName()));
            TabManagerHelper helper = modelTabManager.remove(modelId);
            if (helper != null) {
                for (DataRoleTabEnum firstLevelTab : DataRoleTabEnum.values()) {
                    helper.clear(pageCache, firstLevelTab.getTabKey());
                }
            }
        }
    }

    /**
     * Removes the given model id, which may differ from this helper's own modelId, from a
     * deserialized copy of the shared helper map.
     */
    public void release(IPageCache pageCache, String modelId) {
        String serial = pageCache.get(TabManagerHelper.class.getName());
        if (StringUtils.isNotEmpty(serial)) {
            Map<String, TabManagerHelper<T>> modelTabManager =
                    (Map<String, TabManagerHelper<T>>) ObjectSerialUtil.deSerializedBytes(pageCache.get(TabManagerHelper.class.getName()));
            modelTabManager.remove(modelId);
        }
    }
}
