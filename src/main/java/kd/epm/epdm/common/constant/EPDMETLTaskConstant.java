package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 * Constants of ETL tasks.
 */
public final class EPDMETLTaskConstant {
    private EPDMETLTaskConstant() {
    }

    /**
     * Per preset data model, the target fields an ETL run fills by itself, with what fills them; they are not mapped
     * by the user. The batch number is the run's stream id (the task's default script sets it).
     */
    public static final Map<Long, Map<String, Object>> PRESET_DM_FIX_MAPPING = new HashMap<>();

    static {
        // All three models share one map from Collections.singletonMap, which is immutable: a put
        // on it throws. A model that needs other fields needs its own map.
        Map<String, Object> fixed = Collections.singletonMap("fbatchno", "$stream.stream_id");
        PRESET_DM_FIX_MAPPING.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), fixed);
        PRESET_DM_FIX_MAPPING.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), fixed);
        PRESET_DM_FIX_MAPPING.put(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), fixed);
    }
}
