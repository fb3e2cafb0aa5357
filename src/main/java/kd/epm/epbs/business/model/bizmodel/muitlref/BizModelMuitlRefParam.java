/*
 * Carries input for the enable or disable reference checks: a mapping from dimension id to
 * dimension view id. It starts as an empty map until a setter replaces it.
 */
package kd.epm.epbs.business.model.bizmodel.muitlref;

import com.google.common.collect.Maps;

import java.util.Map;

public class BizModelMuitlRefParam {
    // 维度id与维度视图id的映射
    private Map<Long, Long> dimIdAndViewIdMap;
    public BizModelMuitlRefParam(){
        dimIdAndViewIdMap = Maps.newHashMapWithExpectedSize(7);
    }

    public Map<Long, Long> getDimIdAndViewIdMap() {
        return dimIdAndViewIdMap;
    }

    public void setDimIdAndViewIdMap(Map<Long, Long> dimIdAndViewIdMap) {
        this.dimIdAndViewIdMap = dimIdAndViewIdMap;
    }
}
