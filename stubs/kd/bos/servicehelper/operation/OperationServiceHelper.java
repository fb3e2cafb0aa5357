// Stand-in of the host platform's operation service, written for this project: runs an entity's operation on the
// objects through the ORM stand-in. The stand-in's entities have no validators, so a save that runs succeeds.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new KDBizException("operation " + operationKey + " of " + entityNumber + " is not in the stand-in");
        }
        OrmStore.save(dataEntities);
        return new OperationResult();
    }
}
