/*
 * Contract for business-record permissions: it lists the records a context may use, resolves the
 * members allowed for a record's dimension and checks a single cell against member groups.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.handler.DataPermResult;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

public interface IBizRecordPermService extends IPermService {

    Collection<Long> getAllBizRecords(IBizPermContext context);

    Collection<Long> getMemberIds(IBizPermContext context, Long bizId, String memDim);

    Collection<Long> getMemberIds(IBizPermContext context, Long bizId, String memDim,
        Map<String, MemberPermItem> dim2MemberIdMap);

    /**
     * A null bizIds is how getAllBizRecords asks for every accessible record.
     */
    Collection<Long> getBizRecords(IBizPermContext context, Collection<Long> bizIds);

    /**
     * The map goes from dimension number to the member item chosen for the cell being checked.
     */
    DataPermResult<Long> checkCell(IBizPermContext context, Long bizId,
        Map<String, MemberPermItem> dim2MemberIdMap);
}
