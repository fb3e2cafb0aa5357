/*
 * Checks that a voucher search for a stored balance row hands the callbacks only the voucher rows
 * matching that balance. The test marked Order(1) runs first and sets the context itself, because
 * it must be the run's first search. It fills the balance model's preset field rows by plain SQL
 * and deletes them afterwards. The later tests set up their data through VoucherTestData.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.epm.epbs.business.model.ModelTestData;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EPDMVoucherSearchServiceTest {

    /**
     * Every row built here has period 202401 and currency CNY, so only org, account and dim1 can
     * differ.
     */
    private static void voucherRow(String number, String org, String account, String dim1) {
        ModelTestData.save("epdm_voucherdesc", "numberrow", number, "orgrow", org, "account", account,
                "periodrow", "202401", "currencystr", "CNY", "dim1", dim1);
    }

    /** The first search of a run, whose two threads are the first to read the preset rows through the ORM. */
    @Test
    @Order(1)
    void theFirstSearchReadsThePresetRowsFromTwoThreadsAtOnce() {
        ModelTestData.context(42L);
        // the balance model's field rows, written by SQL into a table that lacks columns of the schema (the preset
        // flag among them), which the ORM adds on its first use
        DB.execute(null, "CREATE TABLE IF NOT EXISTS t_epdm_dm_preset (fid BIGINT PRIMARY KEY, fdatamodelid BIGINT, ffield VARCHAR)");
        // The model's number matches the balance table, and the five field rows inserted below
        // name the balance's dimensions.
        long model = ModelTestData.save("epdm_dm", "number", "t_epm_balance");
        for (String field : List.of("fentity", "faccount", "fperiod", "fcurrency", "fdim1")) {
            DB.execute(null, "INSERT INTO t_epdm_dm_preset (fid, fdatamodelid, ffield) VALUES (?, ?, ?)",
                    new Object[] {ID.genLongId(), model, field});
        }
        voucherRow("V-SA-1", "SA-O1", "1001", "D01");
        long balance = ModelTestData.save("epdm_balance", "entity", "SA-O1", "account", "1001", "period", "202401",
                "currencystr", "CNY", "dim1", "D01");
        List<String> vouchers = new ArrayList<>();
        try {
            new EPDMVoucherSearchService(balance, null, Set.of("entity", "account", "period", "currencystr"))
                    .addVoucherRowAndRowFieldConsumer((fields, row) -> vouchers.add(row.getString("orgrow")))
                    .doActionAsync();
        } finally {
            DB.execute(null, "DELETE FROM t_epdm_dm_preset WHERE fdatamodelid = ?", new Object[] {model});
            DB.execute(null, "DELETE FROM t_epdm_dm WHERE fid = ?", new Object[] {model});
        }

        // Only the one voucher row with org SA-O1 reaches the callback.
        assertEquals(List.of("SA-O1"), vouchers);
    }

    @Test
    void theVouchersBehindABalanceRowGoToTheCallback() {
        VoucherTestData.setUp();
        voucherRow("V-SR-1", "SR-O1", "1001", "D01");
        voucherRow("V-SR-2", "SR-O1", "1001", "D02");
        voucherRow("V-SR-3", "SR-O1", "1002", "D01");
        voucherRow("V-SR-4", "SR-O2", "1001", "D01");
        long balance = ModelTestData.save("epdm_balance", "entity", "SR-O1", "account", "1001", "period", "202401",
                "currencystr", "CNY", "dim1", "D01");
        Map<String, Object> balanceValues = new HashMap<>();
        List<String> vouchers = new ArrayList<>();
        Map<String, Object> voucherNames = new HashMap<>();

        new EPDMVoucherSearchService(balance, new HashSet<>(Arrays.asList("numberrow", "account")),
                new HashSet<>(Arrays.asList("entity", "account", "period", "currencystr")))
                .addBalanceFieldAndValueConsumer(balanceValues::put)
                .addVoucherRowAndRowFieldConsumer((fields, row) -> vouchers.add(row.getString("numberrow") + "|" + row.getString("dim1")))
                .addVoucherFieldAndFieldNameConsumer(voucherNames::putAll)
                .doAction();

        // V-SR-2 differs in dim1, V-SR-3 in account, and V-SR-4 in org. Only V-SR-1 matches.
        assertEquals(Arrays.asList("V-SR-1|D01"), vouchers);
        // The balance consumer also receives dim1, although dim1 is not in the set of four fields
        // passed in.
        assertEquals("SR-O1|1001|202401|CNY|D01", balanceValues.get("entity") + "|" + balanceValues.get("account") + "|"
                + balanceValues.get("period") + "|" + balanceValues.get("currencystr") + "|" + balanceValues.get("dim1"));
        // The field names include dim1 and dim2 besides the two requested fields.
        assertEquals(new HashSet<>(Arrays.asList("numberrow", "account", "dim1", "dim2")), voucherNames.keySet());
    }

    @Test
    void aBalanceWithoutItsOrgRunsTheErrorRunnerAndSearchesNothing() {
        VoucherTestData.setUp();
        voucherRow("V-SR-5", "", "1001", "D01");
        long balance = ModelTestData.save("epdm_balance", "entity", "", "account", "1001", "period", "202401",
                "currencystr", "CNY", "dim1", "D01");
        boolean[] error = new boolean[1];
        List<String> vouchers = new ArrayList<>();

        new EPDMVoucherSearchService(balance, null, new HashSet<>(Arrays.asList("entity", "account", "period", "currencystr")))
                .addBalanceErrorRunner(() -> error[0] = true)
                .addVoucherRowAndRowFieldConsumer((fields, row) -> vouchers.add(row.getString("numberrow")))
                .doAction();

        // With an empty org, the error runner is run and no voucher is passed on, even though
        // V-SR-5 also has an empty org.
        assertTrue(error[0]);
        assertEquals(new ArrayList<>(), vouchers);
    }

    @Test
    void aBalanceWithAnUnsetDimensionListsTheVouchersWhateverThatDimension() {
        VoucherTestData.setUp();
        for (String[] v : new String[][] {{"V-UD-1", "D1", "P1"}, {"V-UD-2", "D1", "P2"}, {"V-UD-3", "D2", "P1"}}) {
            ModelTestData.save("epdm_voucherdesc", "numberrow", v[0], "orgrow", "ORG-A", "account", "1001",
                    "periodrow", "202405", "currencystr", "CNY", "dim1", v[1], "dim2", v[2]);
        }
        // The balance sets dim1 but not dim2. Both D1 vouchers match, whatever their dim2, and
        // V-UD-3 is left out by D2.
        long balance = ModelTestData.save("epdm_balance", "entity", "ORG-A", "account", "1001", "period", "202405",
                "currencystr", "CNY", "dim1", "D1");
        List<String> vouchers = new ArrayList<>();

        new EPDMVoucherSearchService(balance, null, Set.of("entity", "account", "period", "currencystr"))
                .addVoucherRowAndRowFieldConsumer((fields, row) -> vouchers.add(row.getString("dim1") + "|" + row.getString("dim2")))
                .doAction();

        // The order of the rows is not asserted, so the list is sorted before comparing.
        vouchers.sort(null);
        assertEquals(List.of("D1|P1", "D1|P2"), vouchers);
    }
}
