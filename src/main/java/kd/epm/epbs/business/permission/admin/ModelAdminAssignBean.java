/*
 * Carries one model id and two maps, keyed by user type, of user and user-group ids to grant or
 * revoke, and applies them to a role. assignRole revokes users first and grants users second
 * through PermissionServiceHelper.roleAssignUserOrg, with each user scoped to this model. It then
 * hands both group lists together to EpbsFuncPermHelper. The maps are used as given, so both must
 * be non-null; a missing type key reads as an empty list.
 */
package kd.epm.epbs.business.permission.admin;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ModelAdminAssignBean implements Serializable {
    /* 模型id */
    private long modelId;
    /* 需要添加的人员 */
    private Map<String, List<Long>> addUser;
    /* 需要移除的人员 */
    private Map<String, List<Long>> rmUser;

    public ModelAdminAssignBean(long modelId, Map<String, List<Long>> addUser, Map<String, List<Long>> rmUser) {
        this.modelId = modelId;
        this.addUser = addUser;
        this.rmUser = rmUser;
    }

    /**
     * 获取添加用户
     */
    public List<Long> getAssignUser() {
        return addUser.getOrDefault(ModelUserTypeEnum.USER.getType(), Collections.emptyList());
    }

    /**
     * 获取添加用户组
     */
    public List<Long> getAssignUserGroup() {
        return addUser.getOrDefault(ModelUserTypeEnum.USERGROUP.getType(), Collections.emptyList());
    }

    /**
     * 获取移除用户
     */
    public List<Long> getUnAssignUser() {
        return rmUser.getOrDefault(ModelUserTypeEnum.USER.getType(), Collections.emptyList());
    }

    /**
     * 获取移除用户组
     */
    public List<Long> getUnAssignUserGroup() {
        return rmUser.getOrDefault(ModelUserTypeEnum.USERGROUP.getType(), Collections.emptyList());
    }

    /**
     * 获取模型id
     */
    public long getModelId() {
        return modelId;
    }

    /**
     * 给角色分配模型权限标识
     */
    public void assignRoleWithModelDimType(String roleId) {
        assignRole(roleId, "epbs_model");
    }

    public void assignRole(String roleId, String dimtype) {
        if (StringUtils.isEmpty(roleId)) {
            // An empty role id fails fast with a localized KDBizException before any permission
            // call is made.
            throw new KDBizException(ResManager.loadKDString("角色ID不能为空。", "ModelAdminAssignBean_1", "epm-epbs-business", new Object[0]));
        }

        List<Long> unassignUser = getUnAssignUser();
        if (CollectionUtils.isNotEmpty(unassignUser)) {
            // Each user maps to a one-element list holding this model id, e.g. users 5 and 7 for
            // model 100 give {5=[100], 7=[100]}; a user id listed twice makes Collectors.toMap
            // throw IllegalStateException.
            Map<Long, List<Long>> collect = unassignUser.stream().collect(
                    Collectors.toMap(Function.identity(), t -> Collections.singletonList(this.getModelId())));
            // Removed users are sent with the false flag before added users are sent with true, so
            // for a user in both lists the addition call comes last.
            PermissionServiceHelper.roleAssignUserOrg(roleId, dimtype, collect, null, false);
        }

        List<Long> assignUser = getAssignUser();
        if (CollectionUtils.isNotEmpty(assignUser)) {
            Map<Long, List<Long>> collect = assignUser.stream().collect(
                    Collectors.toMap(Function.identity(), t -> Collections.singletonList(this.getModelId())));
            PermissionServiceHelper.roleAssignUserOrg(roleId, dimtype, collect, null, true);
        }

        // 用户组单独处理
        List<Long> unAssignUserGroup = getUnAssignUserGroup();
        List<Long> assignUserGroup = getAssignUserGroup();
        // Groups go through a separate helper that receives both lists in one call, and it is
        // skipped only when both lists are empty.
        if (CollectionUtils.isNotEmpty(unAssignUserGroup) || CollectionUtils.isNotEmpty(assignUserGroup)) {
            EpbsFuncPermHelper.roleAssignUserGroup(this.getModelId(),
                    unAssignUserGroup,
                    assignUserGroup,
                    roleId,
                    dimtype);
        }
    }
}
