/*
 * Decides whether dimension members, or property values, are referenced elsewhere in a model.
 * getInstance creates a configured subclass per model and dimension. hasRef then runs each
 * registered checker over the ids in batches of 10000 and stops at the first that finds a
 * reference. When that result has no message yet, it builds a readable one from the cached member
 * or property value and the reference details.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropValueBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class MemberRefHelper {

    /**
     * Shared by every instance; the static block registers the cube-data check before the
     * relation-data check, which sets the order hasRef tries them.
     */
    protected static final List<IMemberRef> memberRefList = new ArrayList<>(10);

    private long modelId;
    private long dimensionId;
    /**
     * When true, checkers receive the ids as property values; both built-in checkers then pass at
     * once, and messages are worded from the property cache.
     */
    private boolean isPropValue = false;

    static {
        memberRefList.add(new CubeDataRef());
        memberRefList.add(new RelationDataRef());
    }

    /**
     * 是否是属性值引用
     */
    public boolean isPropValue() {
        return isPropValue;
    }

    /**
     * 设置是否是属性值引用
     */
    public void setPropValue(boolean propValue) {
        isPropValue = propValue;
    }

    public static MemberRefHelper getInstance(long modelId, long dimensionId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get( modelId);
        // The helper class name comes from the source app's configuration, so an app can supply
        // its own subclass; the new instance must be a MemberRefHelper or the cast fails.
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.MEMBERREF_CACHE_CLASS);
        MemberRefHelper memberRefHelper = (MemberRefHelper) ReflectUtils.newInstance(clazz);
        memberRefHelper.modelId = modelId;
        memberRefHelper.dimensionId = dimensionId;
        return memberRefHelper;
    }

    /**
     * 设置维度id
     */
    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /**
     * 判断成员是否被其它地方引用
     */
    public MemberRefResult hasRef(long memberId){
        return hasRef(Collections.singletonList(memberId));
    }

    /**
     * 判断成员是否被其它地方引用
     */
    public MemberRefResult hasRef(List<Long> memberIds){
        // Stops at the first checker reporting a reference, so later checkers are not run once one
        // has failed.
        for (IMemberRef memberRef:memberRefList){
            MemberRefResult memberRefResult = hasRef(memberIds, memberRef);
            if (memberRefResult.isHasRef()){
                return memberRefResult;
            }
        }
        return MemberRefResult.success();
    }

    public MemberRefResult hasRef(long memberId, IMemberRef memberRef){
        return hasRef(Collections.singletonList(memberId), memberRef);
    }

    /**
     * 判断成员是否被其它地方引用
     */
    public MemberRefResult hasRef(List<Long> memberIds, IMemberRef memberRef){
        // Empty input passes without calling any checker.
        if (CollectionUtils.isEmpty(memberIds)){
            return MemberRefResult.success();
        }
        int size = 10000;
        // For 25000 ids page is 3, so the checker gets indexes 0-10000, 10000-20000 and
        // 20000-25000, returning on the first batch with a hit.
        int page = memberIds.size() / size + 1;
        for (int i=0; i<page; i++){
            int start = i * size;
            int end = Math.min(memberIds.size(), start + size);
            MemberRefResult memberRefResult = memberRef.check(modelId, dimensionId, memberIds.subList(start, end), this.isPropValue);
            if (memberRefResult.isHasRef()){
                List<RefBean> hasRefList = memberRefResult.getHasRefList();
                // Text is composed only when the checker gave none and listed references; a result
                // built with fail(msg) is returned as is.
                if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)){
                    RefBizTypeEnum memberRefBizType = memberRef.getMemberRefBizType();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (RefBean refBean:hasRefList){
                        String bizMag = refBean.getBizMsg();
                        // A RefBean without its own text gets one from the business type's
                        // localized name, number and name, and keeps it.
                        if (bizMag == null){
                            bizMag = memberRefBizType.getName().getLocaleString() + refBean.getBizNumber() + " " + refBean.getBizName();
                            refBean.setBizMsg(bizMag);
                        }
                        // Property values are looked up in the property cache and members in the
                        // member cache; an id missing there adds nothing to the message.
                        if (this.isPropValue){
                            EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(modelId,dimensionId);
                            PropValueBean propValue = epbsPropCache.getPropValue(refBean.getMemberId());
                            if ( propValue!= null){
                                stringBuilder.append(String.format(ResManager.loadKDString("属性值“%1$s”被”%2$s“引用，", "MemberRefHelper_1", "epm-epbs-business"),
                                        propValue.getNumber() + " " + propValue.getNameString(),bizMag
                                ));
                            }

                        }else {
                            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId,dimensionId);
                            MemberBean member = epbsMemberCache.getMember(refBean.getMemberId());
                            if ( member!= null){
                                stringBuilder.append(String.format(ResManager.loadKDString("成员“%1$s“被“%2$s“引用，", "MemberRefHelper_2", "epm-epbs-business"),
                                        member.getNumber() + " " + member.getNameString(),bizMag
                                ));
                            }
                        }
                    }
                    // The concatenated text fills the message on the same result object the
                    // checker returned.
                    memberRefResult.setMsg(stringBuilder.toString());
                }
                return memberRefResult;
            }
        }
        return MemberRefResult.success();
    }
}
