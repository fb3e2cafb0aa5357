/*
 * Decides whether a child may be added under a parent member, returning a localized message on
 * refusal and null when adding is allowed. Both entry points look up the parent in the member
 * cache and the dimension in the model cache. They then check in a fixed order: a missing parent,
 * the dimension's none member, a disabled parent, and finally rules by dimension type. check adds
 * a period-preset rule, a longer currency message and, for leaf parents, a cube-data reference
 * lookup, none of which checkByImport has. A disabled parent is the one case reported by throwing
 * KDBizException rather than by returning a message.
 */
package kd.epm.epbs.business.model.view.valid;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.memberref.CubeDataRef;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class MemberAddNewValidUtil {

    /**
     * Import variant; callers such as the Excel import validator rethrow the returned message
     * themselves. If parentId is not in memberCache, the member-does-not-exist message comes back.
     */
    public static String checkByImport(EpbsModelCache modelCache, EpbsMemberCache memberCache, long parentId) {
        MemberBean parent = memberCache.getMember(parentId);
        if (parent == null) {
            return ResManager.loadKDString("成员不存在。", "MemberAddNewValidUtil_1", "epm-epbs-business");
        }
        long dimensionId = memberCache.getDimensionId();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        // Exact, case-sensitive match: a parent whose number equals the dimension's configured
        // none-member number gets no children.
        if (dimension.getNoneMemberNumber().equals(parent.getNumber())) {
            return ResManager.loadKDString("“不区分成员”不允许新增下级。", "MemberAddNewValidUtil_2", "epm-epbs-business");
        }

        MemberBean member = memberCache.getMember(parentId);
        if (member == null) {
            return ResManager.loadKDString("成员不存在。", "MemberAddNewValidUtil_1", "epm-epbs-business");
        }
        if (!member.isEnable()) {
            // Thrown, not returned, so a caller that only tests the result for null sees this as
            // an exception.
            throw new KDBizException(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "MemberAddNewValidUtil_3", "epm-epbs-business"));
        }

        DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());

        // 追加其他业务校验
        if (DimTypeEnum.Year.getValue().equals(dimType.getType())) {
            // 年度指定的标准财年不允许添加下级
            if (member.isStandardYear()) {
                return ResManager.loadKDString("标准财年不允许新增下级。", "MemberAddNewValidUtil_4", "epm-epbs-business");
            }
        } else if (DimTypeEnum.Currency.getValue().equals(dimType.getType())) {
            // 货币维度母节点不允许增加下级
            if (parent.getLevel() != 1) {
                String number = parent.getNumber();
                // Only parents whose level is not 1 reach this test, so a parent numbered "DC" or
                // "CNY" at level 1 passes.
                if ("DC".equals(number) || "CNY".equals(number)) {
                    return String.format(ResManager.loadKDString("“%1$s”不允许新增下级。", "MemberAddNewValidUtil_5", "epm-epbs-business"),
                            parent.getNumber());
                }
            }
        }

        return null;
    }

    /**
     * checkIspreset enables the period rule; when it is false, period dimensions go straight on to
     * the leaf check.
     */
    public static String check(EpbsModelCache modelCache, EpbsMemberCache memberCache, long parentId, boolean checkIspreset) {
        MemberBean parent = memberCache.getMember(parentId);
        if (parent == null) {
            return ResManager.loadKDString("成员不存在。", "MemberAddNewValidUtil_1", "epm-epbs-business");
        }
        long modelId = modelCache.getModel().getId();
        long dimensionId = memberCache.getDimensionId();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        if (dimension.getNoneMemberNumber().equals(parent.getNumber())) {
            return ResManager.loadKDString("“不区分成员”不允许新增下级。", "MemberAddNewValidUtil_2", "epm-epbs-business");
        }

        MemberBean member = memberCache.getMember(parentId);
        if (member == null) {
            return ResManager.loadKDString("成员不存在。", "MemberAddNewValidUtil_1", "epm-epbs-business");
        }
        if (!member.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "MemberAddNewValidUtil_3", "epm-epbs-business"));
        }

        DimTypeBean dimType = modelCache.getDimTypeById(dimension.getDimTypeId());

        // 追加其他业务校验
        if (DimTypeEnum.Year.getValue().equals(dimType.getType())) {
            // 年度指定的标准财年不允许添加下级
            if (member.isStandardYear()) {
                return ResManager.loadKDString("标准财年不允许新增下级。", "MemberAddNewValidUtil_4", "epm-epbs-business");
            }
        } else if (DimTypeEnum.Period.getValue().equals(dimType.getType()) && checkIspreset) {
            // The view comes from the parent's own view id, and a parent whose view is not in the
            // model cache is refused.
            ViewBean viewBean = modelCache.getViewById(parent.getViewId());
            if (viewBean == null) {
                return ResManager.loadKDString("视图不存在。", "MemberAddNewValidUtil_6", "epm-epbs-business");
            }
            // 非自定义期间表，新增成员控制
            if (member.isPreset() && viewBean.getPeriodTypeEnum() != PeriodTypeEnum.CUSTOM) {
                return ResManager.loadKDString("预置期间成员不允许新增下级。", "MemberAddNewValidUtil_7", "epm-epbs-business");
            }
        } else if (DimTypeEnum.Currency.getValue().equals(dimType.getType())) {
            // 货币维度母节点不允许增加下级
            if (parent.getLevel() != 1) {
                String number = parent.getNumber();
                if ("DC".equals(number) || "CNY".equals(number)) {
                    // Unlike the import variant, the message shows both number and name: for a
                    // parent "CNY", %1$s is the number and %2$s its name string.
                    return String.format(ResManager.loadKDString("“%1$s %2$s”不允许新增下级。", "MemberAddNewValidUtil_8", "epm-epbs-business"),
                            parent.getNumber(), parent.getNameString());
                }
            }
        }

        // Only leaf parents are probed for cube-data references through MemberRefHelper. When
        // hasRef reports one, its message is placed in front of the refusal text; non-leaf parents
        // skip the lookup.
        if (parent.isLeaf()) {
            MemberRefHelper instance = MemberRefHelper.getInstance(modelId, dimensionId);
            MemberRefResult memberRefResult = instance.hasRef(parentId, new CubeDataRef());
            if (memberRefResult.isHasRef()) {
                return String.format(ResManager.loadKDString("%s不允许新增下级。", "MemberAddNewValidUtil_9", "epm-epbs-business"),
                        memberRefResult.getMsg());
            }
        }

        // Null means every applicable check passed.
        return null;
    }

}
