/*
 * Reads, soft-deletes and adds the field definitions of a data model. queryDetails and delete find
 * definitions by their mainmodel link first and fall back to the datamodel link when nothing
 * matches. add validates the new field and saves its definition. It also adds the column to the
 * model's table within the same transaction, getting its data source through
 * MainModelServiceHelper.getLink just as table creation does.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
public class MainModelFieldServiceHelper {


    // log
    private static final Log log = LogFactory.getLog(MainModelFieldServiceHelper.class);

    /**
     * queryDetails
     *
     * @param mainmodel : mainmodel.id
     * @param cols      : cols
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    public static List<Map<String, Object>> queryDetails(long mainmodel, List<String> cols) {

        // The mainmodel link is tried first.
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), QCP.equals, mainmodel);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            // Only when no row matches by mainmodel is the same id looked up through the datamodel
            // link instead.
            filter = new QFilter(EpdmDmPresetEnum.datamodel.name(), QCP.equals, mainmodel);
            dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        }

        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            // No match in either lookup gives an empty list rather than null.
            return new ArrayList<>();
        }

        // The preset form's field map restricts which requested columns are read.
        Map<String, FromField> mapFields = EpdmDmPresetEnum.get().mapFields();
        List<Map<String, Object>> rows = new ArrayList<>();

        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> row = new HashMap<>();

            // With cols given, unknown names are dropped: cols ["field", "foo"], where foo is not
            // a form field, gives rows holding only "field". With null or empty cols each row is
            // the full map from getMap.
            if (null != cols && !cols.isEmpty()) {
                for (String col : cols) {
                    if (!mapFields.containsKey(col)) {
                        continue;
                    }
                    row.put(col, dy.get(col));
                }
            } else {
                row = EpdmDmPresetEnum.get().getMap(dy);
            }

            rows.add(row);
        }

        return rows;
    }

    /**
     * delete
     *
     * @param mainmodel : mainmodel
     * @param field     : field
     * @return java.lang.String
     */
    public static String delete(long mainmodel, String field) {
        // The definition is found by field name plus mainmodel, falling back to field name plus
        // datamodel.
        QFilter filter = new QFilter(EpdmDmPresetEnum.field.name(), QCP.equals, field);
        filter.and(new QFilter(EpdmDmPresetEnum.mainmodel.name(), QCP.equals, mainmodel));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});

        if (dynamicObject == null) {
            filter = new QFilter(EpdmDmPresetEnum.field.name(), QCP.equals, field);
            filter.and(new QFilter(EpdmDmPresetEnum.datamodel.name(), QCP.equals, mainmodel));
            dynamicObject = BusinessDataServiceHelper.loadSingle(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        }

        // The row is kept and marked with status "-1" instead of being removed; no DDL runs
        // against the physical table, and the given field name is returned.
        dynamicObject.set(EpdmDmPresetEnum.status.name(), "-1");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return field;
    }

    /**
     * add
     *
     * @param mainmodel : mainmodel
     * @param linkNumber : linkNumber
     * @param dbRoute    : dbRoute
     * @param params     : params
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject add(long mainmodel, String linkNumber, String dbRoute, Map<String, Object> params) {

        // Empty or null params are rejected before anything is looked up.
        if (null == params || params.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("字段参数不能为空。", "MainModelFieldServiceHelper_1", "epm-epbs-business"));
        }

        String field = null;
        // The field name must be present and non-empty.
        if (null != params.get(EpdmDmPresetEnum.field.name())) {
            field = (String) params.get(EpdmDmPresetEnum.field.name());
        }
        if (StringUtils.isEmpty(field)) {
            throw new KDBizException(
                    ResManager.loadKDString("字段名称不能为空。", "MainModelFieldServiceHelper_2", "epm-epbs-business"));
        }

        // The duplicate check only covers definitions linked through mainmodel.
        QFilter filter = new QFilter(EpdmDmPresetEnum.field.name(), QCP.equals, field);
        filter.and(new QFilter(EpdmDmPresetEnum.mainmodel.name(), QCP.equals, mainmodel));
        if (QueryServiceHelper.exists(EpdmDmPresetEnum.getFormId(), new QFilter[]{filter})) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("字段名称[%s]已经存在。", "MainModelFieldServiceHelper_3", "epm-epbs-business"),
                    field));
        }

        // mapToDy builds the record from params, then the model link and type "epdm" are set just
        // as saveModel sets them.
        DynamicObject fieldObject = EpdmDmPresetEnum.get().mapToDy(params);
        fieldObject.set(EpdmDmPresetEnum.mainmodel.name(), mainmodel);
        fieldObject.set(EpdmDmPresetEnum.modeltype.name(), "epdm");

        // 数据源
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);

        // 数据库操作
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg,dbRoute);
        // 数据库操作
        if (null == ds) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelFieldServiceHelper_4",
                            "epm-epbs-business"), cfg.get("name"), cfg.get("number")));
        }

        // The model record supplies the table name the new column is added to.
        DynamicObject dmObject = BusinessDataServiceHelper.loadSingle(mainmodel, EpdmDatamodelEnum.getFormId());
        // As in createTable, the route passed in is replaced by the data-model form's route before
        // the DDL.
        ds.setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));

        // 开始事务
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // The definition is saved before the column is added, and both share one transaction.
        TXUtils.required(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{fieldObject});

            String addSql = ddlWrapper.addField(ds, EpdmDatamodelEnum.table.getString(dmObject), fieldObject);
            log.info("Exec Success:" + addSql);
        });

        return fieldObject;
    }
}
