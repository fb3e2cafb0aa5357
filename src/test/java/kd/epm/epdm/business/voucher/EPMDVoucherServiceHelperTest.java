/*
 * Tests for EPMDVoucherServiceHelper's list export and list filter handling. export writes the
 * listed voucher rows to a downloaded workbook, and dealCommonBaseDataFilter turns org and period
 * base-data id filters into number filters. registerProperty adds computed row fields to a voucher
 * type and extends the select list. The tests read the download back through
 * VoucherTestData.sheet.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.ModelTestData;

class EPMDVoucherServiceHelperTest {

    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    @Test
    void exportWritesTheListedVoucherRowsWithAccountNamesDimensionsAndStatusNames() throws IOException {
        long org = VoucherTestData.baseData("bos_org", "EXP-O1", "导出组织");
        VoucherTestData.baseData("bd_accountview", "1001", "库存现金");
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-EXP-1", "orgrow", "EXP-O1", "account", "1001",
                "dim1", "D01", "dim2", "P01", "billstatusrow", "A");
        // V-EXP-2 belongs to org EXP-O2, outside the org filter below, so it must not be exported.
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-EXP-2", "orgrow", "EXP-O2", "account", "1001", "billstatusrow", "B");
        BillList list = VoucherTestData.list("epdm_voucher", "number", "凭证号", "voucherrows.account", "科目", "accountname", "科目名称",
                "accounting", "核算维度", "billstatus", "状态");
        // The list filters org by base-data id; export must turn that id into the org's number.
        list.getFilterParameter().getQFilters().add(new QFilter("orgbasefilter", "=", org));
        QFilter[] handed = new QFilter[1];

        // The callback receives the filters export built, so the test can check the converted org
        // filter.
        EPMDVoucherServiceHelper.export(list, filters -> handed[0] = filters[0]);

        assertEquals("org = 'EXP-O1'", handed[0].toString());
        List<String> downloads = ((FormView) list.getView()).getDownloads();
        // The header comes from the column captions, and the account name comes from
        // bd_accountview. The dimension labels match the contents stored for fdim1 and fdim2 in
        // VoucherTestData.setUp, and status A is written as 暂存.
        assertEquals(Arrays.asList(Arrays.asList("凭证号", "科目", "科目名称", "核算维度", "状态"),
                Arrays.asList("V-EXP-1", "1001", "库存现金", "部门:D01,项目:P01", "暂存")), VoucherTestData.sheet(downloads.get(0)));
    }

    @Test
    void orgAndPeriodFiltersBecomeNumbersAndAnInFilterKeepsEveryMatch() {
        long o1 = VoucherTestData.baseData("bos_org", "VF-O1", "组织1");
        long o2 = VoucherTestData.baseData("bos_org", "VF-O2", "组织2");
        long p1 = VoucherTestData.baseData("bd_period", "202401", "2024年1期");
        // The third filter names id -7, for which no org is stored.
        QFilter[] filters = {new QFilter("orgbasefilter", "in", Arrays.asList(o1, o2)), new QFilter("periodbasefilter", ">=", p1),
                new QFilter("orgbasefilter", "=", -7L)};

        EPMDVoucherServiceHelper.dealCommonBaseDataFilter(filters);

        // Ids in the "in" and ">=" filters become numbers. A filter whose id matches no base data
        // becomes "1 = 1", so it no longer restricts anything.
        assertEquals(Arrays.asList("org in ('VF-O1', 'VF-O2')", "period >= '202401'", "1 = 1"),
                Arrays.asList(filters[0].toString(), filters[1].toString(), filters[2].toString()));
    }

    @Test
    void registerPropertyAddsTheComputedRowFieldsAndReadsEachDimension() {
        DynamicObjectType type = new DynamicObjectType("epdm_voucher");
        type.registerSimpleProperty(new DynamicSimpleProperty("voucherrows.account", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("voucherrows.dim1", String.class, null));

        String select = EPMDVoucherServiceHelper.registerProperty(type, "number,voucherrows.account,voucherrows.dim1");

        // dim1 appears twice: once as given, and once again when dim1 and dim2 are appended. The
        // currency fields are added at the end.
        assertEquals("number,voucherrows.account,voucherrows.dim1,voucherrows.dim1,voucherrows.dim2,voucherrows.basecurrency,"
                + "voucherrows.currencystr,voucherrows.currency", select);
        // accounting, accountname and basecurrencybasedata are registered on the type but are not
        // added to the select string.
        for (String name : new String[] {"voucherrows.accounting", "voucherrows.accountname", "voucherrows.dim2",
                "voucherrows.basecurrencybasedata", "voucherrows.basecurrency", "voucherrows.currencystr", "voucherrows.currency"}) {
            assertTrue(type.getProperties().containsKey(name), name);
        }
    }
}
