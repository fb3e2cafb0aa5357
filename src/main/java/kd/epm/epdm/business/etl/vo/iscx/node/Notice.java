/*
 * Holds a notice's settings as plain mutable fields for Jackson to serialize. The catalog goes
 * only to the Base constructor. Each getter returns the stored value or reference as it was set,
 * and null until then.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * A message sent when a run succeeds or fails: to whom (users by id, or an expression), its header and content.
 */
public class Notice extends Base {

    /**
     * Serialized under the snake_case key data_model, as userExpr is under user_expr; the other
     * fields keep their Java names as keys.
     */
    @JsonProperty("data_model")
    private String dataModel;

    @JsonProperty("user_expr")
    private String userExpr;

    private String header;

    private String content;

    private Map<String, String> users;

    public Notice(CatalogEnum catalog) {
        super(catalog);
    }

    public String getDataModel() {
        return dataModel;
    }

    public void setDataModel(String dataModel) {
        this.dataModel = dataModel;
    }

    public String getUserExpr() {
        return userExpr;
    }

    public void setUserExpr(String userExpr) {
        this.userExpr = userExpr;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored map itself, so a caller's changes to it show in this notice.
     */
    public Map<String, String> getUsers() {
        return users;
    }

    public void setUsers(Map<String, String> users) {
        this.users = users;
    }
}
