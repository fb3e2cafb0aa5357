package kd.epm.epdm.common.constant;

import java.util.Map;

/**
 * Fields every preset data model's field list gets besides its own, as field entries of a model's details
 * (is_private, is_primary_key, field, label, is_required, data_type).
 */
public final class EPDMPresetFieldConstant {
    private EPDMPresetFieldConstant() {
    }

    /** The key column, first in every list. */
    public static final Map<String, Object> FID = field("fid", "ID", "1");

    /** The voucher model's source key. */
    public static final Map<String, Object> VOUCHER_FPKEYID = field("fpkeyid", "来源主键", "0");

    /** The balance model's currency. */
    public static final Map<String, Object> BALANCE_FCURRENCYID = field("fcurrencyid", "币别", "0");

    private static Map<String, Object> field(String field, String label, String primaryKey) {
        // Map.of is immutable and refuses nulls, so field and label must be set. is_required
        // follows is_primary_key: FID gets "1" for both, the other fields "0" for both.
        return Map.of("is_private", "0", "is_primary_key", primaryKey, "field", field, "label", label,
                "is_required", primaryKey, "data_type", "BIGINT");
    }
}
