/*
 * Checks that a copy's number takes the next free "_copy" suffix.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import kd.epm.epbs.business.model.ModelTestData;

class EPDMVoucherTemplateHelperTest {

    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    @Test
    void aCopyGetsTheNextCopyNumber() {
        for (String number : new String[] {"TPL1", "TPL1_copy", "TPL1_copy2", "TPL1_copyx"}) {
            ModelTestData.save("epdm_voucherdesc", "numberrow", number);
        }
        // TPL1_copy and TPL1_copy2 exist, so the next is copy3; TPL1_copyx has no numeric suffix
        // and does not count.
        assertEquals("TPL1_copy3", EPDMVoucherTemplateHelper.getCopyNumber("epdm_voucher", "number", "TPL1"));
        // With no existing copies, the bare "_copy" suffix is used.
        assertEquals("TPL2_copy", EPDMVoucherTemplateHelper.getCopyNumber("epdm_voucher", "number", "TPL2"));
    }
}
