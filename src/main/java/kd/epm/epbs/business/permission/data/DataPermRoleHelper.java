/*
 * Manages data permission roles: it copies a role together with its permission trees and
 * assignments, deletes a role and everything tied to it, checks that a role exists, and opens the
 * forms used to authorize roles or assign them to users. copyRole clones the role, then its trees,
 * then the assignments of those trees. One old-to-new id map is shared across these steps, so
 * parent links and tree references point at the copies, and all three kinds of record are saved in
 * one transaction. delete removes assignments before the trees they reference, then the roles and
 * their user links, also in one transaction. The two open methods build FormShowParameter settings
 * and show forms through the calling plugin's view.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.UserTypeEnum;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberGenHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;

/**
 * @description 数据权限角色
 */
public class DataPermRoleHelper {

    //字段定义 ==================
    // 数据权限的默认类型
    public static final String DATAROLE_TYPE = "dataRoleType";
    public static final String DATAROLE_ID = "roleId";

    /**
     * 复制一个角色，角色下的树，权限，人员都一起复制
     *@param roleId :
     *@return Long
     */
    public static Long copyRole(long roleId) {
        // roleId must name an existing role, because the loaded object is used directly.
        DynamicObject roledy = BusinessDataServiceHelper.loadSingle(roleId, "epbs_dataperm_role");
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // The old number is read before cloning so the operation log can show both the source
        // number and the new number.
        String oldnumber = roledy.getString("number");
        roledy = (DynamicObject) cloneUtils.clone(roledy);
        // The clone gets a fresh global id, so saving it inserts a new role instead of overwriting
        // the source.
        long newRoleId = GlobalIdUtil.genGlobalLongId();
        roledy.set("id", newRoleId);
        // This stamp is shared by the role, every tree and every assignment copy. It sets the
        // current user and time as both creator and modifier, replacing the values carried over
        // from the source.
        Consumer<DynamicObject> consumer = e -> {
            e.set("creator_id", RequestContext.getOrCreate().getCurrUserId());
            e.set("createtime", TimeServiceHelper.now());
            e.set("modifier_id", RequestContext.getOrCreate().getCurrUserId());
            e.set("modifytime", TimeServiceHelper.now());
        };
        consumer.accept(roledy);


        // NumberGenHelper derives the new number from the copied number, with a generated string
        // id supplied as the default.
        roledy.set("number", new NumberGenHelper("epbs_dataperm_role").copyCodeWithDefault(roledy.getString("number"), () -> GlobalIdUtil.genStringId()));

        QFilter qFilter = new QFilter("role", "=", roleId);
        DynamicObject[] load = BusinessDataServiceHelper.load("epbs_dataperm_tree", "id,model,entitynumber,role_id,parent_id,dseq,modifytime,modifier_id,creator_id,createtime,entryentity.groupset,entryentity.authtype,entryentity.seq,entryentity.id", qFilter.toArray());
        // 先新建
        Map<Long, Long> hisMap = new HashMap<>(16);
        List<DynamicObject> treelist = new ArrayList<>(load.length);
        Arrays.stream(load).forEach(dy -> {
            Long newid1 = hisMap.computeIfAbsent(dy.getLong("id"), k -> GlobalIdUtil.genGlobalLongId());
            long parentId = dy.getLong("parent_id");


            DynamicObject newdy = (DynamicObject) cloneUtils.clone(dy);
            newdy.set("id", newid1);
            newdy.set("role_id", newRoleId);
            // A parent id of 0 or less marks a top-level tree, and that value is left unchanged.
            if (parentId > 0) {
                parentId = hisMap.computeIfAbsent(parentId, k -> GlobalIdUtil.genGlobalLongId());
                newdy.set("parent_id", parentId);
            }
            consumer.accept(newdy);
            treelist.add(newdy);
        });

        // 再处理权限
        CommonServiceHelper.getSelectFields("epbs_dataperm_assign");
        // Assignments are found by the old tree ids, which are the keys of hisMap. Each copy is
        // then pointed at the new tree created for its old one.
        DynamicObject[] dataPermDys = BusinessDataServiceHelper.load("epbs_dataperm_assign", "permtree_id,groupset,dseq,permval,creator_id,createtime,modifier_id,modifytime,entryentity.id,entryentity.seq,entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.entitynumber", new QFilter("permtree", "in", hisMap.keySet()).toArray());

        List<DynamicObject> dpList = new ArrayList<>(dataPermDys.length);
        for (DynamicObject dataPermDy : dataPermDys) {
            DynamicObject newdy = (DynamicObject) cloneUtils.clone(dataPermDy);

            long newid = GlobalIdUtil.genGlobalLongId();
            newdy.set("id", newid);
            newdy.set("permtree_id", hisMap.get(newdy.getLong("permtree_id")));
            consumer.accept(newdy);
            dpList.add(newdy);
        }

        // A separate final variable is needed because the lambda cannot capture roledy, which is
        // reassigned above.
        DynamicObject finalRoledy = roledy;
        // Role, trees and assignments are saved in that order inside one transaction, so a failure
        // leaves no partial copy. Empty lists are skipped.
        TXUtils.required(tx -> {
            // 数据保存

            SaveServiceHelper.save(new DynamicObject[]{finalRoledy});

            if (!treelist.isEmpty()) {
                SaveServiceHelper.save(treelist.toArray(new DynamicObject[0]));
            }

            if (!dpList.isEmpty()) {
                SaveServiceHelper.save(dpList.toArray(new DynamicObject[0]));
            }
        });
        // The log is written after the transaction returns, with the source number and the
        // generated number filling the two placeholders.
        OperationLogUtil.writeLog(AppTypeEnum.EPBS.getAppNum(), "epbs_dataperm_role", OperationTypeEnum.COPY, new MultiLangEnumBridge("数据角色复制【%1$s】生成【%2$s】成功。", "DataPermRoleHelper_6", "epm-epbs-business", new Object[]{oldnumber, roledy.getString("number")}));
        return newRoleId;
    }

    /**
     * 删除角色对应的数据
     *
     * @param roleIds :
     */
    public static void delete(Collection<Long> roleIds) {
        // The same role filter selects the trees now and the role-user links at the end.
        QFilter[] qFilter = new QFilter("role", "in", roleIds).toArray();
        List<Object> treeIds = QueryServiceHelper.queryPrimaryKeys(
                "epbs_dataperm_tree", qFilter, null, -1);
        // All deletes share one transaction. Assignments are removed before the trees they
        // reference, and that step is skipped when the roles own no trees.
        TXUtils.required(tx -> {
            if (!treeIds.isEmpty()) {
                QFilter[] permtrees = new QFilter("permtree", "in", treeIds).toArray();
                DeleteServiceHelper.delete("epbs_dataperm_assign", permtrees);
                DeleteServiceHelper.delete("epbs_dataperm_tree", new QFilter("id", "in", treeIds).toArray());
            }
            // Roles are deleted by primary key through the role's entity type.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_dataperm_role"), roleIds.toArray());
            DeleteServiceHelper.delete("epbs_dataperm_roleuser", qFilter);
        });
    }

    /**
     * 检查角色是否存在
     *
     * @param roleId :
     * @return boolean
     */
    public static boolean existsRole(long roleId) {
        return QueryServiceHelper.exists("epbs_dataperm_role", roleId);
    }

    /**
     * Opens the authorization form in a new main tab. When pkId is given and a page for that key
     * is already open, it only activates that page. consumer runs after the defaults are set, so
     * the caller can add to or override them.
     */
    public static void openDataPermRoleEdit(AbstractFormPlugin plugin, String closeKey, Long pkId, Consumer<FormShowParameter> consumer) {
        IFormView mainPageView = plugin.getView().getMainView();
        FormShowParameter formShowParameter = new FormShowParameter();
        // 如果有主键id，已打开的同一界面直接激活。
        if (pkId != null) {
            // pageid 中带上操作人和主键。
            String pageId = plugin.getView().getPageId() + "-" + RequestContext.getOrCreate().getCurrUserId() + "-" + pkId;
            // The page id joins the current page id, the user id and the key. For example, page
            // "p1", user 7 and pkId 42 give "p1-7-42", so each user gets one tab per record.
            formShowParameter.setPageId(pageId);
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                // sendFormAction passes the child view's pending actions, here the activation, on
                // to the client.
                plugin.getView().sendFormAction(childFormView);
                return;
            }
        }

        // The caption depends on the calling list: the role list gets the role authorization
        // title, and any other entity gets the direct authorization title.
        formShowParameter.setCaption("epbs_dataperm_rolelist".equals(plugin.getView().getEntityId()) ? ResManager.loadKDString("数据权限角色授权", "DataPermRoleHelper_1", "epm-epbs-business", new Object[0]) : ResManager.loadKDString("数据权限直接授权", "DataPermRoleHelper_2", "epm-epbs-business", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("epbs_dataperm_auth");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closeKey));
        consumer.accept(formShowParameter);

        // When the plugin's view has a parent, the form is shown through the parent and the
        // parent's actions are sent on. Otherwise the plugin's own view shows it.
        IFormView parentView = plugin.getView().getParentView();
        if (parentView == null) {
            plugin.getView().showForm(formShowParameter);
        } else {
            parentView.showForm(formShowParameter);
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     *
     * 用户/用户组分配数据角色的打开方式
     * @param type
     * @param authTypeId
     * @param plugin
     */
    public static void openUserAssignDataRolePage(ModelUserTypeEnum type, long authTypeId, AbstractFormPlugin plugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("epbs_userassigndatarole");
        // authType carries the enum name in lower case, so USER gives "user". Locale.ENGLISH keeps
        // the lowercasing independent of the server's default locale.
        formShowParameter.setCustomParam("authType", type.name().toLowerCase(Locale.ENGLISH));
        // USER puts the user label into the caption, and any other type puts in the user group
        // label.
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s分配数据角色", "DataPermRoleHelper_3", "epm-epbs-business", new Object[0]), type == ModelUserTypeEnum.USER ? UserTypeEnum.USER.getName().getLocaleString() : UserTypeEnum.USERGROUP.getName().getLocaleString()));
        formShowParameter.setCustomParam("authTypeId", String.valueOf(authTypeId));
        plugin.getView().showForm(formShowParameter);
    }
}
