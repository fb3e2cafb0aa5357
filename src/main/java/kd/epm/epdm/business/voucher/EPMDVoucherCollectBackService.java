/*
 * Fills in the collector and the collect time on voucher rows that have a batch number but no
 * collect time. afterCollect submits the work to a shared pool, where it runs under a named
 * distributed lock. doAction streams the matching rows, and doUpdate resolves each batch number to
 * the creator and create time of its ETL running-status record, then writes the rows back in
 * batches. A batch with no status record gets collector 0 and a null time.
 */
package kd.epm.epdm.business.voucher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.common.util.LongUtil;

/**
 * 凭证采集完成时的反写服务类
 */
public class EPMDVoucherCollectBackService {

    private static final String QUERY_SQL = "select FID,fbatchno from t_epm_voucher where fbatchno != ' ' and fcollecttime is null";

    private static final String UPDATE_ROW_SQL = "UPDATE t_epm_voucher SET fcollectorid=?,fcollecttime=? WHERE fid=?";

    private static final Tuple<Long, Date> DEFAULT_COLLECT_INFO = new Tuple<>(0L, null);

    /**
     * A write is triggered inside the loop once more than this many rows are pending, that is at
     * 10001; the rest is flushed after the result set ends.
     */
    private static final int BATCH_SIZE = 10000;

    private static final DBRoute dbRoute;

    static {
        // The route is resolved once, at class load, from the voucher description entity; both the
        // select and the update use it.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_voucherdesc");
        dbRoute = new DBRoute(dataEntityType.getDBRouteKey());
    }

    public void afterCollect() {
        EpbsThreadPools.commonExecute(() -> doActionInLock(lock -> this.doAction()));
    }

    private void doAction() {

        List<Object[]> list = new ArrayList<>(16);
        List<Long> deployIdList = new ArrayList<>(16);
        List<Runnable> action = new ArrayList<>(16);
        Map<String, Tuple<Long, Date>> deployCreateMap = new HashMap<>(16);

        DB.query(dbRoute, QUERY_SQL, rs -> {

            while (rs.next()) {
                String deployId = rs.getString("fbatchno");
                long id = rs.getLong("FID");
                Object[] objects = new Object[3];
                // A batch resolved in an earlier flush is already in deployCreateMap, so its
                // values are filled at once. Otherwise the batch id is queued, and a deferred
                // action fills the row after doUpdate has loaded it.
                Tuple<Long, Date> createInfo = deployCreateMap.get(deployId);
                if (createInfo != null) {

                    objects[0] = createInfo.item1;
                    objects[1] = createInfo.item2;
                }
                else {
                    deployIdList.add(LongUtil.toLong(deployId));

                    // 采集信息在批量查询后回填
                    action.add((Runnable) () -> {
                        Tuple<Long, Date> tuple = deployCreateMap.get(deployId);
                        objects[0] = tuple.item1;
                        objects[1] = tuple.item2;
                    });
                }

                objects[2] = id;
                list.add(objects);

                doUpdate(list.size() > BATCH_SIZE, list, deployIdList, action, deployCreateMap);
            }
            return rs;
        });

        // Flushes the remaining rows after the last one is read; nothing happens when none are
        // pending.
        doUpdate(!list.isEmpty(), list, deployIdList, action, deployCreateMap);
    }

    private void doUpdate(boolean isUpdate, List<Object[]> list, List<Long> deployIdList, List<Runnable> action,
                          Map<String, Tuple<Long, Date>> deployCreateMap) {

        if (!isUpdate) {
            return;
        }
        String selectFields = String.join(",", "createtime", "deployid", "creater");
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_etl_running_status",
                selectFields,
                new QFilter[]{new QFilter("deployid", "in", deployIdList)});
        for (DynamicObject dynamicObject : query) {
            String deployId = dynamicObject.getString("deployid");
            long collectorId = dynamicObject.getLong("creater");
            Date collectDate = dynamicObject.getDate("createtime");

            deployCreateMap.put(deployId, new Tuple<>(collectorId, collectDate));
        }
        // Batches with no status record get the default tuple, so every deferred action finds an
        // entry under the batch's numeric string.
        deployIdList.forEach(deployId -> deployCreateMap.putIfAbsent(String.valueOf(deployId), DEFAULT_COLLECT_INFO));

        // The actions must run before executeBatch, because they fill the collector and time slots
        // of rows already in list; each array follows the UPDATE placeholders: collector, time,
        // id.
        action.forEach(Runnable::run);
        DB.executeBatch(dbRoute, UPDATE_ROW_SQL, list);

        // The pending rows, actions and ids are cleared for the next batch, while deployCreateMap
        // is kept so that later rows of resolved batches skip the lookup.
        list.clear();
        action.clear();
        deployIdList.clear();
    }

    /**
     * Holds the named distributed lock while the consumer runs and releases it in finally, even if
     * the work throws.
     */
    private void doActionInLock(Consumer<DLock> consumer) {

        DLock lock = null;
        try {
            lock = DLock.create("EPMDVoucherHeadCreateService/createHead");
            lock.lock();
            consumer.accept(lock);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
