/*
 * Works out and then applies the authorization setting records for one model, app and
 * authorization type. genDys loads the stored settings, matches each business bean to its record
 * by business id, rebuilds the entries of each record, and collects insert and update lists plus
 * the setting and group ids that are no longer in use. save then deletes those, removes the data
 * permission assignments and tree tabs tied to the removed groups, saves the collected records,
 * clears the model cache and writes an operation log. genDys must run before save, and calling
 * genDys more than once adds to the lists from earlier calls.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.ProjectConstant;
import kd.epm.epbs.common.util.TXUtils;

public class AuthSetSaveOp {

    private long modelId;
    private String appNum;
    private AuthTypeEnum authType;
    // 删除时用
    private Set<Long> rmAuthSetIds = new HashSet<>(16);
    /**
     * Holds groups left unmatched in a kept record, plus every group of a removed record.
     */
    private Set<Long> rmGroupSetIds = new HashSet<>(16);

    private List<DynamicObject> updateList = new ArrayList<>(10);
    private List<DynamicObject> insertList = new ArrayList<>(10);


    public AuthSetSaveOp(long modelId, String appNum, AuthTypeEnum authTypeEnum) {
        this.modelId = modelId;
        this.appNum = appNum;
        this.authType = authTypeEnum;
    }

    public AuthSetSaveOp genDys( List<AuthBizBean> authBizBeans) {

        // The type is stored as text, so the filter compares against its string form.
        QFilter qFilter = new QFilter("authtype", "=", authType.getType() + "");
        qFilter.and("model_id", "=", modelId);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epbs_auth_set", qFilter.toArray(), null, -1);
        DynamicObject[] authSetObjs = BusinessDataServiceHelper.load(objects.toArray(),
                MetadataServiceHelper.getDataEntityType("epbs_auth_set"));

        // When two stored records share a business id, the later one wins the key.
        Map<Long, DynamicObject> map = Arrays.stream(authSetObjs)
                .collect(Collectors.toMap(k -> k.getLong("authbiz_id"), value -> value, (oldValue, newValue) -> newValue));


        for (int idx = 0; idx < authBizBeans.size(); idx++) {
            AuthBizBean bizBean = authBizBeans.get(idx);
            // Removing the match means whatever is left in the map afterwards is a stored setting
            // absent from the input.
            DynamicObject dy = map.remove(bizBean.getAuthbiz());
            if (dy == null) {
                dy = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
                dy.set("authtype", (authType.getType() + ""));
                dy.set("authbiz", bizBean.getAuthbiz());
                dy.set("model", modelId);
                dy.set("appnum", appNum);
                dy.set("creator", RequestContext.getOrCreate().getCurrUserId());
                insertList.add(dy);
            } else {
                // A matched record is switched back on in case it had been disabled.
                dy.set("enable", "1");// 重新启用
                updateList.add(dy);
            }
            // The position in the input list becomes the sort order.
            dy.set("dseq", idx);// 排序
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            // Snapshots each old group id with its set of "entity#dimension" keys. This has to
            // happen before the clear below.
            Map<Long, Set<String>> old2groups = entryentity.stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("group"), Collectors.mapping(a -> a.getString("entitynumber") + '#' + a.getString("dimnumber"), Collectors.toSet())));
            entryentity.clear();
            Map<Long, AuthSetRowBean> groups = bizBean.getDatas();
            int seq = 0;
            for (Map.Entry<Long, AuthSetRowBean> entry : groups.entrySet()) {
                List<AuthSetDetailBean> datas = entry.getValue().getDetails();
                Long k = entry.getKey();
                // 成员组合与旧分组相同时沿用旧分组id
                Iterator<Map.Entry<Long, Set<String>>> iterator = old2groups.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Set<String>> oldentry = iterator.next();
                    if (datas.size() == oldentry.getValue().size() && datas.stream().allMatch(e -> oldentry.getValue().contains(e.getEntityNumber() + '#' + e.getDimNumber()))) {
                        k = oldentry.getKey();
                        iterator.remove();
                        break;
                    }
                }

                for (int j = 0; j < datas.size(); j++) {
                    AuthSetDetailBean setBean = datas.get(j);
                    DynamicObject detail = entryentity.addNew();
                    detail.set("group", k);
                    // seq runs on across all groups of one business instead of restarting per
                    // group.
                    detail.set("seq", seq++);
                    detail.set("hasperm", entry.getValue().isHasPerm());
                    detail.set("dimnumber", setBean.getDimNumber());
                    detail.set("entitynumber", setBean.getEntityNumber());
                }
            }

            // Old groups that nothing matched are marked for cascade deletion.
            rmGroupSetIds.addAll(old2groups.keySet());
        }

        // 删除未再使用的授权设置
        map.values().stream().forEach(dynObj -> {
            rmAuthSetIds.add(dynObj.getLong("id"));
            dynObj.getDynamicObjectCollection("entryentity")
                    .forEach(e -> rmGroupSetIds.add(e.getLong("group")));
        });
        return this;
    }


    public void save() {
        // Deletes, saves, cache invalidation and logging all run inside the one callback passed to
        // TXUtils.required.
        TXUtils.required(e -> {

            if (!rmAuthSetIds.isEmpty()) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_auth_set"), rmAuthSetIds.toArray());
            }

            if (!rmGroupSetIds.isEmpty()) {
                // 级联删除 分配到组的 数据方案
                // 去掉一级页签
                Collection<Object> permTreeIds = AuthSetUtils.getDataPermTreeId(modelId);
                // The cascade is skipped when the model has no data permission trees. This also
                // avoids building an empty IN list below.
                if (!permTreeIds.isEmpty()) {
                    QFilter qFilter = new QFilter("groupset", "in", rmGroupSetIds);
                    qFilter.and("permtree", "in", permTreeIds);
                    DeleteServiceHelper.delete("epbs_dataperm_assign", qFilter.toArray());

                    // One "?" is generated per id, so any number of ids can be bound as
                    // parameters.
                    String sql = "delete from T_EPBS_DATAPERMTREE_TAB where FGROUPSETID in(%s) and fid in(%s);";
                    String format = String.format(sql,
                            rmGroupSetIds.stream().map(id -> "?").collect(Collectors.joining(",")),
                            permTreeIds.stream().map(id -> "?").collect(Collectors.joining(",")));
                    // Group ids go first and tree ids after, matching the order of the
                    // placeholders.
                    List<Object> param = new ArrayList<>(rmGroupSetIds);
                    param.addAll(permTreeIds);
                    DB.execute(ProjectConstant.DB_ROUTE,
                            format, param.toArray());

                }
            }
            if (!insertList.isEmpty()) {
                SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
            // The cache is cleared only after the saves, so the next read picks up the new
            // settings.
            ModelCacheHelper.invalidateModelKeyById(modelId);


            // The message shows the model's display number.
            OperationLogUtil.writeLog(AppTypeEnum.EPBS.getAppNum(),
                    "epbs_auth_set", OperationTypeEnum.SAVE,
                    new MultiLangEnumBridge("体系【%1$s】的授权设置保存成功。","AuthSetSaveOp_1","epm-epbs-business", new Object[]{ModelCacheHelper.getShowNumber(modelId)}));

        });
    }

}
