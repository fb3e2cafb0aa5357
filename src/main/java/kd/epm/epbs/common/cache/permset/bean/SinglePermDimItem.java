/*
 * A rule group with a single dimension. AuthSetBeanCache builds one for each group that has one
 * detail row, and hitDim matches only this type.
 */
package kd.epm.epbs.common.cache.permset.bean;

/**
 * A rule group of one dimension.
 */
public class SinglePermDimItem extends PermDimItem {
    private static final long serialVersionUID = 1L;

    public SinglePermDimItem(long groupSetId, long authBiz, byte authType, String dimNum) {
        super(groupSetId, authBiz, authType, new String[] {dimNum});
    }

    public String getDimNum() {
        return getDimNums()[0];
    }
}
