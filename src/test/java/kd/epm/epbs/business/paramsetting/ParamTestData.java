/*
 * Builds the shared fixture for the parameter tests: a request context for user 42, model 5 with
 * show number SHOW05, definitions with derived names, saving through the define operation, and
 * value rows written straight to the table. setUp runs before define or storeValue, and storeValue
 * needs the definition saved already because it looks up its id.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.Collections;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** The platform's part for the parameter tests: the request context, a model, parameter definitions and values. */
public final class ParamTestData {
    private ParamTestData() {
    }

    /**
     * Several test classes call this; model 5 is saved only when loading it returns null.
     */
    public static void setUp() {
        ModelTestData.context(42L);
        if (BusinessDataServiceHelper.loadSingle(5L, "epbs_model") == null) {
            ModelTestData.save("epbs_model", "id", 5L, "number", "M05", "shownumber", "SHOW05");
        }
    }

    /**
     * The name and description are derived from the code, for example name of P_NODES, so both
     * required texts are filled.
     */
    public static ParamSettingModel definition(String number, PsDataTypeEnum type, String defaults) {
        ParamSettingModel model = new ParamSettingModel();
        model.setNumber(number);
        model.setName(new LocaleString("name of " + number));
        model.setDesc(new LocaleString("desc of " + number));
        model.setType(type);
        model.setParams(defaults);
        return model;
    }

    public static EpbsOperationResult<?> define(ParamSettingModel model) {
        // Runs the save operation with the single operation key define and returns its result
        // without checking it.
        return new ParamSetSaveOp(true, model, Collections.singleton("define")).save();
    }

    /** The id of the parameter's definition. */
    public static long idOf(String number) {
        // The code must already be defined, since the id is read from the definition's row.
        return QueryServiceHelper.queryOne("epbs_preset_param", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /** Stores the model's value of the defined parameter as its value row. */
    public static void storeValue(String number, long modelId, String params) {
        // fseq is 0 and fentryid is a fresh global id, so each call inserts a new value row,
        // including a second one for the same model.
        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams) VALUES (?, ?, 0, ?, ?)",
                new Object[] {idOf(number), DB.genGlobalLongId(), modelId, params});
    }
}
