/*
 * Imports rows from a parsed file into a database table, following an import scheme; subclasses
 * supply the parser through resolveFile. The doImport that takes a file path loads the scheme
 * asynchronously and then runs two tasks at the same time: one parses the file and pushes rows
 * into a shared queue, and the other builds the field mappings and SQL and drains that queue in
 * batches. For each row the draining task checks uniqueness, converts types, checks the database
 * and queues batched inserts or updates. Progress is kept in one info object, which is republished
 * to an application cache under a key built from schemeId and logId. When both tasks end, the
 * outcome and the per-row failure messages are saved to the import log record.
 */
package kd.epm.epdm.business.importscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.common.constant.EPDMConstant;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.constant.EPMDBalanceConstant;
import kd.epm.epdm.common.constant.EPMDVoucherDescConstant;
import kd.epm.epdm.common.enums.DataModelFieldDataTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Instances carry per-import state: the queue, batch buffers, SQL text and counters. One instance
 * therefore serves a single import run.
 */
public abstract class EPDMAbstractImportService {

    private static final Log LOG = LogFactory.getLog(EPDMAbstractImportService.class);

    /**
     * Set once by buildSql before any row is checked. Columns are ordered as fieldList, then
     * candidate fields, then the primary key, matching each field's sqlIndex.
     */
    private String insertSql;

    /**
     * SET and WHERE placeholders follow the same sqlIndex order as the insert, so one parameter
     * array fits either statement.
     */
    private String updateSql;

    /**
     * Single-row lookup used by checkDBData. Its WHERE placeholders line up with the candidate
     * fields, or with the primary key when there are no candidate fields.
     */
    private String querySql;

    /**
     * Pending insert rows. checkDBData flushes them once more than 1000 are waiting, and doImport
     * flushes the rest at the end.
     */
    private final List<Object[]> insertParams = new ArrayList<>(16);

    /**
     * Pending update rows, flushed under the same rules as insertParams.
     */
    private final List<Object[]> updateParams = new ArrayList<>(16);

    private final Object schemeId;

    private final long logId;

    /**
     * Receives the info object on every progress change and drops it in clearCache.
     */
    private final IAppCache appCache;

    /**
     * Shared by the parsing thread and the importing thread. It holds the totals, the fail count,
     * the resolve and import flags and the stop flag.
     */
    private final EPDMImportInfo info = new EPDMImportInfo();

    /**
     * Unbounded hand-off between the parser (pull) and the importer (checkoutData), so offering a
     * row never blocks.
     */
    private final LinkedBlockingQueue<EPDMImportData> dataQueue = new LinkedBlockingQueue<>();

    /**
     * Maps a 1-based file row number to that row's failure messages. buildResult sorts it by row
     * number.
     */
    private final Map<Integer, Collection<String>> logDesc = new HashMap<>(16);

    /**
     * Must call consumerRow once for each sheet row, in order. Each row carries a 0-based row
     * index and a map from 0-based column to cell text.
     */
    public abstract void resolveFile(String filePath, String sheet, Consumer<EPDMImportData> consumerRow);

    /**
     * Runs on the import thread. It consumes what the parser queues until parsing ends, then
     * flushes the leftover batches.
     */
    public void doImport(EPDMImportFieldGroup fieldGroup, String importType) {

        // The first row drained is the header row, because pull only queues rows from the start
        // row onward, with the header first.
        List<EPDMImportData> dataList = new ArrayList<>();
        //先取一部分数据获取头信息
        while (checkoutData(dataList, 1) && dataList.isEmpty()) {
        }

        // Reached when parsing finished without queuing any row, for example when the file has
        // fewer rows than the configured start row.
        if (dataList.isEmpty()) {
            throw new EPDMImportException(ResManager.loadKDString("\u6587\u4ef6\u89e3\u6790\u9519\u8bef\uff0c\u8bfb\u53d6\u6587\u4ef6\u6570\u636e\u4e3a\u7a7a\u3002", "EPDMAbstractImportService_1", "epm-epbs-business", new Object[0]));
        }

        EPDMImportData headData = dataList.get(0);
        // Header cells are used only to name columns in conversion error messages.
        Map<Integer, String> data = headData.getData();

        List<EPDMImportField> allField = fieldGroup.getAllField();

        // Two separate trackers, so that primary key and candidate key duplicates are counted
        // independently across the whole file.
        UniqueCheck uniqueKeyCheck = new UniqueCheck();
        UniqueCheck uniqueCandidateCheck = new UniqueCheck();
        // Takes up to 1000 rows per round. The loop ends only after parsing has completed and the
        // queue is empty.
        while (checkoutData(dataList, 1000)) {

            for (EPDMImportData importData : dataList) {

                Map<Integer, String> map = importData.getData();

                // A LinkedHashSet keeps the messages in the order they arise and drops identical
                // repeats.
                Set<String> msg = new LinkedHashSet<>(map.size());

                // Indexed by sqlIndex, so the array layout matches the column order of the
                // generated SQL.
                String[] paramString = new String[allField.size()];

                //第一步，按字段取值（文件）
                for (EPDMImportField importField : allField) {
                    String valueStr = importField.getValue(map);
                    int sqlIndex = importField.getSqlIndex();
                    paramString[sqlIndex] = valueStr;
                }

                //第二步，唯一性校验：主键在候选键中或主键有映射时校验主键，主键不在候选键中时校验候选键
                if (fieldGroup.isPrKeyInCandidateFieldList() || fieldGroup.isPkInField()) {
                    String format = ResManager.loadKDString("\u4e3b\u952e\u4e0e\u7b2c%1$s\u884c\u76f8\u540c\uff0c\u5df2\u5ffd\u7565\u3002", "EPDMAbstractImportService_2", "epm-epbs-business", new Object[0]);
                    // The first row with a given key value is recorded, even if that row later
                    // fails. Each later row with the same value gets a message carrying the
                    // earlier 1-based row number.
                    uniqueKeyCheck.check(importData, msg, paramString, format, fieldGroup.getPkFieldList());
                }
                if (!fieldGroup.isPrKeyInCandidateFieldList() && !fieldGroup.getCandidateFieldList().isEmpty()) {
                    String format = ResManager.loadKDString("\u5019\u9009\u952e\u4e0e\u7b2c%1$s\u884c\u76f8\u540c\uff0c\u5df2\u5ffd\u7565\u3002", "EPDMAbstractImportService_3", "epm-epbs-business", new Object[0]);
                    uniqueCandidateCheck.check(importData, msg, paramString, format, fieldGroup.getCandidateFieldList());
                }

                //第三步，类型转换，转换为db对应类型
                Object[] param = new Object[allField.size()];
                for (EPDMImportField importField : allField) {
                    int sqlIndex = importField.getSqlIndex();
                    String valueStr = paramString[sqlIndex];
                    Object value = importField.conversionValue(valueStr);
                    // A null result from a non-null input means the conversion failed. A null
                    // input is a legitimately empty value.
                    if (valueStr != null && value == null) {
                        String field = importField.getField();
                        String colIndex = importField.getFieldColIndex();
                        // colIndex is 1-based while the header map is 0-based, so column 3 reads
                        // the caption at key 2.
                        String caption = data.get(importField.getColIndex() - 1);
                        msg.add(String.format(ResManager.loadKDString("\u65b9\u6848\u5217\u6620\u5c04%1$s\u5bf9\u5e94\u6587\u4ef6\u4e2d\u7b2c%2$s\u5217\uff08\u5217\u540d%3$s\uff09[\u503c%4$s]\u4e0e\u6570\u636e\u8868\u5b57\u6bb5\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u4fdd\u5b58\u3002",
                                "EPDMAbstractImportService_4", "epm-epbs-business", new Object[0]),
                                field, colIndex, caption, valueStr));
                    }
                    param[sqlIndex] = value;
                }

                //第四步，数据库校验
                if (msg.isEmpty()) {
                    // Only rows with no earlier message reach the database. A row that fails here
                    // is never queued for writing.
                    String checkDBData = checkDBData(fieldGroup, param, importType);
                    if (checkDBData != null) {
                        msg.add(checkDBData);
                    }
                }
                if (!msg.isEmpty()) {
                    // Row numbers are stored 1-based, as a user counts rows in the file.
                    logFail(importData.getRowIndex() + 1, msg);
                }

            }
        }
        //处理剩余
        doUpdate(!updateParams.isEmpty());
        doInsert(!insertParams.isEmpty());

    }

    /**
     * Looks up the row's key in the table and, depending on importType, queues the parameter array
     * as an update or an insert, or returns a localized error. A null return means the row was
     * accepted. Any importType other than the three handled values queues nothing and still
     * returns null.
     */
    private String checkDBData(EPDMImportFieldGroup fieldGroup, Object[] param, String importType) {

        List<EPDMImportField> candidateFieldList = fieldGroup.getCandidateFieldList();
        List<EPDMImportField> pkFieldList = fieldGroup.getPkFieldList();
        // Candidate fields take priority as the lookup key. This matches the WHERE clause that
        // buildSql emits for querySql.
        List<EPDMImportField> qfFieldList = candidateFieldList.isEmpty() ? pkFieldList : candidateFieldList;
        Object[] queryParam = new Object[qfFieldList.size()];
        for (int i = 0; i < qfFieldList.size(); i++) {
            EPDMImportField importField = qfFieldList.get(i);
            queryParam[i] = param[importField.getSqlIndex()];
        }
        boolean pkInField = fieldGroup.isPkInField();

        try (DataSet rows = DB.queryDataSet(querySql, EPDMConstant.DB_ROUTE, querySql, queryParam)) {

            if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE.getNumber().equals(importType)) { //覆盖已存在的数据，如果不存在，不导入
                if (!rows.hasNext()) {
                    return ResManager.loadKDString("\u4e0d\u5b58\u5728\u6ee1\u8db3\u5019\u9009\u952e\u7684\u6570\u636e\uff0c\u8986\u76d6\u5931\u8d25\u3002",
                            "EPDMAbstractImportService_6", "epm-epbs-business", new Object[0]);
                }
                //检查主键字段是否一致
                Row row = rows.next();
                for (EPDMImportField importField : pkFieldList) {
                    String field = importField.getField();
                    int sqlIndex = importField.getSqlIndex();
                    Object oldKey = param[sqlIndex];
                    Object newKey = row.get(field);
                    // When the file does not map the primary key, the row carries a freshly
                    // generated id. It is replaced by the stored key, so the update's WHERE clause
                    // hits the existing row.
                    if (!pkInField) {
                        param[sqlIndex] = newKey;
                        continue;
                    }
                    // Compared as strings, so a stored Long 42 and a file value "42" count as
                    // equal.
                    if (!String.valueOf(oldKey).equals(String.valueOf(newKey))) {
                        return String.format(ResManager.loadKDString("\u901a\u8fc7\u5019\u9009\u952e\u5728\u6570\u636e\u8868\u4e2d\u67e5\u5f97\u7684\u6570\u636e%1$s\uff0c\u4e0e\u4e3b\u952e%2$s\u5728\u6587\u4ef6\u4e2d\u6620\u5c04\u7684\u7b2c%3$s\u5217\u503c\u3010%4$s\u3011\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u4fdd\u5b58\u3002",
                                "EPDMAbstractImportService_5", "epm-epbs-business", new Object[0]), newKey, field,
                                importField.getFieldColIndex(), oldKey);
                    }
                }
                // Mutates the caller's array in place. The update reuses the same sqlIndex layout
                // as the insert.
                updateParams.add(param);
            } else if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE_NEW.getNumber().equals(importType)) { //覆盖或新增数据

                if (rows.hasNext()) {   //如果存在，覆盖
                    Row row = rows.next();
                    //检查主键字段是否一致
                    for (EPDMImportField importField : pkFieldList) {
                        String field = importField.getField();
                        int sqlIndex = importField.getSqlIndex();
                        Object oldKey = param[sqlIndex];
                        Object newKey = row.get(field);
                        if (!pkInField) {
                            param[sqlIndex] = newKey;
                            continue;
                        }
                        if (!String.valueOf(oldKey).equals(String.valueOf(newKey))) {
                            return String.format(ResManager.loadKDString("\u901a\u8fc7\u5019\u9009\u952e\u5728\u6570\u636e\u8868\u4e2d\u67e5\u5f97\u7684\u6570\u636e%1$s\uff0c\u4e0e\u4e3b\u952e%2$s\u5728\u6587\u4ef6\u4e2d\u6620\u5c04\u7684\u7b2c%3$s\u5217\u503c\u3010%4$s\u3011\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u4fdd\u5b58\u3002",
                                    "EPDMAbstractImportService_5", "epm-epbs-business", new Object[0]), newKey, field,
                                    importField.getFieldColIndex(), oldKey);
                        }
                    }
                    // Same key reconciliation as the override-only branch; the difference is that
                    // a missing row falls through to insert.
                    updateParams.add(param);
                } else {  //否则新增
                    insertParams.add(param);
                }

            } else if (EPDMImportLogConstant.ImportTypeEnum.NEW_ADD.getNumber().equals(importType)) {  //新增不存在的

                // Insert-only mode rejects any row whose key already exists in the table.
                if (rows.hasNext()) {
                    return ResManager.loadKDString("\u5b58\u5728\u6ee1\u8db3\u5019\u9009\u952e\u7684\u6570\u636e\uff0c\u65b0\u589e\u5931\u8d25\u3002",
                            "EPDMAbstractImportService_7", "epm-epbs-business", new Object[0]);
                }
                insertParams.add(param);
            }
        }
        // Flushes at the 1001st pending row of a kind, keeping each database batch bounded.
        doUpdate(updateParams.size() > 1000);
        doInsert(insertParams.size() > 1000);
        return null;
    }


    /**
     * Runs updateSql once per pending array and then empties the buffer. With a false flag it does
     * nothing.
     */
    private void doUpdate(boolean isSave) {
        if (isSave) {
            DB.executeBatch(EPDMConstant.DB_ROUTE, updateSql, updateParams);
            updateParams.clear();
        }
    }

    /**
     * Insert counterpart of doUpdate, following the same flag and clear rules.
     */
    private void doInsert(boolean isSave) {
        if (isSave) {
            DB.executeBatch(EPDMConstant.DB_ROUTE, insertSql, insertParams);
            insertParams.clear();
        }
    }

    /**
     * For example, schemeId 5 and logId "9" give "IMPT_SUSPEND_5_9". cacheInfo and clearCache both
     * derive the key here.
     */
    public static String getSuspendKey(Object schemeId, String logId) {
        return "IMPT_SUSPEND_" + schemeId + "_" + logId;
    }

    protected EPDMAbstractImportService(IAppCache appCache, Object schemeId, long logId) {
        this.appCache = appCache;
        this.schemeId = schemeId;
        this.logId = logId;
    }

    /**
     * Returns as soon as the tasks are scheduled. Callers follow progress through the cached info
     * object under getSuspendKey.
     */
    public void doImport(String filePath, String importType) {
        //第一步，先查询方案配置
        EpbsFuture<DynamicObject> queryConfigFuture = EpbsFuture.supplyAsync(() -> EPDMImportSchemeHelper.queryConfigById(schemeId));
        queryConfigFuture.exceptionally(ex -> {
            LOG.error(ex.getMessage(), ex);
            try {
                afterException(ex);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            info.setHasException(true);
            importComplete();
            clearCache();
            return null;
        });
        EpbsFuture<Void> resolveFuture = queryConfigFuture.thenAcceptAsync(schemeObject -> {
            String sheet = schemeObject.getString("sheet");
            int startRowIndex = schemeObject.getInt("startrow");
            // startrow counts from 1 and marks the header row. With startrow 2, row index 1 is the
            // header, which gets dataIndex -1 and is not counted. Row index 2 gets dataIndex 0.
            int startRowFromZero = startRowIndex - 1;
            Consumer<EPDMImportData> consumerRow = rowData -> {
                // validateDbField sets this flag, so the parser keeps reading but rows are neither
                // counted nor queued.
                if (info.isStopResolve()) {
                    return;
                }
                //表头行不计入总数
                if (rowData.getRowIndex() > startRowFromZero) {
                    info.setTotal(info.getTotal() + 1);
                }
                if (rowData.getRowIndex() >= startRowFromZero) {
                    rowData.setDataIndex(rowData.getRowIndex() - startRowFromZero - 1);
                    // Every queued row is offered before setResolveComplete runs, and checkoutData
                    // depends on that order.
                    pull(rowData);
                }
            };
            resolveFile(filePath, sheet, consumerRow);
            // Marks the end of data for checkoutData. It is set only after resolveFile has
            // returned.
            info.setResolveComplete(true);
        });
        resolveFuture.exceptionally(ex -> {
            LOG.error(ex.getMessage(), ex);
            try {
                afterException(ex);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            // Ends the import thread's wait in checkoutData, as a finished parse does.
            info.setResolveComplete(true);
            info.setHasException(true);
            importComplete();
            clearCache();
            return null;
        });

        // Runs in parallel with the parser on the same scheme object, consuming its rows through
        // checkoutData.
        EpbsFuture<Void> importFuture = queryConfigFuture.thenAcceptAsync(schemeObject -> {
            EPDMImportFieldGroup config = buildImportConfig(schemeObject);
            doImport(config, importType);
            // On success only the importComplete flag is set here. The cache entry is cleared by
            // the completion step below.
            importComplete();
        });
        importFuture.exceptionally(ex -> {
            LOG.error(ex.getMessage(), ex);
            try {
                afterException(ex);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            info.setHasException(true);
            importComplete();
            clearCache();
            return null;
        });
        // Runs once both the parsing task and the import task have finished. It writes the final
        // status and the row-level messages to the log record.
        EpbsFuture.allOf(resolveFuture, importFuture).thenRun(() -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logId, "epdm_importlog");
            EPDMImportLogConstant.ProcessEnum processEnum;

            //没有数据或没有成功的数据时为失败
            if (info.getTotal() == 0 || info.getTotal() - info.getFail() == 0) {
                processEnum = EPDMImportLogConstant.ProcessEnum.FAIL;
            } else {
                processEnum = info.getFail() == 0 ? EPDMImportLogConstant.ProcessEnum.SUCCESS : EPDMImportLogConstant.ProcessEnum.PARTIAL_SUCCESS;
            }

            dynamicObject.set("process", processEnum.getNumber());
            String result = buildResult();
            dynamicObject.set("desclog", result);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            clearCache();
        });

        // Publishes the initial, still-empty info right after scheduling, so the key exists before
        // any progress arrives.
        cacheInfo();
    }

    /**
     * Blocks the calling thread for five seconds before removing the entry. During that window the
     * final info stays readable from the cache.
     */
    private void clearCache() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
        appCache.remove(getSuspendKey(schemeId, String.valueOf(logId)));
    }

    //构建导入配置
    private EPDMImportFieldGroup buildImportConfig(DynamicObject schemeObject) {
        // Only the first attachment's type is used, and it decides how parseIntCol reads column
        // labels.
        DynamicObjectCollection collection = schemeObject.getDynamicObjectCollection("attachment");
        DynamicObject dynamicObject = collection.get(0);
        DynamicObject att = dynamicObject.getDynamicObject("fbasedataid");
        String type = att.getString("type");
        DynamicObject dataModel = schemeObject.getDynamicObject("datamodel");
        String number = dataModel.getString("number");
        // The table name is the part of the model number before any '@', so "t_x@abc" gives "t_x".
        String table = number.split("@")[0];
        long id = dataModel.getLong("id");
        Map<String, Supplier<String>> otherField = DEFAULT_FIELD.getOrDefault(id, Collections.emptyMap());
        Map<String, DataModelFieldDataTypeEnum> fieldDataTypeMap = EPDMImportSchemeHelper.queryFieldDataTypeMap(id);
        DynamicObjectCollection mappingColl = schemeObject.getDynamicObjectCollection("entryentity");
        // Keys are upper-cased field names. Collectors.toMap throws an IllegalStateException if
        // two mappings differ only by case.
        Map<String, DynamicObject> fieldDyMap = mappingColl.stream()
                .collect(Collectors.toMap(dy -> dy.getString("fieldname").toUpperCase(Locale.ROOT), dy -> dy));

        List<String> candidateKeys = new ArrayList<>(4);

        List<String> primaryKeys = DB.getPrimaryKeys(EPDMConstant.DB_ROUTE, table);
        List<String> columnNames = DB.getColumnNames(EPDMConstant.DB_ROUTE, table);
        // Only the first primary key column is handled. A table without one yields "", and its
        // removals then match nothing.
        String primaryKey = primaryKeys.isEmpty() ? "" : primaryKeys.get(0);
        otherField.remove(primaryKey);
        String keyUpperName = primaryKey.toUpperCase(Locale.ROOT);
        DynamicObject pkDy = fieldDyMap.remove(keyUpperName);

        List<FieldInfo> fieldInfo = DB.getFieldInfo(EPDMConstant.DB_ROUTE, table);
        Map<String, FieldInfo> fieldInfoMap = fieldInfo.stream()
                .collect(Collectors.toMap(info -> info.getFieldName().toUpperCase(Locale.ROOT), info -> info));

        // One counter runs across all three sections, in this order: mapped fields, then default
        // fields, then candidate fields, then the key. This order fixes each value's position in
        // the parameter arrays and in the SQL.
        int sqlIndex = 0;
        EPDMImportFieldGroup fieldGroup = new EPDMImportFieldGroup();

        //构建对应字段
        for (Map.Entry<String, DynamicObject> dynamicEntry : fieldDyMap.entrySet()) {
            String fieldName = dynamicEntry.getKey();
            DynamicObject dy = dynamicEntry.getValue();

            //候选键
            if (dy.getBoolean("iscandidatekey")) {
                candidateKeys.add(fieldName);
                continue;
            }

            String fieldUpperName = fieldName.toUpperCase(Locale.ROOT);
            String startCol = dy.getString("colname");
            int colIndex = StringUtils.isEmpty(startCol) ? -1 : EPDMImportSchemeHelper.parseIntCol(startCol, type);
            String staticValue = dy.getString("value");
            String dfValue = dy.getString("defaultvalue");
            // A mapping with no column, no fixed value and no default has no source, so it gets no
            // column in the SQL.
            if (StringUtils.isEmpty(startCol) && StringUtils.isEmpty(staticValue) && StringUtils.isEmpty(dfValue)) {
                continue;
            }
            EPDMImportField importField = new EPDMImportField();
            importField.setField(dy.getString("fieldname"));
            importField.setSqlIndex(sqlIndex++);
            importField.setFieldColIndex(startCol);
            importField.setColIndex(colIndex);
            // Column-mapped fields read the cell (1-based column, 0-based map) and fall back to
            // the default only when the cell is absent. An empty cell string is kept. Unmapped
            // fields use the fixed value, or the default if the fixed value is empty.
            importField.setDfValue(map -> {
                if (colIndex > -1) {
                    return Optional.ofNullable(map.get(colIndex - 1)).orElseGet(() -> dfValue);
                }
                return StringUtils.isEmpty(staticValue) ? dfValue : staticValue;
            });
            // Both arguments may be null when the column or the model type is unknown. How they
            // are used is left to EPDMImportSchemeHelper.
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(fieldInfoMap.get(fieldUpperName), fieldDataTypeMap.get(fieldUpperName)));

            fieldGroup.addFieldList(importField);
        }

        //默认字段
        for (Map.Entry<String, Supplier<String>> entry : otherField.entrySet()) {
            String fieldName = entry.getKey();
            Supplier<String> supplier = entry.getValue();
            String fieldUpperName = fieldName.toUpperCase(Locale.ROOT);
            // A system column mapped by the scheme is written once, with the mapped value.
            if (candidateKeys.contains(fieldUpperName)
                    || fieldGroup.getFieldList().stream().anyMatch(f -> fieldName.equalsIgnoreCase(f.getField()))) {
                continue;
            }

            EPDMImportField importField = new EPDMImportField();
            importField.setField(fieldName);
            importField.setSqlIndex(sqlIndex++);
            importField.setFieldColIndex("");
            importField.setColIndex(-1);
            // Each supplier runs once per row, so time-based defaults such as FCOLLECTTIME are
            // stamped per row.
            importField.setDfValue(map -> supplier.get());
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(fieldInfoMap.get(fieldUpperName), fieldDataTypeMap.get(fieldUpperName)));
            fieldGroup.addFieldList(importField);
        }

        //主键候选配置
        fieldDyMap.put(primaryKey, pkDy);

        // When the primary key itself is flagged as a candidate key, the other candidate keys
        // become ordinary fields, and uniqueness and lookup use the primary key.
        Optional.ofNullable(pkDy).filter(dy -> dy.getBoolean("iscandidatekey")).ifPresent(dy -> fieldGroup.setPrKeyInCandidateFieldList(true));

        //添加候选键字段
        for (String fieldName : candidateKeys) {
            // Both candidateKeys and the map keys are upper-case, so this lookup always finds the
            // deferred mapping.
            DynamicObject dy = fieldDyMap.get(fieldName);
            String fieldUpperName = fieldName.toUpperCase(Locale.ROOT);

            String startCol = dy.getString("colname");
            int colIndex = StringUtils.isEmpty(startCol) ? -1 : EPDMImportSchemeHelper.parseIntCol(startCol, type);
            String staticValue = dy.getString("value");
            String dfValue = dy.getString("defaultvalue");

            EPDMImportField importField = new EPDMImportField();
            importField.setField(dy.getString("fieldname"));
            importField.setSqlIndex(sqlIndex++);
            importField.setFieldColIndex(startCol);
            importField.setColIndex(colIndex);
            importField.setDfValue(map -> {
                if (colIndex > -1) {
                    return Optional.ofNullable(map.get(colIndex - 1)).orElseGet(() -> dfValue);
                }
                return StringUtils.isEmpty(staticValue) ? dfValue : staticValue;
            });
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(fieldInfoMap.get(fieldUpperName), fieldDataTypeMap.get(fieldUpperName)));

            if (fieldGroup.isPrKeyInCandidateFieldList()) {
                fieldGroup.addFieldList(importField);
            } else {
                fieldGroup.addCandidateFieldList(importField);
            }
        }


        //添加主键字段
        if (StringUtils.isNotEmpty(primaryKey)) {
            FieldInfo pkInfo = fieldInfoMap.get(keyUpperName);
            DataModelFieldDataTypeEnum dataTypeEnum = fieldDataTypeMap.get(keyUpperName);
            // Because && binds tighter than ||, LONG is forced only for a non-VARCHAR model type,
            // or for no model type with a non-VARCHAR column. A VARCHAR column with no model type
            // keeps a null type.
            if (dataTypeEnum != null && dataTypeEnum != DataModelFieldDataTypeEnum.VARCHAR
                    || dataTypeEnum == null && !"VARCHAR".equalsIgnoreCase(pkInfo.getDataType())) {
                dataTypeEnum = DataModelFieldDataTypeEnum.LONG;
            }

            String startCol = "";
            String field = pkInfo.getFieldName();

            if (null != pkDy) {
                startCol = pkDy.getString("colname");
                field = pkDy.getString("fieldname");
            }
            int colIndex = StringUtils.isEmpty(startCol) ? -1 : EPDMImportSchemeHelper.parseIntCol(startCol, type);
            // The key counts as coming from the file only when a column is mapped. A fixed value
            // or default does not count. This flag drives both uniqueness checking and key
            // reconciliation.
            fieldGroup.setPkInField(!StringUtils.isEmpty(startCol));
            //文件中无主键值时生成id
            Supplier<String> dfValue = dataTypeEnum == DataModelFieldDataTypeEnum.VARCHAR ?
                    () -> DB.genStringId(table) : () -> String.valueOf(DB.genGlobalLongId());

            EPDMImportField importField = new EPDMImportField();
            importField.setField(field);
            importField.setSqlIndex(sqlIndex);
            importField.setFieldColIndex(startCol);
            importField.setColIndex(colIndex);
            // A missing key cell gets a new generated id for each row. A string id is generated
            // only when the type is exactly VARCHAR.
            importField.setDfValue(map -> (colIndex > -1) ?
                    Optional.ofNullable(map.get(colIndex - 1)).orElseGet(dfValue::get) : dfValue.get());
            // The key is converted with its own FieldInfo and the adjusted type, not with the
            // model type map.
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(pkInfo, dataTypeEnum));

            fieldGroup.addPkFieldList(importField);
        }
        // Runs before buildSql, so an unknown column aborts the import before any SQL is built or
        // any row is written.
        validateDbField(fieldGroup, columnNames);
        buildSql(table, fieldGroup);
        return fieldGroup;

    }

    /**
     * Compares every configured field name, case-insensitively, against the table's real columns.
     * The first name that is not found stops parsing, resets the total to zero and throws. Fields
     * with empty names are not checked.
     */
    private void validateDbField(EPDMImportFieldGroup fieldGroup, List<String> columnNames) {
        List<EPDMImportField> fields = new ArrayList<>(16);
        fields.addAll(fieldGroup.getPkFieldList());
        fields.addAll(fieldGroup.getCandidateFieldList());
        fields.addAll(fieldGroup.getFieldList());
        Set<String> cNames = columnNames.stream().map(e -> e.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
        for (EPDMImportField field : fields) {
            if (StringUtils.isNotEmpty(field.getField())
                    && !cNames.contains(field.getField().toLowerCase(Locale.ENGLISH))) {
                info.setStopResolve(true);
                info.setTotal(0);
                throw new EPDMImportException(String.format(ResManager.loadKDString("\u5b57\u6bb5[%s]\u4e0d\u5b58\u5728\u6570\u636e\u5e93\u4e2d\uff0c\u5168\u90e8\u5931\u8d25\u3002",
                        "EPDMAbstractImportService_12", "epm-epbs-business", new Object[0]), field.getField()));
            }
        }
    }

    /**
     * For example, fields A and B, candidate C and key ID give "insert into
     * t(A,B,C,ID)values(?,?,?,?)", "update t set A=?,B=?,C=? where ID=?" and "SELECT top 1 ID FROM
     * t WHERE C=?".
     */
    private void buildSql(String table, EPDMImportFieldGroup fieldGroup) {
        List<EPDMImportField> pkFieldList = fieldGroup.getPkFieldList();
        List<EPDMImportField> candidateFieldList = fieldGroup.getCandidateFieldList();
        List<EPDMImportField> fieldList = fieldGroup.getFieldList();
        StringJoiner fieldName = new StringJoiner(",");
        StringJoiner questionMark = new StringJoiner(",");
        StringJoiner updateSetCause = new StringJoiner(",");
        for (EPDMImportField importField : fieldList) {
            String field = importField.getField();
            fieldName.add(field);
            questionMark.add("?");
            updateSetCause.add(field + "=" + "?");
        }
        StringJoiner updateWhereCause = new StringJoiner(" and ");
        StringJoiner selectWhereCause = new StringJoiner(" and ");
        StringJoiner selectField = new StringJoiner(",");

        for (EPDMImportField importField : candidateFieldList) {
            String field = importField.getField();
            fieldName.add(field);
            questionMark.add("?");
            // Without a primary key, candidate fields identify the row for updates. With a key
            // they are overwritten like ordinary fields.
            if (pkFieldList.isEmpty()) {
                updateWhereCause.add(field + "=" + "?");
                selectField.add(field);
            } else {
                updateSetCause.add(field + "=" + "?");
            }
            selectWhereCause.add(field + "=" + "?");
        }
        for (EPDMImportField importField : pkFieldList) {
            String field = importField.getField();
            fieldName.add(field);
            questionMark.add("?");
            updateWhereCause.add(field + "=" + "?");
            // With no candidate keys the lookup is by primary key, as checkDBData passes it.
            if (fieldGroup.isPrKeyInCandidateFieldList() || candidateFieldList.isEmpty()) {
                selectWhereCause.add(field + "=" + "?");
            }
            selectField.add(field);
        }
        insertSql = "insert into " + table + "(" + fieldName + ")" + "values(" + questionMark + ")";
        updateSql = "update " + table + " set " + updateSetCause + " where " + updateWhereCause;
        querySql = "SELECT top 1 " + selectField + " FROM " + table + " WHERE " + selectWhereCause;
    }

    /**
     * Marks the log record as failed and stores the error text. For an EPDMImportException wrapped
     * as the cause, only its message is stored. Text longer than 2000 characters is cut to 1900
     * plus "...".
     */
    private void afterException(Throwable ex) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logId, "epdm_importlog");
        dynamicObject.set("process", EPDMImportLogConstant.ProcessEnum.FAIL.getNumber());
        String stack = ThrowableHelper.toString(ex);
        if (null != ex.getCause() && ex.getCause() instanceof EPDMImportException) {
            stack = ex.getCause().getMessage();
        }
        dynamicObject.set("desclog", stack.length() > 2000 ? stack.substring(0, 1900) + "..." : stack);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    /**
     * Each call adds one to the fail count. A repeated row number overwrites the earlier messages
     * but is still counted again.
     */
    public void logFail(int rowIndex, Collection<String> msg) {
        info.setFail(info.getFail() + 1);
        logDesc.put(rowIndex, msg);
        cacheInfo();
    }

    /**
     * Spins on the queue without blocking until it drains something or parsing is over. It returns
     * true while more rows may arrive. The completion flag is read before the queue is checked,
     * and every row is queued before the flag is set, so a true flag with an empty queue means
     * nothing is left.
     */
    public boolean checkoutData(Collection<EPDMImportData> collection, int batch) {
        collection.clear();
        boolean resolveComplete = false;
        while (collection.isEmpty() && !resolveComplete) {
            resolveComplete = info.isResolveComplete() && dataQueue.isEmpty();
            // Moves at most batch rows. With 2500 waiting and a batch of 1000, this call takes
            // 1000.
            dataQueue.drainTo(collection, batch);
        }
        int importRow = info.getImportRow();
        info.setImportRow(importRow + collection.size());
        cacheInfo();
        return !resolveComplete;
    }

    private void pull(EPDMImportData importData) {
        dataQueue.offer(importData);
        // Resolve progress mirrors the counted total, so it excludes the header row.
        info.setResolveRow(info.getTotal());
        cacheInfo();
    }


    //构建结果，最大字数2000
    private String buildResult() {
        // HashMap keys are unordered, so the row numbers are sorted so the messages read top to
        // bottom.
        List<Integer> rows = Lists.newArrayList(logDesc.keySet());
        rows.sort(Comparator.comparingInt(a -> a));
        StringJoiner joiner = new StringJoiner("\n");
        int total = info.getTotal();
        int fail = info.getFail();
        if (fail == 0) {
            joiner.add(String.format(ResManager.loadKDString("\u5171%1$s\u6761\u6570\u636e\uff0c\u5168\u90e8\u5bfc\u5165\u6210\u529f\u3002",
                    "EPDMAbstractImportService_8", "epm-epbs-business", new Object[0]), total));
        } else {
            joiner.add(String.format(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f%1$s\u6761\u6570\u636e\uff0c\u5931\u8d25%2$s\u6570\u636e\u3002",
                    "EPDMAbstractImportService_9", "epm-epbs-business", new Object[0]), total - fail, fail));
        }
        // One line per failed row, with that row's messages joined by ";".
        for (Integer row : rows) {
            joiner.add(String.format(ResManager.loadKDString("\u7b2c%1$s\u884c  %2$s",
                    "EPDMAbstractImportService_10", "epm-epbs-business", new Object[0]), row, String.join(";", logDesc.get(row))));
        }
        String result = joiner.toString();
        // Same cap as afterException: more than 2000 characters becomes the first 1900 plus "...".
        return result.length() > 2000 ? result.substring(0, 1900) + "..." : result;
    }

    private void importComplete() {
        info.setImportComplete(true);
        cacheInfo();
    }

    /**
     * The same mutable info instance is put each time, so the cache always holds the latest
     * counters.
     */
    private void cacheInfo() {
        appCache.put(getSuspendKey(schemeId, String.valueOf(logId)), info);
    }

    /**
     * Maps a preset data model id to system columns and their per-row value suppliers.
     * buildImportConfig adds these columns unless the scheme already maps them.
     */
    public static final Map<Long, Map<String, Supplier<String>>> DEFAULT_FIELD = new HashMap<>();

    static {
        // FastDateFormat is immutable and usable across threads, so one instance is shared by all
        // suppliers.
        FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        Map<String, Supplier<String>> balanceMap = new HashMap<>();
        DEFAULT_FIELD.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), balanceMap);
        balanceMap.put("FSOURCETYPE", EPMDBalanceConstant.SourceType.C::getCode);
        balanceMap.put("FCOLLECTTASK", () -> "");
        balanceMap.put("FBATCHNO", () -> "");
        balanceMap.put("FCOLLECTTIME", () -> df.format(TimeServiceHelper.now()));


        Map<String, Supplier<String>> voucherMap = new HashMap<>();
        DEFAULT_FIELD.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), voucherMap);
        voucherMap.put("FSOURCETYPE", EPMDVoucherDescConstant.SourcesType.C::getCode);
        voucherMap.put("FCOLLECTTASK", () -> "");
        voucherMap.put("FBATCHNO", () -> "");
        voucherMap.put("FCOLLECTORID", () -> "0");
        voucherMap.put("FCOLLECTTIME", () -> df.format(TimeServiceHelper.now()));
        // Read when the supplier runs, from the request context of the import thread.
        voucherMap.put("FMODIFIERID", () -> String.valueOf(RequestContext.get().getCurrUserId()));
        voucherMap.put("FMODIFYTIME", () -> df.format(TimeServiceHelper.now()));
    }


    /**
     * Detects repeated key values within a single file, keyed by the joined string values of the
     * given fields.
     */
    static class UniqueCheck {

        /**
         * Maps a joined key to the 1-based row number where it first appeared.
         */
        private final Map<String, Integer> uniqueStrColMap = new HashMap<>();

        /**
         * Joins the field values with "@", so "A" and "1" become "A@1", and a null value joins as
         * "null". A new key is recorded. A key already seen adds one message, formatted with the
         * first row's number.
         */
        public void check(EPDMImportData importData, Set<String> msg, String[] paramString, String format, List<EPDMImportField> fieldList) {
            String uniqueStr = fieldList.stream()
                    .map(EPDMImportField::getSqlIndex)
                    .map(sqlIndex -> paramString[sqlIndex])
                    .collect(Collectors.joining("@"));
            Integer integer = uniqueStrColMap.get(uniqueStr);
            if (integer != null) {
                msg.add(String.format(format, integer));
            } else {
                uniqueStrColMap.put(uniqueStr, importData.getRowIndex() + 1);
            }
        }
    }
}
