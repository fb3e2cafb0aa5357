/*
 * Builds data-model records and turns them into physical database tables. saveModel copies a
 * parameter map onto a new model record and one field-definition record per entry of its "details"
 * list, then saves them together in one transaction. createTable later loads that model and its
 * field definitions by model id and gets a data source through MainModelServiceHelper.getLink. It
 * creates the table, saves the model's tableexists flag, and then adds a primary key and any
 * indexes. So createTable relies on a stored model and field definitions for the same id, which
 * saveModel produces; exists and getDataModel look a model up by its number.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DDLWrapper;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.common.enums.form.FromField;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * description: metadata to table
 */
public class MainModelCreateServiceHelper {


    // log
    private static final Log log = LogFactory.getLog(MainModelCreateServiceHelper.class);


    /**
     * saveModel
     *
     * @param params : model fields and "details" field definitions
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject saveModel(Map<String, Object> params) {
        // The record is typed from the data-model form's metadata, so only properties that form
        // defines can be set on it.
        DynamicObject dmObject = new DynamicObject(
                MetadataServiceHelper.getDataEntityType(EpdmDatamodelEnum.getFormId()));

        // Only names declared on the model form enum are copied, so extra keys in params are
        // ignored, while a key present with a null value still overwrites the property.
        List<FromField> fields = EpdmDatamodelEnum.get().fields();
        for (FromField field : fields) {
            if (!params.containsKey(field.getName())) {
                continue;
            }
            dmObject.set(field.getName(), params.get(field.getName()));
        }

        // Status defaults to "2" only when the key is absent; a caller passing status explicitly,
        // even as null, keeps its own value.
        if (!params.containsKey(EpdmDatamodelEnum.status.name())) {
            dmObject.set(EpdmDatamodelEnum.status.name(), "2");
        }
        // The table name is given a "t_" prefix unless it already starts with "t_" or "T_", so
        // "sales" becomes "t_sales" while "T_sales" and an empty name stay as they are.
        String tableName = EpdmDatamodelEnum.table.getString(dmObject);
        if (!StringUtils.isEmpty(tableName) && !tableName.startsWith("t_") && !tableName.startsWith("T_")) {
            dmObject.set(EpdmDatamodelEnum.table.name(), "t_" + tableName);
        }

        // A fresh id is generated on every call, so each call creates a new model record; the same
        // id then links every field definition below.
        long modelId = IDService.get().genLongId();
        dmObject.set("id", modelId);

        // params must carry a "details" list of maps, one per field definition, read with the
        // preset form's field names.
        List<Map<String, Object>> details = (List<Map<String, Object>>) params.get("details");
        DynamicObject[] dyFields = new DynamicObject[details.size()];
        fields = EpdmDmPresetEnum.get().fields();
        int i = 0;
        for (Map<String, Object> detail : details) {
            DynamicObject fieldObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(EpdmDmPresetEnum.getFormId()));

            for (FromField field : fields) {
                if (!detail.containsKey(field.getName())) {
                    continue;
                }
                fieldObject.set(field.getName(), detail.get(field.getName()));
            }
            // Each definition is tied to the new model id and tagged with model type "epdm", the
            // same values MainModelFieldServiceHelper.add sets on fields added later.
            fieldObject.set(EpdmDmPresetEnum.mainmodel.name(), modelId);
            fieldObject.set(EpdmDmPresetEnum.modeltype.name(), "epdm");

            dyFields[i++] = fieldObject;
        }

        // Clearing the model's old field rows and saving the model and its fields share one
        // transaction, so a failure leaves none of these writes behind.
        TXUtils.required(tx -> {
            // 删除模型已有字段
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(),
                    new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.name(), QCP.equals, modelId)});

            SaveServiceHelper.save(new DynamicObject[]{dmObject});
            SaveServiceHelper.save(dyFields);
        });

        return dmObject;
    }

    public static void createTable(long modelId, String linkNumber, String dbRoute) {
        // 数据源
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);

        // The link config chooses the target database; a null data source is reported with the
        // link's name and number.
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        // 数据库操作
        if (null == ds) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1",
                            "epm-epbs-business"), cfg.get("name"), cfg.get("number")));
        }
        // The route passed to getDataSource is replaced by the data-model form's route before any
        // table check or DDL runs.
        ds.setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));

        DynamicObject dmObject = BusinessDataServiceHelper.loadSingle(modelId, EpdmDatamodelEnum.getFormId());
        // 查询字段
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), QCP.equals, modelId);
        String selectFields = EpdmDmPresetEnum.get().selectFields();
        // Field definitions are read by their mainmodel link; a model with none is refused, naming
        // its number.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), selectFields,
                new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("模型[%s]未找到字段定义", "MainModelCreateServiceHelper_2",
                            "epm-epbs-business"), EpdmDatamodelEnum.number.getString(dmObject)));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        String table = dmObject.getString(EpdmDatamodelEnum.table.name());
        // An existing table is never altered here; creation stops with an error instead.
        if (ddlWrapper.tableExists(ds, table)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("模型[%s]对应的数据表已经存在。", "MainModelCreateServiceHelper_3",
                            "epm-epbs-business"), EpdmDatamodelEnum.number.getString(dmObject)));
        }

        // The CREATE statement and setting tableexists to true on the model record share one
        // transaction, so the flag is saved only after the statement returns.
        TXUtils.required(tx -> {
            //创建表
            String createSql = ddlWrapper.createTable(ds, table, dynamicObjects);
            log.info("Exec Success:" + createSql);

            dmObject.set(EpdmDatamodelEnum.tableexists.name(), true);
            SaveServiceHelper.save(new DynamicObject[]{dmObject});
        });

        // 主键
        for (DynamicObject dy : dynamicObjects) {
            // Only the first field flagged isprimary gets a key, created on that single column;
            // the break skips any later flagged fields.
            if (EpdmDmPresetEnum.isprimary.getBoolean(dy)) {
                String pkSql = ddlWrapper.createPk(ds, table, EpdmDmPresetEnum.field.getString(dy));
                log.info("Exec Success:" + pkSql);
                break;
            }
        }

        // 索引
        Map<String, List<DynamicObject>> idxFields = new HashMap<>();
        // Fields are grouped by idxname so that fields sharing a name form one index: fields a and
        // b with "idx1" give one index idx1 over [a, b] in query order, and a field with an empty
        // idxname gets no index.
        for (DynamicObject dy : dynamicObjects) {
            String key = EpdmDmPresetEnum.idxname.getString(dy);
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            if (!idxFields.containsKey(key)) {
                idxFields.put(key, new ArrayList<>());
            }
            idxFields.get(key).add(dy);
        }
        if (!idxFields.isEmpty()) {
            // Iteration follows HashMap order, so the order in which indexes are created is not
            // fixed.
            idxFields.forEach((name, fields) -> {
                String idxSql = ddlWrapper.createIndex(ds,
                        dmObject.getString(EpdmDatamodelEnum.table.name()),
                        fields, name);
                log.info("Exec Success:" + idxSql);
            });
        }
    }

    /**
     * exists
     *
     * @param number : number
     * @return boolean
     */
    public static boolean exists(String number) {
        // Matches on the model's number only.
        QFilter filter = new QFilter("number", QCP.equals, number);
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), new QFilter[]{filter});
    }

    public static DynamicObject getDataModel(String number) {
        QFilter filter = new QFilter("number", QCP.equals, number);
        // Returns the columns listed by the data-model form's selectFields for the model with this
        // number.
        return QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{filter});
    }
}
