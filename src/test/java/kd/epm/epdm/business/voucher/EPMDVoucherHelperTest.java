/*
 * Tests for EPMDVoucherHelper, run against the stored voucher row entity "epdm_voucherdesc".
 * Saving must replace a voucher's rows and copy its head onto them, and a new voucher must get a
 * running number. Status changes must report each voucher they reject, deletable row ids must be
 * collected for listed keys, and a template must fill a voucher page. Each test builds vouchers
 * with voucher(), stores them through saveNew and reads the stored rows back with rows().
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.common.constant.EPMDVoucherDescConstant.BillStatus;

class EPMDVoucherHelperTest {

    /**
     * Runs once for the class: VoucherTestData.setUp sets the request user to "tester" and stores
     * the preset model rows only if they are missing, so other test classes can share it.
     */
    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    /** A voucher head of the number (null: a new number) with one row per account. */
    private static DynamicObject voucher(String number, String sourceType, String status, String... accounts) {
        // The object is built but not stored; source system is always "GL" and org "O1", so the
        // tests' keys name "GL".
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("epdm_voucher");
        voucher.set("number", number);
        voucher.set("sourcesys", "GL");
        voucher.set("sourcestype", sourceType);
        voucher.set("billstatus", status);
        voucher.set("org", "O1");
        for (String account : accounts) {
            // With no accounts no row is added, which the no-rows test relies on.
            voucher.getDynamicObjectCollection("voucherrows").addNew().set("account", account);
        }
        return voucher;
    }

    private static DynamicObjectCollection rows(String number, String fields) {
        // Ordered by id so get(0) is the earliest stored row; the save test's index-based
        // assertions depend on that order.
        return QueryServiceHelper.query("epdm_voucherdesc", fields, new QFilter("numberrow", "=", number).toArray(), "id");
    }

    @Test
    void saveNewReplacesTheVouchersRowsAndCopiesTheHeadOntoThem() {
        // These two rows share the number but differ in source system; only the first matches the
        // GL/C voucher saved below.
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-SAVE-1", "sourcesysrow", "GL", "sourcestyperow", "C", "account", "old");
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-SAVE-1", "sourcesysrow", "AP", "sourcestyperow", "C", "account", "other");
        DynamicObject voucher = voucher("V-SAVE-1", "C", "A", "1001", "1002");
        // Only the first row gets a currency, so the second row reads back "null" for
        // currency.number.
        voucher.getDynamicObjectCollection("voucherrows").get(0).set("currency", VoucherTestData.baseData("bd_currency", "CNY", "人民币"));

        EPMDVoucherHelper.saveNew(voucher);

        DynamicObjectCollection rows = rows("V-SAVE-1", "sourcesysrow,account,orgrow,billstatusrow,currency.number");
        // Three rows: the AP row kept, plus the two new rows; the GL row "old" is gone because it
        // was replaced.
        assertEquals(3, rows.size());
        assertEquals("AP|other", rows.get(0).getString("sourcesysrow") + "|" + rows.get(0).getString("account"));
        // Org "O1" and status "A" come from the head and appear on every row as orgrow and
        // billstatusrow.
        assertEquals(Arrays.asList("1001|O1|A|CNY", "1002|O1|A|null"), Arrays.asList(
                rows.get(1).getString("account") + "|" + rows.get(1).getString("orgrow") + "|" + rows.get(1).getString("billstatusrow")
                        + "|" + rows.get(1).getString("currency.number"),
                rows.get(2).getString("account") + "|" + rows.get(2).getString("orgrow") + "|" + rows.get(2).getString("billstatusrow")
                        + "|" + rows.get(2).getString("currency.number")));
    }

    @Test
    void aVoucherWithoutRowsIsStoredAsOneRowOfItsHead() {
        EPMDVoucherHelper.saveNew(voucher("V-SAVE-2", "C", "B"));
        DynamicObjectCollection rows = rows("V-SAVE-2", "orgrow,billstatusrow,account,currency");
        assertEquals(1, rows.size());
        // The single row carries the head's org and status, and an empty currency reference reads
        // back as 0.
        assertEquals("O1|B|null|0", rows.get(0).getString("orgrow") + "|" + rows.get(0).getString("billstatusrow") + "|"
                + rows.get(0).getString("account") + "|" + rows.get(0).getLong("currency"));
    }

    @Test
    void aNewVoucherGetsTheMonthsNextNumber() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        // For March 2024 the prefix is "epm2024P03"; for November it is "epm2024P11".
        String prefix = "epm" + now.get(Calendar.YEAR) + (month < 10 ? "P0" : "P") + month;

        // A null number makes saveNew assign one; its result is an array of objects, and [0] is
        // this voucher.
        String first = EPMDVoucherHelper.saveNew(voucher(null, "C", "A", "1001"))[0].getString("number");
        String second = EPMDVoucherHelper.saveNew(voucher(null, "C", "A", "1001"))[0].getString("number");

        // The number must be the prefix followed by exactly eight digits.
        assertTrue(first.startsWith(prefix) && first.length() == prefix.length() + 8, first);
        assertEquals(Long.parseLong(first.substring(prefix.length())) + 1, Long.parseLong(second.substring(prefix.length())));
    }

    @Test
    void changeStatusMovesTheVouchersInTheSourceStatusAndReportsTheOthers() {
        EPMDVoucherHelper.saveNew(voucher("V-ST-1", "C", "A", "1001", "1002"));
        EPMDVoucherHelper.saveNew(voucher("V-ST-2", "C", "B", "1001"));
        EPMDVoucherHelper.saveNew(voucher("V-ST-3", "A", "A", "1001"));
        // Keys are (number, source system, source type), matching what saveNew stored for each
        // voucher.
        List<ThreeTuple<String, String, String>> keys = Arrays.asList(new ThreeTuple<>("V-ST-1", "GL", "C"),
                new ThreeTuple<>("V-ST-2", "GL", "C"), new ThreeTuple<>("V-ST-3", "GL", "A"));

        // Moves status A to B; the last argument true lets the passing vouchers change even though
        // others fail.
        List<String> messages = EPMDVoucherHelper.changeStatus(keys, BillStatus.A, BillStatus.B, true);

        // Compared as sets because only the summary's position is fixed: 3 tried, 1 passed, 2
        // failed. V-ST-2 fails for not being in status A, and V-ST-3 fails for its source type A.
        assertEquals(new HashSet<>(Arrays.asList("共执行记录3条，成功1条，失败2条。", "凭证：V-ST-2非暂存状态，不能执行提交操作。",
                "凭证：V-ST-3来源类型为凭证采集，不能执行提交操作。")), new HashSet<>(messages));
        assertEquals("共执行记录3条，成功1条，失败2条。", messages.get(0));
        // Both rows of V-ST-1 change, and each records the context user "tester" and a modify
        // time.
        for (DynamicObject row : rows("V-ST-1", "billstatusrow,modifier,modifytime")) {
            assertEquals("B|tester", row.getString("billstatusrow") + "|" + row.getString("modifier"));
            assertTrue(row.getDate("modifytime") != null);
        }
        // A rejected voucher keeps its status.
        assertEquals("A", rows("V-ST-3", "billstatusrow").get(0).getString("billstatusrow"));
    }

    @Test
    void withoutPartialSaveOneFailureBlocksEveryChange() {
        EPMDVoucherHelper.saveNew(voucher("V-ST-4", "C", "A", "1001"));
        EPMDVoucherHelper.saveNew(voucher("V-ST-5", "C", "C", "1001"));

        // V-ST-5 is in status C, so it fails, and with false no voucher changes.
        List<String> messages = EPMDVoucherHelper.changeStatus(Arrays.asList(new ThreeTuple<>("V-ST-4", "GL", "C"),
                new ThreeTuple<>("V-ST-5", "GL", "C")), BillStatus.A, BillStatus.B, false);

        assertEquals(2, messages.size());
        assertEquals("A", rows("V-ST-4", "billstatusrow").get(0).getString("billstatusrow"));
        // Once only passing keys remain, the same call changes the voucher and returns no messages
        // at all, not even a summary.
        assertEquals(Collections.emptyList(), EPMDVoucherHelper.changeStatus(
                Collections.singletonList(new ThreeTuple<>("V-ST-4", "GL", "C")), BillStatus.A, BillStatus.B, false));
        assertEquals("B", rows("V-ST-4", "billstatusrow").get(0).getString("billstatusrow"));
    }

    @Test
    void deletableIdsAreTheRowsOfTheListedVouchersThePredicateAccepts() {
        EPMDVoucherHelper.saveNew(voucher("V-DEL-1", "C", "A", "1001", "1002"));
        EPMDVoucherHelper.saveNew(voucher("V-DEL-2", "C", "C", "1001"));
        EPMDVoucherHelper.saveNew(voucher("V-DEL-3", "C", "A", "1001"));
        // Each key joins number, source system and source type with an ideographic space. "not a
        // key" has no separators and yields nothing.
        Set<Object> keys = new LinkedHashSet<>(Arrays.asList("V-DEL-1　GL　C", "V-DEL-2　GL　C", "not a key"));

        // V-DEL-2 is listed but in status C, so the predicate rejects it. V-DEL-3 is accepted but
        // not listed.
        Set<Long> ids = EPMDVoucherHelper.getDeleteAbleIds(keys, row -> "A".equals(row.getString("billstatusrow")));

        Set<Long> expected = new HashSet<>();
        rows("V-DEL-1", "id").forEach(row -> expected.add(row.getLong("id")));
        // V-DEL-1 was saved with two accounts, so exactly its two row ids are expected.
        assertEquals(2, expected.size());
        assertEquals(expected, ids);
        // An empty key set gives an empty result even with a predicate that accepts everything.
        assertEquals(Collections.emptySet(), EPMDVoucherHelper.getDeleteAbleIds(Collections.emptySet(), row -> true));
    }

    /** The voucher page's data model over the voucher. */
    private static IDataModel page(DynamicObject voucher) {
        // Every write goes straight to the voucher object, so the test reads the outcome from the
        // voucher itself. The row-indexed setValue always targets "voucherrows", whatever entry is
        // meant.
        return new IDataModel() {
            public MainEntityType getDataEntityType() {
                return (MainEntityType) voucher.getDataEntityType();
            }

            public void setValue(String name, Object value) {
                voucher.set(name, value);
            }

            public void setValue(String name, Object value, int row) {
                voucher.getDynamicObjectCollection("voucherrows").get(row).set(name, value);
            }

            public int createNewEntryRow(String entryName) {
                voucher.getDynamicObjectCollection(entryName).addNew();
                // Returns the new row's index, which is the last position after the add.
                return voucher.getDynamicObjectCollection(entryName).size() - 1;
            }

            public void deleteEntryData(String entryName) {
                voucher.getDynamicObjectCollection(entryName).clear();
            }
        };
    }

    @Test
    void aTemplateFillsTheVoucherHeadAndReplacesItsRows() {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("epdm_vouchertemplate");
        template.set("org", "O-TPL");
        template.getDynamicObjectCollection("voucherrows").addNew().set("account", "1001");
        template.getDynamicObjectCollection("voucherrows").addNew().set("account", "2202");
        // The template is stored so fillByTemplate can load it by its primary key.
        SaveServiceHelper.save(new DynamicObject[] {template});
        DynamicObject voucher = voucher("V-TPL-1", "C", "A", "old");

        EPMDVoucherHelper.fillByTemplate(template.getPkValue(), page(voucher));

        DynamicObjectCollection rows = voucher.getDynamicObjectCollection("voucherrows");
        // The number V-TPL-1 survives because the template sets none. Org comes from the template,
        // and the old row is replaced by the template's two rows.
        assertEquals("V-TPL-1|O-TPL|1001|2202|2", voucher.getString("number") + "|" + voucher.getString("org") + "|"
                + rows.get(0).getString("account") + "|" + rows.get(1).getString("account") + "|" + rows.size());
    }
}
