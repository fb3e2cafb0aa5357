/*
 * Checks that saving a model through the sync helper copies the row the EB app keeps in eb_model
 * into epbs_model, and that update, delete and app removal keep both the table and the model cache
 * in step. Each test first saves an app model, then calls the helper, then reads epbs_model back
 * with a plain query. setUp runs before every test. It sets the request context to user 6641 and
 * makes sure that user exists, because copied models keep it as their creator.
 */
package kd.epm.epbs.business.bd.model;

import static kd.epm.epbs.business.model.ModelTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;

class ModelSyncHelperTest {

    @BeforeEach
    void setUp() {
        ModelTestData.context(6641L);
        // Each test runs setUp again, so the user is saved only when missing; otherwise a second
        // save would repeat the same id.
        if (!QueryServiceHelper.exists("bos_user", 6641L)) {
            save("bos_user", "id", 6641L, "number", "u6641", "name", new LocaleString("user 6641"));
        }
    }

    /** A model the EB app saved in its own entity. */
    private static long appModel(long id, String number) {
        // The creator is the user from setUp. The reporttype is what the String overload of
        // saveEpbsModel resolves to an app in the report-type test.
        return save("eb_model", "id", id, "number", number, "name", new LocaleString("model " + number), "shownumber", "S" + number,
                "creator", 6641L, "status", "C", "enable", true, "reporttype", AppModelEnum.EB.getReportType());
    }

    private static DynamicObject epbsModel(long id) {
        return QueryServiceHelper.queryOne("epbs_model", "number,name,shownumber,srcappnum,appnums,creator,status,enable",
                new QFilter("id", "=", id).toArray());
    }

    private static Set<String> appnums(long id) {
        // appnums is stored as a comma-wrapped list such as ",eb,bg,". Splitting gives an empty
        // first element, which the filter drops. Comparing as a set ignores the order of the
        // codes.
        return Arrays.stream(epbsModel(id).getString("appnums").split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    @Test
    void aSavedAppModelIsCopiedWithItsAppsAndLaterAppsAreAdded() {
        long id = appModel(66410001L, "I6M1");
        ModelSyncHelper.saveEpbsModel(id, AppTypeEnum.EB);
        DynamicObject model = epbsModel(id);
        // creator and enable are read back as strings ("6641", "true"), and appnums wraps the
        // single code in commas.
        assertEquals(List.of("I6M1", "model I6M1", "SI6M1", "eb", ",eb,", "6641", "C", "true"), Arrays.asList(model.getString("number"),
                model.getString("name"), model.getString("shownumber"), model.getString("srcappnum"), model.getString("appnums"),
                model.getString("creator"), model.getString("status"), model.getString("enable")));

        // A second save that names extra apps merges them into appnums: eb stays and bg is added.
        ModelSyncHelper.saveEpbsModel(id, AppTypeEnum.EB, new AppTypeEnum[] {AppTypeEnum.BG});
        assertEquals(Set.of("eb", "bg"), appnums(id));
        // No eb_model row exists for this id, so the helper copies nothing and raises no error.
        ModelSyncHelper.saveEpbsModel(66410009L, AppTypeEnum.EB);
        assertNull(epbsModel(66410009L), "no app model, nothing copied");
    }

    @Test
    void anAppsReportTypeSavesItsModelAndAnUnknownTypeNothing() {
        long id = appModel(66410005L, "I6M5");
        // An unknown report type saves nothing. The same id then succeeds with EB's report type,
        // which shows that the miss left no row behind.
        ModelSyncHelper.saveEpbsModel(id, "no such type");
        assertNull(epbsModel(id));
        ModelSyncHelper.saveEpbsModel(id, AppModelEnum.EB.getReportType());
        assertEquals("eb", epbsModel(id).getString("srcappnum"));
    }

    @Test
    void anUpdateCopiesTheAppModelAgainAndADeleteDropsTheRow() {
        long id = appModel(66410002L, "I6M2");
        ModelSyncHelper.saveEpbsModel(id, AppTypeEnum.EB);
        // Reading through the cache here stores the old name, so the renamed assertion after the
        // update can only pass if the update evicts that entry.
        assertEquals("model I6M2", ModelCacheHelper.getModel(id).getName().getLocaleValue());
        DynamicObject appModel = BusinessDataServiceHelper.loadSingle(id, "eb_model");
        appModel.set("name", new LocaleString("renamed"));
        SaveServiceHelper.save(new DynamicObject[] {appModel});

        ModelSyncHelper.updateEpbsModel(List.of(id));
        assertEquals("renamed", epbsModel(id).getString("name"));
        assertEquals("renamed", ModelCacheHelper.getModel(id).getName().getLocaleValue(), "the cached model is dropped");
        ModelSyncHelper.deleteEpbsModel(List.of(id));
        assertNull(epbsModel(id));
        assertNull(ModelCacheHelper.getModel(id));
    }

    @Test
    void removingAnAppKeepsAModelOfOtherAppsAndDeletesAModelLeftWithNoneWithItsAdmins() {
        long shared = appModel(66410003L, "I6M3");
        long single = appModel(66410004L, "I6M4");
        ModelSyncHelper.saveEpbsModel(shared, AppTypeEnum.EB, new AppTypeEnum[] {AppTypeEnum.BG});
        ModelSyncHelper.saveEpbsModel(single, AppTypeEnum.EB);
        // An admin row for the single-app model lets the test check that deleting the model also
        // removes its admins.
        ModelPermHelper.createOrAppendModelAdmin(single, 6641L, "eb", ",eb,");

        // BG is taken from the shared model, which keeps eb. EB is taken from the single model,
        // which is left with no app, so its row and its admin rows are deleted.
        ModelSyncHelper.removeEpbsModel2Appnum(Map.of(shared, List.of(AppTypeEnum.BG), single, List.of(AppTypeEnum.EB)));
        assertEquals(",eb,", epbsModel(shared).getString("appnums"));
        assertNull(epbsModel(single));
        assertFalse(QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", single).toArray()));
    }
}
