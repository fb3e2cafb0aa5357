/*
 * The extraction node. Its input and output model ids come from DataBase, and this class adds the
 * parameter node and three field lists. Each list is serialized under a snake_case key, and a list
 * left unset is written as null.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.FilterField;
import kd.epm.epdm.business.etl.vo.iscx.field.OrderField;
import kd.epm.epdm.business.etl.vo.iscx.field.QueryField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * The query that extracts the source rows: its input parameters, the fields it reads, its filters and its order.
 */
public class DataQuery extends DataBase {

    /**
     * A nested InputParam node with its own Base parts, serialized as "param". It is not
     * IscxRequest's flat param map.
     */
    private InputParam param;

    /**
     * One QueryField per row the query reads, in list order.
     */
    @JsonProperty("query_fields")
    private List<QueryField> queryFields;

    /**
     * Filter conditions, written under "filter_fields".
     */
    @JsonProperty("filter_fields")
    private List<FilterField> filterFields;

    /**
     * Sort order applied in list order, so the first entry sorts first.
     */
    @JsonProperty("order_fields")
    private List<OrderField> orderFields;

    public DataQuery(CatalogEnum catalog) {
        super(catalog);
    }

    public InputParam getParam() {
        return param;
    }

    public void setParam(InputParam param) {
        this.param = param;
    }

    public List<QueryField> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<QueryField> queryFields) {
        this.queryFields = queryFields;
    }

    public List<FilterField> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<FilterField> filterFields) {
        this.filterFields = filterFields;
    }

    public List<OrderField> getOrderFields() {
        return orderFields;
    }

    public void setOrderFields(List<OrderField> orderFields) {
        this.orderFields = orderFields;
    }
}
