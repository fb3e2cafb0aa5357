package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import kd.epm.epbs.business.model.ModelTestData;

class EPDMVoucherSearchServiceTest {

    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    private static void voucherRow(String number, String org, String account, String dim1) {
        ModelTestData.save("epdm_voucherdesc", "numberrow", number, "orgrow", org, "account", account,
                "periodrow", "202401", "currencystr", "CNY", "dim1", dim1);
    }

    @Test
    void theVouchersBehindABalanceRowGoToTheCallback() {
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

        assertEquals(Arrays.asList("V-SR-1|D01"), vouchers);
        assertEquals("SR-O1|1001|202401|CNY|D01", balanceValues.get("entity") + "|" + balanceValues.get("account") + "|"
                + balanceValues.get("period") + "|" + balanceValues.get("currencystr") + "|" + balanceValues.get("dim1"));
        assertEquals(new HashSet<>(Arrays.asList("numberrow", "account", "dim1", "dim2")), voucherNames.keySet());
    }

    @Test
    void aBalanceWithoutItsOrgRunsTheErrorRunnerAndSearchesNothing() {
        voucherRow("V-SR-5", "", "1001", "D01");
        long balance = ModelTestData.save("epdm_balance", "entity", "", "account", "1001", "period", "202401",
                "currencystr", "CNY", "dim1", "D01");
        boolean[] error = new boolean[1];
        List<String> vouchers = new ArrayList<>();

        new EPDMVoucherSearchService(balance, null, new HashSet<>(Arrays.asList("entity", "account", "period", "currencystr")))
                .addBalanceErrorRunner(() -> error[0] = true)
                .addVoucherRowAndRowFieldConsumer((fields, row) -> vouchers.add(row.getString("numberrow")))
                .doAction();

        assertTrue(error[0]);
        assertEquals(new ArrayList<>(), vouchers);
    }
}
