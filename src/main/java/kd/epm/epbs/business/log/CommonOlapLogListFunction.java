/*
 * Default log-list hooks: member numbers pass through unchanged, and the operate-type condition is
 * handed to OlapAuditService using the query's transaction tag.
 */
package kd.epm.epbs.business.log;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.audit.OlapAuditService;

import org.elasticsearch.index.query.BoolQueryBuilder;

public class CommonOlapLogListFunction implements IOlapLogListFunction {
    @Override
    public String dealMemberNumber(String dimNumber, String memberNumber) {
        // The member number comes back as given, and dimNumber is ignored.
        return memberNumber;
    }

    @Override
    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        OlapAuditService.getInstance().buildOperateType(conditionBuilder, queryParam.getTransactionTag());
    }
}
