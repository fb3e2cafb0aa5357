/*
 * Exports the rows of a base-data model grid to an Excel workbook and returns the URL of the
 * written file. execute counts the rows, writes the header sheets, splits the rows into pages of
 * INTERVAL records and hands each page to a pool task running createBasicData. For a grid with an
 * entity name, createBasicData loads one page of that entity plus matching epbs_basedata custom
 * values and passes them to fillingData; otherwise createCustomData loads epbs_basedata records
 * itself. Both writers place each record by its global row number, so pages may finish in any
 * order, and both hold one static lock while writing cells. Once every task has counted down the
 * latch, the workbook is completed and saved.
 */
package kd.epm.epbs.business.bd.manage;

import static kd.epm.epbs.business.BusinessConstant.SYSTEM_TYPE;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ImportAndExportUtil;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class BaseDataDivisionService {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataDivisionService.class);


    /**
     * Shared by every page task and every concurrent export, so only one thread at a time writes
     * rows into any workbook.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Rows per page: each pool task loads and writes at most this many records.
     */
    private static final Integer INTERVAL = 10000;


    /**
     * Row window of the streaming workbook; MAXPAGE - 1 is also what the writers pass to getRows
     * with each row number.
     */
    static int MAXPAGE = 100001;


    /**
     * Progress adds up to allModuleTaskIns and is reported through taskConsumer, which may be
     * null. A failed page makes the whole export fail with a KDException. An interrupted wait is
     * only logged, and the result then comes back without a URL.
     */
    public static DivisionBaseDataResult execute(DivisionBaseDataInput divisionResetInput, Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) {

        ModelEntryGrid modelEntryGrid = divisionResetInput.getModelEntryGrid();


        DivisionBaseDataResult result = new DivisionBaseDataResult();

        // 设置最大数量
        int totalNumber = ManageHelper.setTotal(modelEntryGrid);

        long start = System.currentTimeMillis();
        // The streaming workbook keeps up to MAXPAGE rows in memory. Try-with-resources closes it
        // on every path, including when a KDException is thrown from inside.
        try (
                SXSSFWorkbook wb = new SXSSFWorkbook(MAXPAGE)
        ) {
            XSSFCellStyle headCellStyle = ManageImportHelper.getHeadCellStyle(wb, IndexedColors.BLACK.getIndex());
            XSSFCellStyle cellStyle = ManageImportHelper.getCellStyle(wb);
            XSSFCellStyle lockCellStyle = ManageImportHelper.getLockCellStyle(wb);

            List showHeadList = modelEntryGrid.getShowFields();
            String entityName = modelEntryGrid.getEntityName();


            CopyOnWriteArrayList<SXSSFSheet> sheetList = new CopyOnWriteArrayList<>();
            List<String> hideList = new ArrayList<>();
            // The header gains a sequence column at index 0 and, for entity-backed grids, an id
            // column at index 1. widthList holds the matching widths in the same order. These
            // leading columns are why fillingData starts fields at column 2 and createCustomData
            // at column 1.
            showHeadList.add(0, ResManager.loadKDString("序号", "BaseDataDivisionService_1", SYSTEM_TYPE));
            List<String> widthList = Lists.newArrayListWithExpectedSize(2);
            widthList.add("10");
            if (StringUtils.isNotBlank(entityName)) {
                showHeadList.add(1, ResManager.loadKDString("基础资料id", "BaseDataDivisionService_2", SYSTEM_TYPE));
                widthList.add("30");
            }

            // createSheetData gets the total row count and fills sheetList, which every page task
            // then writes into.
            ManageImportHelper.createSheetData(totalNumber, wb, sheetList, showHeadList, headCellStyle, hideList, MAXPAGE, widthList);
            //info 并发
            if (totalNumber > 0) {
                int count = 1;
                if (totalNumber > INTERVAL) {
                        // The page count is the total divided by INTERVAL, rounded up. For
                        // example, 25000 rows gives 25000 / 10000 + 1 = 3 pages, 20000 gives
                        // exactly 2, and any total up to 10000 keeps the single page.
                        count = totalNumber % INTERVAL > 0 ? totalNumber / INTERVAL + 1 : totalNumber / INTERVAL;
                }
                CountDownLatch latch = new CountDownLatch(count);
                CopyOnWriteArrayList<Exception> errors = new CopyOnWriteArrayList<>();
                // One page's share of the progress budget; it is reported once, after all pages
                // have finished.
                Double moduleTaskIns = allModuleTaskIns / count;
                for (int i = 0; i < count; i++) {
                    // Copies the loop index into an effectively final local so the lambda can
                    // capture it as this task's page number.
                    int page = i;
                    EpbsThreadPools.commonExecute(() -> {
                        try {
                            // Each task gets its own page index; a failed page is logged and
                            // recorded, and fails the export once all tasks have finished.
                            createBasicData(modelEntryGrid, page, INTERVAL, sheetList, cellStyle, lockCellStyle, taskConsumer);
                        } catch (Exception e) {
                                logger.error("BaseDataDivisionService execute error", e);
                                errors.add(e);
                        } finally {
                            latch.countDown();
                        }
                    });
                }
                try {
                    // Waits until every task has counted down, whether it succeeded or failed,
                    // because the workbook may only be finished and written after all rows are in
                    // place.
                    latch.await();
                    if (null != taskConsumer)
                        taskConsumer.accept(new TaskMessage(moduleTaskIns, ""));
                    // Only the first recorded exception is rethrown; the tasks have already logged
                    // all of them.
                    if (!errors.isEmpty())
                        throw new KDException(errors.get(0), BosErrorCode.systemError);
                    ManageImportHelper.createBasicDataObject(wb, divisionResetInput.getId(), headCellStyle);
                    result.setUrl(ImportAndExportUtil.writeFile(wb, divisionResetInput.getFileName()));

                } catch (InterruptedException e) {
                    logger.error("BaseDataDivisionService execute  Interrupted", e);
                }
            } else {
                // With no rows, no tasks are started. The whole progress budget is reported at
                // once and a workbook holding only the headers is written.
                if (null != taskConsumer)
                    taskConsumer.accept(new TaskMessage(allModuleTaskIns, ""));
                ManageImportHelper.createBasicDataObject(wb, divisionResetInput.getId(), headCellStyle);
                result.setUrl(ImportAndExportUtil.writeFile(wb, divisionResetInput.getFileName()));
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        logger.info(String.format("%s--epbs--BaseDataDivisionService--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));
        result.setInput(divisionResetInput);

        return result;
    }


    /**
     * Loads one page of up to pageRow records, with page as a zero-based index that matches the
     * row arithmetic in the writers, and writes them. It runs on pool threads and reaches the
     * shared sheets only through the writers, which hold the lock.
     */
    public static void createBasicData(ModelEntryGrid entryGridModel, int page, int pageRow, List<SXSSFSheet> sheetList, XSSFCellStyle cellStyle, XSSFCellStyle lockCellStyle, Consumer<TaskMessage> taskConsumer) {
        String entityName = entryGridModel.getEntityName();
        String customSelectFields = entryGridModel.getCustomSelectFields();

        if (!StringUtils.isBlank(entityName)) {
            // With no filter string, or one that deserializes to null, the entity is queried
            // without conditions.
            QFilter[] filters = new QFilter[]{};
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                QFilter qFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                if (qFilter != null) {
                    filters = qFilter.toArray();
                }
            }

            String selectFields = entryGridModel.getSelectFields();
            // id is always added to the selected fields because it keys the custom lookup and
            // fills column 1 of each row.
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selectFields + ",id", filters, entryGridModel.getOrderBys(), page, pageRow);
            List<Long> collect = Arrays.stream(load).map(c -> c.getLong("id")).collect(Collectors.toList());

            Map customMap = Maps.newHashMapWithExpectedSize(collect.size());
            if (!StringUtils.isBlank(customSelectFields)) {
                // Custom values come from epbs_basedata rows whose sourceid is one of this page's
                // ids and whose objectid matches the grid's object.
                DynamicObject[] customBys = BusinessDataServiceHelper.load("epbs_basedata",
                        customSelectFields + ",sourceid,type",
                        new QFilter("sourceid", "in", collect).and(new QFilter("objectid", "=", entryGridModel.getObjectId())).toArray());
                // Keyed by sourceid as a string, so fillingData can look records up by
                // getString("id"); if a sourceid repeats, the last row loaded wins.
                Arrays.stream(customBys).forEach(c -> customMap.put(c.getString("sourceid"), c));
            }

            // 填充数据
            fillingData(load, customMap, entryGridModel, page, pageRow, sheetList, cellStyle, lockCellStyle, taskConsumer);
        } else {
            // 自定义基础属性
            createCustomData(entryGridModel, page, pageRow, sheetList, cellStyle, lockCellStyle, taskConsumer);
        }
    }


    private static void fillingData(DynamicObject[] load, Map customMap, ModelEntryGrid entryGridModel, int page, int pageRows, List<SXSSFSheet> sheetList, XSSFCellStyle cellStyle, XSSFCellStyle lockCellStyle, Consumer<TaskMessage> taskConsumer) {
        // An empty page writes nothing and takes no lock.
        if (load == null || load.length < 1)
            return;
        String selectFields = entryGridModel.getSelectFields();
        String customSelectFields = entryGridModel.getCustomSelectFields();
        Map<String, HashMap<String, String>> conversionMap = entryGridModel.getConversionMap();
        String[] split = selectFields.split(",");
        SXSSFRow xssfRow;
        // Passed with the 1-based global row number to getRows, which returns the row to fill.
        int realPage = MAXPAGE - 1;
        // Rows are written under the static lock because several pool tasks fill the same workbook
        // at once.
        lock.lock();
        try {
            for (int i = 0; i < load.length; i++) {
                if (null != taskConsumer)
                    taskConsumer.accept(new TaskMessage(0D, ""));
                DynamicObject dynamicObject = load[i];
                String id = dynamicObject.getString("id");
                // 1-based global row number. For example, page 2 with 10000 rows per page and i =
                // 5 gives 2 * 10000 + 5 + 1 = 20006, so different pages never target the same row.
                int startPage = page * pageRows + i + 1;
                xssfRow = ManageImportHelper.getRows(startPage, realPage, sheetList, lockCellStyle, true);
                for (int n = 0; n < split.length; n++) {
                    String name = split[n];
                    String value = dynamicObject.getString(name);
                    // The raw value passes through getRealValue with the grid's conversion map and
                    // this field's name before it is written.
                    String realValue = ManageHelper.getRealValue(value, conversionMap, name);
                    // Select fields fill columns from 2 onward in their listed order, after the
                    // sequence and id columns, and use the lock style.
                    SXSSFCell cell = xssfRow.createCell(n + 2);
                    cell.setCellValue(realValue);
                    cell.setCellStyle(lockCellStyle);
                }
                SXSSFCell hideCell = xssfRow.createCell(1);
                hideCell.setCellValue(id);
                hideCell.setCellStyle(lockCellStyle);
                // Custom columns follow the select fields: with three select fields, the first
                // custom field lands in column 3 + 2 + 0 = 5. They use cellStyle rather than the
                // lock style.
                String[] csplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[0];
                for (int n = 0; n < csplit.length; n++) {
                    String name = csplit[n];
                    SXSSFCell cell = xssfRow.createCell(split.length + 2 + n);
                    cell.setCellStyle(cellStyle);
                    // A cell is still created and styled when no custom record exists for this id;
                    // it just stays without a value.
                    if (customMap.size() > 0) {
                        DynamicObject cdynamicObject = (DynamicObject) customMap.get(id);
                        if (cdynamicObject != null) {
                            cell.setCellValue(cdynamicObject.getString(name));
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * 自定义基础数据的自定数据
     */
    private static void createCustomData(ModelEntryGrid entryGridModel, int page, int pageRow, List<SXSSFSheet> sheetList, XSSFCellStyle cellStyle, XSSFCellStyle lockCellStyle, Consumer<TaskMessage> taskConsumer) {
        String customSelectFields = entryGridModel.getCustomSelectFields();

        // Only epbs_basedata records of type 2 for the grid's object are exported; the grid's
        // filter string narrows them further when it parses.
        QFilter typeFilter = new QFilter("type", QCP.equals, "2");
        QFilter qFilter = new QFilter("objectid", QCP.equals, entryGridModel.getObjectId()).and(typeFilter);
        if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
            QFilter parsedFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
            if (parsedFilter != null) {
                qFilter.and(parsedFilter);
            }
        }
        // Ordering by createtime and then id gives each concurrent page query the same order, so
        // the pages split the records consistently.
        DynamicObject[] load = BusinessDataServiceHelper.load("epbs_basedata", customSelectFields + ",id,type", qFilter.toArray(), "createtime,id", page, pageRow);
        if (load == null || load.length < 1)
            return;
        String[] split = customSelectFields.split(",");
        SXSSFRow xssfRow;
        int realPage = MAXPAGE - 1;
        lock.lock();
        try {
            for (int i = 0; i < load.length; i++) {
                if (null != taskConsumer)
                    taskConsumer.accept(new TaskMessage(0D, ""));
                // Same global row arithmetic as fillingData: page 1 with 10000 rows per page and i
                // = 0 lands on row 10001.
                int startPage = page * pageRow + i + 1;
                DynamicObject dynamicObject = load[i];
                xssfRow = ManageImportHelper.getRows(startPage, realPage, sheetList, lockCellStyle, true);
                for (int n = 0; n < split.length; n++) {
                    String name = split[n];
                    // A null field value is written as an empty cell.
                    String filedValue = Objects.toString(dynamicObject.get(name), "");
                    // There is no id column for these records, so custom fields start at column 1,
                    // right after the sequence column.
                    SXSSFCell cell = xssfRow.createCell(n + 1);
                    cell.setCellValue(filedValue);
                    cell.setCellStyle(cellStyle);
                }
            }

        } finally {
            lock.unlock();
        }
    }

}
