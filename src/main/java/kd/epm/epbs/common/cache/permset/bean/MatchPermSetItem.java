package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * A rule group that a question hits, with the position (index) of the dimension or business asked about in the
 * group; biz when that position holds the business set.
 */
public class MatchPermSetItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final PermDimItem item;
    private final int index;
    private final boolean biz;

    /**
     * index is a position in item.getDimNums(). AuthSetBeanCache sets biz only at index 0 of
     * business and business-administration groups.
     */
    public MatchPermSetItem(PermDimItem item, int index, boolean biz) {
        this.item = item;
        this.index = index;
        this.biz = biz;
    }

    public PermDimItem getItem() {
        return item;
    }

    public int getIndex() {
        return index;
    }

    public boolean isBiz() {
        return biz;
    }
}
