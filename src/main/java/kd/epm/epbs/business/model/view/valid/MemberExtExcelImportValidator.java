/*
 * Validates the parent columns of Excel-imported members and fills derived fields: parent id,
 * level, long number, sequence, leaf flag and default aggregation. valid checks one row against
 * database members read from the linked MemberValidator's dbDimMemberMap. batchValid resolves
 * parents that exist only in the batch and flags database leaf parents whose cubes hold data; when
 * no errors result, it marks leaves and assigns sequences. Both entry points turn a thrown
 * KDBizException into a failed ValidResult carrying its message, and the linked MemberValidator
 * must be set before use.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.IMemberContext;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.IDUtils;

public class MemberExtExcelImportValidator extends AbstractValidator {

    public static MemberExtExcelImportValidator get(IMemberContext context) {
        return new MemberExtExcelImportValidator(context);
    }

    public MemberExtExcelImportValidator(IMemberContext context) {
        super(context);
    }


    @Override
    public ValidResult<String> valid(IMemberVO member) {
        ValidResult<String> result;
        try {
            // Business failures become a failed result instead of propagating; other exception
            // types still escape.
            result = $valid(member);
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    protected ValidResult<String> $valid(IMemberVO member) {
        MemberExcelVO _excelVo = (MemberExcelVO) member;
        String number = _excelVo.getNumber();
        String parentNumber = _excelVo.getParentNumber();
        if (parentNumber.indexOf('\r') >= 0 || parentNumber.indexOf('\n') >= 0 || parentNumber.contains(" ")) {
            throw new KDBizException(ResManager.loadKDString("上级编码存在换行符或者空格。",
                    "MemberExtExcelImportValidator_1", "epm-epbs-business"));
        }
        // Case is ignored, so parent "a01" for member "A01" is rejected.
        if (parentNumber.equalsIgnoreCase(number)) {
            throw new KDBizException(ResManager.loadKDString("上级编码不可与自身编码相同。",
                    "MemberExtExcelImportValidator_2", "epm-epbs-business"));
        }
        // 追加上级字段的实时校验规则
        // 1、是否父成员发生了变化
        MemberBean dbMember = (MemberBean) this.getMemValidator().getDbDimMemberMap().get(member.getNumber());
        // For a member already in the database, the row's parent id must equal the stored one;
        // Objects.equals treats two nulls as equal.
        if (dbMember != null && !Objects.equals(_excelVo.getParentId(), dbMember.getParentId())) {
            throw new KDBizException(ResManager.loadKDString("上级成员与系统中设置的上级不一致。",
                    "MemberExtExcelImportValidator_3", "epm-epbs-business"));
        }

        MemberBean parent = (MemberBean) this.getMemValidator().getDbDimMemberMap().get(parentNumber);
        // 1、上级成员是否存在
        // 2、有上级成员，检验上级的视图跟成员所在视图保持一致
        if (parent != null) {
            // Add-new rows get the add-child checks against the database parent, and a refusal
            // message is rethrown so that valid reports it as a failed result.
            if (_excelVo.isAddNew()) {
                String checkMsg = MemberAddNewValidUtil.checkByImport(getContext().getModelCache(), getContext().getMemberCache(), parent.getId());
                if (checkMsg != null) {
                    throw new KDBizException(checkMsg);
                }
            }
            if (!Objects.equals(getContext().getViewId(), parent.getViewId())) {
                throw new KDBizException(ResManager.loadKDString("上级成员的视图不一致。",
                        "MemberExtExcelImportValidator_4", "epm-epbs-business"));
            }
            // 1、检验父长码
            String checkMsg = MemberSaveValidUtil.checkLongNumber(parent.getLongNumber(), number);
            if (checkMsg != null) {
                throw new KDBizException(checkMsg);
            }
            // 2、更新parentId、层级、长编码
            _excelVo.setLevel(parent.getLevel() + 1);
            // Parent id and long number follow the database parent, with level set one below it.
            // For example, parent long number "P" yields "P" plus the separator plus this row's
            // number.
            _excelVo.setParentId(parent.getId());
            _excelVo.setLongNumber(parent.getLongNumber() + SystemSeparator.LONGNUMBER_SEPARAROT + number);
        }
        if (StringUtils.isEmpty(_excelVo.getAggoprt())) {
            _excelVo.setAggoprt(AggoprtEnum.ADD.getValue());
        }
        return ValidResult.SUCCEED;
    }


    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result;
        try {
            result = $batchValid(members);
            if (result.isOk()) {
                // Leaf flags and sequences are assigned only when the batch produced no errors.
                beforeBatch(members);
            }
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    /**
     * Works in two passes. First it resolves parents inside the batch and collects rows whose
     * parent is a database leaf, keyed by that parent's number. Then, for each business model of
     * type MUITL with an existing cube that uses this dimension, it queries all collected parents
     * at once. Each parent reported as holding data adds an error to its row, and errors
     * accumulate rather than stopping at the first.
     */
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();
        // 1、检验父长码是否在，检验应作为叶子的成员是否有数据
        //    统计库中为叶子的父成员编码
        Map<String, MemberExcelVO> numberMemberMap = new HashMap<>(16000);
        for (IMemberVO member : members.values()) {
            // 补齐父以上信息
            dealCurrentMemberParent((MemberExcelVO) member, members, result);
            // 作为父成员在库中，且为叶子成员
            MemberBean parent = (MemberBean) this.getMemValidator().getDbDimMemberMap().get(member.getParentNumber());
            if (parent != null && parent.isLeaf()) {
                // If several rows share one database leaf parent, the last put replaces the
                // others, so only that row receives the data error.
                numberMemberMap.put(parent.getNumber(), ((MemberExcelVO) member));
            }
        }
        // 检验库中叶子成员是否有数据
        EpbsModelCache modelCache = getContext().getModelCache();
        long modelId = modelCache.getModel().getId();
        Long dimensionId = getContext().getDimensionId();
        Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
        for (BizModelBean bizModelBean : bizModelMap.values()) {
            if (bizModelBean.getBizModelType() != BizModelTypeEnum.MUITL || StringUtils.isEmpty(bizModelBean.getCube())) {
                continue;
            }
            if (!OlapServiceHelper.isExistCube(bizModelBean.getCube(), modelId)) {
                continue;
            }
            Map<Long, BizModelDimBean> dimMap = bizModelBean.getDimMap();
            BizModelDimBean bizModelDimBean = dimMap.get(dimensionId);
            if (bizModelDimBean != null) {
                DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
                if (dimensionBean != null) {
                    // 使用打平方法，整体查询
                    Map<String, Boolean> memberMap = OlapServiceHelper.queryData(bizModelBean.getCube(), new ArrayList<>(numberMemberMap.keySet()), dimensionBean.getNumber(), modelId);
                    for (Map.Entry<String, Boolean> entry : memberMap.entrySet()) {
                        // 有数
                        if (entry.getValue()) {
                            MemberExcelVO memberVO = numberMemberMap.get(entry.getKey());
                            if (memberVO != null) {
                                result.addValidResult(memberVO.getRowIndex(),
                                        String.format(ResManager.loadKDString("%s存在多维数据，不允许新增下级",
                                                "MemberExtExcelImportValidator_5", "epm-epbs-business"),
                                                entry.getKey()));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * When a row has no parent id yet, resolves its parent from the batch, recursing upward so
     * each ancestor is resolved before its child derives long number and level. A row that already
     * has a parent id, from valid or an earlier call, returns at once.
     */
    protected void dealCurrentMemberParent(MemberExcelVO current, Map<String, IMemberVO> members, ValidResult<String> result) {
        if (IDUtils.isNotNull(current.getParentId())) {
            return;
        }
        // A parent number absent from the batch map is reported as a missing parent on this row.
        MemberExcelVO parent = (MemberExcelVO) members.get(current.getParentNumber());
        if (parent == null) {
            result.addValidResult(current.getRowIndex(), String.format(ResManager.loadKDString("不存在编码为(%s)的父成员，请检查父成员编码是否正确。",
                    "MemberExtExcelImportValidator_6", "epm-epbs-business"), current.getParentNumber()));
        } else {
            // 上级链回到自身时记录错误，不再递归
            MemberExcelVO ancestor = parent;
            // Walks up through batch rows that still lack a parent id, for at most members.size()
            // steps. Reaching current again means a cycle, such as A under B and B under A, which
            // would otherwise make the recursion below endless.
            for (int i = 0; ancestor != null && IDUtils.isNull(ancestor.getParentId()) && i < members.size(); i++) {
                if (ancestor == current) {
                    result.addValidResult(current.getRowIndex(), ResManager.loadKDString("上级成员存在循环引用。",
                            "MemberExtExcelImportValidator_8", "epm-epbs-business"));
                    return;
                }
                ancestor = (MemberExcelVO) members.get(ancestor.getParentNumber());
            }
            // 递归父
            dealCurrentMemberParent(parent, members, result);
            // 1、构建长编码
            String longNumber = parent.getLongNumber() + SystemSeparator.LONGNUMBER_SEPARAROT + current.getNumber();
            // The length error is recorded, but the long number is still assigned below.
            if (longNumber.length() > 2000) {
                result.addValidResult(current.getRowIndex(), ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。",
                        "MemberExtExcelImportValidator_7", "epm-epbs-business"));
            }
            // 赋值Id
            if (IDUtils.isNull(parent.getId())) {
                // A batch parent with no id gets a generated global id here, so its children can
                // point at it.
                parent.setId(DBServiceHelper.genGlobalLongId());
            }
            current.setParentId(parent.getId());
            current.setLongNumber(longNumber);
            // 设置current层级
            current.setLevel(parent.getLevel() + 1);
            // 设置seq
            if (current.getSeq() == 0) {
                // The next sequence comes from the shared db sequence map: an absent entry starts
                // at 1, otherwise the stored value plus 1 is stored and used, so 4 becomes 5.
                int seq = this.getMemValidator().getDbSeqMap().compute(current.getParentId(), (k, v) -> v != null ? (v + 1) : 1);
                current.setSeq(seq);
            }
        }
    }


    /**
     * If a row's parent number is not in dbDimMemberMap, the parent is looked up among the batch
     * rows and that row is flagged as non-leaf. Rows still at sequence 0 get the next value under
     * their parent.
     */
    protected void beforeBatch(Map<String, IMemberVO> members) {
        // 设置叶子
        for (IMemberVO _member : members.values()) {
            MemberExcelVO _excelVo = (MemberExcelVO) _member;
            MemberBean parent = (MemberBean) this.getMemValidator().getDbDimMemberMap().get(_excelVo.getParentNumber());
            if (parent == null) {
                // 这一批中的parent
                MemberExcelVO _parent = (MemberExcelVO) members.get(_excelVo.getParentNumber());
                _parent.setIsLeaf(false);
            }
            if (_excelVo.getSeq() == 0) {
                _excelVo.setSeq(this.getMemValidator().getDbSeqMap().compute(_excelVo.getParentId(), (k, v) -> v != null ? (v + 1) : 1));
            }
        }
    }

}
