/*
 * Abstract base for data requests: holds the target model, link, database route, selected columns,
 * app and action, plus the oraLike flag that decides whether column names are wrapped in double
 * quotes and upper-cased. where(filters) turns a list of EPDMFilter trees into a WHERE clause.
 * Subclasses add ordering, grouping and paging, and store paging values through the abstract
 * setters.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public abstract class EPDMRequest implements Serializable {

    //空查询条件，避免空指针
    protected static final String defWhere = "WHERE 1=1";
    //模型编码
    protected String model;
    //数据链接：用于多数据源的定位控制
    protected String link;
    //数据库路由,如 dbr_one,dbr_two
    protected String dbRoute;
    //查询字段列表（数据库原生字段名）
    protected List<String> selectFields;
    //应用标记
    protected String app;
    //请求接口
    protected String action;
    //是否兼容ORACLE
    protected Boolean oraLike = null;
    //状态字段指定值
    protected String __status = "3";

    public String where(List<EPDMFilter> filters){
        if(null == oraLike){
            throw new KDBizException(ResManager.loadKDString("数据库类型未设置。","EPDMRequest_1",
                    "epm-epbs-business", new Object[0]));
        }
        StringBuilder sql = new StringBuilder();
        //添加固定的条件
        sql.append(defWhere);
        // Example: filters a at level 0 and b at level 2 give WHERE 1=1 and <a> and (<b>); null or
        // empty filters give just WHERE 1=1.
        if(null != filters && !filters.isEmpty()){
            for (EPDMFilter filter : filters) {
                String express = filter.toExpress(oraLike);
                if(filter.getLevel() > 1){
                    sql.append(" and ").append("(").append(express).append(")");
                }else{
                    sql.append(" and ").append(express);
                }
            }
            return sql.toString();
        }
        return sql.toString();
    }

    protected String addQuotesAndUpperCase(String s) {
        return "\"" + s.toUpperCase(Locale.ROOT) + "\"";
    }

    /**
     * Subclasses implement these to record paging values written back after a query.
     */
    public abstract void setTotal(int total);
    public abstract void setPage(int page);
    public abstract void setLastPage(int lastPage);

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDefWhere() {
        return defWhere;
    }

    public Boolean getOraLike() {
        return oraLike;
    }

    public void setOraLike(Boolean oraLike) {
        this.oraLike = oraLike;
    }

    public String status() {
        return __status;
    }

    public void status(String status) {
        this.__status = status;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

}
