/*
 * Blocks deleting a dimension while an authorization-setting record of the same model still has an
 * entry for it. The dimension's number and the member tree model of its dimension type come from
 * the model cache and filter the auth-set entries. Any entry with a non-empty dimension number
 * gives a failure that carries a ready-made message, so the helper does not build one.
 */
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 维度被授权设置分录引用时的删除校验
 */
public class DimAuthSetRuleRef implements IDimDeleteRef {

    @Override
    public DimRefResult check(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

        DimensionBean dim = modelCache.getDimensionById(id);
        String numberDim = dim.getNumber();
        String memberTreemodel = modelCache.getDimTypeById(dim.getDimTypeId()).getMemberTreemodel();

        // 查询授权设置
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entryentity.dimnumber", "=", numberDim);
        qFilter.and("entryentity.entitynumber", "=", memberTreemodel);

        DynamicObjectCollection query = QueryServiceHelper.query("epbs_auth_set", "entryentity.dimnumber,entryentity.entitynumber", qFilter.toArray());
        // 判断授权设置该模型下,有没有该维度的分录
        String msg = "";
        // The filter already matches on the dimension number, so this test only drops rows whose
        // entry dimension number is empty.
        if (query.stream().anyMatch(e -> StringUtils.isNotEmpty(e.getString("entryentity.dimnumber")))) {
            msg = String.format(ResManager.loadKDString("维度”%s”被授权设置引用", "DimAuthSetRuleRef_1", "epm-epbs-business",
                    new Object[0]), dim.getNameString());
        }
        // msg stays empty when no entry matched, and the method falls through to success.
        if (StringUtils.isNotBlank(msg)) {
            return DimRefResult.failMsg(msg);
        }
        return DimRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.AUTH_SET;
    }
}
