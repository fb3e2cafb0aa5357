/*
 * Builds the OLAP audit Elasticsearch mapping configuration for an application. register reads two
 * property values for the given app, each naming a resource. It loads each resource's text through
 * ESUtils and returns both texts in a map keyed by the summary and data property keys.
 */
package kd.epm.epbs.business.configuration.register;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.register.IPropRegister;
import kd.epm.epbs.common.elasticsearch.ESUtils;

@ConfigRegister
public class OlapAuditEsmappingRegister extends IPropRegister<Map<String, String>> {

    @Override
    public Map<String, String> register(String appnum, IAppConfigProp propEnum, String config) {
        // Only appnum is used here; propEnum and config are ignored, and the two mapping
        // properties are always looked up by their fixed enum constants.
        String summmaryEsMapping = ConfigurationContext.INSTANCE.loadProp(appnum, AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY);
        String dataEsMapping = ConfigurationContext.INSTANCE.loadProp(appnum, AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA);
        Map<String, String> result = new HashMap<>(2);
        result.put(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY.getKey(), ESUtils.getResourceFileAsString(summmaryEsMapping));
        result.put(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA.getKey(), ESUtils.getResourceFileAsString(dataEsMapping));
        return result;
    }


}
