/*
 * Extends MemberVO with import bookkeeping: the source row index, an error message, a sequence,
 * the new and changed flags, and a flag for a changed parent.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 由于excel文件中都是字符型，需要将相关信息转换为正确类型
 *
 */
public class MemberExcelVO extends MemberVO {

    private int rowIndex;

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    private String errMsg = null;

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }


    /**
     * toMemberObject writes this sequence to dseq for newly added members.
     */
    private int seq = 0;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    private boolean addNew = false;

    public boolean isAddNew() {
        return addNew;
    }

    private boolean update = false;

    public boolean isUpdate() {
        return update;
    }

    private boolean updateParent = false;

    public void setUpdateParent(boolean updateParent) {
        this.updateParent = updateParent;
    }

    public boolean isUpdateParent() {
        return updateParent;
    }

    /**
     * Sets addNew when no stored member exists; otherwise it sets update to the result of
     * MemberVoUtils.checkUpdate.
     */
    public void checkAddNewOrUpdate(MemberVoUtils voUtils, MemberBean current) {
        if (current == null) {
            addNew = true;
        } else {
            update = voUtils.checkUpdate(this, current);
        }
    }

    /**
     * Maps free aggregation text to an AggoprtEnum value by substring. It tests the localized add
     * label or "+" first, then the subtract label or "-", then the ignore label or "~". Empty or
     * unmatched text becomes ADD. Because ADD is tested first, text such as "+-" also becomes ADD,
     * while "-" alone gives SUB and "~" gives SKIP.
     */
    public void transAggoprt(String aggoprt) {
        if (StringUtils.isEmpty(aggoprt) ||
                aggoprt.contains(ResManager.loadKDString("加", "MemberExcelVO_1", "epm-epbs-business", new Object[0])) ||
                aggoprt.contains("+")) {
            this.setAggoprt(AggoprtEnum.ADD.getValue());
        } else if (aggoprt.contains(ResManager.loadKDString("减", "MemberExcelVO_2", "epm-epbs-business", new Object[0])) ||
                aggoprt.contains("-")) {
            this.setAggoprt(AggoprtEnum.SUB.getValue());
        } else if (aggoprt.contains(ResManager.loadKDString("忽略", "MemberExcelVO_3", "epm-epbs-business", new Object[0])) ||
                aggoprt.contains("~")) {
            this.setAggoprt(AggoprtEnum.SKIP.getValue());
        } else {
            this.setAggoprt(AggoprtEnum.ADD.getValue());
        }
    }
}
