/*
 * Creates and queries rows of the epdm_importlog entity, which records an import run by scheme,
 * type, process state and creating user.
 */
package kd.epm.epdm.business.importscheme;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;

public class EPDMImportLogHelper {

    /**
     * Saves a new log marked RUNNING for the current request user. The id is then read back from
     * the saved object.
     */
    public static long insertNewLog(long schemeId, EPDMImportLogConstant.ImportTypeEnum importType) {
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("epdm_importlog"));

        dynamicObject.set("scheme", schemeId);
        dynamicObject.set("type", importType.getNumber());
        dynamicObject.set("process", EPDMImportLogConstant.ProcessEnum.RUNNING.getNumber());
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject.getLong("id");
    }

    /**
     * True only when a log with this id exists and its process is still RUNNING; an unknown id
     * also gives false.
     */
    public static boolean isRunning(Object id) {
        QFBuilder qfBuilder = new QFBuilder("id","=", id)
                .and("process", "=", EPDMImportLogConstant.ProcessEnum.RUNNING.getNumber());

        return QueryServiceHelper.exists("epdm_importlog", qfBuilder.toArray());
    }

    /**
     * The query result is used without a null check, so a log with this id must exist.
     */
    public static long queryScheme(Object logId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_importlog", "scheme", new QFilter[]{new QFilter("id", "=", logId)});
        return dynamicObject.getLong("scheme");
    }
}
