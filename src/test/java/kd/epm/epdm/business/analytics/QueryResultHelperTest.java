/*
 * Tests for how query results are shown and exported. showResult opens a list page that carries
 * the rows and records its page id in the design view's cache under "result". A second call must
 * replace the first page. buildExcelSheet writes a title line, a note line, the header row and
 * then one line per row. The tests read the file back from the returned URL through a shared test
 * utility.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epdm.business.voucher.VoucherTestData;

class QueryResultHelperTest {

    /**
     * Takes alternating key and value arguments. LinkedHashMap keeps the given order, which
     * decides the column order when no headers are passed. An odd number of arguments would fail
     * on the missing value.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void showResultOpensOneResultPageInPlaceOfTheLast() throws InterruptedException {
        FormView view = new FormView("epdm_analyticsdesign_full", "DESIGN-1", null);
        AbstractFormPlugin form = new AbstractFormPlugin() {
        };
        form.setView(view);
        LinkedList<String> headers = new LinkedList<>(Arrays.asList("fnumber"));
        List<Map<String, Object>> rows = Arrays.asList(row("fnumber", "A01"));

        // Each call records the page id it opened under the cache key "result".
        QueryResultHelper.showResult(form, view, headers, rows);
        String first = view.getPageCache().get("result");
        // The short pause puts the two calls in different milliseconds before their page ids are
        // compared.
        Thread.sleep(2);
        QueryResultHelper.showResult(form, view, headers, rows);
        String second = view.getPageCache().get("result");

        assertNotEquals(first, second);
        // Once replaced, the earlier result page is no longer reachable from the view.
        assertNull(view.getView(first));
        IFormView page = view.getView(second);
        // The result page opens as a list form whose bill form is the result view.
        assertEquals("epdm_query_result|epdm_result_view", page.getFormShowParameter().getFormId() + "|"
                + ((kd.bos.list.ListShowParameter) page.getFormShowParameter()).getBillFormId());
        // The rows reach the result page as a custom parameter named "rows".
        assertEquals(rows, page.getFormShowParameter().getCustomParam("rows"));
    }

    @Test
    void buildExcelSheetWritesTitleNotesHeadersAndRows() throws IOException {
        String url = QueryResultHelper.buildExcelSheet(new LinkedList<>(Arrays.asList("fnumber", "famount")),
                Arrays.asList(row("fnumber", "A01", "famount", 10), row("famount", 20)), "DM1");

        // Worked: the sheet is title "[DM1]...", a note line, headers fnumber and famount, then
        // "A01","10". The second row has no fnumber, so it is written as an empty cell beside
        // "20". Numbers come back as text.
        assertEquals(Arrays.asList(Arrays.asList("[DM1]数据导出"), Arrays.asList("最大支持10万行数据导出。"), Arrays.asList("fnumber", "famount"),
                Arrays.asList("A01", "10"), Arrays.asList("", "20")), VoucherTestData.sheet(url));
    }

    @Test
    void withoutHeadersTheFirstRowsKeysAreTheColumnsAndNoRowsIsRefused() throws IOException {
        // With null headers the first row's keys become the columns, in insertion order b, a.
        String url = QueryResultHelper.buildExcelSheet(null, Arrays.asList(row("b", "1", "a", "2")), "DM2");

        // Index 2 is the header row, after the title and note lines.
        assertEquals(Arrays.asList("b", "a"), VoucherTestData.sheet(url).get(2));
        KDBizException refused = assertThrows(KDBizException.class,
                () -> QueryResultHelper.buildExcelSheet(null, new LinkedList<>(), "DM3"));
        assertEquals("导出的结果集为空。", refused.getMessage());
    }
}
