/*
 * Shows query results in a child list form embedded in the caller's container, and exports them to
 * an Excel file. showResult keeps at most one result page per form: the page id stored under the
 * "result" page-cache key is closed before a new page opens, and the new id is then saved. Rows
 * are maps keyed by header name. The export writes one text cell per header, in header order, and
 * returns the URL of the saved file.
 */
package kd.epm.epdm.business.analytics;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.form.EpdmResultViewEnum;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class QueryResultHelper {

    private static final String RESULT = "result";

    public static void showResult(AbstractFormPlugin form, IFormView view, LinkedList<String> headers, List<Map<String, Object>> rows) {
        // A stale page id is removed from the cache before closing, so a later call does not try
        // to close the same page again.
        if (form.getPageCache().get(RESULT) != null) {
            String pageId = form.getPageCache().get(RESULT);
            form.getPageCache().remove(RESULT);
            // 关闭子页面
            IFormView childFormView = view.getView(pageId);
            childFormView.close();
            // The child's close is delivered to the client through the parent view's
            // sendFormAction.
            view.sendFormAction(childFormView);
        }

        String pageId = showQueryResultView(view, headers, rows);

        form.getPageCache().put(RESULT, pageId);
    }

    public static String showQueryResultView(IFormView view, LinkedList<String> headers, List<Map<String, Object>> rows) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(EpdmResultViewEnum.getFormId());
        showParameter.setCustomParam("rows", rows);
        showParameter.setCustomParam("headers", headers);
        showParameter.setFormId("epdm_query_result");
        // The list opens inside the container control keyed "result" on the caller's form,
        // stretched to full height by the inline style below.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(RESULT);

        // The caller's page id plus the current milliseconds gives each opening from the same page
        // a new id, as long as the openings fall in different milliseconds.
        String pageId = "RESULT_" + view.getPageId() + System.currentTimeMillis();
        showParameter.setPageId(pageId);

        StyleCss css = new StyleCss();
        css.setHeight("100%");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        //展现自定义的面板
        view.showForm(showParameter);
        return pageId;
    }

    public static String buildExcelSheet(LinkedList<String> headers, List<Map<String, Object>> rows, String modelNumber) {
        // Null or empty rows raise a business exception, so rows.get(0) below is safe to call.
        if (null == rows || rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导出的结果集为空。", "QueryResultHelper_1", "epm-epbs-business", new Object[0]));
        }
        ImportEntity importEntity = new ImportEntity();
        int idx = 0;

        importEntity.setSheetHeaderMap(new LinkedHashMap<>(16));

        // Without headers, the key set of the first row is used, so column order follows that
        // map's iteration order and keys that occur only in later rows are not exported.
        if (null == headers || headers.isEmpty()) {
            headers = new LinkedList<>(rows.get(0).keySet());
        }
        // Header ids are the column indexes as strings (0, 1, 2 and so on), which are also the
        // cell positions used below.
        for (String key : headers) {
            String rowId = getRowId(idx++);
            importEntity.getSheetHeaderMap().put(rowId, new Header(key, rowId));
        }

        importEntity.setSheetTitle(String.format(ResManager.loadKDString("[%s]数据导出", "QueryResultHelper_2", "epm-epbs-business", new Object[0]), modelNumber));
        importEntity.setSheetName(modelNumber);
        importEntity.setSheetNotes(ResManager.loadKDString("最大支持10万行数据导出。", "QueryResultHelper_3", "epm-epbs-business", new Object[0]));

        FileImportUtils importUtils = new FileImportUtils(importEntity);
        Workbook workbook = importUtils.createImportTemplate();

        Sheet sheet = workbook.getSheet(importEntity.getSheetName());

        // Data rows start at row index 3, leaving rows 0 to 2 to the template created above.
        idx = 3;
        int size = headers.size();
        Row r;
        String key;
        for (Map<String, Object> row : rows) {
            r = importUtils.getRow(sheet, idx++);
            for (int i = 0; i < size; i++) {
                key = headers.get(i);
                // Every value is written as text through D.s, whatever its type, and a key missing
                // from a row is passed to D.s as null.
                importUtils.setCellStringValue(importUtils.getCell(r, i), D.s(row.get(key)));
            }
        }
        // The file name is the model number plus the current milliseconds, so repeated exports of
        // one model get distinct names.
        return importUtils.saveFileAsUrl(workbook, modelNumber + "_" + System.currentTimeMillis());
    }

    private static String getRowId(int decimal) {
        return String.valueOf(decimal);
    }

}
