/*
 * Helpers for rule sets (epbs_auth_set) kept per application and model. They open the rule-set
 * form as a modal dialog, copy an app's template sets (model_id 0) into a model, assemble tab
 * beans from business settings, rule sets and dimension members, and check whether data-permission
 * assignments use given groups. In queryAuthSets, epbs_auth_bizset rows for the model's app yield
 * fixed tabs and name lookups; the matching rule sets are then loaded and their entry rows grouped
 * into AuthBizBean objects. groupCheck relies on getDataPermTreeId, which walks epbs_dataperm_tree
 * recursively.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.ModelUtil;

/**
 * 规则集相关工具类
 */
public class AuthSetUtils {
    /**
     * Key of the custom parameter telling the form which auth type to show; queryAuthSets also
     * filters on the field of this name.
     */
    public static final String AUTH_TYPE = "authtype";
    public static final String FROM_SOURCE = "fromSource";

    public static void openF7(IFormView formView, CloseCallBack closeCallBack, AuthTypeEnum authTypeEnum) {
        openF7(formView, closeCallBack, authTypeEnum, e -> {});
    }

    public static void openF7(IFormView formView, CloseCallBack closeCallBack, AuthTypeEnum authTypeEnum,
                              Consumer<FormShowParameter> consumer) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epbs_auth_set_form");//表单编码
        formShowParameter.setCaption(authTypeEnum.getDesc().loadKDString());//标题
        // The customizer runs after form id and caption are set, so it can replace them, but
        // before the auth type parameter and close callback, which overwrite whatever it puts
        // under those two.
        consumer.accept(formShowParameter);
        formShowParameter.setCustomParam(AUTH_TYPE, authTypeEnum.getType() + "");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formView.showForm(formShowParameter);
    }

    /**
     * 复制默认的规则集到模型中
     */
    public static void copyDefaultAuthSet2Model(Long modelId) {
        String appNum = ModelUtil.getAppType(modelId).getAppNum();
        QFilter qf = new QFilter("appnum", "=", appNum);
        // Once the model holds any set for its app, later calls return without copying.
        if (QueryServiceHelper.exists("epbs_auth_set",
                new QFilter[]{qf, new QFilter("model_id", "=", modelId)})) {// 模型中已有规则集则不再复制
            return;
        }

        CloneUtils cloneUtils = new CloneUtils(true, true);
        // qf is extended in place only after the existence check used it, so this query selects
        // the app's template sets with model_id 0.
        qf.and("model_id", "=", 0L);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epbs_auth_set", qf.toArray(), null, -1);
        if (!objects.isEmpty()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_auth_set");
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            Date time = TimeServiceHelper.now();
            DynamicObject[] load = BusinessDataServiceHelper.load(objects.toArray(), dataEntityType);
            DynamicObject[] arr = new DynamicObject[load.length];
            for (int i = 0; i < load.length; i++) {
                // Each template is cloned and rebound to the model; creator and modifier are the
                // current user and both times share one timestamp, so a batch carries identical
                // audit values.
                arr[i] = (DynamicObject) cloneUtils.clone(dataEntityType, load[i]);
                arr[i].set("model_id", modelId);
                arr[i].set("creator", currUserId);
                arr[i].set("createtime", time);
                arr[i].set("modifier", currUserId);
                arr[i].set("modifytime", time);
            }
            SaveServiceHelper.save(arr);
        }
    }

    private static AuthBizBean createBizBean(AuthTypeTabEnum authTypeTab, String entityNumber, String type) {
        // The tab's own biz id is the key, its lowercased enum name the number and its localized
        // description the name.
        AuthBizBean bizBean = new AuthBizBean(authTypeTab.getBizId(), authTypeTab.name().toLowerCase(), authTypeTab.getDesc().loadKDString(), entityNumber);
        bizBean.setAuthType(authTypeTab.getTypeEnum().getType());
        bizBean.setType(type);
        return bizBean;
    }

    public static List<AuthBizBean> queryAuthSets(AuthTypeEnum authTypeEnum, long modelId, int sourceType, QFilter authSetFilter) {
        String dimEntityNumber = null;
        Map<Long, AuthBizBean> biztype2Map = new LinkedHashMap<>(16);
        List<AuthBizBean> list = new ArrayList<>(10);
        // A model id of 0 or below skips all queries and returns an empty list.
        if (modelId > 0) {
            String appNum = ModelUtil.getAppType(modelId).getAppNum();
            QFilter qf = new QFilter("appnum", "=", appNum);
            if (AuthTypeEnum.DIM == authTypeEnum) qf.and("biztype", "=", "0");
            DynamicObjectCollection bizs = QueryServiceHelper.query("epbs_auth_bizset", "biztype,id,entitynumber,number,name,type", qf.toArray());

            Map<String, String> bizname = new LinkedHashMap<>(16);
            for (DynamicObject biz : bizs) {
                // type holds comma-wrapped flag codes; e.g. ",1,4," contains ",1," and ",4,", so a
                // DIM row with it yields both the single and the multi dimension tab.
                String type = biz.getString("type");
                // The row numbered DIM, in any case, names the dimension entity; if several match,
                // the last one's entity number is used.
                if (biz.getString("number").equalsIgnoreCase(AuthTypeEnum.DIM.name())) {
                    dimEntityNumber = biz.getString("entitynumber");
                    if (AuthTypeEnum.DIM == authTypeEnum) {
                        if (type.contains(",1,")) list.add(createBizBean(AuthTypeTabEnum.SINGLE_DIM, dimEntityNumber, type));
                        if (type.contains(",4,")) list.add(createBizBean(AuthTypeTabEnum.Multi_DIM, dimEntityNumber, type));
                    } else {
                        if (AuthTypeEnum.ADMIN == authTypeEnum
                                && type.contains(",3,")) list.add(createBizBean(AuthTypeTabEnum.ADMIN_DIM, dimEntityNumber, type));
                    }
                } else {
                    // ADMIN_BIZ is added at most once however many rows carry flag 3, and the size
                    // limit stops it once two tabs are present.
                    if (authTypeEnum == AuthTypeEnum.ADMIN && type.contains(",3,") && list.size() < 2) {
                        if (!list.stream().anyMatch(e -> e.getAuthbiz() == AuthTypeTabEnum.ADMIN_BIZ.getBizId())) {
                            list.add(createBizBean(AuthTypeTabEnum.ADMIN_BIZ, "epbs_auth_bizset", type));
                        }
                    }
                }
                bizname.put(biz.getString("number"), biz.getString("name"));

            }

            Map<String, String> dimMap = new HashMap<>(16);
            // Member names load only when a DIM row supplied an entity; otherwise dimMap stays
            // empty.
            if (StringUtils.isNotEmpty(dimEntityNumber)) {
                QueryServiceHelper.query(dimEntityNumber, "number,name", new QFilter("model", "=", modelId).toArray())
                        .forEach(dy -> dimMap.put(dy.getString("number"), dy.getString("name")));
            }

            QFilter qFilter = new QFilter("appnum", "=", appNum);
            qFilter.and(AUTH_TYPE, "=", authTypeEnum.getType() + "");
            qFilter.and(authSetFilter);
            // sourceType 0 reads the app's template sets (model_id 0); any other value reads the
            // model's own sets.
            QFilter qFilter2 = new QFilter("model_id", "=", sourceType != 0 ? modelId : 0);
            // Sorting by group and then seq brings each group's first row before the rest, which
            // the same-group check below depends on.
            DynamicObject[] sets = BusinessDataServiceHelper.load("epbs_auth_set",
                    "id,authbiz_id,model_id,authtype,entryentity.entitynumber,entryentity.dimnumber,entryentity.seq,entryentity.group,entryentity.hasperm",
                    new QFilter[]{qFilter, qFilter2},
                    "dseq,entryentity.group,entryentity.seq");// 排序要求

            Map<Long, DynamicObject> bizMap = bizs.stream().collect(Collectors.toMap(k -> k.getLong("id"), k -> k));// 按ID索引业务设置
            
            String finalDimEntityNumber = dimEntityNumber;
            // Fixed tabs are registered first; a set with any other authbiz gets a new bean built
            // from its business setting, appended to list after the fixed tabs in load order.
            list.forEach(e -> biztype2Map.put(e.getAuthbiz(), e));
            for (DynamicObject dy : sets) {
                long authbiz = dy.getLong("authbiz_id");
                AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(authbiz);
                AuthBizBean bizBean  = biztype2Map.computeIfAbsent(authbiz, authbizKey -> {
                    DynamicObject bizDy = bizMap.get(authbiz);
                    AuthBizBean authBizBean = new AuthBizBean(authbiz, bizDy.getString("number"),
                            bizDy.getString("name"), finalDimEntityNumber);
                    authBizBean.setType(bizDy.getString("type"));
                    authBizBean.setAuthType(tabEnum.getTypeEnum().getType());
                    list.add(authBizBean);
                    return authBizBean;
                });

                dy.getDynamicObjectCollection("entryentity").forEach(e -> {
                    String name = null;
                    if (authbiz == AuthTypeTabEnum.SINGLE_DIM.getBizId()
                            || authbiz == AuthTypeTabEnum.Multi_DIM.getBizId()
                            || authbiz == AuthTypeTabEnum.ADMIN_DIM.getBizId()) {
                        name = dimMap.get(e.getString("dimnumber"));
                    } else {
                        // Outside ADMIN_BIZ, a non-first row of a group already in the bean gets
                        // no business name and falls through to the member lookup. E.g. group 7
                        // with seq 0 "B1" then seq 1 "D01": the first row takes B1's business
                        // name, the second D01's member name.
                        if (authbiz != AuthTypeTabEnum.ADMIN_BIZ.getBizId() && e.getInt("seq") != 0
                                && bizBean.getDatas().containsKey(e.getLong("group"))) {
                            // 同组的非首行不取业务名称
                        } else {
                            name = bizname.get(e.getString("dimnumber"));
                        }
                    }
                    // A row still unnamed tries the dimension members; failing that, the detail is
                    // added with a null name.
                    if (name == null) name = dimMap.get(e.getString("dimnumber"));
                    bizBean.addData(e.getLong("group"), new AuthSetDetailBean(e.getString("entitynumber"),
                            e.getString("dimnumber"), name), e.getBoolean("hasperm"));
                });
            }
        }
        return list;
    }

    /**
     * 检查是否存在已复制的权限集分组到数据权限分配中
     *
     * @param modelId
     * @param groupids
     * @return true:存在
     */
    public static boolean groupCheck(long modelId, Collection<Object> groupids) {
        // With modelId 0 or below no tree restriction is added, so assignments under any tree
        // count.
        QFilter qFilter = new QFilter("groupset", "in", groupids);
        if (modelId > 0L) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("epbs_dataperm_tree",
                    new QFilter[]{new QFilter("model", "=", modelId)}, null, -1);
            if (!ids.isEmpty()) {
                // If the model has trees, assignments must belong to one collected by
                // getDataPermTreeId; if it has none, only those with permtree 0 count.
                qFilter.and("permtree", "in", getDataPermTreeId(modelId));
            } else {
                qFilter.and("permtree", "=", 0L);
            }
        }

        return QueryServiceHelper.exists("epbs_dataperm_assign", qFilter.toArray());
    }

    /**
     * 获取指定模型id相关的所有数据权限树id
     *
     * @param modelId
     */
    public static Collection<Object> getDataPermTreeId(long modelId) {
        Collection<Object> list = new ArrayList<>(10);
        queryDataPermTree(Collections.singleton(modelId), new QFilter("model", "=", modelId), list);
        return list;
    }

    private static void queryDataPermTree(Collection<Long> parentIds, QFilter qFilter, Collection<Object> list) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return;
        }

        // Rows match when their parent is in parentIds or, on the first level only, when they meet
        // the model filter; deeper levels pass null.
        QFilter qf = new QFilter("parent", "in", parentIds);
        qf.or(qFilter);
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_dataperm_tree", "id,model,parent", qf.toArray());
        Set<Long> parentModels = new HashSet<>(10);
        // Ids are appended without deduplication; rows with a non-zero parent contribute their
        // model value as a parent key for the next level.
        dys.stream().forEach(dy -> {
            list.add(dy.getLong("id"));
            if (dy.getLong("parent") != 0) {
                parentModels.add(dy.getLong("model"));
            }
        });
        // Recursion ends when a level returns no row with a non-zero parent, leaving parentModels
        // empty for the guard above.
        queryDataPermTree(parentModels, null, list);
    }
}
