/*
 * Imports an Excel workbook of base-data rows into the epbs_basedata entity and reports per-row
 * failures. execute first checks that the last sheet names a base-data object that matches the
 * model and that every other sheet's header matches its fields. It then splits the data rows into
 * blocks of INTERVAL rows and runs each block on the shared thread pool. Each block builds one new
 * record per row in createDataSet, then filterData drops or merges rows against stored data, and
 * the block saves what is left. All blocks share a set of seen key and sourceid values so
 * duplicates are caught across the whole workbook, plus a row-keyed failure map that becomes the
 * result.
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.EncryptUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stateless apart from the static lock; every method is static and all import state is passed in
 * as arguments.
 */
public class BaseDataImportDivisionService {
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataImportDivisionService.class);
    /**
     * Rows per block. It is both the worker task size and the number of ids reserved per block, so
     * a block can never need more ids than it holds.
     */
    private static final Integer INTERVAL = 6000;
    /**
     * Shared by every block thread; it wraps the cell reading and key checks in createDataSet.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Blocks until every block task has finished. The result's fail JSON maps a 1-based global row
     * number to its message, and successCount is the processed total minus the failures.
     */
    public static DivisionBaseDataResult execute(DivisionBaseDataInput divisionResetInput,
                                                 Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) {
        long start = System.currentTimeMillis();
        // 设置工作簿
        ManageImportHelper.setBook(divisionResetInput.getUrl(), divisionResetInput);

        // Filled by ManageHelper.getCountData. The code reads each entry as the running row total
        // at the end of that sheet, so the previous entry is where a sheet starts.
        CopyOnWriteArrayList<Integer> sheetList = new CopyOnWriteArrayList<>();
        // Holds primary-key values and sourceid strings from all blocks, so a repeat in any sheet
        // or block fails.
        CopyOnWriteArraySet<String> pkSet = new CopyOnWriteArraySet<>();
        Map<Integer, String> failMap = new ConcurrentHashMap<>(12);
        ModelEntryGrid modelEntryGrid = divisionResetInput.getModelEntryGrid();
        Workbook workBook = divisionResetInput.getWorkBook();
        DivisionBaseDataResult result = new DivisionBaseDataResult();
        int numberOfSheets = workBook.getNumberOfSheets();
        // A data sheet plus the trailing entity-info sheet are both required.
        if (numberOfSheets < 2){
            throw new KDBizException(
                    ResManager.loadKDString("基础资料数据与模版不匹配，请检查。","BaseDataImportDivisionService_1",
                            "epm-epbs-business", new Object[0])
            );
        }
        //1.判断是否有基础资料实体，并且判断选择的基础资料实体是否存在
        //默认读取最后一个sheet为基础资料实体信息
        Sheet lastSheet = workBook.getSheetAt(numberOfSheets - 1);
        judgeBaseDataObject(lastSheet,modelEntryGrid);
        //2.判断标题栏是否和基础资料匹配
        judgeBaseDataHead(workBook,modelEntryGrid);

        // Counts only data rows; the header rows are not part of it.
        int totalNumber = ManageHelper.getCountData(workBook,sheetList);
        int count = 1;
        if (totalNumber > INTERVAL) {
            // Ceiling division, e.g. 13000 rows gives 13000/6000 = 2 with remainder 1000, so 3
            // blocks; 6000 or fewer rows, including none, stay at one block.
            count = totalNumber % INTERVAL > 0 ? (totalNumber / INTERVAL + 1) : totalNumber / INTERVAL;
        }

        // The latch is sized to the task count and each task counts down in its finally block, so
        // await returns even when a task throws; a failed block is logged and its rows are put in
        // failMap.
        CountDownLatch latch = new CountDownLatch(count);
        ModelCustomSelectField customSelectFieldModel = ManageHelper.getCustomSelectFieldModel(modelEntryGrid.getObjectId().toString(),
                modelEntryGrid.getName());
        // The share reported in the single progress message sent after all blocks finish.
        Double moduleTaskIns = allModuleTaskIns / count;
        // Incremented for every row reached, including rows that later fail, so it can serve as
        // the processed total.
        AtomicInteger rowCount = new AtomicInteger();
        for (int i = 0; i < count; i++) {
            // Copied into a per-iteration variable because the lambda needs an effectively final
            // value.
            int page = i;
            EpbsThreadPools.commonExecute(() -> {
                try {
                    getBasicData(workBook, modelEntryGrid, page, sheetList, failMap, pkSet, customSelectFieldModel,
                            rowCount, taskConsumer);
                } catch (Exception e1) {
                    logger.error("BaseDataImportDivisionService execute error", e1);
                    // The global rows this block covers. With 8000 rows, page 1 covers rows 6001
                    // to 8000.
                    int end = Math.min((page + 1) * INTERVAL, totalNumber);
                    for (int r = page * INTERVAL + 1; r <= end; r++) {
                        // putIfAbsent keeps any row-specific message that was recorded before the
                        // block threw.
                        failMap.putIfAbsent(r, String.valueOf(e1.getMessage()));
                    }
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
            if (taskConsumer != null) {
                taskConsumer.accept(new TaskMessage(moduleTaskIns, ""));
            }
            // The workbook is closed and cleared from the input only after every block has stopped
            // reading it.
            workBook.close();
            divisionResetInput.setWorkBook(null);
            int failCount = failMap.size();
            // Takes the larger of the two counts so the success figure never rests on a count
            // smaller than the rows known to exist.
            int total = Math.max(rowCount.get(), totalNumber);
            result.setInput(divisionResetInput);
            result.setFail(SerializationUtils.toJsonString(failMap));
            result.setFailCount(failCount);
            result.setSuccessCount(total - failCount);
        } catch (InterruptedException e) {
            logger.error("BaseDataImportDivisionService execute  Interrupted", e);
        }catch (IOException e) {
            logger.error("BaseDataImportDivisionService execute  Interrupted", e);
        }
        logger.info(String.format("%s--epbs--BaseDataImportDivisionService--spentime-->%dms", Thread.currentThread().getName(),
                System.currentTimeMillis() - start));
        return result;
    }


    /**
     * Turns the zero-based block number into the zero-based global row offset where the block
     * starts.
     */
    private static void getBasicData(Workbook workBook, ModelEntryGrid modelEntryGrid,
                                     int page, CopyOnWriteArrayList<Integer> sheetList, Map<Integer,
                                     String> failMap, CopyOnWriteArraySet<String> pkSet,
                                     ModelCustomSelectField customSelectFieldModel,
                                     AtomicInteger rowCount, Consumer<TaskMessage> taskConsumer) {
        int startPage = page * INTERVAL;
        fillingBaseData(startPage, workBook, modelEntryGrid, sheetList, failMap, pkSet, customSelectFieldModel, rowCount, taskConsumer);

    }

    /**
     * Walks up to INTERVAL global rows from startPage, crossing into the next sheet when one runs
     * out. It builds records, filters them in one pass, and saves them in one call. Rows that fail
     * are left out of the save and recorded in failMap.
     */
    private static void fillingBaseData(int startPage, Workbook workBook, ModelEntryGrid modelEntryGrid,
                                        CopyOnWriteArrayList<Integer> sheetList, Map<Integer, String> failMap,
                                        CopyOnWriteArraySet<String> pkSet, ModelCustomSelectField customSelectFieldModel,
                                        AtomicInteger rowCount, Consumer<TaskMessage> taskConsumer) {
        // 主键字段
        String pkFiled = "";
        // One id per row slot; row i of the block takes longIds[i], whether or not that row is
        // saved.
        long[] longIds = DBServiceHelper.genLongIds("epbs_basedata", INTERVAL);
        List<String> actualField = customSelectFieldModel.getActualField();
        List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(INTERVAL);
        String customSelectFields = modelEntryGrid.getCustomSelectFields();
        String selectFields = modelEntryGrid.getSelectFields();
        // Zero-based offset here. It is incremented before each row, so inside the loop it is the
        // 1-based global row number used as the failMap key.
        int realCount = startPage;
        int startRow = 0;
        String[] customSplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[0];
        String[] selectSplit = StringUtils.isNotBlank(selectFields) ? selectFields.split(",") : new String[0];
        HashSet<Long> sourceIdSet = Sets.newHashSetWithExpectedSize(INTERVAL);
        HashSet<Long> fullSourceIdSet = Sets.newHashSetWithExpectedSize(100);
        HashSet<String> pkIdSet = Sets.newHashSetWithExpectedSize(INTERVAL);
        Map<Long, Integer> sourceIdMap = Maps.newHashMapWithExpectedSize(INTERVAL);
        // Chooses the sheet holding the block's first row; maxData is the running total where that
        // sheet ends.
        int index = ManageImportHelper.sheetIndex(realCount, sheetList);
        int maxData = sheetList.get(index);
        Sheet sheet = workBook.getSheetAt(index);
        // The block starts at its own row of its sheet, after the rows of the sheets before it.
        startRow = realCount - (index == 0 ? 0 : sheetList.get(index - 1));
        for (int i = 0; i < INTERVAL; i++) {
            if (taskConsumer != null) {
                taskConsumer.accept(new TaskMessage(0d, ""));
            }
            // Both counters move together, and startRow starts at 1 within a sheet, which skips
            // the header in row 0.
            realCount++;
            startRow++;
            // Past the current sheet's last row. On the final sheet the data has run out, so the
            // partial block is filtered and saved early.
            if (realCount > maxData) {
                if (index == sheetList.size() - 1) {
                    //最后就过滤
                    filterData(sourceIdSet, modelEntryGrid, sourceIdMap, dataSets, failMap, actualField, pkIdSet, pkFiled, fullSourceIdSet);
                    if (dataSets.size() > 0)
                        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
                    return;
                }
                index = ManageImportHelper.sheetIndex(realCount, sheetList);
                // Restarts the in-sheet row. With sheetList [100, 250], global row 101 becomes row
                // 1 of sheet 1, and the new sheet's end becomes 250.
                startRow = realCount - maxData;
                maxData = sheetList.get(index);
                sheet = workBook.getSheetAt(index);
            }

            // Counts the row before it is validated.
            rowCount.incrementAndGet();

            // Returns null on a failed row, "" when the row has no key column, or the stored field
            // name of its key column.
            String pkFiledData = createDataSet(sheet, startRow, modelEntryGrid, longIds, i, customSplit, selectSplit, customSelectFieldModel, failMap, pkSet, dataSets, sourceIdSet, sourceIdMap, realCount, pkIdSet, fullSourceIdSet);

            // Keeps the last key field name seen, for the key-based lookup in filterData.
            if (StringUtils.isNotBlank(pkFiledData)) {
                //主键字段有值，存储主键信息
                pkFiled = pkFiledData;
            }
        }
        // Reached when the block uses all INTERVAL slots without hitting the end of the data.
        filterData(sourceIdSet, modelEntryGrid, sourceIdMap, dataSets, failMap, actualField, pkIdSet, pkFiled, fullSourceIdSet);
        //保存数据
        if (dataSets.size() > 0){
            SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Edits dataSets in place before saving. When any row carried a sourceid, rows are checked and
     * matched by sourceid; otherwise they are matched by primary-key value. A matched stored
     * record takes the row's field values and replaces the new record, so the save updates it
     * instead of inserting.
     */
    private static void filterData(HashSet<Long> sourceIdSet, ModelEntryGrid modelEntryGrid, Map<Long, Integer> sourceIdMap, List<DynamicObject> dataSets, Map<Integer, String> failMap, List<String> actualField, HashSet<String> pkIdSet, String pkFiled, HashSet<Long> fullSourceIdSet) {
        if (sourceIdSet.size() > 0) {
            //sourceid存在
            QFilter filter = new QFilter("id", "in", sourceIdSet);
            String name = modelEntryGrid.getEntityName();
            // Finds which of the given sourceids exist in the referenced entity.
            List<Long> collect = QueryServiceHelper.query(name, "id", filter.toArray()).stream()
                    .map(c -> c.getLong("id"))
                    .collect(Collectors.toList());
            // Sourceid rows whose custom cells were all blank and whose source exists have nothing
            // to write, so they are dropped without a failure.
            Set<Long> fullCollect = fullSourceIdSet.stream().filter(c -> collect.contains(c)).collect(Collectors.toSet());
            if (dataSets.size() > 0) {
                dataSets.removeIf(c -> fullCollect.contains(c.getLong("sourceid")));
            }
            // Sourceids missing from the referenced entity fail on their own row and are removed
            // from the save.
            List<Long> filterSource = sourceIdSet.stream().filter(c -> !collect.contains(c)).collect(Collectors.toList());
            if (filterSource.size() > 0) {
                filterSource.forEach(c -> {
                    Integer integer = sourceIdMap.get(c);
                    // sourceIdMap gives the row number that claimed this sourceid.
                    failMap.put(integer,
                            ResManager.loadKDString("该基础资料信息不存在。",
                                    "BaseDataImportDivisionService_2",
                                    "epm-epbs-business", new Object[0]));
                });
                if (dataSets.size() > 0) {
                    dataSets.removeIf(c -> filterSource.contains(c.getLong("sourceid")));
                }
            }
            //查询sourceid在主表中存在的数据
            filter = new QFilter("sourceid", "in", sourceIdSet).and(new QFilter("objectid", "=", modelEntryGrid.getObjectId()));
            // Existing records for these sources under the same object are loaded so they can be
            // updated rather than duplicated.
            List<Long> idCollect = QueryServiceHelper.query("epbs_basedata", "id", filter.toArray()).stream().map(c -> c.getLong("id"))
                    .collect(Collectors.toList());
            DynamicObject[] load = BusinessDataServiceHelper.load(idCollect.toArray(), EntityMetadataCache.getDataEntityType("epbs_basedata"));
            if (load != null) {
                for (int i = 0; i < load.length; i++) {
                    DynamicObject loadDataSet = load[i];
                    long sourceid = loadDataSet.getLong("sourceid");
                    // Matches on sourceid. Dropped sourceids match no row here, so their stored
                    // records are left unchanged.
                    List<DynamicObject> filterList = dataSets.stream().filter(c -> c.getLong("sourceid") == sourceid).collect(Collectors.toList());
                    if (filterList.size() > 0) {
                        DynamicObject dynamicObject = filterList.get(0);
                        // Only the mapped fields are copied; the stored record keeps its id,
                        // creator and create time.
                        actualField.forEach(c -> loadDataSet.set(c, dynamicObject.get(c)));
                        loadDataSet.set("modifier",  Long.parseLong(RequestContext.get().getUserId()));
                        loadDataSet.set("modifytime", TimeServiceHelper.now());
                        // The new record is swapped for the updated stored one, so each sourceid
                        // appears once in the save.
                        dataSets.removeIf(c -> c.getLong("sourceid") == sourceid);
                        dataSets.add(loadDataSet);
                    }
                }
            }
        } else if (pkIdSet.size() > 0 && StringUtils.isNotBlank(pkFiled)) {
            //主键存在
            QFilter filter = new QFilter(pkFiled, "in", pkIdSet).and(new QFilter("objectid", "=", modelEntryGrid.getObjectId()));
            // Key mode, used only when no row in the block had a sourceid: stored records of this
            // object whose key field matches a key value read from the block.
            List<Long> collect = QueryServiceHelper.query("epbs_basedata", "id", filter.toArray()).stream()
                    .map(c -> c.getLong("id"))
                    .collect(Collectors.toList());
            DynamicObject[] load = BusinessDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType("epbs_basedata"));
            if (load != null) {
                for (int i = 0; i < load.length; i++) {
                    DynamicObject loadDataSet = load[i];
                    String pkFiledData = loadDataSet.getString(pkFiled);
                    // Compares as strings, the way the key values were read from the cells.
                    List<DynamicObject> filterList = dataSets.stream().filter(c -> pkFiledData
                            .equals(c.getString(pkFiled))).collect(Collectors.toList());
                    if (filterList.size() > 0) {
                        DynamicObject dynamicObject = filterList.get(0);
                        actualField.forEach(c -> loadDataSet.set(c, dynamicObject.get(c)));
                        loadDataSet.set("modifier",  Long.parseLong(RequestContext.get().getUserId()));
                        loadDataSet.set("modifytime", TimeServiceHelper.now());
                        dataSets.removeIf(c -> pkFiledData.equals(c.getString(pkFiled)));
                        dataSets.add(loadDataSet);
                    }
                }
            }
        }
    }
    /**
     * Reads one sheet row into a new epbs_basedata record and appends it to dataSets, or records a
     * failure for realCount and returns null. Column 0 is the serial number. When an entity name
     * is set, column 1 is the source id and the field columns follow.
     */
    private static String createDataSet(Sheet sheet, int startRow, ModelEntryGrid modelEntryGrid,
                                        long[] longIds, int i, String[] customSplit, String[] selectSplit,
                                        ModelCustomSelectField customSelectFieldModel, Map<Integer, String> failMap,
                                        CopyOnWriteArraySet<String> pkSet, List<DynamicObject> dataSets,
                                        HashSet<Long> sourceIdSet, Map<Long, Integer> sourceIdMap, int realCount,
                                        HashSet<String> pkIdSet, HashSet<Long> fullSourceIdSet) {
        String pkFiled = "";
        // 必填字段
        List mustinputList = modelEntryGrid.getMustinputList();
        // 主键字段
        List isprimarykeyList = modelEntryGrid.getIsprimarykeyList();
        List actualField = customSelectFieldModel.getActualField();
        List showField = customSelectFieldModel.getShowField();
        boolean flag = false; //是否有修改的数据
        DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
        // The id is preset from the block's reserved range, so the save inserts this record unless
        // filterData replaces it.
        dataSet.set("id", longIds[i]);
        //sourceid的列是1
        String idCellValue =  ManageImportHelper.getCellValue(sheet,startRow,1);
        String entityName = modelEntryGrid.getEntityName();
        List showFields = modelEntryGrid.getShowFields();
        // Column offset before the fields: 1 for the serial column, 2 when the source-id column is
        // also present.
        int interval = 1;
        if (!StringUtils.isBlank(entityName)) {
            interval = 2;
        }
        // Held across the whole field loop, including each early return; the finally block
        // releases it.
        lock.lock();
        int s = 0;
        try {
            String cellValue;
            for (; s < customSplit.length; s++) {
                String field = "b"+s;
                // Custom field s follows the select fields. With 3 select fields and an entity
                // name, b0 is in column 3 + 0 + 2 = 5.
                int col = selectSplit.length + s + interval;
                cellValue =  ManageImportHelper.getCellValue(sheet,startRow,col);

                // 必填的自定义字段值为空
                if (mustinputList.contains(field) && StringUtils.isBlank(cellValue)) {
                    // The message names the header label at the same position, so showFields must
                    // list select fields before custom ones.
                    String failInfo = String.format(ResManager.loadKDString("“%s”为必填字段。",
                            "BaseDataImportDivisionService_3",
                            "epm-epbs-business", new Object[0]), showFields.get(selectSplit.length + s));

                    failMap.put(realCount, failInfo);
                    // A failed row is not added to dataSets, and its reserved id goes unused.
                    return null;
                }
                // 主键字段
                if (isprimarykeyList.contains(field)){
                    // Maps the custom field key to its stored field name through the parallel
                    // showField and actualField lists.
                    pkFiled = (String) actualField.get(showField.indexOf(field));
                    // add returns false when any block has already claimed this value.
                    if (!pkSet.add(cellValue)){
                        String failInfo = String.format(ResManager.loadKDString("主键字段值\"%s\"不能重复。",
                                "BaseDataImportDivisionService_4",
                                "epm-epbs-business", new Object[0]),cellValue) ;
                        failMap.put(realCount, failInfo);
                        return null;
                    }
                    pkIdSet.add(cellValue);
                }
                String selectFiles = (String) actualField.get(showField.indexOf(field));
                // Notes whether the row carries any custom value; sourceid rows without one are
                // later skipped if their source exists.
                if(!StringUtils.isBlank(cellValue))
                    flag = true;
                dataSet.set(selectFiles, cellValue);
            }
        } finally {
            lock.unlock();
        }

        // Sourceid handling applies only when an entity name is set; a blank id cell leaves the
        // row as a plain new record.
        if (!StringUtils.isBlank(entityName)) {
            if (StringUtils.isNotBlank(idCellValue)) {
                Long sourceid;
                try {
                    // Text that is not a number is reported with the same message as a source that
                    // does not exist.
                    sourceid = Long.parseLong(idCellValue);
                } catch (NumberFormatException e) {
                    failMap.put(realCount, ResManager.loadKDString("该基础资料信息不存在。",
                            "BaseDataImportDivisionService_2",
                            "epm-epbs-business", new Object[0]));
                    return null;
                }
                // Stored as a string in the same set as the key values, so each source can be
                // imported only once per workbook.
                if (!pkSet.add(sourceid.toString())) {
                    String failInfo =
                            ResManager.loadKDString("基础资料不能重复。",
                                    "BaseDataImportDivisionService_5",
                                    "epm-epbs-business", new Object[0]);
                    failMap.put(realCount, failInfo);
                    return null;
                }
                dataSet.set("sourceid", sourceid);
                sourceIdSet.add(sourceid);
                sourceIdMap.put(sourceid, realCount);
                // Recorded as a candidate for skipping when the row set no custom value.
                if (!flag)
                    fullSourceIdSet.add(sourceid);
            }
        }
        //其他字段
        dataSet.set("type", "2");
        // Every record is tied to the model's catalog and object; filterData's lookups also filter
        // by this objectid.
        dataSet.set("catalogid", modelEntryGrid.getCatalogId());
        dataSet.set("objectid", modelEntryGrid.getObjectId());
        // Creator and modifier are both the current user. filterData overwrites only the modifier
        // fields on records it merges.
        dataSet.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        dataSet.set("createtime", TimeServiceHelper.now());
        dataSet.set("modifier",  Long.parseLong(RequestContext.get().getUserId()));
        dataSet.set("modifytime", TimeServiceHelper.now());
        dataSets.add(dataSet);
        // The key field name, or "" when the row has no primary-key column.
        return pkFiled;
    }

    /**
     * Checks row 0 of every sheet except the last. The serial-number and base-data-id labels are
     * dropped, and the remaining labels, joined with commas, must equal the model's showFields in
     * order.
     */
    private static void judgeBaseDataHead(Workbook workBook, ModelEntryGrid modelEntryGrid) {

        // Leaves out the trailing entity-info sheet.
        int numberOfSheets = workBook.getNumberOfSheets() - 1;
        List showFields = modelEntryGrid.getShowFields();
        String entityName = modelEntryGrid.getEntityName();
        String showData = String.join(",", showFields);
        String cellValue;
        //标题栏除字段外还有序号列，存在基础资料实体时再加基础资料id列
        int count = 1;
        if (StringUtils.isNotBlank(entityName)) {
            count = 2;
        }
        // Error messages name the sheet by its zero-based position, e.g. "sheet0".
        for (int s = 0; s < numberOfSheets; s++) {
            Sheet sheet = workBook.getSheetAt(s);
            List readlFields = Lists.newArrayListWithExpectedSize(showFields.size());
            String id = ResManager.loadKDString("基础资料id",
                    "BaseDataImportDivisionService_6",
                    "epm-epbs-business", new Object[0]);
            String number = ResManager.loadKDString("序号",
                    "BaseDataImportDivisionService_7",
                    "epm-epbs-business", new Object[0]);
            // Reads only as many columns as expected. With showFields [A, B] and an entity name,
            // four columns are read, and "序号, 基础资料id, A, B" reduces to "A,B".
            for (int i = 0; i < showFields.size() + count; i++) {
                cellValue =  ManageImportHelper.getCellValue(sheet,0,i)==null? ""
                        : ManageImportHelper.getCellValue(sheet,0,i);
                // Extra label cells are removed wherever they appear, not only in the first
                // columns.
                if (!(cellValue.equals(number)) && !(cellValue.equals(id)))
                    readlFields.add(cellValue);
            }
            if (readlFields == null || readlFields.size() <= 0){
                throw new KDBizException(
                        String.format(ResManager.loadKDString("“%s”的字段和当前基础资料不一致，请检查。",
                        "BaseDataImportDivisionService_8",
                        "epm-epbs-business", new Object[0]),"sheet"+s));
            }else{
                String realData = String.join(",",readlFields);
                // Order matters: the same labels in a different order fail.
                if (!realData.equals(showData)){
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("“%s”的字段和当前基础资料不一致，请检查。",
                                    "BaseDataImportDivisionService_8",
                                    "epm-epbs-business", new Object[0]),"sheet"+s));
                }
            }
        }
    }

    /**
     * Confirms the last sheet is the entity-info sheet and that the object it names exists and is
     * the model's object; otherwise it throws.
     */
    public static void judgeBaseDataObject(Sheet lastSheet, ModelEntryGrid modelEntryGrid) {
        String sheetName = lastSheet.getSheetName();
        String name = ResManager.loadKDString("基础资料实体信息",
                "BaseDataImportDivisionService_9",
                "epm-epbs-business", new Object[0]);
        // The sheet name must equal the localized label exactly.
        if (!name.equals(sheetName)){
            throw new KDBizException(
                    ResManager.loadKDString("缺少基础资料实体信息，默认检测表格最后一个Sheet为基础资料实体信息，请检查。",
                            "BaseDataImportDivisionService_10",
                            "epm-epbs-business", new Object[0]));
        }
        //然后判断该实体是否存在
        String cellValue =  ManageImportHelper.getCellValue(lastSheet,1,4);
        QFilter qfilter;
        // Cell (1,4) holds an AES-encrypted object id that is decrypted to a number; if it is
        // blank, cell (1,2) is looked up as the object number.
        if ( !StringUtils.isBlank(cellValue)) {
            String id = EncryptUtils.aesDecrypt(cellValue);
            qfilter = new QFilter("id", "=", Long.parseLong(id));
        }else{
            String numberValue =  ManageImportHelper.getCellValue(lastSheet,1,2);
            if(StringUtils.isBlank(numberValue))
                throw new KDBizException(
                        ResManager.loadKDString("基础资料实体不存在，请检查。",
                                "BaseDataImportDivisionService_11",
                                "epm-epbs-business", new Object[0]));
            qfilter = new QFilter("number", "=", numberValue);
        }
        // queryOne is used to find a single object by id or by number.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedataobject", "id,number,enable,name",
                qfilter.toArray());
        if (dynamicObject == null){
            throw new KDBizException(
                    ResManager.loadKDString("基础资料实体不存在，请检查。",
                            "BaseDataImportDivisionService_11",
                            "epm-epbs-business", new Object[0]));
        }
        long id = dynamicObject.getLong("id");
        Long objectId = modelEntryGrid.getObjectId();
        // Compares by value, since objectId is unboxed against the primitive id.
        if (id != objectId){
            throw new KDBizException(
                    ResManager.loadKDString("基础资料实体不匹配，请检查。",
                            "BaseDataImportDivisionService_12",
                            "epm-epbs-business", new Object[0]));
        }
    }
}
