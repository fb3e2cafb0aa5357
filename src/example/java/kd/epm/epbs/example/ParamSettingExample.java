/*
 * Runs one pass through the parameter-setting API in a required order. The request context is set
 * first because the helpers below run under it. Model 5 is stored before a value is kept for it,
 * and EPM003 is defined before it is read or written. Reads of model 5 bracket the save, and model
 * 6 never gets a value.
 */
package kd.epm.epbs.example;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSetSaveOp;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Does the host platform's part for one run on the stand-in: sets the request context, stores a model, defines
 * the parameter EPM003, saves a value for it and reads it back.
 */
public class ParamSettingExample {
    public static void main(String[] args) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        context.setTenantId("demo");
        RequestContext.set(context);

        // The id is set by hand so the calls below can name this model as 5L.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epbs_model");
        model.set("id", 5L);
        model.set("number", "M05");
        model.set("shownumber", "M05");
        model.set("name", new LocaleString("Budget model"));
        SaveServiceHelper.save(new DynamicObject[] {model});

        ParamSettingModel definition = new ParamSettingModel();
        definition.setNumber("EPM003");
        definition.setName(new LocaleString("Allow adjustments"));
        definition.setDesc(new LocaleString("Whether the model allows adjustments"));
        definition.setType(PsDataTypeEnum.BOOL);
        definition.setParams("0");
        // Only isSuccess is printed; the run goes on even if the definition was not created.
        EpbsOperationResult<?> created = new ParamSetSaveOp(true, definition, Collections.singleton("create")).save();
        System.out.println("define EPM003: success=" + created.isSuccess());

        System.out.println("EPM003 for model 5 before save: " + ParamSettingServiceHelper.getBoolean(5L, "EPM003"));
        // The function receives the stored value and returns the new one; this one ignores it and
        // always stores TRUE.
        ParamSettingServiceHelper.save(5L, "EPM003", old -> Boolean.TRUE);
        System.out.println("EPM003 for model 5 after save: " + ParamSettingServiceHelper.getBoolean(5L, "EPM003"));
        System.out.println("EPM003 for model 6 (default): " + ParamSettingServiceHelper.getBoolean(6L, "EPM003"));
    }
}
