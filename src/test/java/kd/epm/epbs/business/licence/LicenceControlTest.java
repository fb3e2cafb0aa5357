/*
 * Checks when LicenceControl asks the licence server and when it skips a form. A form is
 * controlled only when it is in the configured list and its app is deployed in
 * bos_devportal_bizapp. A controlled check returns the server's refusal, and a skipped one returns
 * null. setUp runs once for the class: it sets context user 42 and deploys epbs.
 */
package kd.epm.epbs.business.licence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.paramsetting.util.LicenseUtils;

/** The licence server stand-in refuses everything; epbs.properties lists epbs_model and epbs_dimension. */
class LicenceControlTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context(42L);
        deploy("epbs");
    }

    /** The platform's part: the app is deployed. */
    static void deploy(String appNum) {
        // Saving only when missing lets deploy be called more than once, and a deployed app stays
        // deployed for the rest of the class.
        if (QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appNum).toArray()) == null) {
            ModelTestData.save("bos_devportal_bizapp", "number", appNum);
        }
    }

    @Test
    void listedFormAsksTheServerAndGetsItsRefusal() {
        LicenseCheckResult result = LicenceControl.getInstance("epbs").check("epbs", "epbs_model");
        assertNotNull(result);
        assertFalse(result.getHasLicense());
        // The refusal message names the object and the context user, which shows the request
        // carried both.
        assertTrue(result.getMsg().contains("object epbs_model, user 42"), result.getMsg());

        assertNull(LicenceControl.getInstance("epbs").check("epbs", "epbs_other"), "a form not listed is not controlled");
    }

    @Test
    void emrUsesTheEpbsListOnlyOnceDeployed() {
        // emr is not deployed yet, so its check is skipped even for a listed form.
        assertNull(LicenceControl.getInstance("emr").check("emr", "epbs_dimension"), "an app not deployed is not controlled");
        deploy("emr");
        LicenseCheckResult result = LicenceControl.getInstance("emr").check("emr", "epbs_dimension");
        assertFalse(result.getHasLicense());
        // Once emr is deployed, its check reaches the server, and the message names app emr and
        // object epbs_model.
        assertTrue(result.getMsg().contains("app emr, object epbs_model"), result.getMsg());
    }

    @Test
    void otherChecksAnswerNoUnderTheRefusingServer() {
        LicenceControl control = LicenceControl.getInstance("epbs");
        // Each of these checks gives false, because every answer from the server is a refusal.
        assertFalse(control.checkByAppAndBizObj2("epbs", "epbs_model", 42L));
        assertFalse(control.checkLicenseModules("epbs"));
        assertFalse(LicenseUtils.checkLicense("epbs"));
    }
}
