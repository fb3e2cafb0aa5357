/*
 * Checks BaseDataImportResultDivisionTask, which turns an import's result into a workbook of the
 * rows that failed. Each test first exports and imports through BaseDataDivisionTask. It then
 * passes the whole import result, serialized with fastjson, as the second task's input. The
 * failed-rows sheet repeats the export layout with a reason column in front, and is followed by
 * the entity-info sheet.
 */
package kd.epm.epbs.business.bd.manage.task;

import static kd.epm.epbs.business.bd.manage.TaskTestData.cells;
import static kd.epm.epbs.business.bd.manage.TaskTestData.download;
import static kd.epm.epbs.business.bd.manage.TaskTestData.input;
import static kd.epm.epbs.business.bd.manage.TaskTestData.run;
import static kd.epm.epbs.business.bd.manage.TaskTestData.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.bd.manage.BaseDataTestData;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.model.ModelTestData;

class BaseDataImportResultDivisionTaskTest {

    @BeforeEach
    void setUp() {
        ModelTestData.context(6602L);
    }

    @Test
    void theFailedRowsWorkbookListsEachFailedRowWithItsReason() {
        DynamicObject object = BaseDataTestData.object("I6RES");
        long euro = BaseDataTestData.currency("I6R01", "Euro");
        long yen = BaseDataTestData.currency("I6R02", "Yen");
        ModelEntryGrid grid = BaseDataTestData.gridModel(object, "bd_currency", "I6R");
        String task = BaseDataDivisionTask.class.getName();
        Workbook wb = download(run(task, input(object, "export", grid, null)).getResult().getUrl());
        wb.getSheetAt(0).getRow(1).createCell(4).setCellValue("fine");
        // The yen row gets a grade but no remark, so it fails on the required remark; the euro row
        // has a remark and is imported.
        wb.getSheetAt(0).getRow(2).createCell(5).setCellValue("A");
        DivisionBaseDataTaskResult imported = run(task, input(object, "import", grid, upload(wb, "I6RES.xlsx")));
        assertEquals(1, imported.getResult().getFailCount());

        // The entire import result, as JSON, is this task's input.
        DivisionBaseDataTaskResult result = run(BaseDataImportResultDivisionTask.class.getName(), JSON.toJSONString(imported));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("基础资料错误数据导出服务执行完毕。", result.getMessage());
        Workbook failed = download(result.getResult().getUrl());
        Sheet sheet = failed.getSheetAt(0);
        // The reason column comes first, so every export column moves one to the right.
        assertEquals(List.of("错误原因", "序号", "基础资料id", "编码(number)", "名称(name)", "备注(remark)", "等级(grade)"), cells(sheet, 0));
        // The failed row keeps its original sequence 2 and the grade "A" typed into it.
        assertEquals(List.of("“备注(remark)”为必填字段。", "2", String.valueOf(yen), "I6R02", "Yen", "", "A"), cells(sheet, 1));
        assertEquals(null, sheet.getRow(2), "only the failed row; euro (" + euro + ") was imported");
        assertEquals("基础资料实体信息", failed.getSheetAt(1).getSheetName());
    }

    @Test
    void aFailedRowsDownloadOfTwoPagesListsEachFailedRowOnce() {
        DynamicObject object = BaseDataTestData.object("I6FAIL");
        for (int i = 1; i <= 6010; i++) {
            // The format %04d gives I6F0001 through I6F6010, all under the grid's prefix I6F.
            BaseDataTestData.currency(String.format("I6F%04d", i), "C" + i);
        }
        ModelEntryGrid grid = BaseDataTestData.gridModel(object, "bd_currency", "I6F");
        String task = BaseDataDivisionTask.class.getName();
        Workbook wb = download(run(task, input(object, "export", grid, null)).getResult().getUrl());
        // The workbook is uploaded unchanged with empty remarks, so every row fails.
        DivisionBaseDataTaskResult imported = run(task, input(object, "import", grid, upload(wb, "I6FAIL.xlsx")));
        assertEquals(6010, imported.getResult().getFailCount());

        DivisionBaseDataTaskResult result = run(BaseDataImportResultDivisionTask.class.getName(), JSON.toJSONString(imported));
        Sheet sheet = download(result.getResult().getUrl()).getSheetAt(0);
        // The last row index 6010 means a header plus 6010 rows, with none dropped or added across
        // pages.
        assertEquals(6010, sheet.getLastRowNum());
        for (int r = 1; r <= 6010; r++) {
            List<String> row = cells(sheet, r);
            // Row r holds sequence r and currency I6F%04d of r, so the original order is kept.
            assertEquals(List.of(String.valueOf(r), String.format("I6F%04d", r)), List.of(row.get(1), row.get(3)));
        }
    }
}
