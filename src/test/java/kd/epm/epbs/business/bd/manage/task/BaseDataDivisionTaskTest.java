/*
 * Runs BaseDataDivisionTask end to end through TaskTestData. Export writes an object's grid into a
 * two-sheet workbook, and import reads an uploaded workbook back into epbs_basedata records. The
 * import tests first export, edit the downloaded workbook with POI, upload it and run the task
 * again with type "import", so each check covers the whole round trip. Failures come back as a
 * JSON map from sheet row number to reason, alongside success and fail counts. Result messages are
 * compared as the task's own texts.
 */
package kd.epm.epbs.business.bd.manage.task;

import static kd.epm.epbs.business.bd.manage.TaskTestData.cells;
import static kd.epm.epbs.business.bd.manage.TaskTestData.download;
import static kd.epm.epbs.business.bd.manage.TaskTestData.input;
import static kd.epm.epbs.business.bd.manage.TaskTestData.run;
import static kd.epm.epbs.business.bd.manage.TaskTestData.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataTestData;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.common.util.EncryptUtils;

class BaseDataDivisionTaskTest {
    /**
     * run starts the task by this class name.
     */
    private static final String TASK = BaseDataDivisionTask.class.getName();

    @BeforeEach
    void setUp() {
        ModelTestData.context(6601L);
    }

    @Test
    void exportWritesTheGridWithTheCustomValuesAndTheEncryptedObjectId() {
        DynamicObject object = BaseDataTestData.object("I6EXP");
        long euro = BaseDataTestData.currency("I6E01", "Euro");
        long yen = BaseDataTestData.currency("I6E02", "Yen");
        BaseDataTestData.customValue(object, yen, "kept");
        // Export takes no URL; the result's URL points at the written file.
        DivisionBaseDataTaskResult result = run(TASK, input(object, "export", BaseDataTestData.gridModel(object, "bd_currency", "I6E"), null));

        assertTrue(result.isSuccess());
        assertEquals("基础资料导出服务执行完毕。", result.getMessage());
        Workbook wb = download(result.getResult().getUrl());
        assertEquals(2, wb.getNumberOfSheets());
        Sheet data = wb.getSheetAt(0);
        // The header starts with a sequence column and the base-data id column, followed by
        // "label(field)" for each grid column. Data rows have the id at index 1, remark at 4 and
        // grade at 5.
        assertEquals(List.of("序号", "基础资料id", "编码(number)", "名称(name)", "备注(remark)", "等级(grade)"), cells(data, 0));
        assertEquals(List.of("1", String.valueOf(euro), "I6E01", "Euro", "", ""), cells(data, 1));
        // Yen's stored custom value fills its remark.
        assertEquals(List.of("2", String.valueOf(yen), "I6E02", "Yen", "kept", ""), cells(data, 2));
        Sheet info = wb.getSheetAt(1);
        assertEquals("基础资料实体信息", info.getSheetName());
        // Row 1 of the info sheet holds the object's number at column 2 and its AES-encrypted id
        // at column 4.
        assertEquals("I6EXP", cells(info, 1).get(2));
        assertEquals(object.getString("id"), EncryptUtils.aesDecrypt(cells(info, 1).get(4)));
    }

    @Test
    void emptyOrBrokenInputEndsTheTaskWithTheCodesMessage() {
        // An empty input and a "{}" that parses but has no input end with two different failure
        // messages.
        DivisionBaseDataTaskResult empty = run(TASK, "");
        assertFalse(empty.isSuccess());
        assertEquals("任务执行输入参数为空。", empty.getMessage());
        DivisionBaseDataTaskResult noInput = run(TASK, "{}");
        assertFalse(noInput.isSuccess());
        assertEquals("任务执行输入参数异常。", noInput.getMessage());
    }

    @Test
    void anEditedExportImportsIntoBaseDataAndBadRowsCountAsFailures() throws Exception {
        DynamicObject object = BaseDataTestData.object("I6IMP");
        long euro = BaseDataTestData.currency("I6I01", "Euro");
        long yen = BaseDataTestData.currency("I6I02", "Yen");
        long pound = BaseDataTestData.currency("I6I03", "Pound");
        BaseDataTestData.customValue(object, yen, "old");
        ModelEntryGrid grid = BaseDataTestData.gridModel(object, "bd_currency", "I6I");
        Workbook wb = download(run(TASK, input(object, "export", grid, null)).getResult().getUrl());
        Sheet data = wb.getSheetAt(0);
        // Cell 4 is the remark column. Euro gets "first", and yen gets "second" in place of "old".
        data.getRow(1).createCell(4).setCellValue("first");
        data.getRow(2).createCell(4).setCellValue("second");
        // row 3 (pound) leaves the required remark empty; row 4 repeats the euro row
        Row copy = data.createRow(4);
        for (int c = 0; c < 6; c++) {
            // Copies the euro row's cell texts, with a missing cell written as "", so the new row
            // carries euro's id.
            copy.createCell(c).setCellValue(data.getRow(1).getCell(c) == null ? "" : data.getRow(1).getCell(c).toString());
        }
        String url = upload(wb, "I6IMP.xlsx");

        DivisionBaseDataTaskResult result = run(TASK, input(object, "import", grid, url));
        assertTrue(result.isSuccess(), result.getMessage());
        // Rows 1 and 2 succeed, and rows 3 and 4 fail with the reasons keyed by row number.
        assertEquals(2, result.getResult().getSuccessCount());
        assertEquals(2, result.getResult().getFailCount());
        assertEquals(Map.of("3", "“备注(remark)”为必填字段。", "4", "基础资料不能重复。"), JSON.parseObject(result.getResult().getFail(), Map.class));
        Map<Long, String> stored = new java.util.HashMap<>();
        QueryServiceHelper.query("epbs_basedata", "sourceid,field0", new QFilter("objectid", "=", object.getLong("id")).toArray())
                .forEach(r -> stored.put(r.getLong("sourceid"), r.getString("field0")));
        // Yen's stored record is rewritten to "second", and pound gets no record.
        assertEquals(Map.of(euro, "first", yen, "second"), stored, "the stored row is updated, not doubled");
    }

    @Test
    void aRowWithATextIdFailsAloneAndTheOtherRowsAreStored() {
        DynamicObject object = BaseDataTestData.object("I6TXT");
        long euro = BaseDataTestData.currency("I6T01", "Euro");
        BaseDataTestData.currency("I6T02", "Yen");
        ModelEntryGrid grid = BaseDataTestData.gridModel(object, "bd_currency", "I6T");
        Workbook wb = download(run(TASK, input(object, "export", grid, null)).getResult().getUrl());
        wb.getSheetAt(0).getRow(1).createCell(4).setCellValue("first");
        wb.getSheetAt(0).getRow(2).createCell(4).setCellValue("second");
        // Column 1 is the id; the text "Yen" matches no base data, so row 2 fails alone while row
        // 1 is stored.
        wb.getSheetAt(0).getRow(2).createCell(1).setCellValue("Yen");

        DivisionBaseDataTaskResult result = run(TASK, input(object, "import", grid, upload(wb, "I6TXT.xlsx")));
        assertEquals(Map.of("2", "该基础资料信息不存在。"), JSON.parseObject(result.getResult().getFail(), Map.class));
        assertEquals(1, result.getResult().getSuccessCount());
        assertEquals(List.of(euro), QueryServiceHelper.query("epbs_basedata", "sourceid", new QFilter("objectid", "=", object.getLong("id"))
                .toArray()).stream().map(r -> r.getLong("sourceid")).collect(Collectors.toList()));
    }

    @Test
    void aWorkbookOfMoreThanOneBlockImportsEveryRowOnce() {
        DynamicObject object = BaseDataTestData.object("I6BIG");
        ModelEntryGrid grid = BaseDataTestData.gridModel(object, "bd_currency", "I6G");
        Workbook wb = download(run(TASK, input(object, "export", grid, null)).getResult().getUrl());
        for (int r = 1; r <= 6010; r++) {
            // Each row carries only a distinct remark "v<r>".
            wb.getSheetAt(0).createRow(r).createCell(4).setCellValue("v" + r);
        }
        DivisionBaseDataTaskResult result = run(TASK, input(object, "import", grid, upload(wb, "I6BIG.xlsx")));
        assertEquals(0, result.getResult().getFailCount(), result.getResult().getFail());
        // Because the remarks are distinct, a set of 6010 values shows that every row reached the
        // table, including those past 6000.
        assertEquals(6010, QueryServiceHelper.query("epbs_basedata", "field0", new QFilter("objectid", "=", object.getLong("id"))
                .toArray()).stream().map(r -> r.getString("field0")).collect(Collectors.toSet()).size(), "rows 6001.. are read too");
    }

    @Test
    void aWorkbookThatDoesNotMatchTheObjectIsRefusedWithTheCodesMessage() {
        DynamicObject object = BaseDataTestData.object("I6BAD");
        DynamicObject other = BaseDataTestData.object("I6OTH");
        BaseDataTestData.currency("I6B01", "Euro");
        ModelEntryGrid grid = BaseDataTestData.gridModel(object, "bd_currency", "I6B");
        // The info sheet of another object's export names that object, so the import is refused.
        Workbook otherWb = download(run(TASK, input(other, "export", BaseDataTestData.gridModel(other, "bd_currency", "I6B"), null)).getResult().getUrl());
        assertEquals("基础资料实体不匹配，请检查。", run(TASK, input(object, "import", grid, upload(otherWb, "o.xlsx"))).getMessage());

        Workbook renamed = download(run(TASK, input(object, "export", grid, null)).getResult().getUrl());
        // A bare label without "(name)" no longer matches the grid's header for column 3.
        renamed.getSheetAt(0).getRow(0).createCell(3).setCellValue("名称");
        assertEquals("“sheet0”的字段和当前基础资料不一致，请检查。", run(TASK, input(object, "import", grid, upload(renamed, "r.xlsx"))).getMessage());
        // The workbook still has the renamed header. The decryption message is the one returned,
        // so the encrypted id is checked before the headers.
        renamed.getSheetAt(1).getRow(1).createCell(4).setCellValue(object.getString("id"));
        assertEquals("加密文本无效。", run(TASK, input(object, "import", grid, upload(renamed, "t.xlsx"))).getMessage(),
                "a plain id in place of the encrypted one");

        // A workbook with a single sheet is refused with the template message, and success is
        // false.
        XSSFWorkbook single = new XSSFWorkbook();
        single.createSheet();
        DivisionBaseDataTaskResult refused = run(TASK, input(object, "import", grid, upload(single, "s.xlsx")));
        assertFalse(refused.isSuccess());
        assertEquals("基础资料数据与模版不匹配，请检查。", refused.getMessage());
    }
}
