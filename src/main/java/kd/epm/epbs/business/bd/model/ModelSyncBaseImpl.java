/*
 * Keeps the shared epbs_model table in line with app-specific model records. saveEpbsModel copies
 * the EpbsModelSaveFields values from the app model that ModelUtil.loadAppModel returns and merges
 * app numbers into the comma-wrapped appnums string. updateEpbsModel copies those fields again for
 * existing rows, grouped by srcappnum. deleteEpbsModel deletes rows, and removeEpbsModel2Appnum
 * strips app numbers and deletes rows that have none left. Writes run in new transactions through
 * TXUtils.requiresNew, then ModelCacheHelper keys of the affected models are invalidated. The
 * public saveEpbsModel, updateEpbsModel and deleteEpbsModel log failures and rethrow them as
 * KDBizException.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.lang3.ArrayUtils;

public class ModelSyncBaseImpl implements ModelSyncService {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);
    protected static final String APPNUM = "appnums";
    /**
     * The same list is both the select list and the copy list in updateEpbsModel, and the copy
     * list in saveEpbsModel, so editing it changes both syncs.
     */
    protected static final String EpbsModelSaveFields = "id,number,name,shownumber,description,modifier,modifytime,creator,createtime,status,enable,datasource";


    /**
     * Returns a new instance on each call; the class keeps no instance state.
     */
    public static ModelSyncService getInstance() {
        return new ModelSyncBaseImpl();
    }

    /**
     * 根据报表类型获取AppModel
     *
     * @param modelId
     * @param reportType
     */
    @Override
    public void saveEpbsModelByReportType(Long modelId, String reportType) {
        // Picks the first AppModelEnum whose non-empty reportType equals the argument. If none
        // matches, nothing is saved. If one matches, its app type serves as both the source and
        // the only listed app.
        AppModelEnum appModelEnum = Arrays.stream(AppModelEnum.values())
                .filter(e -> StringUtils.isNotEmpty(e.getReportType())
                        && e.getReportType().equals(reportType))
                .findFirst()
                .orElseGet(() -> null);
        if (null == appModelEnum) {
            return;
        }
        saveEpbsModel(modelId, appModelEnum.getAppType(), new AppTypeEnum[]{appModelEnum.getAppType()});
    }

    @Override
    public void saveEpbsModel(Long modelId, AppTypeEnum srcAppType, AppTypeEnum[] appTypes) {
        // Null or empty appTypes make this a no-op, so no source app is recorded through this
        // path.
        if (null == appTypes || appTypes.length == 0) {
            return;
        }
        try {
            // The app-specific record is looked up by id under the source app number; if it is
            // missing, nothing is written.
            DynamicObject modelByApp = ModelUtil.loadAppModel(modelId, srcAppType.getAppNum());
            if (null == modelByApp) {
                return;
            }
            saveEpbsModel(modelByApp, srcAppType, appTypes);
        } catch (Exception e) {
            logger.error(String.format("应用体系保存异常:%s-%s-[%s]", modelId, srcAppType.getAppNum(),
                    Arrays.stream(appTypes).map(AppTypeEnum::getAppNum).collect(Collectors.joining(","))));
            // The log line keeps the model id and app numbers, while the thrown KDBizException
            // carries the message ThrowableHelper builds from the cause.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }


    }

    private static final String EPBS_MODEL = "epbs_model";


    @Override
    public void updateEpbsModel(Collection<Long> modelIds) {
        try {

            DynamicObject[] epbsModelDyns = BusinessDataServiceHelper.load(EPBS_MODEL,
                    Joiner.on(",").join(EpbsModelSaveFields, "srcappnum", APPNUM),
                    new QFilter("id", QCP.in, modelIds).toArray());

            if (ArrayUtils.isEmpty(epbsModelDyns)) {
                return;
            }

            // Grouping by srcappnum and then by id lets each source app's model table be read once
            // for all its ids.
            Map<String, Map<Long, DynamicObject>> epbsModelMap =
                    Arrays.stream(epbsModelDyns).collect(Collectors.groupingBy(k -> k.getString("srcappnum"), Collectors.toMap(e -> e.getLong("id"), e -> e)));

            epbsModelMap.entrySet().iterator().forEachRemaining(entry -> {
                List<DynamicObject> appModelDyns = ModelUtil.loadAppModel(entry.getValue().keySet(), entry.getKey());
                for (DynamicObject appModel : appModelDyns) {
                    // The app model and epbs_model rows share ids. Each listed field is
                    // overwritten, while srcappnum and appnums are left as stored.
                    DynamicObject update = entry.getValue().get(appModel.getLong("id"));
                    for (String fieldKey : EpbsModelSaveFields.split(",")) {
                        update.set(fieldKey, appModel.get(fieldKey));
                    }
                }
            });
            // All loaded rows are saved, including any with no matching app model, and cache keys
            // are invalidated only after the new transaction returns.
            TXUtils.requiresNew(tx -> SaveServiceHelper.save(epbsModelDyns));
            ModelCacheHelper.invalidateModelKey(Arrays.stream(epbsModelDyns).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error(String.format("应用体系批量更新异常:%s", modelIds));
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    @Override
    public void deleteEpbsModel(Collection<Long> modelIds) {
        try {
            // Ids and numbers are read before deleting because the rows are needed to invalidate
            // their cache keys afterwards.
            DynamicObjectCollection query = QueryServiceHelper.query(EPBS_MODEL, "id,number", new QFilter[]{new QFilter("id", QCP.in, modelIds)});
            TXUtils.requiresNew("epbs.deleteEpbsModel", tx -> {
                // Deletion and cache invalidation share the transaction named
                // epbs.deleteEpbsModel.
                doDeleteEpbsModel(modelIds);
                ModelCacheHelper.invalidateModelKey(query);
            });
        } catch (Exception e) {
            logger.error(String.format("应用体系批量删除异常:%s", modelIds));
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    @Override
    public void removeEpbsModel2Appnum(Map<Long, Collection<AppTypeEnum>> model2Appnums) {
        // An empty map returns at once; a null map throws NullPointerException here.
        if (model2Appnums.isEmpty()) {
            return;
        }
        List<Long> delList = new ArrayList<>(10);
        List<DynamicObject> updateList = new ArrayList<>(10);
        DynamicObject[] load = BusinessDataServiceHelper.load(EPBS_MODEL, "id,number,appnums", new QFilter("id", QCP.in, model2Appnums.keySet()).toArray());
        if (load == null || load.length <= 0) {
            return;
        }
        for (DynamicObject dy : load) {
            String appnum = dy.getString(APPNUM);
            // Splitting ",A,B," yields "", "A" and "B"; the empty filter drops the leading blank.
            Set<String> collect = Arrays.stream(appnum.split(",")).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.toSet());
            model2Appnums.get(dy.getLong("id")).forEach(e -> collect.remove(e.getAppNum()));
            // For example, ",A,B," minus {A} leaves {B}, which is saved as ",B,". Minus {A,B}, the
            // set is empty, so the row is deleted.
            if (collect.isEmpty()) {
                delList.add(dy.getLong("id"));
            } else {
                // The prefix and suffix commas keep the format that the "%,X,%" LIKE filters rely
                // on; the order inside can change because the values come from a Set.
                dy.set(APPNUM, collect.stream().collect(Collectors.joining(",", ",", ",")));
                updateList.add(dy);
            }
        }
        // Deletes, permission cleanup through ModelPermHelper.delete, and updates commit together;
        // afterwards every loaded row's cache key is invalidated, including deleted ones.
        TXUtils.requiresNew("epbs.modelupdateappnum", tx -> {
            if (!delList.isEmpty()) {
                DeleteServiceHelper.delete(EPBS_MODEL, new QFilter("id", QCP.in, delList).toArray());
                ModelPermHelper.delete(delList);
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        });
        ModelCacheHelper.invalidateModelKey(Arrays.stream(load).collect(Collectors.toList()));
    }


    /**
     * 体系数据保存到体系表
     */
    protected void saveEpbsModel(DynamicObject modelByApp, AppTypeEnum srcAppType, AppTypeEnum[] appTypes) {
        boolean isSyncappNums = false;
        // epbs_model uses the app model's id as its own, so this load finds an existing row for
        // that model.
        DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{modelByApp.getLong("id")}, MetadataServiceHelper.getDataEntityType(EPBS_MODEL));
        Set<String> appnums = Arrays.stream(appTypes).map(e -> e.getAppNum()).collect(Collectors.toSet());
        // The source app is always included in the stored app numbers.
        appnums.add(srcAppType.getAppNum());
        DynamicObject epbsModel;
        if (load.length == 0) {
            isSyncappNums = false;
            epbsModel = ORM.create().newDynamicObject(EPBS_MODEL);
            // srcappnum is set only when the row is created; an existing row keeps its original
            // source app.
            epbsModel.set("srcappnum", srcAppType.getAppNum());
        } else {
            epbsModel = load[0];
            List<String> collect = Arrays.stream(epbsModel.getString(APPNUM).split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            // Merging keeps the app numbers already stored, so saving never removes an app number.
            // For example, stored ",A," with source A and apps [B] becomes {A,B}.
            appnums.addAll(collect);
            isSyncappNums = collect.size() != appnums.size();
        }
        epbsModel.set(APPNUM, appnums.stream().collect(Collectors.joining(",", ",", ",")));
        for (String fieldKey : EpbsModelSaveFields.split(",")) {
            Object value = modelByApp.get(fieldKey);
            // Reference values are stored as their id rather than as the object.
            epbsModel.set(fieldKey, value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value);
        }
        // A new row is inserted with save, an existing one is written with update, each in its own
        // new transaction.
        if (load.length == 0) {
            TXUtils.requiresNew(tx -> SaveServiceHelper.save(new DynamicObject[]{epbsModel}));
        } else {
            TXUtils.requiresNew(tx -> SaveServiceHelper.update(new DynamicObject[]{epbsModel}));
        }
        ModelCacheHelper.invalidateModelKey(Collections.singleton(epbsModel));
    }

    /**
     * Deletes epbs_model rows only; unlike removeEpbsModel2Appnum, it calls no ModelPermHelper
     * cleanup.
     */
    protected void doDeleteEpbsModel(Collection<Long> modelIds) {
        DeleteServiceHelper.delete(EPBS_MODEL, new QFilter("id", QCP.in, modelIds).toArray());
    }
}
