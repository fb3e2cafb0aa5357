/*
 * Validates, saves and maintains dimension records of a model, and drives the form fields that
 * edit them. checkAddData checks a form's dimension number and short number against character
 * rules and against dimensions already stored in the same model. saveData fills system fields and
 * saves a new dimension, then calls saveView to create its default view group and default view,
 * and finally invalidates the model cache. Every data method resolves its entity names through the
 * EpbsModelCache of the model. addMember and setVisibleFlex work only on a form plug-in's view,
 * and updateIsLeafByParentId recomputes leaf flags from the dimension's member tree table.
 */
package kd.epm.epbs.business.model.dimension;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationResultUtil;

import org.jetbrains.annotations.NotNull;

public class DimensionServiceHelper {

    /**
     * Leading characters that make a code invalid: checkAddData rejects any number or short number
     * that starts with one of these digits.
     */
    private static final String[] num = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    /***
     * 保存校验
     * @param plugIn
     * @return
     */
    public static String checkAddData(AbstractFormPlugin plugIn) {
        // Held as Object; it must be a Long, because it is cast to Long for the cache lookup
        // further down.
        Object model = plugIn.getView().getFormShowParameter().getCustomParam("model");
        String msg = "";
        String shortnumber;// 简码
        String number;
        // Both fields must hold a value, since toString is called on them directly.
        shortnumber = plugIn.getView().getModel().getValue("dimshortnumber").toString();
        number = plugIn.getView().getModel().getValue("dimnumber").toString();
        //控制是否开头输入数字和是否存在中文字符
        String regEx = "^(?!_)[a-zA-Z0-9]+$"; // 正则表达式
        // Each code must be one or more ASCII letters or digits. For example, "Entity1" passes,
        // "1Entity" is rejected by the leading-digit test, and "Dim-A" fails this pattern.
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        Matcher matcher2 = pattern.matcher(shortnumber);
        // 关键字校验 开头数字校验 字符校验
        if (StringUtils.startsWithAny(number, num) || StringUtils.startsWithAny(shortnumber, num) || !NumberRuleUtils.checkKeyWords(number) || !NumberRuleUtils.checkKeyWords(shortnumber)
        || !matcher.matches() || !matcher2.matches()){
            // One shared message covers all of these cases: a leading digit, a reserved keyword as
            // judged by NumberRuleUtils.checkKeyWords, or any character outside letters and
            // digits.
            msg = ResManager.loadKDString("维度编码和简码只可包含半角数字和半角字母（多维库保留字段all、other、none不能作为编码和简码），不可以数字开头，请修改后重试。",
                    "DimensionServiceHelper_10", "epm-epbs-business",
                    new Object[]{});
            return msg;
        }
        if(number.contains(".")||shortnumber.contains(".")){
            msg = ResManager.loadKDString("维度编码和简码只可包含半角数字和半角字母（多维库保留字段all、other、none不能作为编码和简码），不可以数字开头，请修改后重试。",
                "DimensionServiceHelper_10", "epm-epbs-business",
                new Object[]{});
            return msg;
        }

        // With no ModelBean in the cache, modelName stays empty, and the duplicate messages then
        // show an empty model name.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long) model);
        ModelBean modelBean = modelCache.getModel();
        String modelName="";
        if(modelBean != null){
            modelName=modelBean.getNameString();
        }
        // This is an exact-match duplicate test on the number, limited to the same model.
        QFilter filter = new QFilter("number", "=", String.valueOf(number))
                .and(new QFilter("model", "=", model));
        boolean existRepeatNumber = QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_dimension"), new QFilter[]{filter});
        OperationStatus status = plugIn.getView().getFormShowParameter().getStatus();

        // Duplicates are rejected only when the form is in ADDNEW status; a form opened to edit an
        // existing dimension skips these checks.
        if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
            msg = String.format(ResManager.loadKDString("体系”%1$s“下已存在维度编码”%2$s“。",
                            "DimensionServiceHelper_1", "epm-epbs-business",
                            new Object[]{}), modelName, number);
            return msg;
        }
        // This is a case-insensitive duplicate test. It loads every number of the model,
        // lowercased, so an existing "Entity" also blocks a new "ENTITY", which the exact filter
        // above would not catch.
        Set<String> collect = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "number", new QFilter[]{new QFilter("model", "=", model)}).stream()
                .map(c -> c.getString("number").toLowerCase()).collect(Collectors.toSet());
        if (collect.contains(number.toLowerCase()) && status.equals(OperationStatus.ADDNEW)) {
            msg = String.format(ResManager.loadKDString("体系”%1$s“下已存在维度编码”%2$s“。",
                            "DimensionServiceHelper_1", "epm-epbs-business",
                            new Object[]{}), modelName, number);
            return msg;
        }
        // The short number only gets an exact-match duplicate test, still limited to the same
        // model and to ADDNEW status.
        filter = new QFilter("shortnumber", "=", String.valueOf(shortnumber))
                .and(new QFilter("model", "=", model));
        existRepeatNumber = QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_dimension"), new QFilter[]{filter});
        if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
            msg = String.format(ResManager.loadKDString("体系”%1$s“下已存在维度简码”%2$s“。",
                            "DimensionServiceHelper_2", "epm-epbs-business",
                            new Object[]{}), modelName, shortnumber);
            return msg;
        }
        // The comparison is case-sensitive, so "Abc" and "abc" count as different here.
        if (shortnumber.equals(String.valueOf(number))) {
            msg = ResManager.loadKDString("维度编码和维度简码不能一致。",
                    "DimensionServiceHelper_3", "epm-epbs-business",
                    new Object[]{});
            return msg;
        }
        // An empty string means every check passed; otherwise the first failing check's message is
        // returned.
        return msg;
    }

    /*************
     * 保存数据
     */
    public static JSONObject saveData(DynamicObject dimension) {

        // The model id drives both the sequence lookup and the cache that resolves entity names.
        long modelId = dimension.getLong("model");
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

        JSONObject result = new JSONObject();

        // Status is set to "1" and dseq to one past the model's highest sequence. The creator and
        // modifier are the current user id parsed as a long, so a non-numeric user id would throw
        // NumberFormatException.
        dimension.set("status", "1");
        dimension.set("dseq", getDimSeq(modelId, modelCache));
        dimension.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        dimension.set("createtime", TimeServiceHelper.now());
        dimension.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        dimension.set("modifytime", TimeServiceHelper.now());
        // The id is generated before saving so it can go into the result at once; dimId is present
        // even if the save returns nothing.
        long[] longIds = DBServiceHelper.genLongIds(dimension.getDataEntityType().getName(), 1);
        long id = longIds[0];
        dimension.set("id", id);
        result.put("dimId", id);
        // The default views are created only when the save returns at least one object, so viewId
        // is absent otherwise. The model cache is invalidated after the views are saved, so later
        // lookups see the new dimension.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dimension});
        if(save != null && save.length > 0){
            DynamicObject saveData = (DynamicObject) save[0];
            Long viewId  = saveView(saveData.get("id"),dimension.get("number").toString(),dimension.get("shortnumber").toString(),modelCache);
            result.put("viewId",viewId);
        }
        //服务端缓存移除
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        return result;
    }


    /***********************
     * 保存默认视图和默认视图组
     * @param id
     */
    private static Long saveView(Object id, String number, String shortnumber, EpbsModelCache modelCache) {
        // The dimension is reloaded by id so that its model and its dtypeid reference are
        // available for the views.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(id, modelCache.getMetaDataEntity("epbs_dimension"));
        String metaDataEntity = modelCache.getMetaDataEntity("epbs_struct_view");
        // Two ids are drawn in one call: the first goes to the view group and the second to the
        // default view.
        long[] longs = DBServiceHelper.genLongIds(metaDataEntity, 2);
        // 默认视图组 id
        long groupId = longs[0];
        // 默认视图 id
        long Id = longs[1];
        // 默认 视图组
        DynamicObject viewGroup=BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
        // The group takes the dimension's short number as its number, while the view below takes
        // the full dimension number.
        viewGroup.set("number",shortnumber);
        viewGroup.set("name", ResManager.loadKDString("默认视图组", "DimensionServiceHelper_6",
                "epm-epbs-business", new Object[0]));
        viewGroup.set("type", "1");
        viewGroup.set("isgroup", Boolean.valueOf(true));
        viewGroup.set("id", Long.valueOf(groupId));
        viewGroup.set("model", dimension.get("model"));
        viewGroup.set("dimension", dimension);
        viewGroup.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        viewGroup.set("createtime", TimeServiceHelper.now());
        viewGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        viewGroup.set("modifytime", TimeServiceHelper.now());
        viewGroup.set("isdefault", Boolean.valueOf(true));
        // The same option, with ishasright set to "true", is passed to both save operations.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // If the group save fails, the result goes to OperationResultUtil.throwOperationResult
        // before any view is built.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",metaDataEntity, new DynamicObject[] { viewGroup }, option);
        if(!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
        DynamicObject view;
        // 当维度类型为期间时
        if (DimTypeEnum.Period.getValue().equals(dimension.getDynamicObject("dtypeid").getString("type"))) {
            // The period view is monthly, runs from month 1 day 1 to month 12 day 31 with start
            // and end year both "2", and has half-year and quarter creation turned on.
            view = BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_period_view"));
            view.set("periodtype", PeriodTypeEnum.MONTH.getValue());
            view.set("startyear", "2");
            view.set("startmonth", "1");
            view.set("startday", "1");
            view.set("endyear", "2");
            view.set("endmonth", "12");
            view.set("endday", "31");
            view.set("iscrehalf", Boolean.valueOf(true));
            view.set("iscrequarter", Boolean.valueOf(true));
            view.set("name", ResManager.getLocaleString(
                    "月期间", "DimensionServiceHelper_7", "epm-epbs-business"));
        } else {
            view = BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
            view.set("name",
                    ResManager.loadKDString("默认视图", "DimensionServiceHelper_8",
                            "epm-epbs-business", new Object[0]));
        }
        // The fields below apply to both kinds of view. The view is linked to the group through
        // parent and has isgroup false, while the group has isgroup true.
        view.set("model", dimension.get("model"));
        view.set("number", number);
        view.set("type", "1");
        view.set("isgroup", Boolean.valueOf(false));
        view.set("dimension", dimension);
        view.set("parent", viewGroup);
        view.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        view.set("createtime", TimeServiceHelper.now());
        view.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        view.set("modifytime", TimeServiceHelper.now());
        view.set("isdefault", Boolean.valueOf(true));
        view.set("id", Long.valueOf(Id));
        // The save uses the view's own entity name, so a period view is stored in the period view
        // entity, not in the structure view entity.
        operationResult = OperationServiceHelper.executeOperate("save",view.getDataEntityType().getName(), new DynamicObject[] {view }, option);
        if(!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
       // Only the view id is returned; the group id is not passed back to saveData.
       return Id;
    }


    /****************
     * 维度顺序
     *
     * @param modelId
     * @return
     */
    public static int getDimSeq(long modelId, EpbsModelCache modelCache) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter[] qFilters = {qFilter};
        // Sequences are read in ascending dseq order, so the last row holds the largest value. For
        // example, existing 1, 2 and 5 give 6.
        DynamicObjectCollection dcs = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "dseq", qFilters, "dseq");
        // A null or empty query result leaves the sequence at 1, so the first dimension of a model
        // gets 1.
        int dseq = 1;
        if (dcs != null) {
            if (dcs.size() == 0) {
                dseq = 1;
            } else {
                // 取最后一条的顺序号加一
                DynamicObject dynamicObject = dcs.get(dcs.size() - 1);
                int mseq = dynamicObject.getInt("dseq");
                dseq = (mseq + 1);
            }
        }
        return dseq;
    }



    /************
     * 数据底表展示维度
     *
     * @param f7Param
     */
    public static void addMember(AbstractFormPlugin plugIn, AbstractMemberF7Parameter f7Param) {
        // A dimension must be chosen before the picker opens; otherwise a tip is shown and nothing
        // else happens.
        Object dimension = plugIn.getView().getModel().getValue("dimension");
        if(dimension == null){
            plugIn.getView().showTipNotification(ResManager.loadKDString("请选择维度。",
                    "DimensionServiceHelper_9", "epm-epbs-business",
                    new Object[0]));
            return;
        }
        // Existing grid rows become the picker's preselection, mapping memberid to scope. If a
        // member id appears twice, the later row's scope wins.
        DynamicObject[] entryGridCollection = ((EntryGrid) plugIn.getControl("entryentity")).getEntryData().getDataEntitys();
        Map<Long, Integer> selectIds = new HashMap<>();
        if (entryGridCollection != null && entryGridCollection.length > 0) {
            for (DynamicObject dynamicObject : entryGridCollection) {
                selectIds.put(dynamicObject.getLong("memberid"), dynamicObject.getInt("scope"));
            }
            // The view id comes from the first row only. When the grid is empty, no view id or
            // selection is set on f7Param.
            f7Param.setViewId(entryGridCollection[0].getLong("viewid"));
            f7Param.setSelectIds(selectIds);
        }
        // Custom properties are hidden and view switching is enabled. The close callback key
        // "addmember" identifies the picker's result when it returns to the plug-in.
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        NewF7Utils.openF8(plugIn.getView(), f7Param, new CloseCallBack(plugIn, "addmember"));
    }

    /**************
     * 连接源维度显示
     */
    public static void setVisibleFlex(AbstractFormPlugin plugIn, boolean flag,String name) {
        // The field named by name holds a code from "1" to "4". Each code shows one group of
        // fields, hides the others and clears the values that belong to them. Any other value
        // changes nothing but the final view refresh.
        String type =  (String)plugIn.getView().getModel().getValue(name);
        if("1".equals(type)){
            plugIn.getView().setVisible(false, new String[] { "businessdomainid","bizmodel","dimensionref","basedata","datatye"});
            plugIn.getView().setVisible(true, new String[] { "connectflex","dimflexpanelap","dimension","isconnect" });
            plugIn.getView().getModel().setValue("bizmodel", null);
            plugIn.getView().getModel().setValue("dimensionref", null);
            plugIn.getView().getModel().setValue("basedata", null);
            plugIn.getView().getModel().setValue("isconnect", null);
            plugIn.getView().getModel().setValue("ismustinput", null);
            plugIn.getView().getModel().setValue("datatye", null);
            plugIn.getView().getModel().setValue("businessdomainid", null);
            // The sourcedim default of "1" is set only when the calling field is "type".
            if("type".equals(name)){
                plugIn.getView().getModel().setValue("sourcedim", "1");
            }
            // With flag set, the field matching this type is marked as required input. The same
            // rule applies in the branches below.
            if(flag){
                FieldEdit edit = (FieldEdit)plugIn.getControl("dimension");
                edit.setMustInput(true);
            }
        }else if("2".equals(type)){
            plugIn.getView().setVisible(false, new String[] { "dimflexpanelap","basedata","datatye","businessdomainid","dimflexpanelap","dimension" });
            plugIn.getView().setVisible(true, new String[] { "connectflex","bizmodel","dimensionref","isconnect" });
            plugIn.getView().getModel().setValue("basedata", null);
            plugIn.getView().getModel().setValue("isconnect", null);
            plugIn.getView().getModel().setValue("ismustinput", null);
            plugIn.getView().getModel().setValue("datatye", null);
            // Types 2, 3 and 4 also clear the entryentity grid and the selected dimension, which
            // type 1 keeps.
            plugIn.getView().getModel().deleteEntryData("entryentity");
            plugIn.getView().getModel().setValue("dimension", null);
            plugIn.getView().getModel().setValue("businessdomainid", null);
            if(flag){
                FieldEdit edit = (FieldEdit)plugIn.getControl("bizmodel");
                edit.setMustInput(true);
                 edit = (FieldEdit)plugIn.getControl("dimensionref");
                edit.setMustInput(true);
            }
        }else if("3".equals(type)){
            plugIn.getView().setVisible(false, new String[] { "dimflexpanelap","basedata","datatye","businessdomainid","dimflexpanelap","dimension","bizmodel","dimensionref" });
            plugIn.getView().setVisible(true, new String[] { "connectflex","basedata","isconnect" });
            plugIn.getView().getModel().setValue("basedata", null);
            plugIn.getView().getModel().setValue("isconnect", null);
            plugIn.getView().getModel().setValue("ismustinput", null);
            plugIn.getView().getModel().setValue("datatye", null);
            plugIn.getView().getModel().deleteEntryData("entryentity");
            plugIn.getView().getModel().setValue("dimension", null);
            plugIn.getView().getModel().setValue("sourcedim", null);
            plugIn.getView().getModel().setValue("businessdomainid", null);
            if(flag){
                FieldEdit edit = (FieldEdit)plugIn.getControl("basedata");
                edit.setMustInput(true);
             }
        }else if("4".equals(type)){
            // Type 4 hides the connection panel and shows only the data type field. Here isconnect
            // and ismustinput keep their values.
            plugIn.getView().setVisible(false, new String[] { "connectflex","isconnect" });
            plugIn.getView().setVisible(true, new String[] { "datatye" });
            plugIn.getView().getModel().setValue("bizmodel", null);
            plugIn.getView().getModel().setValue("dimensionref", null);
            plugIn.getView().getModel().setValue("basedata", null);
            plugIn.getView().getModel().deleteEntryData("entryentity");
            plugIn.getView().getModel().setValue("dimension", null);
            plugIn.getView().getModel().setValue("sourcedim", null);
            plugIn.getView().getModel().setValue("businessdomainid", null);
            if(flag){
                FieldEdit edit = (FieldEdit)plugIn.getControl("datatye");
                edit.setMustInput(true);
            }
        }
        // With flag set, only the right split panel is refreshed; otherwise the whole view is
        // redrawn.
        if(flag){
            plugIn.getView().updateView("splitpanel_right");
        }else
            plugIn.getView().updateView();
    }
    /**
     * 通过父成员id更新是否是叶子
     * @param memberIds 成员id
     * @param modelId   模型id
     * @param dimensionId 维度id
     * @param entityNumber 成员实体编码
     */
    public static void updateIsLeafByParentId(Long[] memberIds,@NotNull Long modelId, @NotNull Long dimensionId, @NotNull String entityNumber) {
        // A null or empty id array returns before any cache or database access.
        if(memberIds == null || memberIds.length == 0){
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The member tree table is chosen through the dimension's type, so the dimension id must
        // exist in the model cache.
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());
        String table = dimType.getMemberTreeTable();
        // The query returns each given id that is the parent of at least one tree row with the
        // same model and dimension. The ids are bound as parameters through appendIn.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fparentid from ");
        sql.append(table);
        sql.append(" where fmodelid = ? ", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        sql.append(" and ").appendIn("fparentid", memberIds);

        // Any id in this set has children. Every other loaded member is treated as a leaf.
        Set<Long> hasChildren = Sets.newHashSetWithExpectedSize(memberIds.length);
        try(DataSet ds = DB.queryDataSet("queryParentSize", modelCache.getAppDBRoute(), sql);) {
            if (ds != null) {
                for (Row row : ds) {
                    hasChildren.add(row.getLong(0));
                }
            }
        }

        // Only id and isleaf are loaded. For example, with ids 10 and 11 and one tree row whose
        // parent is 10, member 10 gets isleaf 0 and member 11 gets isleaf 1.
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityNumber, "id, isleaf", new QFilter[]{new QFilter("id", "in", memberIds)});
        for(DynamicObject load : loads){
            if(hasChildren.contains(load.getLong("id"))){
                load.set("isleaf", 0);
            } else {
                load.set("isleaf", 1);
            }
        }
        // Ids with no matching record in entityNumber are simply absent from loads and are not
        // updated.
        SaveServiceHelper.update(loads);
    }

}
