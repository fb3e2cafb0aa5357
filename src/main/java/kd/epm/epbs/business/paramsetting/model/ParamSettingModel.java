/*
 * Represents one preset parameter and converts it to and from the epbs_preset_param data object:
 * number, name, description, data type, value, form layout and the tree nodes it belongs to. The
 * value is kept as a string in params and converted through ParamSettingUtils according to type,
 * so type must be set before the typed accessors are used. When isolate is true the value belongs
 * to one model id; otherwise modelId is 0 and the value is shared. getFormId chooses the form to
 * open from the form type and from the application of the owning model or nodes.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ParamSettingModel implements Serializable {
    public static final long serialVersionUID = -1L;
    private long id;
    private String number;
    private ILocaleString name;
    private boolean isolate = true;

    private long modelId;
    private int formType;
    private String params;
    private ILocaleString desc;
    private boolean isSys = true;
    private String form;
    private PsDataTypeEnum type;
    /**
     * Ids of parameter tree nodes. They find the application when modelId is 0 and are stored as
     * the nodeids entries.
     */
    private List<Long> nodes;
    private boolean isShow;

    public ParamSettingModel() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public boolean isIsolate() {
        return isolate;
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Converts a typed value to its stored string according to the current type, so setType must
     * come first.
     */
    public void setParamsWithDateType(Object v) {
        this.params = ParamSettingUtils.convertParams2String(type, v);
    }

    public Object getParamsWithDateType() {
        return ParamSettingUtils.convertParams2Object(type, params);
    }

    public ILocaleString getDesc() {
        return desc;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc;
    }

    public PsDataTypeEnum getType() {
        return type;
    }

    public void setType(PsDataTypeEnum type) {
        this.type = type;
    }

    public boolean isSys() {
        return isSys;
    }

    public void setSys(boolean sys) {
        isSys = sys;
    }

    public String getForm() {
        return form;
    }

    /**
     * An empty form or the default form type selects a default form, even when formType says
     * custom. The custom type returns the formId from the form JSON, and any other type selects a
     * dynamic form. In the default and dynamic cases, the bcm form wins when it exists and the app
     * is a CM app. Next comes the eb form for an EB app, and otherwise the epbs template. For
     * example, DEFAULT in an EB app with eb_param_set deployed gives eb_param_set.
     */
    public String getFormId() {
        if (StringUtils.isEmpty(getForm()) || PsFormTypeEnum.DEFAULT.getIndex() == getFormType()) {

            if (existEntity("bcm_param_set") && isCmApp())
                return "bcm_param_set";
            if (existEntity("eb_param_set") && isEbApp())
                return "eb_param_set";

            return "epbs_param_set_defaulttpl";
        } else if (PsFormTypeEnum.CUSTOM.getIndex() == getFormType()) {
            return getFormModel().getFormId();
        }
        if (existEntity("bcm_param_set_dynamic") && isCmApp())
            return "bcm_param_set_dynamic";
        if (existEntity("eb_param_set_dynamic") && isEbApp())
            return "eb_param_set_dynamic";
        return "epbs_param_set_dynamictpl";

    }

    /**
     * With modelId 0 the parameter is shared, so the app number comes from the first tree node
     * found among nodes; otherwise it comes from the cached model's source app. No matching node,
     * or any exception, gives false, so getFormId falls through to the next candidate.
     */
    private boolean isEbApp() {
        try {

            if (modelId == 0) {
                DynamicObjectCollection dys = QueryServiceHelper.query("epbs_paramsettree", "appnum", new QFilter[]{new QFilter("id", "in", nodes)});
                if (CollectionUtils.isEmpty(dys)) {
                    return false;
                }
                return AppTypeEnum.isEbApp(dys.get(0).getString("appnum"));
            } else {
                return AppTypeEnum.isEbApp(ModelCacheHelper.getModel(modelId).getSrcAppNum());
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same lookup as isEbApp, checking for a CM app instead.
     */
    private boolean isCmApp() {
        try {
            if (modelId == 0) {
                DynamicObjectCollection dys = QueryServiceHelper.query("epbs_paramsettree", "appnum", new QFilter[]{new QFilter("id", "in", nodes)});
                if (CollectionUtils.isEmpty(dys)) {
                    return false;
                }
                return AppTypeEnum.isCMApp(dys.get(0).getString("appnum"));
            } else {
                return AppTypeEnum.isCMApp(ModelCacheHelper.getModel(modelId).getSrcAppNum());
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports whether metadata for the entity number can be loaded. A null type or a lookup
     * failure counts as absent, so that form is skipped by getFormId.
     */
    private static boolean existEntity(String entityNumber) {

        try {
            IDataEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dataType == null) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty form yields a fresh model with all fields null rather than null itself.
     */
    public ParamSetFormModel getFormModel() {
        if (!StringUtils.isEmpty(form)) {
            return PsControlFieldUtils.castJson2Form(form);
        }
        return new ParamSetFormModel();
    }

    public void setForm(String form) {
        this.form = form;


    }

    public void setFormWithFormModel(ParamSetFormModel form) {
        this.form = PsControlFieldUtils.toJsonString(form);
    }

    public List<Long> getNodes() {
        return nodes;
    }

    public void setNodes(List<Long> nodes) {
        this.nodes = nodes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFormType() {
        return formType;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    /**
     * Booleans are written as "1" or "0", and the form type and the type index as strings.
     * createtime is set to now, and form is only written when present. type must be set, since its
     * index is read unconditionally.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_preset_param");
        dy.set("number", getNumber());
        dy.set("name", getName());
        dy.set("desc", getDesc());
        dy.set("formtype", getFormType() + "");
        dy.set("issys", isSys() ? "1" : "0");
        dy.set("isshow", isShow() ? "1" : "0");
        dy.set("isolate", isIsolate() ? "1" : "0");
        dy.set("type", getType().getIndex() + "");
        dy.set("defaultparams", getParams());
        dy.set("createtime", new Date());
        if (getForm() != null) dy.set("form", getForm());
        if (CollectionUtils.isNotEmpty(getNodes())) {

            // Each node id becomes one row in the nodeids collection, holding the id in
            // fbasedataid_id.
            getNodes().forEach(e -> {
                DynamicObject node = dy.getDynamicObjectCollection("nodeids").addNew();
                node.set("fbasedataid_id", e);
            });
        }
        return dy;
    }

    /**
     * Keeps the passed modelId only for isolated parameters; shared ones get 0. nodeids and
     * entryentity are read only when the object's type declares those properties, so objects
     * loaded without them still convert.
     */
    public static ParamSettingModel createInstance(DynamicObject dy, long modelId) {
        ParamSettingModel paramSettingModel = new ParamSettingModel();
        paramSettingModel.setType(PsDataTypeEnum.getByIndex(dy.getInt("type")));
        String form = dy.getString("form");
        // An empty stored form leaves form null, so genDynamicObject skips writing it.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(form)) paramSettingModel.setForm(form);
        paramSettingModel.setId(dy.getLong("id"));
        paramSettingModel.setNumber(dy.getString("number"));
        paramSettingModel.setIsolate(dy.getBoolean("isolate"));
        paramSettingModel.setName(dy.getLocaleString("name"));
        paramSettingModel.setSys(dy.getBoolean("issys"));
        paramSettingModel.setShow(dy.getBoolean("isshow"));

        paramSettingModel.setDesc(dy.getLocaleString("desc"));
        paramSettingModel.setFormType(dy.getInt("formtype"));
        paramSettingModel.setParams(dy.getString("defaultparams"));
        paramSettingModel.setModelId(paramSettingModel.isIsolate() ? modelId : 0);

        if (dy.getDynamicObjectType().getProperties().stream().anyMatch(e -> e.getName().equals("nodeids"))) {
            paramSettingModel.setNodes(dy.getDynamicObjectCollection("nodeids").stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        }
        if (dy.getDynamicObjectType().getProperties().stream().anyMatch(e -> e.getName().equals("entryentity"))) {
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");

            // The value comes from the entry whose model_id equals the resolved model id, else
            // from defaultparams. For example, a shared parameter loaded for model 5 looks for the
            // entry with model_id 0.
            Optional<DynamicObject> re = entryentity.stream().filter(e -> e.getLong("model_id") == paramSettingModel.getModelId()).findFirst();
            paramSettingModel.setParams(re.isPresent() ? re.get().getString("params") : dy.getString("defaultparams"));
        }

        return paramSettingModel;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}
