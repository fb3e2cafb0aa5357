/*
 * Tests for the balance helper. It fills currency ids into old balance rows that hold only a
 * currency number. It rewrites filters made on base-data ids into filters on the numbers the
 * balance list stores. It exports a filtered balance list to a sheet with account names added. The
 * export test passes the filter rewrite in as a callback, so export applies it to the list's
 * filters before querying.
 */
package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.voucher.VoucherTestData;

class EPMDBalanceServiceHelperTest {

    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    private static long currencyId(long balance) {
        // Reads back only the currency column of one balance row.
        return QueryServiceHelper.queryOne("epdm_balance", "currency", new QFilter("id", "=", balance).toArray()).getLong("currency");
    }

    @Test
    void fillCurrencyIdGivesOldRowsTheIdOfTheirCurrency() throws InterruptedException {
        long cny = VoucherTestData.baseData("bd_currency", "CNY", "人民币");
        // old rows: a currency number, no currency object
        long known = ModelTestData.save("epdm_balance", "entity", "FC-O1", "currencystr", "CNY");
        // A currency number with no matching bd_currency row.
        long unknown = ModelTestData.save("epdm_balance", "entity", "FC-O1", "currencystr", "FC-NONE");

        // The test then polls instead of checking at once, so the filling may finish after this
        // call returns.
        EPMDBalanceServiceHelper.fillCurrencyId();

        // The wait ends only when both rows have a non-zero currency, since the unknown number
        // also gets a value.
        assertTrue(VoucherTestData.waitFor(() -> currencyId(known) != 0 && currencyId(unknown) != 0));
        assertEquals(cny, currencyId(known));
        // A number with no matching currency is marked -1 rather than left at zero.
        assertEquals(-1L, currencyId(unknown));
    }

    @Test
    void commonBaseDataFiltersAreRewrittenToTheNumbersTheListStores() {
        long a1 = VoucherTestData.baseData("bd_accountview", "1001", "库存现金");
        long a2 = VoucherTestData.baseData("bd_accountview", "1002", "银行存款");
        long org = VoucherTestData.baseData("bos_org", "BF-O1", "过滤组织");
        long p1 = VoucherTestData.baseData("bd_period", "202401", "2024年1期");
        long p3 = VoucherTestData.baseData("bd_period", "202403", "2024年3期");
        // The filters hold base-data ids, while the list's own columns hold numbers. The last
        // filter is already on the plain period column.
        QFilter[] filters = {new QFilter("accountbasefilter", "in", Arrays.asList(a1, a2)), new QFilter("entitybasefilter", "=", org),
                new QFilter("periodbasefilterstart", "=", p1), new QFilter("periodbasefilterend", "=", p3),
                new QFilter("period", "!=", "202402")};

        // Filters are rewritten in place, in the same array.
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(filters);

        // Worked: account ids a1 and a2 become numbers 1001 and 1002. The org id becomes 'BF-O1'.
        // The start and end period filters become >= '202401' and <= '202403'. The plain period
        // filter is left unchanged.
        assertEquals(Arrays.asList("account in ('1001', '1002')", "entity = 'BF-O1'", "period >= '202401'", "period <= '202403'",
                "period != '202402'"), Arrays.asList(filters[0].toString(), filters[1].toString(), filters[2].toString(),
                filters[3].toString(), filters[4].toString()));
    }

    @Test
    void aFilterOnBaseDataThatIsGoneKeepsEveryRow() {
        long balance = ModelTestData.save("epdm_balance", "entity", "BF-O9", "account", "9999");
        // No base data has id -5.
        QFilter filter = new QFilter("entitybasefilter", "=", -5L);

        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(new QFilter[] {filter});

        // A filter on base data that cannot be found becomes "1 = 1", so it no longer narrows the
        // query.
        assertEquals("1 = 1", filter.toString());
        // The row saved just before still matches once the emptied filter is combined with its id.
        assertTrue(QueryServiceHelper.exists("epdm_balance", new QFilter[] {filter, new QFilter("id", "=", balance)}));
    }

    @Test
    void exportWritesTheFilteredBalancesWithTheirAccountNames() throws IOException {
        VoucherTestData.baseData("bd_accountview", "1001", "库存现金");
        VoucherTestData.baseData("bd_accountview", "1002", "银行存款");
        long org = VoucherTestData.baseData("bos_org", "EXPB-O1", "余额组织");
        ModelTestData.save("epdm_balance", "entity", "EXPB-O1", "account", "1001");
        ModelTestData.save("epdm_balance", "entity", "EXPB-O1", "account", "1002");
        ModelTestData.save("epdm_balance", "entity", "EXPB-O2", "account", "1001");
        // Columns are given as field and caption pairs, and the captions become the sheet's header
        // row.
        BillList list = VoucherTestData.list("epdm_balance", "entity", "组织", "account", "科目", "accountname", "科目名称");
        // The filter holds the org id, so export only matches once the rewrite turns it into the
        // number EXPB-O1.
        list.getFilterParameter().getQFilters().add(new QFilter("entitybasefilter", "=", org));

        EPMDBalanceServiceHelper.export(list, EPMDBalanceServiceHelper::dealCommonBaseDataFilter);

        List<List<String>> sheet = VoucherTestData.sheet(((FormView) list.getView()).getDownloads().get(0));
        // The EXPB-O2 row is left out by the filter. Account names come from base data, not from
        // the saved rows.
        assertEquals(Arrays.asList(Arrays.asList("组织", "科目", "科目名称"), Arrays.asList("EXPB-O1", "1001", "库存现金"),
                Arrays.asList("EXPB-O1", "1002", "银行存款")), sheet);
    }
}
