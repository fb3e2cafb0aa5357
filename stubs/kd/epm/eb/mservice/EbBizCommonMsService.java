// Stand-in of the budgeting (EB) app's common service, written for this project: the calls the base service makes.
package kd.epm.eb.mservice;

import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class EbBizCommonMsService {
    /** The stand-in's role of EB's model administrators. */
    public static final String MODEL_ADMIN_ROLE = "eb_model_admin";

    /** Gives (and takes back) EB's administrator role on the model to the users and groups of the bean. */
    public EpbsOperationResult<Object> assignModelAdmin(ModelAdminAssignBean bean) {
        bean.assignRoleWithModelDimType(MODEL_ADMIN_ROLE);
        return new EpbsOperationResult<>();
    }
}
