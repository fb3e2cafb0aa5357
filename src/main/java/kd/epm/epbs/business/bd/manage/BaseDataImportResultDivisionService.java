/*
 * Rebuilds a downloadable workbook holding only the rows that failed a base-data import. execute
 * reads the failure map (row number to reason) from the serialized task result, sorts the row
 * numbers, reopens the source workbook and collects cumulative per-sheet row bounds. It then
 * creates streaming output sheets with extra leading columns and splits the failed rows into pages
 * of INTERVAL positions. Each page runs createBasicData on the shared thread pool, copying source
 * cells under one static lock. Once a latch shows every page is done, it closes the source
 * workbook, adds the first sheet, writes the file and returns its URL.
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ImportAndExportUtil;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 基础资料导入失败数据下载
 */
public class BaseDataImportResultDivisionService {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataImportResultDivisionService.class);
    /**
     * Number of sorted failure positions one pool task handles; page p covers positions p*5000 to
     * p*5000+4999.
     */
    private final static Integer INTERVAL = 5000;
    /**导入数据上限*/
    static int MAXPAGE = 100001;
    /**
     * One static lock shared by every call and every page task, so rows are written one page at a
     * time even across concurrent executions.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static DivisionBaseDataResult execute(DivisionBaseDataTaskResult result, Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) {
        DivisionBaseDataResult returnResult = new DivisionBaseDataResult();
        DivisionBaseDataTaskInput divisionResetInput = result.getInput();
        DivisionBaseDataInput input = divisionResetInput.getInput();
        ModelEntryGrid modelEntryGrid = input.getModelEntryGrid();
        DivisionBaseDataResult divisionBaseDataResult = result.getResult();
        ConcurrentHashMap<String,String> failMap = SerializationUtils.fromJsonString(divisionBaseDataResult.getFail(), ConcurrentHashMap.class);
        if (failMap.size() < 0){
            throw new KDBizException(ResManager.loadKDString("失败数据存在问题。", "BaseDataImportResultDivisionService_1", "epm-epbs-business"));
        }
        // Keys are parsed as integers, so a non-numeric key throws NumberFormatException here;
        // ascending order makes a position in sortList match the output order.
        List<Integer> keyList = failMap.keySet().stream().map(c -> Integer.parseInt(c)).collect(Collectors.toList());
        keyList.sort(Integer::compareTo);
        // The sorted keys are copied into a CopyOnWriteArrayList because every pool task reads
        // from it.
        CopyOnWriteArrayList<Integer> sortList = new CopyOnWriteArrayList<>();
        keyList.forEach(c -> sortList.add(c));
        //解析文件
        ManageImportHelper.setBook(input.getUrl(),input);
        Workbook workBook = input.getWorkBook();
        CopyOnWriteArrayList<Integer> importSheetList = new CopyOnWriteArrayList<>();
        //获取子页签数量信息
        ManageHelper.getCountData(workBook, importSheetList);
        int totalNumber = divisionBaseDataResult.getFailCount();
        long start = System.currentTimeMillis();
        // The streaming workbook is closed by try-with-resources after the file is written or an
        // error is thrown.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(MAXPAGE)) {
            XSSFCellStyle headCellStyle = ManageImportHelper.getHeadCellStyle(wb,IndexedColors.BLACK.getIndex());
            XSSFCellStyle cellStyle = ManageImportHelper.getCellStyle(wb);
            XSSFCellStyle lockCellStyle = ManageImportHelper.getLockCellStyle(wb);
            XSSFCellStyle lockErrorCellStyle = ManageImportHelper.getLockErrorCellStyle(wb);
            List showHeadList = modelEntryGrid.getShowFields();
            CopyOnWriteArrayList<SXSSFSheet> sheetList = new CopyOnWriteArrayList<>();
            String entityName = modelEntryGrid.getEntityName();
            // showHeadList is the grid's own list and createSheetData inserts the extra header
            // columns into it in place.
            createSheetData(totalNumber,wb,sheetList,showHeadList,headCellStyle,entityName);
            // With no failed rows, no file is written and the returned result carries no URL.
            if (totalNumber > 0) {
                //把已存在的数据进行插入
                int count = 1;
                if (totalNumber > INTERVAL){
                    // Example: 12001 failures gives 12001 % 5000 = 2001 > 0, so 3 pages; 10000
                    // gives exactly 2; 5000 or fewer stays at 1.
                    count = totalNumber % INTERVAL > 0 ? totalNumber/INTERVAL+1: totalNumber/INTERVAL;
                }
                // Each task counts down in its finally block, so await returns even when a page
                // throws.
                CountDownLatch latch = new CountDownLatch(count);
                CopyOnWriteArrayList<Exception> pageErrors = new CopyOnWriteArrayList<>();
                // The caller's progress share is divided by the page count, e.g. 30.0 over 3 pages
                // gives 10.0, and one such message is sent after all pages finish.
                Double moduleTaskIns = allModuleTaskIns/count;
                for(int i = 0;i < count;i++) {
                    final int page = i;
                    EpbsThreadPools.commonExecute(
                            () -> {
                                try {
                                    createBasicData(modelEntryGrid, page, INTERVAL,
                                            sheetList, cellStyle, lockCellStyle, lockErrorCellStyle,
                                            failMap,sortList,workBook,importSheetList, taskConsumer);
                                } catch (Exception e) {
                                    // A failing page is logged and recorded, so no result file
                                    // is written without its rows.
                                    logger.error("BaseDataImportResultDivisionService execute error",e);
                                    pageErrors.add(e);
                                } finally {
                                    latch.countDown();
                                }

                            });
                }

                try {
                    // The source workbook is closed only after this wait, because every page task
                    // reads cells from it.
                    latch.await();
                    if (taskConsumer != null) {
                        taskConsumer.accept(new TaskMessage(moduleTaskIns, ""));
                    }
                    workBook.close();
                    input.setWorkBook(null);
                    if (!pageErrors.isEmpty()) {
                        // The first page error is rethrown wrapped, which skips writing the file.
                        throw new KDException(pageErrors.get(0), BosErrorCode.systemError);
                    }
                    String fileName = input.getFileName();
                    // The extension is cut off the source name, e.g. "data.xlsx" becomes "data"; a
                    // name without a dot is kept whole.
                    int dotIndex = fileName.lastIndexOf(".");
                    if (dotIndex != -1) {
                        fileName = fileName.substring(0, dotIndex);
                    }
                    String failName =  ResManager.loadKDString("导入失败_", "BaseDataImportResultDivisionService_2", "epm-epbs-business");
                    //第一个工页签
                    ManageImportHelper.createBasicDataObject(wb,modelEntryGrid.getObjectId().toString(),headCellStyle);
                    returnResult.setUrl(ImportAndExportUtil.writeFile(wb,failName + fileName));
                } catch (InterruptedException e) {
                    // On interruption the wait is logged and the result is returned without a URL.
                    logger.error("BaseDataImportResultDivisionService execute  Interrupted",e);
                }
            }
        } catch (IOException ex) {
            // Workbook I/O failures surface as a system-error KDException.
            throw new KDException(ex, BosErrorCode.systemError);

        }
        logger.info(String.format("%s--epbs--BaseDataImportResultDivisionService--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        return returnResult;
    }

    /**
     * 构造子页签的数据
     */
    private static void createSheetData(int totalNumber,SXSSFWorkbook wb,List<SXSSFSheet> sheetList,List showHeadList,XSSFCellStyle headCellStyle,String entityName) {
        // Empty list passed as the helper's hidden-column list.
        List<String> hideList = new ArrayList<>();
        // Error reason goes to column 0 and sequence number to column 1, shifting every data
        // header two places right; the widths 30 and 10 below match them in order.
        showHeadList.add(0,ResManager.loadKDString("错误原因", "BaseDataImportResultDivisionService_3", "epm-epbs-business"));
        showHeadList.add(1, ResManager.loadKDString("序号", "BaseDataImportResultDivisionService_4", "epm-epbs-business"));
        //sheet宽度信息
        List<String> widthList = Lists.newArrayListWithExpectedSize(2);
        widthList.add("30");
        widthList.add("10");
        if (StringUtils.isNotBlank(entityName)){
            // With an entity name, a base-data id column is inserted at index 2 with width 30.
            showHeadList.add(2, ResManager.loadKDString("基础资料id", "BaseDataImportResultDivisionService_5", "epm-epbs-business"));
            widthList.add("30");
        }
        ManageImportHelper.createSheetData(totalNumber, wb, sheetList, showHeadList, headCellStyle, hideList,
                MAXPAGE, widthList);
    }


    /**
     * 创建基础资料数据
     * @param page 页码
     * @param pageRow 每页的最大行数
     * @param sheetList sheet页信息
     */
    public static void createBasicData(ModelEntryGrid entryGridModel, int page,int pageRow,
                                 List<SXSSFSheet> sheetList,XSSFCellStyle cellStyle,
                                 XSSFCellStyle lockCellStyle,XSSFCellStyle lockErrorCellStyle,
                                 ConcurrentHashMap<String,String> failMap, CopyOnWriteArrayList<Integer> sortList,
                                 Workbook workBook,CopyOnWriteArrayList<Integer> importSheetList,Consumer<TaskMessage> taskConsumer) {
        // Copies one page of failed rows from the source workbook into the output sheets: each row
        // gets its reason in column 0 and the source cells after it.
        String selectFields = entryGridModel.getSelectFields();
        String customSelectFields = entryGridModel.getCustomSelectFields();
        // A blank field list yields an empty array, so split.length and csplit.length are 0.
        String[] split = StringUtils.isNotBlank(selectFields) ? selectFields.split(",") : new String[]{};
        String[] csplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[]{};

        int realPage = MAXPAGE -1;
        // The starting source sheet is found from the page's first position; it is switched inside
        // the loop when a row number passes its bound.
        int index = ManageImportHelper.sheetIndex(page * pageRow,importSheetList);

        int maxData = importSheetList.get(index);
        Sheet sheet = workBook.getSheetAt(index);
        // Lower bound of the current source sheet: 0 for the first sheet, otherwise the previous
        // sheet's cumulative bound.
        int laseMaxData = index == 0 ? 0 : importSheetList.get(index-1);
        int count = 1;
        // With an entity name, 3 leading source columns are copied in addition to the shown
        // fields, otherwise 1.
        if (StringUtils.isNotBlank(entryGridModel.getEntityName())){
            count = 3;
        }
        // The lock is held for the whole page, including the early returns below.
        lock.lock();
        try {
            for (int i = 0; i < pageRow; i++) {
                // One zero-valued progress message is sent per row processed.
                if (taskConsumer != null) {
                    taskConsumer.accept(new TaskMessage(0d, ""));
                }
                //获取页数
                int startPage = page * pageRow + i;
                // The last page is usually short, so the loop ends once it runs past the last
                // failed row.
                if (startPage >= sortList.size()) {
                    return;
                }
                Integer integer = sortList.get(startPage);
                if (integer == null) {
                    return;
                }
                int integerData = integer;
                String failInfo = failMap.get(integer.toString());
                // When the row number passes the current sheet's bound, the sheet and both bounds
                // are looked up again; if the current sheet is already the last one, the page
                // ends.
                if (integer > maxData) {
                    if (index == (importSheetList.size()-1)){
                        return;
                    }
                    index = ManageImportHelper.sheetIndex(integer,importSheetList);
                    laseMaxData = index == 0 ? maxData : importSheetList.get(index-1);
                    maxData = importSheetList.get(index);

                    sheet = workBook.getSheetAt(index);
                }
                //在各分页签的第几行
                SXSSFRow xssfRow = ManageImportHelper.getRows(startPage + 1, realPage, sheetList,lockCellStyle,
                        false);
                //错误原因
                SXSSFCell hideCell = xssfRow.createCell(0);
                hideCell.setCellValue(failInfo);
                hideCell.setCellStyle(lockErrorCellStyle);
                //显示列得在sheet1中的第几行
                int row = integerData - laseMaxData;
                if (StringUtils.isNotBlank(selectFields)) {
                    // Source column n goes to output column n + 1, after the reason; e.g. 4 shown
                    // fields with count 3 copy source 0..6 to output 1..7.
                    for (int n = 0; n < split.length + count; n++) {
                        String cellValue = ManageImportHelper.getCellValue(sheet,row,n);
                        SXSSFCell cell = xssfRow.createCell(n + 1);
                        cell.setCellValue(cellValue);
                        cell.setCellStyle(lockCellStyle);
                    }
                }
                //不显示列
                boolean flag = false;
                if (StringUtils.isNotBlank(customSelectFields)) {
                    // Example: 4 shown fields, count 1, no entity name and 2 custom fields give
                    // interval 4 and length 3, copying source 4..6 to output 5..7. The first of
                    // these is in the locked style, the rest in the editable style.
                    int interval = split.length + (count - 1);
                    int length = csplit.length;
                    if (StringUtils.isBlank(entryGridModel.getEntityName())){
                        length++;
                        flag = true;
                    }
                    for (int n = 0; n < length; n++) {
                        String cellValue = ManageImportHelper.getCellValue(sheet,row,interval + n);
                        SXSSFCell cell = xssfRow.createCell(split.length + count + n);
                        if (flag && n == 0){
                            cell.setCellStyle(lockCellStyle);
                        }else{
                            cell.setCellStyle(cellStyle);
                        }
                        cell.setCellValue(cellValue);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }


}
