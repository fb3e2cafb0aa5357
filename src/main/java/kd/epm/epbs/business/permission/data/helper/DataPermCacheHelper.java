/*
 * Caches data-permission tree items per role, business model and group set, and serves them to
 * permission matching. hitDataPerm walks each matched permission-set item and reuses cached
 * entries whose version is current. It gathers the misses by role, loads them with one
 * DataPermServiceHelper query per item, and writes the results back into the shared static cache.
 * It then passes the item and its collected list to a callback that can end the walk early.
 * invalidateDataPermCache updates an app-cache timestamp under the role's prefix key.
 */
package kd.epm.epbs.business.permission.data.helper;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.data.DataPermServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.context.RoleVersionBean;
import kd.epm.epbs.business.permission.data.handler.DataPermFunction;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.EmptyDataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.IDataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.PermDimItem;
import kd.epm.epbs.common.util.SyncCacheUtil;

/**
 * 数据权限缓存工具类
 */
public class DataPermCacheHelper {

  public static final Log log = LogFactory.getLog(DataPermCacheHelper.class);
  /**
   * Prefix joined with a role's prefix key to form the app-cache timestamp key that
   * invalidateDataPermCache updates.
   */
  public static final String EXPIRE_TIME_CACHE = "dataperm_cache#";
  public static final int MODEL_MAX_SIZE = 16;
  /**
   * Read as hours: a cache entry is dropped after this long without being accessed.
   */
  public static final int MODEL_OVER_TIME = 3;

  /**
   * Upper bound on the number of entries in dataPermMap; Guava evicts entries beyond it.
   */
  public static final int MAX_USER_SIZE = 1000;


  private static ReentrantLock lock = new ReentrantLock();


  /**
   * Keys come from RoleVersionBean.genCacheKey, so a lookup and a later put for the same role,
   * model and group set hit the same entry. The loader returns null, and this file only reads
   * through getIfPresent and writes through put.
   */
  public static volatile LoadingCache<String, IDataPermTreeItem> dataPermMap = CacheBuilder
      .newBuilder()
      .maximumSize(MAX_USER_SIZE)
      .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
      .removalListener(new RemovalListener<String, IDataPermTreeItem>() {
        @Override
        public void onRemoval(RemovalNotification<String, IDataPermTreeItem> removalNotification) {

        }
      })
      .build(new CacheLoader<String, IDataPermTreeItem>() {
        @Override
        public IDataPermTreeItem load(String key)  {
          return null;
        }
      });


  static {
    // Scheduling failures are logged as warnings and not rethrown, so class initialisation still
    // succeeds.
    try {
      ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
      // The task only writes a log line, first after 10 minutes and then every 30 minutes, on its
      // own single thread.
      scheduledExecutor.scheduleAtFixedRate(() -> log.info("定时清理权限设置缓存"), 10L, 30L, TimeUnit.MINUTES);
    } catch (Exception e) {
      log.warn("定时清理体系缓存任务失败", e);
    }
  }

  /**
   * Reads the auth-set settings that ModelCacheHelper holds for the model.
   */
  public static AuthSetBeanCache findAuthSet(long modelId) {
    return ModelCacheHelper.get(modelId).getAuthSet();
  }

  /**
   * Items are handled in the iteration order of permDimItems, and each item's list holds at most
   * roles × business models entries.
   */
  public static void hitDataPerm(IPermContext ctx,
                                 Collection<MatchPermSetItem> permDimItems, DataPermFunction<List<DataPermTreeItem>> function) {

    // roleId -> (角色, 需重新加载的业务模型)
    Map<Long, Tuple<RoleVersionBean, Set<Long>>> expireRole = new HashMap<>(16);
    for (MatchPermSetItem item : permDimItems) {
      // The map is reused across items, so clearing it keeps misses from the previous item from
      // being queried again under this item's group set.
      expireRole.clear();
      List<DataPermTreeItem> list = new ArrayList<>(ctx.getRoles().size() * ctx.getBizModelIds().size());

      for (RoleVersionBean role : ctx.getRoles()) {
        for (Long bizModelId : ctx.getBizModelIds()) {
          IDataPermTreeItem cached = dataPermMap.getIfPresent(
              role.genCacheKey(bizModelId, item.getItem().getGroupSetId()));
          // An entry is reused only if its version has reached the role's current version; for
          // example, cached version 3 against role version 4 is treated as a miss and reloaded.
          if (cached != null && cached.getVersion() >= role.getCurVersion()) {
            // An empty marker records a known absence, so it counts as a hit but adds nothing to
            // the list.
            if (cached instanceof EmptyDataPermTreeItem) {
              // 没有
              continue;
            }
            // 缓存
            list.add((DataPermTreeItem) cached);
            continue;
          }
          // Misses are grouped so that each role appears once with all of its stale models; role 7
          // missing models 1 and 2 yields {7: (role, {1, 2})}.
          expireRole.computeIfAbsent(role.getRoleId(), roleKey -> Tuple
                  .create(role, new HashSet<>(2))).item2
              .add(bizModelId);
        }
      }
      if (!expireRole.isEmpty()) {
        // One query covers every stale role and model pair for this item's group set.
        Map<String, DataPermTreeItem> dataPermTempMap = DataPermServiceHelper.queryDataPerm(
            expireRole, item.getItem().getGroupSetId());
        // 装载结果
        PermDimItem finalItem = item.getItem();
        expireRole.forEach((roleId, tuple) -> {
          for (Long bizModelId : tuple.item2) {
            String key = tuple.item1.genCacheKey(bizModelId, finalItem.getGroupSetId());
            IDataPermTreeItem treeItem = dataPermTempMap.get(key);
            if (treeItem == null) {
              // A pair with no result is cached as an empty marker stamped with the role's
              // version, so the next call at the same version skips the query.
              treeItem = new EmptyDataPermTreeItem(tuple.item1.getOrCreateVersion());
            } else {
              list.add((DataPermTreeItem) treeItem);
            }
            dataPermMap.put(key, treeItem);
          }
        });
      }
      // 判断是否提前推出
      if (function.accept(item, list)) {
        return;
      }
    }
  }

  // 失效缓存
  public static void invalidateDataPermCache(Long roleId) {
    // The bean is built for the current account id from CacheKeyUtil, so the timestamp key is
    // scoped to that account.
    RoleVersionBean roleVersionBean = new RoleVersionBean(roleId, CacheKeyUtil.getAcctId());
    SyncCacheUtil.updateAppCacheTime(EXPIRE_TIME_CACHE + roleVersionBean.getPrefixKey());
  }


}
