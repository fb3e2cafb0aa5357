/*
 * Contract for one kind of reference check over a batch of members, tagged with its business type.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.List;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IMemberRef {

    MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue);

    RefBizTypeEnum getMemberRefBizType();
}
