/*
 * Reports members whose data already exists in a multidimensional cube of the model. It walks
 * every business model in the model cache and keeps those of type MUITL whose non-empty cube
 * exists in OLAP and which include the dimension. For each one it narrows the requested members to
 * that model's views and asks OLAP which member numbers have data. Hits from all business models
 * are gathered into one failing result, each RefBean carrying the member id and the business
 * model's number and name for MemberRefHelper to word.
 */
package kd.epm.epbs.business.model.memberref;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class CubeDataRef implements IMemberRef{
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // Property values are never checked against cube data, so they always pass here.
        if (isPropValue){
            return MemberRefResult.success();
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // 遍历模型下的业务模型，检查已存在的多维cube中是否有成员数据
        Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        for (BizModelBean bizModelBean:bizModelMap.values()){
            if (bizModelBean.getBizModelType() != BizModelTypeEnum.MUITL || StringUtils.isEmpty(bizModelBean.getCube())){
                continue;
            }
            if (!OlapServiceHelper.isExistCube(bizModelBean.getCube(), modelId)){
                continue;
            }
            Map<Long, BizModelDimBean> dimMap = bizModelBean.getDimMap();
            BizModelDimBean bizModelDimBean = dimMap.get(dimensionId);
            if (bizModelDimBean == null){
                continue;
            }
            DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
            if (dimensionBean == null){
                continue;
            }
            List<Long> viewIds = bizModelDimBean.getViewIds();
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
            List<MemberBean> members = epbsMemberCache.getMembers(memberIds);
            // Members outside this business model's views are dropped, and the rest are keyed by
            // number because the OLAP query answers by number; when two share a number the later
            // one in the list wins.
            Map<String, MemberBean> memberBeanMap = members.stream()
                    .filter(o->viewIds.contains(o.getViewId()))
                    .collect(Collectors.toMap(BaseBean::getNumber, o -> o, (oldValue, newValue) -> newValue));
            // No member in the model's views means there is nothing to query for this business
            // model.
            if (memberBeanMap.isEmpty()){
                continue;
            }
            Map<String, Boolean> memberMap = OlapServiceHelper.queryData(bizModelBean.getCube()
                    , new ArrayList<>(memberBeanMap.keySet()), dimensionBean.getNumber(), modelId);
            for (Map.Entry<String, Boolean> entry:memberMap.entrySet()){
                // Only numbers the query maps to true count; a number that cannot be matched back
                // to a member is skipped.
                if (entry.getValue()){
                    MemberBean memberBean = memberBeanMap.get(entry.getKey());
                    if (memberBean != null)
                        hasRefList.add(new RefBean(memberBean.getId()
                                , bizModelBean.getNumber()
                                , bizModelBean.getNameString()));
                }
            }
        }

        if (!hasRefList.isEmpty()){
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.CUBEDATA;
    }
}
