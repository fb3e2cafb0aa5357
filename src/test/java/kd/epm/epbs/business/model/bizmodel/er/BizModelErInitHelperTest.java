/*
 * Tests that BizModelErInitHelper.initErBase builds a relational table from a business model's
 * relation fields, stores the table name and data model on the business model and enables its
 * relations, and that later calls sync the table with added and deleted fields. The fixtures come
 * from RelationTestData, which is set up once before all tests. Each test uses its own model id,
 * so the tables and records of one test never meet those of another. One test swaps a recording
 * data-model service into the dispatcher's service map through reflection, so the column details
 * that initErBase sends can be inspected.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import static kd.epm.epbs.business.relation.RelationTestData.DIM;
import static kd.epm.epbs.business.relation.RelationTestData.PLAIN;
import static kd.epm.epbs.business.relation.RelationTestData.relation;
import static kd.epm.epbs.business.relation.RelationTestData.relationModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.relation.RelationTestData;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ErModelErrorEnum;
import kd.epm.epdm.business.datamodel.service.MainModelService;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;

class BizModelErInitHelperTest {

    /**
     * Columns every generated table carries ahead of its relation columns, in the order
     * DB.getColumnNames is expected to report them.
     */
    private static final List<String> COMMON_COLS = Arrays.asList("fid", "fcreatorid", "fcreatetime", "fmodifierid",
            "fmodifytime", "fsourcetype", "fsourcesystem", "fcollecttask", "fbatchno", "fcollecttime");

    @BeforeAll
    static void setUp() {
        RelationTestData.setUp();
    }

    /**
     * Builds the full expected column list, for example cols("famount") gives the ten common
     * columns followed by "famount".
     */
    private static List<String> cols(String... relationCols) {
        // The copy is required because Arrays.asList returns a fixed-size list, and addAll on it
        // would throw.
        List<String> cols = new ArrayList<>(COMMON_COLS);
        cols.addAll(Arrays.asList(relationCols));
        return cols;
    }

    @Test
    void initErBaseCreatesTheTableAndEnablesTheModelAndItsRelations() {
        long bizModel = relationModel(8101L);
        // Amount is a PLAIN field with "2", which is expected to become a DECIMAL column; Entity
        // is a DIM field, which is expected to become VARCHAR.
        relation(bizModel, "Amount", PLAIN, "2", false);
        relation(bizModel, "Entity", DIM, null, false);
        relation(bizModel, "Remark", PLAIN, "1", false);

        // The third argument is the form id of the relation model entity. The returned response
        // carries either an error message or the table details.
        ModelErResponse response = BizModelErInitHelper.initErBase(bizModel, 8101L, "epbs_relationmodel");

        // A null error message is how success is reported.
        assertNull(response.getErrorMsg());
        String table = response.getTableName();
        assertTrue(table.startsWith("t_epb_er_"), table);
        // The refresh columns are the relation numbers, in the order the relations were created.
        assertEquals(Arrays.asList("Amount", "Entity", "Remark"), response.getRefreshCols());
        // Each relation number appears as a lowercase column with an "f" prefix, for example
        // Amount becomes famount, placed after the common columns.
        assertEquals(cols("famount", "fentity", "fremark"), DB.getColumnNames(null, table));
        assertEquals(Collections.singletonList("fid"), DB.getPrimaryKeys(null, table));
        List<String> types = new ArrayList<>();
        // Turns each column into a "name:TYPE" string, so that containsAll can check a subset and
        // print the full list when it fails.
        DB.getFieldInfo(null, table).forEach(f -> types.add(f.getFieldName() + ":" + f.getDataType()));
        assertTrue(types.containsAll(Arrays.asList("famount:DECIMAL", "fentity:VARCHAR", "fcreatetime:TIMESTAMP", "fcreatorid:BIGINT")), types.toString());

        DynamicObject model = BusinessDataServiceHelper.loadSingle(bizModel, "epbs_bizmodel");
        // The business model records the table in cubenumber, is switched on with enable "1", and
        // gets a nonzero datamodelid once a data model has been created.
        assertEquals(table, model.getString("cubenumber"));
        assertEquals("1", model.getString("enable"));
        assertNotEquals(0L, model.getLong("datamodelid"));
        // Every relation row of the model must be enabled. An empty query result would pass this
        // check without testing anything.
        QueryServiceHelper.query("epbs_relationmodelentity", "isenable", new QFilter("bizmodel", "=", bizModel).toArray())
                .forEach(r -> assertTrue(r.getBoolean("isenable")));
    }

    /** The data-model service, keeping the column details it is asked to create. */
    public static class RecordingMainModelService extends MainModelService {
        /**
         * Collects the details of every create call, across calls, in the order they arrive.
         */
        final List<Map<String, Object>> details = new ArrayList<>();

        @Override
        public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> request) {
            // Copies the details, then delegates, so that the real create still runs and
            // initErBase receives its normal response.
            details.addAll((List<Map<String, Object>>) request.get("details"));
            return super.create(request);
        }
    }

    @Test
    void aNumberRelationIsSentWithTheNumberLabel() throws Exception {
        // SERVICES is a private static map, so it is read through reflection. The test depends on
        // the dispatcher looking up the EPDM data-model service in this map under the key built
        // below.
        Field field = DispatchServiceHelper.class.getDeclaredField("SERVICES");
        field.setAccessible(true);
        Map<String, Object> services = (Map<String, Object>) field.get(null);
        String key = AppTypeEnum.EPDM.getMserivceAppId() + "." + DataModelMsErHelper.serviceName;
        RecordingMainModelService service = new RecordingMainModelService();
        services.put(key, service);
        // The finally block removes the recording service even if initErBase throws, so that later
        // tests go back to the usual service.
        try {
            long bizModel = relationModel(8103L);
            relation(bizModel, "Amount", PLAIN, "2", false);
            relation(bizModel, "Remark", PLAIN, "1", false);
            BizModelErInitHelper.initErBase(bizModel, 8103L, "epbs_relationmodel");
        } finally {
            services.remove(key);
        }
        List<String> labels = new ArrayList<>();
        service.details.forEach(d -> labels.add(d.get("field") + ":" + d.get("label")));
        // "famount:2" and "fremark:1" show that the fourth argument of relation(...) is sent as
        // the column's label.
        assertTrue(labels.containsAll(Arrays.asList("famount:2", "fremark:1")), labels.toString());
    }

    @Test
    void syncAddsNewRelationsDeletesDroppedOnesAndRefusesADeletedNumberAgain() {
        long bizModel = relationModel(8102L);
        relation(bizModel, "Amount", PLAIN, "2", false);
        long remark = relation(bizModel, "Remark", PLAIN, "1", false);
        // The first call creates the table. Its name and data model id are kept to prove that the
        // sync call reuses both.
        String table = BizModelErInitHelper.initErBase(bizModel, 8102L, "epbs_relationmodel").getTableName();
        long dataModel = BusinessDataServiceHelper.loadSingle(bizModel, "epbs_bizmodel").getLong("datamodelid");

        // Adds Qty and deletes the Remark relation row directly, then runs initErBase again to
        // sync.
        relation(bizModel, "Qty", PLAIN, "2", false);
        DeleteServiceHelper.delete("epbs_relationmodelentity", new QFilter("id", "=", remark).toArray());
        ModelErResponse synced = BizModelErInitHelper.initErBase(bizModel, 8102L, "epbs_relationmodel");

        assertNull(synced.getErrorMsg());
        assertEquals(table, synced.getTableName());
        // Expected order is famount, fremark, fqty: the deleted field's column stays in place and
        // the new column is appended.
        assertEquals(cols("famount", "fremark", "fqty"), DB.getColumnNames(null, table), "a dropped column stays in the table");
        List<String> status = new ArrayList<>();
        for (Map<String, Object> f : MainModelFieldServiceHelper.queryDetails(dataModel, Arrays.asList("field", "status"))) {
            status.add(f.get("field") + ":" + f.get("status"));
        }
        // In the data model, the deleted field has status -1 and the active fields have status 1.
        assertTrue(status.containsAll(Arrays.asList("fremark:-1", "fqty:1", "famount:1")), status.toString());
        assertEquals(dataModel, BusinessDataServiceHelper.loadSingle(bizModel, "epbs_bizmodel").getLong("datamodelid"));

        // Re-adding a relation numbered Remark, whose column is marked deleted, is refused with
        // CREATE_HAS_DEL_COL_ERROR. The offending number is returned in getErrorNumbers.
        relation(bizModel, "Remark", PLAIN, "1", false);
        ModelErResponse refused = BizModelErInitHelper.initErBase(bizModel, 8102L, "epbs_relationmodel");
        assertEquals(ErModelErrorEnum.CREATE_HAS_DEL_COL_ERROR.getDesc(), refused.getErrorMsg());
        assertEquals("Remark", refused.getErrorNumbers());
    }
}
