/*
 * Creates or updates a database table for a business model's relation columns through a data-model
 * service, then records the outcome on the business model. initErBase reads the model's stored
 * table name and its relation rows. With no table name, it builds a table definition and creates
 * the table, starts a background reverse call and saves. With a table name, it compares the
 * service's field list with the relation numbers, refuses fields that were deleted earlier, adds
 * missing columns and then deletes extra ones before saving. saveDb enables the relations and
 * writes the table name and data model id, and doSaveToResponse copies its result into the
 * caller's ModelErResponse.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import com.alibaba.fastjson.JSON;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.bd.manage.BaseDataDivisionService;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.enums.ErModelErrorEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static and the only fields are constants, so calls share no mutable state.
 */
public class BizModelErInitHelper {

    private static final Log LOG = LogFactory.getLog(BizModelErInitHelper.class);

    /**
     * Placeholders are the app prefix, the timestamp digits and the random suffix, filled by
     * initTabName.
     */
    private static final String TABLE_TMP = "t_%s_er_%s%d";

    private static final String ER_TYPE = "DataModel.Table";
    private static final String CREATE_COL_OTHER_TYPE = "Other";
    /**
     * Sent unchanged as the catalog value of every table definition built by fillTableInfo.
     */
    private static final String TABLE_CATALOG = "8160846473567851881";

    /**
     * Sent as the status of every new table definition.
     */
    private static final String TABLE_STATUS = "2";

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataDivisionService.class);

    /**
     * Returns a response carrying either a table name and refreshed column numbers, or an error
     * message and possibly the offending numbers. When no table exists yet and the model has no
     * relations, it returns an empty response with neither a table name nor an error.
     */
    public static ModelErResponse initErBase(long bizmodelId, long modelId, String formId) {
        ModelErResponse modelErResponse = new ModelErResponse();
        // The lowercased app number both initialises the service helper and prefixes new table
        // names.
        String appNum = ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        QFilter qf = new QFilter("id", "=", bizmodelId);
        DynamicObject modelDy = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"),
                "cubenumber,number,name,model,model.shownumber,model.name,businessdomainid,businessdomainid.number,businessdomainid.name,datamodelid",
                qf.toArray());
        String tbName = modelDy.getString("cubenumber");
        DynamicObject[] relationArray = BusinessDataServiceHelper.load(
                modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "number,name,description,dimensionid,datatye,isenable,type",
                new QFilter("bizmodel.id", "=", bizmodelId).toArray());
        // A stored table name means the table already exists, so only its columns are
        // synchronised.
        if(StringUtils.isNotBlank(tbName)){
            //若已创建 则走新增列/删除列逻辑
            if(relationArray != null && relationArray.length > 0){
                List<String> fieldListCur = new ArrayList<>(16);
                for (DynamicObject dy : relationArray) {
                    String number = dy.getString("number");
                    // Same naming rule as convertFieldName, so these names can be compared
                    // directly with the service's field names.
                    fieldListCur.add("f" + number.toLowerCase(Locale.ENGLISH));
                }
                Long datamodelid = modelDy.getLong("datamodelid");

                Map<String, Object> params = new HashMap<>(16);
                params.put("model", datamodelid);
                params.put("cols", new ArrayList<>(16));
                DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
                dataModelMsErHelper.init(appNum, formId);
                List<String> fieldListDb = new ArrayList<>(16);
                List<String> hasDelListDb = new ArrayList<>(16);
                EPDMDataResponse<List<Map<String, Object>>> epdmDataResponse = dataModelMsErHelper.fields(params);
                // If the call fails, both lists stay empty, so every relation column is treated as
                // new and none as removed.
                if(epdmDataResponse.getCode() == 200 && epdmDataResponse.getData()!=null){
                    List<Map<String, Object>> resData = epdmDataResponse.getData();
                    for(Map<String, Object> map : resData){
                        // Fields with status -1 are kept apart so checkHasDelCols can reject a
                        // relation that reuses a deleted field name.
                        if("-1".equals(map.get("status").toString())){
                            hasDelListDb.add(map.get("field").toString().toLowerCase(Locale.ENGLISH));
                            continue;
                        }
                        fieldListDb.add(map.get("field").toString().toLowerCase(Locale.ENGLISH));
                    }
                }

                //都转成小写再比较
                fieldListDb.removeIf(q -> removeDefualt(q));
                //是否删除后创建重复字段
                ModelErResponse checkHasDelCols = checkHasDelCols(relationArray, hasDelListDb, modelErResponse);
                // Returns before any column is added or removed, so a rejected reuse leaves the
                // table unchanged.
                if (checkHasDelCols != null) {
                    return checkHasDelCols;
                }

                // Example: relations A and B give fa and fb; live fields fid, fa and fc leave fa
                // and fc after the defaults are dropped; added is then fb and removed is fc.
                List<String> addedList = new ArrayList<>(fieldListCur);
                addedList.removeAll(fieldListDb);

                List<String> removedList = new ArrayList<>(fieldListDb);
                removedList.removeAll(fieldListCur);


                // Additions run first, and if any of them fails the method returns before any
                // deletion.
                if(CollectionUtils.isNotEmpty(addedList)){
                    List<String> addList = new ArrayList<>(addedList.size());
                    addList.addAll(addedList);
                    StringBuilder errorNumberBuffer = new StringBuilder();
                    for (DynamicObject dy : relationArray) {
                        String number = dy.getString("number");
                        String dbNumber = "f" + number.toLowerCase(Locale.ENGLISH);
                        if (addList.contains(dbNumber)) {
                            String name = dy.getString("name");
                            String dbType = setDbType(dy);
                            Map<String, Object> detail = new HashMap<>(16);
                            fillField(detail, number, name, dbType);
                            Map<String, Object> addParams = new HashMap<>(16);
                            addParams.put("model", datamodelid);
                            addParams.put("field", detail);
                            EPDMDataResponse<Map<String, Object>> addEpdmDataResponse = null;
                            try {
                                addEpdmDataResponse = dataModelMsErHelper.addField(addParams);
                                if (addEpdmDataResponse.getCode() != 200 || addEpdmDataResponse.getData() == null) {
                                    // A failed field is recorded and the loop continues, so the
                                    // error lists every number that failed rather than only the
                                    // first.
                                    errorNumberBuffer.append(number).append(",");
                                }
                            } catch (Exception e) {
                                LOG.error("[addField-ERROR]" + JSON.toJSONString(addParams) + " [ex]" + e);
                                errorNumberBuffer.append(number).append(",");
                            }
                        }
                    }
                    String errorNumber = errorNumberBuffer.toString();
                    if (StringUtils.isNotBlank(errorNumber)) {
                        modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_ADD_COL_ERROR.getDesc());
                        // Drops the trailing comma, for example "A,B," becomes "A,B".
                        modelErResponse.setErrorNumbers(errorNumber.substring(0, errorNumber.length() - 1));
                        return modelErResponse;
                    }
                }
                if(CollectionUtils.isNotEmpty(removedList)){
                    StringBuilder errorNumberBuffer = new StringBuilder();
                    // These entries are already field names, so any errors report names such as
                    // "fc" rather than relation numbers.
                    for(String removeTmp: removedList){
                        Map<String, Object> params1 = new HashMap<>(16);
                        params1.put("model", datamodelid);
                        params1.put("field", removeTmp);
                        EPDMDataResponse<Map<String, Object>> addEpdmDataResponse = null;
                        try {
                            addEpdmDataResponse = dataModelMsErHelper.delField(params1);
                            if (addEpdmDataResponse.getCode() != 200 || addEpdmDataResponse.getData() == null) {
                                errorNumberBuffer.append(removeTmp).append(",");
                            }
                        } catch (Exception e) {
                            LOG.error("[delField-ERROR]" + JSON.toJSONString(params1) + " [ex]" + e);
                            errorNumberBuffer.append(removeTmp).append(",");
                        }
                    }
                    String errorNumber = errorNumberBuffer.toString();
                    if (StringUtils.isNotBlank(errorNumber)) {
                        modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_DEL_COL_ERROR.getDesc());
                        modelErResponse.setErrorNumbers(errorNumber.substring(0, errorNumber.length() - 1));
                        return modelErResponse;
                    }
                }
            }
            // Also reached when there are no relations; passing 0L tells saveDb to keep the stored
            // data model id.
            if (relationArray != null) {
                doSaveToResponse(bizmodelId, 0L, modelCache, tbName, relationArray, modelErResponse);
            }
            return modelErResponse;
        }else{
            // Without relations no table is created, because there would be no business columns.
            if(relationArray == null || relationArray.length <= 0){
                return modelErResponse;
            }
            tbName = initTabName(appNum);
            Map<String, Object> tableInfos = new HashMap<>(16);
            fillTableInfo(tableInfos, tbName, appNum, modelDy);
            List<Map<String, Object>> details = new ArrayList<>(16);
            // Column order in the definition is the primary key, then the nine common columns,
            // then one column per relation.
            initFid(details);

            //创建公共字段
            initTlCols(details);

            for(DynamicObject dy : relationArray){
                String number = dy.getString("number");
                String name = dy.getString("name");
                String dbType = setDbType(dy);
                Map<String, Object> detail = new HashMap<>(16);
                fillField(detail, number, name, dbType);
                details.add(detail);
            }
            tableInfos.put("details", details);
            DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
            dataModelMsErHelper.init(appNum, formId);
            EPDMDataResponse<Map<String, Object>> epdmDataResponse = dataModelMsErHelper.create(tableInfos);
            // A failed create returns a response with the create error message and no table name.
            if(epdmDataResponse.getCode() == 200 && epdmDataResponse.getData()!=null){
                Map<String, Object> resData = epdmDataResponse.getData();
                // The service's id for the new table becomes the data model id saved on the
                // business model.
                Long datamodelid = (Long) resData.get("id");
                HashMap<String, Object> params = new HashMap<>(16);
                params.put("model", datamodelid);
                params.put("link", "");
                // Runs on a shared pool and is not awaited, so its failures are only logged and
                // never affect the returned response.
                EpbsThreadPools.commonExecute(()->{
                    // 新建完成后执行逆向
                    try {
                        EPDMDataResponse<Map<String, Object>> iscReverseResponse = dataModelMsErHelper.iscReverse(params);
                        if(iscReverseResponse.getCode() != 200){
                            LOG.info("[iscReverse-ERROR]" + JSON.toJSONString(iscReverseResponse));
                        }
                    } catch (Exception e) {
                        LOG.info("[iscReverse-ERROR]" + JSON.toJSONString(params) + "[ex]" + e);
                    }
                });

                // Saving happens right after creation, whatever the outcome of the background
                // reverse call.
                doSaveToResponse(bizmodelId, datamodelid, modelCache, tbName, relationArray, modelErResponse);
                return modelErResponse;
            }
            // Also reached when the service returns code 200 with no data.
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_TB_ERROR.getDesc());
        }

        return modelErResponse;
    }

    /**
     * Defaults to the string type. Only relations whose type equals the NOTHING type use the
     * datatye code to pick a number or datetime column; an unrecognised code stays a string.
     */
    private static String setDbType(DynamicObject dy) {
        String dbType = BizModelErTypeEnum.STRING.getDateType();
        String type = dy.getString("type");
        if(type.equals(RelationTypeEnum.NOTHING.getType())){
            String datatye = dy.getString("datatye");
            if(BizModelErTypeEnum.NUMBER.getCode().equals(datatye)){
                dbType = BizModelErTypeEnum.NUMBER.getDateType();
            }else if(BizModelErTypeEnum.DATETIME.getCode().equals(datatye)){
                dbType = BizModelErTypeEnum.DATETIME.getDateType();
            }
        }
        return dbType;
    }

    /**
     * The 0L data model id from the existing-table path means the stored id is left alone. A blank
     * table name from saveDb becomes the table-creation error; otherwise the table name and the
     * list of refreshed columns are copied across.
     */
    private static void doSaveToResponse(long bizmodelId, Long datamodelid, EpbsModelCache modelCache, String tbName, DynamicObject[] relationArray, ModelErResponse modelErResponse) {
        ModelErResponse response = saveDb(bizmodelId, modelCache, tbName, datamodelid, relationArray);
        if(StringUtils.isBlank(response.getTableName())){
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_TB_ERROR.getDesc());
        }else{
            modelErResponse.setTableName(response.getTableName());
            modelErResponse.setRefreshCols(response.getRefreshCols());
        }
    }

    /**
     * Returns the caller's response, filled with the comma-joined relation numbers whose field
     * names were deleted earlier, or null when there are none.
     */
    @Nullable
    private static ModelErResponse checkHasDelCols(DynamicObject[] relationArray, List<String> hasDelListDb, ModelErResponse modelErResponse) {
        StringBuilder errorNumberBuffer;
        errorNumberBuffer = new StringBuilder();
        for (DynamicObject dy : relationArray) {
            String number = dy.getString("number");
            String dbnumber = "f" + number.toLowerCase(Locale.ENGLISH);
            if(hasDelListDb.contains(dbnumber)){
                errorNumberBuffer.append(number).append(",");
            }
        }
        String errorNumberCheck = errorNumberBuffer.toString();
        if (StringUtils.isNotBlank(errorNumberCheck)) {
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_HAS_DEL_COL_ERROR.getDesc());
            modelErResponse.setErrorNumbers(errorNumberCheck.substring(0, errorNumberCheck.length() - 1));
            return modelErResponse;
        }
        return null;
    }

    /**
     * Null or empty input is returned unchanged; otherwise, for example, "Abc" becomes "fabc".
     */
    public static String convertFieldName(String number) {
        if (StringUtils.isEmpty(number)) {
            return number;
        }
        return "f" + number.toLowerCase(Locale.ROOT);
    }

    /**
     * Builds one relation column entry for the add or create call, using the relation name for
     * content, display and remark.
     */
    private static void fillField(Map<String, Object> detail, String number, String name, String dbType) {
        detail.put("field", convertFieldName(number));
        detail.put("content", name);
        detail.put("datatype", dbType);
        // Only string columns get a length of 200.
        if(BizModelErTypeEnum.STRING.getDateType().equals(dbType)){
            detail.put("datalen", 200);
        }
        // Number columns are labelled "2"; string and datetime columns are labelled "1".
        if(BizModelErTypeEnum.NUMBER.getDateType().equals(dbType)){
            detail.put("label", "2");
        }else{
            detail.put("label", "1");
        }
        detail.put("showfield", name);
        detail.put("required", "N");
        detail.put("isprimary", "N");
        detail.put("type", CREATE_COL_OTHER_TYPE);
        detail.put("remark", name);
    }

    /**
     * Builds the table-level part of the create request; tbName is used as both the table's number
     * and its physical name.
     */
    private static void fillTableInfo(Map<String, Object> tableInfos, String tbName, String appNum, DynamicObject modelDy) {
        tableInfos.put("number", tbName );
        tableInfos.put("name", modelDy.getString("name"));
        tableInfos.put("table", tbName);
        tableInfos.put("type", ER_TYPE);
        tableInfos.put("catalog", TABLE_CATALOG);
        tableInfos.put("biz", appNum);
        // A localised remark naming the system, business model and relation model, each as name
        // plus number, taken from the queried model row.
        String remark = String.format(ResManager.loadKDString("体系：%1$s（%2$s）；业务模型：%3$s（%4$s）；关系模型：%5$s（%6$s）。",
                "BizModelErInitHelper_1", "epm-epbs-business", new Object[0]), modelDy.getString("model.name"),modelDy.getString("model.shownumber"),
                modelDy.getString("businessdomainid.name"), modelDy.getString("businessdomainid.number"),
                modelDy.getString("name"), modelDy.getString("number"));
        tableInfos.put("remark", remark);
        tableInfos.put("appid", appNum);
        tableInfos.put("expire", Integer.MAX_VALUE);//永真不过期
        tableInfos.put("security", 0);//都是0，现阶段默认表
        tableInfos.put("version", "V01");
        tableInfos.put("status", TABLE_STATUS);
    }

    /**
     * Builds a table name from at most three characters of the app number, the millisecond
     * timestamp and a random number from 100 to 999. For apps longer than three characters, three
     * timestamp digits are dropped; otherwise as many digits as the app has characters, so the
     * prefix and timestamp part always has the same length. For example, "abcd", "1234567890123"
     * and 456 give "t_abc_er_4567890123456".
     */
    private static String initTabName(String appNum) {
        Integer appLen = appNum.length();
        String timeStr = String.valueOf(System.currentTimeMillis());
        Random rand = null;
        try {
            rand = SecureRandom.getInstanceStrong();
        }catch (NoSuchAlgorithmException e){
            //usually will never happen
        }
        // If no strong random instance is available, the suffix stays 0 and the name ends in a
        // single digit.
        int randomNum = 0;
        if(rand != null){
            randomNum = rand.nextInt(900) +100;
        }

        String tbName;
        if(appLen > 3){
            tbName = String.format(TABLE_TMP,appNum.substring(0,3), timeStr.substring(3, timeStr.length()), randomNum);
        }else{
            tbName = String.format(TABLE_TMP, appNum, timeStr.substring(appLen, timeStr.length()), randomNum);
        }
        return tbName;
    }

    /**
     * Adds the nine common columns, all of which removeDefualt later excludes from column
     * comparisons.
     */
    private static void initTlCols(List<Map<String, Object>> details) {
        createComCols(details, BizModelErTypeEnum.LONG, ErTableColEnum.CREATOR.getCode(), ErTableColEnum.CREATOR.getDesc());
        createComCols(details, BizModelErTypeEnum.DATETIME, ErTableColEnum.CREATETIME.getCode(), ErTableColEnum.CREATETIME.getDesc());
        createComCols(details, BizModelErTypeEnum.LONG, ErTableColEnum.MODIFIER.getCode(), ErTableColEnum.MODIFIER.getDesc());
        createComCols(details, BizModelErTypeEnum.DATETIME, ErTableColEnum.MODIFYTIME.getCode(), ErTableColEnum.MODIFYTIME.getDesc());
        createComCols(details, BizModelErTypeEnum.STRING, ErTableColEnum.SOURCETYPE.getCode(), ErTableColEnum.SOURCETYPE.getDesc());
        createComCols(details, BizModelErTypeEnum.STRING, ErTableColEnum.SOURCESYSTEM.getCode(), ErTableColEnum.SOURCESYSTEM.getDesc());
        createComCols(details, BizModelErTypeEnum.STRING, ErTableColEnum.COLLECTTASK.getCode(), ErTableColEnum.COLLECTTASK.getDesc());
        createComCols(details, BizModelErTypeEnum.STRING, ErTableColEnum.BATCHNO.getCode(), ErTableColEnum.BATCHNO.getDesc());
        createComCols(details, BizModelErTypeEnum.DATETIME, ErTableColEnum.COLLECTTIME.getCode(), ErTableColEnum.COLLECTTIME.getDesc());
    }

    /**
     * Matches the id column and the nine common columns, so the comparison in initErBase never
     * treats them as added or removed.
     */
    private static boolean removeDefualt(String q) {
        return ErTableColEnum.ID.getCode().equals(q) || ErTableColEnum.CREATOR.getCode().equals(q)
                || ErTableColEnum.CREATETIME.getCode().equals(q) || ErTableColEnum.MODIFIER.getCode().equals(q)
                || ErTableColEnum.MODIFYTIME.getCode().equals(q) || ErTableColEnum.SOURCETYPE.getCode().equals(q)
                || ErTableColEnum.SOURCESYSTEM.getCode().equals(q) || ErTableColEnum.COLLECTTASK.getCode().equals(q)
                || ErTableColEnum.BATCHNO.getCode().equals(q) || ErTableColEnum.COLLECTTIME.getCode().equals(q);
    }

    /**
     * Common columns are labelled "3" and typed "IT", with no explicit length.
     */
    private static void createComCols(List<Map<String, Object>> details, BizModelErTypeEnum bizModelErTypeEnum, String field, String name) {
        Map<String, Object> fmodifierid = new HashMap<>(16);
        fmodifierid.put("field", field);
        fmodifierid.put("content", name);
        fmodifierid.put("datatype", bizModelErTypeEnum.getDateType());
        fmodifierid.put("label", "3");
        fmodifierid.put("showfields", name);
        fmodifierid.put("required", "N");
        fmodifierid.put("isprimary", "N");
        fmodifierid.put("type", "IT");
        fmodifierid.put("remark", name);
        details.add(fmodifierid);
    }

    /**
     * The only column marked as primary, a long of length 11.
     */
    private static void initFid(List<Map<String, Object>> details) {
        Map<String, Object> mainId = new HashMap<>(16);
        mainId.put("field", ErTableColEnum.ID.getCode());
        mainId.put("content", ErTableColEnum.ID.getDesc());
        mainId.put("datatype", BizModelErTypeEnum.LONG.getDateType());
        mainId.put("datalen", 11);
        mainId.put("label", "3");
        mainId.put("showfields", ErTableColEnum.ID.getDesc());
        mainId.put("required", "N");
        mainId.put("isprimary", "Y");
        mainId.put("type", "Other");
        mainId.put("remark", ErTableColEnum.ID.getDesc());
        details.add(mainId);
    }

    /**
     * Relations are marked enabled and saved even when the business model row cannot be loaded.
     * The table name in the result is blank if the row is missing or its save throws, and
     * doSaveToResponse turns that into an error.
     */
    private static ModelErResponse saveDb(long bizmodelId, EpbsModelCache modelCache, String tbName, Long datamodelid, DynamicObject[] relationArray) {
        ModelErResponse modelErResponse = new ModelErResponse();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizmodelId, modelCache.getMetaDataEntity("epbs_bizmodel"));
        for(DynamicObject object : relationArray){
            object.set("isenable", true);
            modelErResponse.getRefreshCols().add(object.getString("number"));
        }
        // Relation rows are saved before the business model row, so they stay saved even if the
        // later save fails.
        SaveServiceHelper.save(relationArray);
        if(dynamicObject != null){
            dynamicObject.set("cubenumber",tbName);
            dynamicObject.set("enable","1");
            // A 0L id comes from the existing-table path and leaves the stored data model id
            // unchanged.
            if(datamodelid != 0L){
                dynamicObject.set("datamodelid",datamodelid);
            }
            try{
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                modelErResponse.setTableName(tbName);
            }catch (Exception e){
                // The exception is discarded; the empty name is the only sign of failure.
                modelErResponse.setTableName("");
            }
        }else{
            modelErResponse.setTableName("");
        }
        return modelErResponse;
    }

}
