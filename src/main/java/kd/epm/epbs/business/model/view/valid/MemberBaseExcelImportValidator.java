/*
 * Extends MemberValidator for Excel import by also rejecting a number repeated within the same
 * import, and passes batch validation through unchanged.
 */
package kd.epm.epbs.business.model.view.valid;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * 维度成员保存处理，进行校验
 */
public class MemberBaseExcelImportValidator extends MemberValidator {


    public MemberBaseExcelImportValidator(EpbsModelCache modelCache, String dimNumber, Long viewId) {
        super(modelCache, dimNumber, viewId);
    }

    /**
     * Returns a fresh instance on each call, so the set of seen numbers starts empty for each
     * import.
     */
    public static MemberValidator getValidator(EpbsModelCache modelCache, String dimNumber, Long viewId) {
        return new MemberBaseExcelImportValidator(modelCache, dimNumber, viewId);
    }

    // 提交的编码
    private final Set<String> memberNums = Sets.newLinkedHashSet();

    protected Set<String> getMemberNums() {
        return memberNums;
    }

    @Override
    public void validNumber(MemberExcelVO saveMember) {
        // Base checks run first; then the number is recorded. Set.add returning false means an
        // earlier row seen by this instance already used it: two rows with "A01" make the second
        // throw. Matching is case-sensitive, so "a01" and "A01" both pass.
        super.validNumber(saveMember);
        // 添加到提交列表中
        if (!getMemberNums().add(saveMember.getNumber())) {
            String errorTag = ResManager.loadKDString("该编码在导入文件中存在重复。", "MemberBaseExcelImportValidator_1", "epm-epbs-business");
            throw new KDBizException(errorTag);
        }
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> valid = super.batchValid(members);
        if (valid.isOk()) {
            // 导入校验不启用真实校验规则
        }
        return valid;
    }


}
