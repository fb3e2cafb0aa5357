/*
 * Static helpers that read or save one parameter value for a model id and a parameter code, kept
 * for reuse by callers. Each typed getter asks ParamSettingService.queryParamSetting for the raw
 * value and casts it to the expected Java type. The child-key getters first fetch the value as a
 * JSONObject through getJSON and then read a single key from it. The save method takes a different
 * path: it loads the preset parameter record by code, passes its current value through a
 * caller-supplied function, and writes the result back through ParamSetSaveOp.
 */
package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

/**
 * 参数设置  获取参数值的快捷使用方式
 */
@ApiTest(value = "参数配置接口", feature = ApiTestFeatureEnum.PARAM_SETTING)
public class ParamSettingServiceHelper {

    /**
     * The class holds only static helpers, so the private constructor stops anyone from creating
     * an instance.
     */
    private ParamSettingServiceHelper() {

    }

    @ApiTestMethod(value = "返回布尔型参数值")
    public static boolean getBoolean(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number) {
        // A stored value that is not a Boolean fails here with ClassCastException, while a missing
        // value is null and is mapped to false on the next line.
        Boolean result = (Boolean) ParamSettingService.queryParamSetting(modelId, number);
        return result != null && result;
    }

    @ApiTestMethod(value = "返回布尔型参数值（根据子参数Key）")
    public static boolean getBooleanWithChild(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number,
                                              @ApiTestParam("子参数Key") String childKey) {
        // The lookup reuses getJSON, so both a missing parameter and a missing child key end up
        // returning false.
        JSONObject json = getJSON(modelId, number);
        Boolean v = null;
        if (json != null) {
            v = json.getBoolean(childKey);
        }
        return v == null ? Boolean.FALSE : v;
    }

    @ApiTestMethod(value = "返回<T>类型参数值（根据子参数Key）")
    public static <T> T getJsonChildKey(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number,
                                              @ApiTestParam("子参数Key") String childKey) {
        JSONObject json = getJSON(modelId, number);
        T v = null;
        if (json != null) {
            // The cast is unchecked, so a value of the wrong type is not caught here and fails
            // with ClassCastException where the caller assigns the result.
            v = (T) json.get(childKey);
        }
        return v;
    }

    @ApiTestMethod(value = "返回<T>类型参数值（根据子参数Key）", test = false)
    public static <T> T getJsonChildKey(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number,
                                        @ApiTestParam("子参数Key") String childKey,
                                        @ApiTestParam("自定义参数类型") Supplier<T> supplier) {
        JSONObject json = getJSON(modelId, number);
        T v = null;
        if (json != null) {
            v = (T) json.get(childKey);
        }
        // The supplier is called only when the value is null, that is, when the parameter or the
        // key is missing; for example, () -> 0L makes an absent key read as 0.
        return v == null ? supplier.get() : v;
    }

    @ApiTestMethod(value = "返回整型参数值")
    public static Long getInt(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number) {
        // Unlike getBoolean, a missing value is returned as null, not as a default, so callers
        // must handle null before unboxing.
        return (Long) ParamSettingService.queryParamSetting(modelId, number);
    }

    @ApiTestMethod(value = "返回数值型参数值")
    public static BigDecimal getDecimal(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number) {
        return (BigDecimal) ParamSettingService.queryParamSetting(modelId, number);
    }

    @ApiTestMethod(value = "返回JSONObject类型参数值")
    public static JSONObject getJSON(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number) {
        return (JSONObject) ParamSettingService.queryParamSetting(modelId, number);
    }

    @ApiTestMethod(value = "返回<T>类型参数值（自定义加工处理）")
    public static <T> T getJSON(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number,
                                 @ApiTestParam("自定义加工处理函数") Function<JSONObject, T> func) {
        // The function is handed to the service's three-argument overload, which decides how it is
        // applied to the stored JSON.
        return ParamSettingService.queryParamSetting(modelId, number, func);
    }

    @ApiTestMethod(value = "返回时间类型参数值")
    public static Date getDate(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number) {
        return (Date) ParamSettingService.queryParamSetting(modelId, number);
    }

    @ApiTestMethod(value = "返回字符串类型参数值")
    public static String getString(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number) {
        return (String) ParamSettingService.queryParamSetting(modelId, number);
    }

    @ApiTestMethod(value = "保存参数值", test = false)
    public static void save(@ApiTestParam("体系ID") long modelId, @ApiTestParam("参数编码") String number,
                            @ApiTestParam("自定义加工处理函数") UnaryOperator<Object> value) {
        // The record is found by parameter code only; modelId is used later, when the model is
        // built from the record.
        QFilter qf = new QFilter("number", "=", number);
        // queryOne returns only the id; loadSingle then loads the full record that
        // ParamSettingModel.createInstance needs.
        DynamicObject dy = QueryServiceHelper.queryOne("epbs_preset_param", "id", qf.toArray());
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("找不到可用的记录。", "ParamSettingServiceHelper_1", "epm-epbs-business", new Object[0]));
        }
        dy = BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "epbs_preset_param");
        ParamSettingModel model = ParamSettingModel.createInstance(dy, modelId);
        // 应用自定义的处理计算函数，获取新的值
        model.setParamsWithDateType(value.apply(model.getParamsWithDateType()));
        // 进行保存操作
        new ParamSetSaveOp(model, Collections.singleton(model.getParams())).save();
    }
}
