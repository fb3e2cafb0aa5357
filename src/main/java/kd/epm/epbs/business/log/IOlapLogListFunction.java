/*
 * Per-query hooks, carried on AuditLogQueryParam, that map a member number within a dimension and
 * add operate-type clauses to an Elasticsearch bool query.
 */
package kd.epm.epbs.business.log;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

import org.elasticsearch.index.query.BoolQueryBuilder;

public interface IOlapLogListFunction {
    String dealMemberNumber(String dimNumber, String memberNumber);

    void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam);
}
