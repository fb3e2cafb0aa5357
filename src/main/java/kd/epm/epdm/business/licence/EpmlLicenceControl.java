/*
 * Supplies the licence base class with a fixed mapping from the voucher object id to the three
 * form ids it covers. The inner set is read-only, and getFormLicence hands out a read-only view of
 * the static map.
 */
package kd.epm.epdm.business.licence;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.licence.LicenceControl;

/**
 * <p>标题: 对象到权限中的映射</p>
 */
public class EpmlLicenceControl extends LicenceControl {

    public static String VoucherObjId = "epdm_voucher";

    /**
     * 映射：对象到权限中
     */
    private static final Map<String, Set<String>> objToFormIds = new HashMap<String, Set<String>>() {{
        put(VoucherObjId, Collections.unmodifiableSet(Sets.newHashSet("epdm_voucher", "epdm_balance", "epml_cashflow")));
    }};

    @Override
    protected final Map<String,Set<String>> getFormLicence() {
        return Collections.unmodifiableMap(objToFormIds);
    }

}
