/*
 * Reports members used by relation-model entities of the model. It queries
 * epbs_relationmodelentity rows whose dimmembers.memberid is among the ids. Each distinct entity
 * becomes a RefBean whose message names the business model and the entity's own number and name,
 * and any such bean makes the result fail.
 */
package kd.epm.epbs.business.model.memberref;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class RelationDataRef implements IMemberRef{
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // Property values are not checked here and always pass.
        if (isPropValue){
            return MemberRefResult.success();
        }
        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // A single IN query covers the whole batch; MemberRefHelper keeps batches to at most 10000
        // ids.
        DynamicObjectCollection refs = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "id,bizmodel.name,bizmodel.number,number,name,dimmembers.memberid",
                new QFilter("dimmembers.memberid", "in", memberIds).toArray());
        Set<Long> set= new HashSet<>(16);
        for (DynamicObject hasRefDyObj:refs){
            long memberId = hasRefDyObj.getLong("dimmembers.memberid");
            String number = hasRefDyObj.getString("number");
            String name = hasRefDyObj.getString("name");
            String bizmodelNumber = hasRefDyObj.getString("bizmodel.number");
            String bizmodelName = hasRefDyObj.getString("bizmodel.name");
            // Rows are deduplicated by entity id, so an entity matched through members 3 and 4 is
            // reported once, under the member id of its first row.
            if (set.add(hasRefDyObj.getLong("id"))){
                hasRefList.add(new RefBean(memberId, String.format(ResManager.loadKDString("【模型】“%1$s %2$s“的字段“%3$s %4$s“", "RelationDataRef_1", "epm-epbs-business"),
                        bizmodelNumber, bizmodelName, number, name)));
            }
        }

        if (CollectionUtils.isNotEmpty(hasRefList)){
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.MODEL;
    }
}
