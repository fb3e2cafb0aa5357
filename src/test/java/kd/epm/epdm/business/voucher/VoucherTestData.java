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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The platform's part for the voucher, balance and cash-flow tests: the request context, the preset voucher and
 * balance models with their field rows, base data, and stored rows.
 */
public final class VoucherTestData {
    private VoucherTestData() {
    }

    /** User 42 ("tester"); the preset models' field rows, stored once. */
    public static synchronized void setUp() {
        RequestContext context = new RequestContext();
        context.setCurrUserId(42L);
        context.setUserName("tester");
        RequestContext.set(context);
        if (!QueryServiceHelper.exists("epdm_dm", new QFilter("number", "=", "t_epm_voucher").toArray())) {
            long voucher = save("epdm_dm", "number", "t_epm_voucher", "name", "凭证").getLong("id");
            for (String[] f : new String[][] {{"fnumber", "凭证号", "1"}, {"forg", "组织", "1"}, {"faccount", "科目", "1"},
                    {"fperiod", "期间", "1"}, {"fcurrency", "币别", "1"}, {"fdim2", "项目", "0"}, {"fdim1", "部门", "0"}}) {
                save("epdm_dm_preset", "datamodel", voucher, "field", f[0], "content", f[1], "preset", "1".equals(f[2]));
            }
            long balance = save("epdm_dm", "number", "t_epm_balance", "name", "余额").getLong("id");
            for (String[] f : new String[][] {{"fentity", "组织", "1"}, {"faccount", "科目", "1"}, {"fperiod", "期间", "1"},
                    {"fcurrency", "币别", "1"}, {"fdim1", "部门", "0"}}) {
                save("epdm_dm_preset", "datamodel", balance, "field", f[0], "content", f[1], "preset", "1".equals(f[2]));
            }
        }
    }

    /** A new object of the entity with the values (name, value, ...), saved. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** The id of the base data with the number, stored with the name unless it exists. */
    public static long baseData(String entity, String number, String name) {
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
        return found != null ? found.getLong("id") : save(entity, "number", number, "name", name).getLong("id");
    }

    /** The text of the cells of the downloaded workbook's first sheet, row by row. */
    public static List<List<String>> sheet(String url) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = new XSSFWorkbook(in)) {
            DataFormatter format = new DataFormatter();
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(format.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    /** Waits up to ten seconds for background work to make the condition true. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
