/*
 * Member context for saving that adds one MemberVoUtils, built from this context on first request
 * and reused afterwards, so every caller shares the same helper instance.
 */
package kd.epm.epbs.business.model.view.context;

import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class SaveMemberContext extends MemberContext {

    public SaveMemberContext(EpbsModelCache modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        super(modelCache, dimNumber, memberModel, memberTable, viewId);

    }

    private MemberVoUtils voUtils = null;
    public MemberVoUtils getVoUtils() {
        if (voUtils == null) {
             voUtils = new MemberVoUtils(this);
        }
        return voUtils;
    }

}
