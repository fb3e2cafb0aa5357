package kd.epm.epbs.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.fileImport.FileImportUtils;

/**
 * Exports the rows of a bill list to an Excel file the user downloads: one sheet named after the title, the list's
 * column captions in its first row, then one row per list row read with the list's filter. A column can be filled
 * by a user action (given the row read and the cell) instead of the row's value, and extra fields can be read for
 * the actions to use.
 */
public class ExportBillListService {
    protected final BillList billList;
    protected final String title;
    /** The filters the rows are read with: the list's own to start with; callers change them in place. */
    protected final List<QFilter> filters = new ArrayList<>();
    private final List<String> selectFields = new ArrayList<>();
    private final Map<String, BiConsumer<DynamicObject, Cell>> userActions = new HashMap<>();
    private Workbook workbook;

    public ExportBillListService(BillList billList, String title) {
        this.billList = billList;
        this.title = title;
        ListShowParameter.ListFilterParameter parameter = billList.getFilterParameter();
        // The list may have no main filter; only its extra QFilters are then used.
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        filters.addAll(parameter.getQFilters());
    }

    /** Rewrites the list's common base-data filters for the query; a plain bill list has none to rewrite. */
    public void dealCommonBaseDataFilter() {
    }

    /** Reads the field too, for the user actions. */
    public void addSelectFields(String field) {
        selectFields.add(field);
    }

    /** Fills the cells of the column with the action instead of the row's value. */
    public void addUserActions(String column, BiConsumer<DynamicObject, Cell> action) {
        userActions.put(column, action);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /** Reads the rows and writes them into a new sheet; the user actions run row by row, in column order. */
    public void queryData() {
        List<IListColumn> columns = billList.getListColumns();
        Map<String, String> queryFields = new LinkedHashMap<>();
        Set<String> select = new LinkedHashSet<>();
        // The id is always read. The set makes a field asked for more than once appear in the
        // select list only once.
        select.add("id");
        select.addAll(selectFields);
        for (IListColumn column : columns) {
            // A column with no query field still gets a header cell, and its cells stay empty
            // unless a user action fills them.
            String field = toQueryField(column.getListFieldKey());
            if (field != null) {
                queryFields.put(column.getListFieldKey(), field);
                select.add(field);
            }
        }
        // Each call starts a new workbook, replacing the sheet of any earlier call.
        workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(title);
        Row header = sheet.createRow(0);
        for (int i = 0; i < columns.size(); i++) {
            IListColumn column = columns.get(i);
            // A column with no caption uses its field key as the header.
            header.createCell(i).setCellValue(column.getCaption() == null ? column.getListFieldKey() : column.getCaption().getLocaleValue());
        }
        int index = 1;
        // All matching rows are read in one query. Data rows start at sheet row 1, under the
        // header.
        for (DynamicObject row : QueryServiceHelper.query(getQueryEntityName(), String.join(",", select), getQueryFilters())) {
            Row line = sheet.createRow(index++);
            for (int i = 0; i < columns.size(); i++) {
                String key = columns.get(i).getListFieldKey();
                Cell cell = line.createCell(i);
                // A user action takes precedence over the queried value, even for a column that
                // has a query field.
                BiConsumer<DynamicObject, Cell> action = userActions.get(key);
                if (action != null) {
                    action.accept(row, cell);
                } else if (queryFields.containsKey(key)) {
                    // Values are always written as text.
                    cell.setCellValue(row.getString(queryFields.get(key)));
                }
            }
        }
    }

    /** Saves the sheet written by queryData as "&lt;title&gt;.xlsx" and has the list's client download it. */
    public void export() {
        // queryData must run first; otherwise the workbook is still null.
        billList.getView().download(FileImportUtils.saveFileAsUrl(workbook, title));
    }

    /** The entity the rows are read from: the list's own. */
    protected String getQueryEntityName() {
        return billList.getEntityType().getName();
    }

    /** The field of the query entity a list field is read from; null when it has none (e.g. a computed column). */
    protected String toQueryField(String listField) {
        // Only the first segment is checked: for "org.name", the entity must have "org", and the
        // whole path is then read.
        String first = listField.split("\\.")[0];
        return MetadataServiceHelper.getDataEntityType(getQueryEntityName()).getProperty(first) == null ? null : listField;
    }

    protected QFilter[] getQueryFilters() {
        return filters.toArray(new QFilter[0]);
    }
}
