/*
 * Tests how a default model and domain are picked for the current user. getRandomModelId gives,
 * among the models the user administers, the one modified last, or 0 when there is none.
 * getRandomDomainId gives a business domain of the model, or 0 when the model has none.
 */
package kd.epm.epbs.business.userSelect;

import static kd.epm.epbs.business.model.ModelTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

class UserQuerySelectHelperTest {

    private static ModelF7ParamContext picker() {
        // Shows the model base-data form for app "eb" from a home view and builds the F7 context
        // from that open page.
        FormView home = new FormView("home", UUID.randomUUID().toString(), null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epbs_basedataobject");
        parameter.setAppId("eb");
        home.showForm(parameter);
        return ModelListHelper.createModelF7Ctx(home.getView(parameter.getPageId()));
    }

    @Test
    void theFirstModelIsTheLatestModifiedOneTheUserMayPickAndItsDomainAnyOfItsDomains() {
        ModelTestData.context(6652L);
        // No model exists or is administered yet, so the result is 0.
        assertEquals(0L, UserQuerySelectHelper.getRandomModelId(picker()), "no model administered");
        long older = save("epbs_model", "id", 66520001L, "srcappnum", "eb", "appnums", ",eb,", "modifytime", new Date(1000L));
        long newer = save("epbs_model", "id", 66520002L, "srcappnum", "eb", "appnums", ",eb,", "modifytime", new Date(2000L));
        // This model is the newest (modifytime 3000), but the user is not its admin, so it must
        // not be picked.
        save("epbs_model", "id", 66520003L, "srcappnum", "eb", "appnums", ",eb,", "modifytime", new Date(3000L));
        ModelPermHelper.createOrAppendModelAdmin(older, 6652L, "eb", ",eb,");
        ModelPermHelper.createOrAppendModelAdmin(newer, 6652L, "eb", ",eb,");
        ModelTestData.context(6652L);
        // Both older (1000) and newer (2000) are administered, and newer wins by modifytime.
        assertEquals(newer, UserQuerySelectHelper.getRandomModelId(picker()));

        // newer has no domain yet, so 0; after one is saved, that domain is returned.
        assertEquals(0L, UserQuerySelectHelper.getRandomDomainId(newer));
        long domain = save("emr_businessdomain", "number", "D1", "model", newer);
        assertEquals(domain, UserQuerySelectHelper.getRandomDomainId(newer));
    }
}
