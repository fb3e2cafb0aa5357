/*
 * Builds the SQL pieces for a paged data query. The WHERE clause comes from a custom override or
 * from the inherited filter rendering. order() builds an ORDER BY list, and group() builds a GROUP
 * BY clause paired with a select list that carries one aggregate column. order() and group() throw
 * until setOraLike has been called; when oraLike is true, ORDER BY field names are quoted and
 * upper-cased. group() checks ordering fields against the grouping fields through getNumField, so
 * ords should be set before group() is called for that check to apply.
 */
package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;

/**
 * Paging fields size, page, total and lastPage are plain holders; the paging setters declared
 * abstract in EPDMRequest are implemented here.
 */
public class EPDMDataRequest extends EPDMRequest {

    //每页条数
    private int size;
    //当前页
    private int page;
    //总记录数
    private int total;
    //最后一页
    private int lastPage;
    //是否使用缓存
    private String cache = "Y";
    private List<EPDMFilter> filters;
    //集合排序：支持多字段排序
    private List<EPDMOrder> ords;
    //支持分组
    private EPDMGroup group;
    /**
     * When longer than two characters, this text replaces the filter-built clause entirely in
     * where(); null or shorter text falls back to the filters.
     */
    private String customWhere = null;

    /**
     * Result of group(): groupBy holds the "group by ..." clause or empty text, and fields holds
     * the select list with any aggregate column appended.
     */
    public static class GroupEntity{
        private final String groupBy;
        private final String fields;

        public GroupEntity(String groupBy, String fields) {
            this.groupBy = groupBy;
            this.fields = fields;
        }

        public String getGroupBy() {
            return groupBy;
        }

        public String getFields() {
            return fields;
        }
    }

    /**
     * The custom clause is returned as is, so it must carry its own WHERE keyword; otherwise the
     * base class builds "WHERE 1=1 and ..." from filters.
     */
    public String where(){
        if(null != customWhere && customWhere.length() > 2){
            return customWhere;
        }
        return where(filters);
    }

    public String order(){
        // A null oraLike means the database type is unknown, so the request fails instead of
        // guessing how to quote names.
        if(null == oraLike){
            throw new KDBizException(ResManager.loadKDString("数据库类型未设置。","EPDMDataRequest_1",
                    "epm-epbs-business", new Object[0]));
        }
        //添加排序
        StringBuilder sql = new StringBuilder();
        // Example with oraLike true and ords (name, asc), (id, desc): the first entry opens with
        // "order by" and later ones are joined by commas, giving order by "NAME" asc,"ID" desc;
        // each value is appended as given.
        if(null != ords && !ords.isEmpty()){
            for (EPDMOrder ord : ords) {
                String field = ord.getField();
                if(oraLike){
                    field = addQuotesAndUpperCase(field);
                }
                if(sql.length() < 1){
                    sql.append("order by ").append(field).append(" ").append(ord.getValue());
                    continue;
                }
                sql.append(",").append(field).append(" ").append(ord.getValue());
            }
            return sql.toString();
        }
        // No orderings gives an empty string, not null.
        return sql.toString();
    }

    public GroupEntity group(){
        if(null == oraLike){
            throw new KDBizException(ResManager.loadKDString("数据库类型未设置。","EPDMDataRequest_1",
                    "epm-epbs-business", new Object[0]));
        }
        StringBuilder sql = new StringBuilder();
        // Without a group this returns null, so callers must handle a missing GroupEntity.
        if(null == group){
            return null;
        }
        String fields = group.getFields();
        // A null is replaced by empty text so the concatenations below do not produce the literal
        // "null".
        if(null == fields){
            fields = "";
        }
        //添加分组
        if(!StringUtils.isEmpty(fields)){
            sql.append("group by ").append(group.getFields()).append(" ");
        }
        //添加函数
        DataQueryGroupActionEnum act = DataQueryGroupActionEnum.get(group.getAction());
        if(act != null){
            // Runs before the parameter checks below and may throw if an ordering field is not
            // among the grouping fields.
            String numField = getNumField(act);
            String param = group.getParam();
            switch (act){
                case COUNT:
                    // COUNT without a parameter counts rows as COUNT(1).
                    if(StringUtils.isEmpty(param)){
                        param = "1";
                    }
                    break;
                case SUM:
                case MAX:
                case MIN:
                case AVG:
                    // These functions need an explicit column or expression, so an empty parameter
                    // is rejected.
                    if(StringUtils.isEmpty(param)){
                        throw new KDBizException(String.format(ResManager.loadKDString("与GROUP BY对应的操作函数[%s()]参数不能为空。","EPDMDataRequest_2",
                                "epm-epbs-business", new Object[0]),act.name()));
                    }
                    break;
                // Any other constant keeps param as given, possibly empty.
                default: break;
            }
            // Example: fields "entity", action SUM, param "amount" give groupBy "group by entity "
            // and fields "entity,SUM(amount) AS SUM_NUM"; with no grouping fields and COUNT,
            // groupBy is empty and fields is "COUNT(1) AS COUNT_NUM".
            if(!StringUtils.isEmpty(fields)){
                fields += "," + act.name() + "(" + param + ") AS " + numField;
            }else{
                fields +=  act.name() + "(" + param + ") AS " + numField;
            }
        }
        return new GroupEntity(sql.toString(),fields);
    }
    //ORDER BY 字段必须为与GROUP BY相关或聚合函数字段
    private String getNumField(DataQueryGroupActionEnum act) {
        //判断order by是否包含了COUNT_NUM等
        String numField = act.name() + "_NUM";
        // The alias is the action name plus _NUM, e.g. COUNT_NUM. An ordering on that alias, in
        // any letter case, is allowed, and every other non-empty ordering field must appear inside
        // the grouping fields text via contains, so "id" passes against "pid,name".
        if(getOrds() != null){
            for (EPDMOrder order : getOrds()) {
                if(numField.equalsIgnoreCase(order.getField())){
                    continue;
                }
                if(!StringUtils.isEmpty(order.getField())){
                    if(!group.getFields().contains(order.getField())){
                        throw new KDBizException(String.format(ResManager.loadKDString("ORDER BY 的字段[%s]必须与GROUP BY对应。","EPDMDataRequest_3",
                                "epm-epbs-business", new Object[0]),order.getField()));
                    }
                }
            }
        }
        return numField;
    }

    public EPDMDataRequest() {
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }

    public List<EPDMOrder> getOrds() {
        return ords;
    }

    public void setOrds(List<EPDMOrder> ords) {
        this.ords = ords;
    }

    public int getPage() {
        return page;
    }

    /**
     * Overrides the abstract paging setter of EPDMRequest.
     */
    @Override
    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public void setTotal(int total) {
        this.total = total;
    }

    public int getLastPage() {
        return lastPage;
    }

    @Override
    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public EPDMGroup getGroup() {
        return group;
    }

    public void setGroup(EPDMGroup group) {
        this.group = group;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }
}
