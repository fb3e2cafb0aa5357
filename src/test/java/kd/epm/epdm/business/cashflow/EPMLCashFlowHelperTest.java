/*
 * Tests for the cash-flow helper. queryNoAliasField fills item names and currency objects into a
 * page of rows, but only where the page has those columns. dealCommonBaseDataFilter rewrites
 * filters on base-data ids into filters on the stored numbers. export combines both steps to write
 * a filtered sheet. Base data is created per test through the shared voucher test utility.
 */
package kd.epm.epdm.business.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.voucher.VoucherTestData;

class EPMLCashFlowHelperTest {

    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    /** A page of cash-flow rows with the columns, one row per (item, currency). */
    private static DynamicObjectCollection page(String[] columns, String[]... rows) {
        // Only the columns listed get properties, so a page can be built without the name columns.
        DynamicObjectType type = new DynamicObjectType("epdm_cashflow");
        for (String column : columns) {
            type.registerSimpleProperty(new DynamicSimpleProperty(column, Object.class));
        }
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (String[] row : rows) {
            DynamicObject o = page.addNew();
            // Only the first two values of each row are used: item number, then currency number.
            // Any other listed column starts empty.
            o.set("cashflowitem", row[0]);
            o.set("currency", row[1]);
        }
        return page;
    }

    @Test
    void queryNoAliasFieldFillsItemNamesAndCurrencyObjects() {
        VoucherTestData.baseData("gl_cashflowitem", "CF01", "销售商品收到的现金");
        long usd = VoucherTestData.baseData("bd_currency", "USD", "美元");
        // The second row's item CF99 has no base data, while both rows share currency USD.
        DynamicObjectCollection page = page(new String[] {"cashflowitem", "cashflowitemname", "currency", "currencybasefilter"},
                new String[] {"CF01", "USD"}, new String[] {"CF99", "USD"});

        // Filling happens in place on the page's rows.
        EPMLCashFlowHelper.queryNoAliasField(page);

        assertEquals("销售商品收到的现金", page.get(0).getString("cashflowitemname"));
        // An item number with no base data leaves the name null instead of failing.
        assertNull(page.get(1).getString("cashflowitemname"));
        // The currency column keeps the number. The full currency object goes into the
        // currencybasefilter column.
        assertEquals(usd, page.get(0).getDynamicObject("currencybasefilter").getLong("id"));
        assertEquals("美元", page.get(1).getDynamicObject("currencybasefilter").getString("name"));
    }

    @Test
    void aPageWithoutTheNameColumnsGetsNoLookups() {
        DynamicObjectCollection page = page(new String[] {"cashflowitem", "currency"}, new String[] {"CF01", "USD"});

        // With neither target column present, the call must change nothing and must not throw.
        EPMLCashFlowHelper.queryNoAliasField(page);

        assertNull(page.get(0).get("cashflowitemname"));
        assertNull(page.get(0).get("currencybasefilter"));
    }

    @Test
    void cashFlowItemAndCurrencyFiltersBecomeNumbers() {
        long item = VoucherTestData.baseData("gl_cashflowitem", "CF01", "销售商品收到的现金");
        long usd = VoucherTestData.baseData("bd_currency", "USD", "美元");
        QFilter[] filters = {new QFilter("cashflowitembasefilter", "=", item), new QFilter("currencybasefilter", "in", Arrays.asList(usd))};

        EPMLCashFlowHelper.dealCommonBaseDataFilter(filters);

        // Worked: the item id becomes "cashflowitem = 'CF01'", and a one-element id list becomes
        // "currency in ('USD')".
        assertEquals(Arrays.asList("cashflowitem = 'CF01'", "currency in ('USD')"), Arrays.asList(filters[0].toString(), filters[1].toString()));
    }

    @Test
    void exportWritesTheFilteredCashFlowsWithTheirItemNames() throws IOException {
        VoucherTestData.baseData("gl_cashflowitem", "CF01", "销售商品收到的现金");
        long org = VoucherTestData.baseData("bos_org", "EXPC-O1", "现金流组织");
        ModelTestData.save("epdm_cashflow", "entity", "EXPC-O1", "cashflowitem", "CF01");
        ModelTestData.save("epdm_cashflow", "entity", "EXPC-O2", "cashflowitem", "CF01");
        BillList list = VoucherTestData.list("epdm_cashflow", "entity", "组织", "cashflowitem", "项目", "cashflowitemname", "项目名称");
        // The filter holds the org id, which export must turn into the number EXPC-O1 through the
        // passed rewrite.
        list.getFilterParameter().getQFilters().add(new QFilter("entitybasefilter", "=", org));

        EPMLCashFlowHelper.export(list, EPMLCashFlowHelper::dealCommonBaseDataFilter);

        // Only the EXPC-O1 row remains. Its item name is looked up from the CF01 base data.
        assertEquals(Arrays.asList(Arrays.asList("组织", "项目", "项目名称"), Arrays.asList("EXPC-O1", "CF01", "销售商品收到的现金")),
                VoucherTestData.sheet(((FormView) list.getView()).getDownloads().get(0)));
    }
}
