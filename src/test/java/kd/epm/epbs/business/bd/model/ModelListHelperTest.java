/*
 * Checks the model picker context that ModelListHelper builds for a form opened inside an app, and
 * its check of a model id. open shows the form from a home view so the form carries the app id.
 * model saves epbs_model rows with a source app and a comma-wrapped app list. Of three models,
 * only the one the user administers in app eb is expected to be effective.
 */
package kd.epm.epbs.business.bd.model;

import static kd.epm.epbs.business.model.ModelTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

class ModelListHelperTest {

    /** A form of the app, opened from the home page. */
    static IFormView open(String formId, String appId) {
        FormView home = new FormView("home", UUID.randomUUID().toString(), null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        home.showForm(parameter);
        // The shown form's child view is looked up by the page id of its show parameter.
        return home.getView(parameter.getPageId());
    }

    /** A model of the source app, used by the apps. */
    static long model(long id, String srcAppNum, String appnums) {
        // appnums is wrapped in commas, as in ",eb,".
        return save("epbs_model", "id", id, "number", "M" + id, "srcappnum", srcAppNum, "appnums", appnums);
    }

    @Test
    void thePickerOfAnOrgControlledFormOffersTheAppsModelsTheUserAdministers() {
        ModelTestData.context(6651L);
        long administered = model(66510001L, "eb", ",eb,");
        model(66510002L, "eb", ",eb,");
        long otherApp = model(66510003L, "cm", ",cm,");
        // Makes user 6651 an admin of the first model in app eb. The admin record saved next, for
        // the cm model, is expected to be filtered out because the form is opened in eb.
        ModelPermHelper.createOrAppendModelAdmin(administered, 6651L, "eb", ",eb,");
        save("epbs_model_admin", "user", 6651L, "usertype", "bos_user", "model", otherApp, "appnums", ",cm,epbs,");

        ModelF7ParamContext ctx = ModelListHelper.createModelF7Ctx(open("epbs_basedataobject", "eb"));
        assertTrue(ctx.isOnlyManager(), "the form's functions are controlled by org");
        // Only the EB app type is queried.
        assertEquals(List.of(AppTypeEnum.EB), ctx.getQueryAppTypes());
        assertEquals(Set.of(administered), new HashSet<>(ctx.getEffectiveModelIds()));
        // The context's generated filter matches just the one model.
        assertEquals(1, QueryServiceHelper.query("epbs_model", "id", ctx.genQFilter().toArray()).size());

        assertTrue(ModelListHelper.check(administered));
        // An id never saved and id 0 both fail the check.
        assertFalse(ModelListHelper.check(66510009L));
        assertFalse(ModelListHelper.check(0L));
    }
}
