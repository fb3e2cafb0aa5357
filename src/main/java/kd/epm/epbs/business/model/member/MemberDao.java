/*
 * Reads rows of one member entity, named at construction, through the ORM. getData runs a
 * filtered, ordered, optionally paged query and converts the result to plain dynamic objects,
 * while getMaxSeq returns the largest dseq within a view. The two shorter getData overloads
 * delegate to the five-argument one with no paging, and the first also orders by dseq.
 */
package kd.epm.epbs.business.model.member;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MemberDao {

    private static final Log log = LogFactory.getLog(MemberDao.class);

    private String entityName;

    public MemberDao(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 查询某类维度成员
     *
     * @param qFilter    过滤条件
     * @param tSelectField 指定查询的字段
     */
    public DynamicObjectCollection getData(QFilter qFilter, String tSelectField) {
        return getData(qFilter, tSelectField, 0, 0, "dseq");
    }

    /**
     * 重载增加排序
     */
    public DynamicObjectCollection getData(QFilter qFilter, String tSelectField, String orderBy) {
        return getData(qFilter, tSelectField, 0, 0, orderBy);
    }

    /**
     * 查询某类维度成员
     *
     * @param qFilter      过滤条件
     * @param tSelectField 指定查询的字段
     * @param startRowIndex 起始位置，默认传0
     * @param pageCount     长度，默认传0
     */
    public DynamicObjectCollection getData(QFilter qFilter, String tSelectField, int startRowIndex, int pageCount,
                                           String orderBy) {
        ORM orm = ORM.create();
        DataSet ds;
        // Both zero selects the unpaged query; any other pair is passed on to the paged overload
        // of queryDataSet.
        if (startRowIndex == 0 && pageCount == 0) {
            ds = orm.queryDataSet("DimMemberDao", entityName, tSelectField, new QFilter[]{qFilter}, orderBy);
        } else {
            ds = orm.queryDataSet("DimMemberDao", entityName, tSelectField, new QFilter[]{qFilter}, orderBy
                    , startRowIndex, pageCount);
        }
        // A null data set yields an empty collection rather than null.
        if (ds == null) {
            return new DynamicObjectCollection();
        }
        // The data set is converted first and closed only after, so its rows are read while it is
        // still open.
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        ds.close();
        return rows;
    }

    /**
     * 获取某个视图下成员的最大的显示顺序
     */
    public int getMaxSeq(Long viewId) {
        int maxSeq = 0;
        QFilter qFilter = new QFilter("view", "=", viewId);
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet(this.entityName, this.entityName, "max(dseq) as dseq", new QFilter[]{qFilter});
        if (ds == null) {
            return maxSeq;
        }
        // The finally block closes the data set even if reading the row fails; an empty view or a
        // null max leaves the result at 0.
        try {
            if (ds.hasNext()) {
                Row next = ds.next();
                if (next != null) {
                    Integer seq = next.getInteger("dseq");
                    if (seq != null) {
                        maxSeq = seq;
                    }
                }
            }
        } finally {
            ds.close();
        }
        return maxSeq;
    }
}
