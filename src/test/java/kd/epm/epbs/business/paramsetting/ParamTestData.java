package kd.epm.epbs.business.paramsetting;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** The platform's part for the parameter tests: the request context, a model, and parameter definitions. */
public final class ParamTestData {
    private ParamTestData() {
    }

    public static void setUp() {
        RequestContext context = new RequestContext();
        context.setCurrUserId(42L);
        RequestContext.set(context);
        if (BusinessDataServiceHelper.loadSingle(5L, "epbs_model") == null) {
            DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epbs_model");
            model.set("id", 5L);
            model.set("number", "M05");
            model.set("shownumber", "SHOW05");
            SaveServiceHelper.save(new DynamicObject[] {model});
        }
    }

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
        return new ParamSetSaveOp(true, model, Collections.singleton("define")).save();
    }
}
