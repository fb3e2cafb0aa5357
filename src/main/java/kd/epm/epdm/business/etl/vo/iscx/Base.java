package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * What every element of an integration-platform request has: id, number, name, the step it runs at, and the
 * catalog it belongs to.
 */
public abstract class Base {

    /**
     * Each subclass constructor fixes the catalog. It is sent only as its id, through getCatalog,
     * because its getter is ignored in JSON.
     */
    private final CatalogEnum catalogType;

    private String id;

    private String number;

    private String name;

    private String remark;

    /**
     * The platform reads this as "source_app"; the Java name can change but the key cannot.
     */
    @JsonProperty("source_app")
    private String sourceApp;

    /**
     * This defaults to 0. DataFlow.sort orders nodes by it.
     */
    private int step;

    protected Base(CatalogEnum catalogType) {
        this.catalogType = catalogType;
    }

    @JsonIgnore
    public CatalogEnum getCatalogType() {
        return catalogType;
    }

    /** The id of the platform's catalog for this element. */
    public String getCatalog() {
        return catalogType.getCatalog();
    }

    /** The kind of element, e.g. DataQuery. */
    @JsonProperty("node_class_type")
    public String getNodeClassType() {
        // The simple class name is sent, so renaming a node class changes what the platform
        // receives.
        return getClass().getSimpleName();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
