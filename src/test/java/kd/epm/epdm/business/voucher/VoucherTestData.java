package kd.epm.epdm.business.voucher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

/**
 * The platform's part for the voucher, balance and cash-flow tests: the request context, the preset voucher and
 * balance models with their field rows, base data, open lists and their downloads.
 */
public final class VoucherTestData {
    private VoucherTestData() {
    }

    /** User 42 ("tester"); the preset models' field rows, stored once. */
    public static synchronized void setUp() {
        ModelTestData.context(42L).setUserName("tester");
        // Only the voucher model is checked, so the balance model is stored only along with it.
        if (!QueryServiceHelper.exists("epdm_dm", new QFilter("number", "=", "t_epm_voucher").toArray())) {
            long voucher = ModelTestData.save("epdm_dm", "number", "t_epm_voucher", "name", "凭证");
            // Entries are field, caption, and "1" for a preset field; the captions become the
            // dimension names seen in exports.
            for (String[] f : new String[][] {{"fnumber", "凭证号", "1"}, {"forg", "组织", "1"}, {"faccount", "科目", "1"},
                    {"fperiod", "期间", "1"}, {"fcurrency", "币别", "1"}, {"fdim2", "项目", "0"}, {"fdim1", "部门", "0"}}) {
                ModelTestData.save("epdm_dm_preset", "datamodel", voucher, "field", f[0], "content", f[1], "preset", "1".equals(f[2]));
            }
            long balance = ModelTestData.save("epdm_dm", "number", "t_epm_balance", "name", "余额");
            for (String[] f : new String[][] {{"fentity", "组织", "1"}, {"faccount", "科目", "1"}, {"fperiod", "期间", "1"},
                    {"fcurrency", "币别", "1"}, {"fdim1", "部门", "0"}, {"fdim2", "项目", "0"}}) {
                ModelTestData.save("epdm_dm_preset", "datamodel", balance, "field", f[0], "content", f[1], "preset", "1".equals(f[2]));
            }
        }
    }

    /** The id of the base data with the number, stored with the name unless it exists. */
    public static long baseData(String entity, String number, String name) {
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
        // Existing base data keeps its own name; the name given is used only when storing new.
        return found != null ? found.getLong("id") : ModelTestData.save(entity, "number", number, "name", name);
    }

    /** An open list of the form showing the columns (field, caption, ...). */
    public static BillList list(String form, String... columns) {
        // nanoTime gives each list its own page id.
        FormView view = new FormView(form + "_list", "LIST-" + System.nanoTime(), null);
        BillList list = new BillList();
        list.setBillFormId(form);
        list.setView(view);
        // Columns come in field/caption pairs; an odd count throws on the missing caption.
        for (int i = 0; i < columns.length; i += 2) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(columns[i]);
            column.setCaption(new LocaleString(columns[i + 1]));
            list.getListColumns().add(column);
        }
        return list;
    }

    /** The text of the cells of the downloaded workbook's first sheet, row by row. */
    public static List<List<String>> sheet(String url) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        // The url is a key in the platform's temp file cache; only the first sheet is read.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = new XSSFWorkbook(in)) {
            DataFormatter format = new DataFormatter();
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Iterating a POI row visits only cells that exist, so blank cells are skipped,
                // not returned as empty strings.
                row.forEach(cell -> cells.add(format.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    /** Waits up to ten seconds for background work to make the condition true. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 200 × 50 ms; the final check also counts a condition that turns true
        // right after the last sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
