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

    /** Runs the operation on the stored objects with the ids; "enable" sets their enable field to "1" and saves them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        DynamicObject[] objects = OrmStore.load(entityNumber, java.util.Arrays.asList(pkIds));
        if ("enable".equals(operationKey)) {
            for (DynamicObject o : objects) {
                o.set("enable", "1");
            }
            operationKey = "save";
        }
        return executeOperate(operationKey, entityNumber, objects, option);
    }
}
