/*
 * Picks the member DAO for a dimension type: PeriodMemberDao for the period type, MemberDao
 * otherwise, both bound to its member tree model entity.
 */
package kd.epm.epbs.business.model.member;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class MemberDaoFactory {


    public static MemberDao getMemberDao(DimTypeBean dimTypeBean){
        if (DimTypeEnum.Period.getValue().equals(dimTypeBean.getType())){
            return new PeriodMemberDao(dimTypeBean.getMemberTreemodel());
        }else {
            return new MemberDao(dimTypeBean.getMemberTreemodel());
        }
    }
}
