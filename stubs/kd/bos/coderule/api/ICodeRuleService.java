// Stand-in of the host platform's coding rule service, written for this project.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The entity's coding rule for the object, or null when the entity has none. */
    CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId);

    /** The next number of the entity's coding rule. */
    String getNumber(String entityName, DynamicObject dataEntity, String orgId);
}
