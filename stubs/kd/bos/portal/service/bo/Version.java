// Stand-in of the host platform's product version record, written for this project.
package kd.bos.portal.service.bo;

import java.io.Serializable;
import java.util.Date;

/**
 * One installed product and its version, e.g. product "cosmic_bos" at "6.0.3".
 */
public class Version implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String productNumber;
    private String version;
    private Date upgradeTime;

    public void setId(String id) {
        this.id = id;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUpgradeTime(Date upgradeTime) {
        this.upgradeTime = upgradeTime;
    }
}
