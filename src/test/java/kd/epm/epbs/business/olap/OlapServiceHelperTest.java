/*
 * Exercises OlapServiceHelper against cubes built by OlapTestData, with each test using its own
 * cube number and model id. The tests cover creating, checking and dropping cube schema and
 * members; writing cells and reading them back as maps or through a reader; how member storage
 * follows the aggregation setting; forced member drops; and how server refusals reach the caller.
 * SQLBuilder is also checked on its own for repeated fields, filter replacement and merging, and
 * its completeness check. The entity cube starts with E01, E02 and E03, where E01 is calculated as
 * E02 minus E03.
 */
package kd.epm.epbs.business.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.enums.model.BizModelAggoprtTypeEnum;

class OlapServiceHelperTest {
    /**
     * Cells are saved with Entity and Account as key dimensions and FMONEY as the measure.
     */
    private static final List<String> ENTITY_ACCOUNT = Arrays.asList("Entity", "Account");
    private static final List<String> MONEY = Collections.singletonList("FMONEY");

    @BeforeAll
    static void setUp() {
        OlapTestData.context();
    }

    /**
     * Asks for FMONEY per Entity member for a single account, so the map from queryData is keyed
     * by Entity member code.
     */
    private static SelectCommandInfo entityQuery(String account, String... entities) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", entities);
        q.addFilter("Account", account);
        return q;
    }

    @Test
    void cubeSchemaIsCreatedSyncedAndDropped() {
        OlapTestData.entityCube("C401", 401L);
        // syncDimensionShortNumber2Cube later reads the short number ENT from this dimension
        // record.
        ModelTestData.save("epbs_dimension", "number", "Entity", "shortnumber", "ENT", "model", OlapTestData.model(401L, "cm"));

        assertTrue(OlapServiceHelper.isExistCube("C401", 401L));
        assertTrue(OlapServiceHelper.isExistDimension("C401", 401L, "Entity"));
        assertEquals(Arrays.asList("E01", "E02", "E03"), OlapServiceHelper.getMembersOfDimFromOlap("Entity", "C401", 401L));
        // batCheckMemberIsExistOlap returns the codes the cube lacks. e03 counts as present, so
        // the match ignores case, and only E09 comes back.
        assertEquals(Collections.singleton("E09"), OlapServiceHelper.batCheckMemberIsExistOlap("Entity", new String[]{"E02", "e03", "E09"}, "C401", 401L));

        OlapServiceHelper.syncDimensionShortNumber2Cube("epbs_dimension", "C401", 401L);
        assertTrue(OlapServiceHelper.isExistDimension("C401", 401L, "ENT"), "the short number became the dimension's alias");

        OlapServiceHelper.dropDimensionMember("C401", "Entity", "E03", 401L);
        // E09 does not exist, yet dropping it alongside E02 does not fail the batch.
        OlapServiceHelper.batchDropDimensionMembers("C401", "Entity", Arrays.asList("E02", "E09"), 401L);
        assertEquals(Collections.singletonList("E01"), OlapServiceHelper.getMembersOfDimFromOlap("Entity", "C401", 401L));

        OlapServiceHelper.dropCubeSchemes("C401", 401L);
        assertFalse(OlapServiceHelper.isExistCube("C401", 401L));
        assertFalse(OlapServiceHelper.isExistDimension("C401", 401L, "Entity"));
        // Once the cube is gone, member lookups return empty results instead of throwing, and
        // every checked code is reported missing.
        assertTrue(OlapServiceHelper.getMembersOfDimFromOlap("Entity", "C401", 401L).isEmpty());
        assertEquals(Collections.singleton("E01"), OlapServiceHelper.batCheckMemberIsExistOlap("Entity", new String[]{"E01"}, "C401", 401L));
    }

    @Test
    void savedCellsComeBackFromTheQueries() {
        OlapTestData.entityCube("C402", 402L);
        // member takes a code, a factor and a parent code. The empty last argument is the
        // aggregation setting that the storage-type test varies.
        OlapServiceHelper.batchCreateDimensionSchemes("C402", "Entity", "E", Collections.singletonList(OlapTestData.member("E04", 1, "", true)), 402L, "");
        OlapServiceHelper.batchCreateDimensionSchemes("C402", "Account", "A", Arrays.asList(
                OlapTestData.member("A1", 1, "", true), OlapTestData.member("A2", 1, "", true)), 402L, "");
        OlapTestData.save("C402", ENTITY_ACCOUNT, MONEY, "E02", "A1", 100);
        OlapTestData.save("C402", ENTITY_ACCOUNT, MONEY, "E03", "A1", 30);
        OlapTestData.save("C402", ENTITY_ACCOUNT, MONEY, "E02", "A2", 5);

        // E01 is computed as E02 minus E03, so A1 cells of 100 and 30 give 70. E04 has no cell, so
        // it is absent from the map.
        Map<String, Object> a1 = OlapServiceHelper.queryData(entityQuery("A1", "E01", "E02", "E03", "E04"), "C402", 402L);
        assertEquals(3, a1.size(), "E04 has no data: " + a1);
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) a1.get("E01")), "E01 = E02 - E03");
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) a1.get("E02")));

        SQLBuilder sql = new SQLBuilder("C402");
        sql.addSelectField("Entity", "Account");
        sql.addFilter("Entity", "E02");
        Map<String, Object> read = new HashMap<>();
        // try-with-resources closes the reader; each row is read by dimension name and by the
        // measure column.
        try (MDResultSetReader rs = OlapServiceHelper.queryDataReader(sql, "C402", 402L)) {
            while (rs.next()) {
                read.put(rs.getString("Entity") + "|" + rs.getString("Account"), rs.getBigDecimal("FMONEY").intValue());
            }
        }
        assertEquals(Map.of("E02|A1", 100, "E02|A2", 5), read);

        // hasOlapData is true when any listed member holds data, so E03 suffices even though E09
        // does not exist.
        assertTrue(OlapServiceHelper.hasOlapData("C402", new ArrayList<>(Arrays.asList("E03", "E09")), "Entity", 402L));
        assertFalse(OlapServiceHelper.hasOlapData("C402", new ArrayList<>(Collections.singletonList("E04")), "Entity", 402L));
        List<String> withData = OlapServiceHelper.getHasOlapDataMembers("C402", new ArrayList<>(Arrays.asList("E01", "E02", "E03", "E04")), "Entity", 402L);
        Collections.sort(withData);
        // Calculated E01 and empty E04 are left out, which leaves only the stored members E02 and
        // E03.
        assertEquals(Arrays.asList("E02", "E03"), withData, "calculated E01 and empty E04 hold no data of their own");
        // judgeExistMDDataByMember answers per member, in a map keyed by the requested codes.
        assertFalse(OlapServiceHelper.judgeExistMDDataByMember("C402", "Entity", Collections.singleton("E04"), 402L).get("E04"));
    }

    @Test
    void queryLeavesOutEmptyRowsAndRowsTheLazyFiltersRefuse() {
        OlapTestData.entityCube("C403", 403L);
        OlapServiceHelper.batchCreateDimensionSchemes("C403", "Account", "A", Collections.singletonList(OlapTestData.member("A1", 1, "", true)), 403L, "");
        OlapTestData.save("C403", ENTITY_ACCOUNT, MONEY, "E02", "A1", 8);
        // Saving null leaves E03 with an empty cell rather than a zero.
        OlapTestData.save("C403", ENTITY_ACCOUNT, MONEY, "E03", "A1", null);

        SQLBuilder sql = new SQLBuilder("C403");
        sql.setModelId(403L);
        sql.addSelectField("Entity");
        sql.addFilter("Entity", "E02", "E03");
        // By default empty cells give no row, so only E02 comes back; asMap joins the listed key
        // dimensions with the separator to form each key.
        assertEquals(Collections.singletonMap("E02", new BigDecimal("8")), OlapServiceHelper.queryData(sql).asMap("|", Collections.singletonList("Entity")));

        sql.setIncludeNull(true);
        assertEquals(2, OlapServiceHelper.queryData(sql).getCount(), "with nulls included the empty E03 cell is a row");
        // The lazy filter keeps the codes for which it returns true, so E02 is dropped from the
        // rows while E03's empty row stays.
        sql.addLazyFilter("Entity", code -> !"E02".equals(code));
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        assertEquals(Collections.singletonMap("E03", null), rs.asMap("|", Collections.singletonList("Entity")));

        // A cancelled builder makes queryData return null instead of a result set.
        sql.setCancel(true);
        assertNull(OlapServiceHelper.queryData(sql));
    }

    @Test
    void storageTypesFollowTheHierarchyAndAggregation() {
        OlapTestData.entityCube("C404", 404L);
        OlapServiceHelper.batchCreateDimensionSchemes("C404", "Account", "A", Collections.singletonList(OlapTestData.member("A1", 1, "", true)), 404L, "");
        // with no aggregation every member is stored, so the parent takes its own value
        OlapServiceHelper.batchCreateDimensionSchemes("C404", "Entity", "E", Arrays.asList(
                OlapTestData.member("E01", 1, "", false), OlapTestData.member("E02", 1, "E01", true), OlapTestData.member("E03", 5, "E01", true)),
                404L, BizModelAggoprtTypeEnum.NONE.getValue());
        OlapTestData.save("C404", ENTITY_ACCOUNT, MONEY, "E01", "A1", 1);
        OlapTestData.save("C404", ENTITY_ACCOUNT, MONEY, "E02", "A1", 40);
        OlapTestData.save("C404", ENTITY_ACCOUNT, MONEY, "E03", "A1", 2);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) OlapServiceHelper.queryData(entityQuery("A1", "E01"), "C404", 404L).get("E01")));

        // calling again after the model turns aggregation on makes the parent calculated; E03 (factor 5) does not add up
        OlapServiceHelper.batchCreateDimensionSchemes("C404", "Entity", "E", Arrays.asList(
                OlapTestData.member("E01", 1, "", false), OlapTestData.member("E02", 1, "E01", true), OlapTestData.member("E03", 5, "E01", true)),
                404L, BizModelAggoprtTypeEnum.TOTAL.getValue());
        // Under TOTAL, E01 reads 40 from E02 alone, not 40 plus E03's 2.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) OlapServiceHelper.queryData(entityQuery("A1", "E01"), "C404", 404L).get("E01")));

        // Setting E01 back to Stored makes it read its own cell of 1 again; that cell survived
        // while E01 was calculated.
        OlapServiceHelper.batchAlterMemberStorageType("C404", 404L, "Entity", Collections.singletonMap("E01", MemberStorageTypes.Stored));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) OlapServiceHelper.queryData(entityQuery("A1", "E01"), "C404", 404L).get("E01")));
    }

    @Test
    void droppingAMemberWithDataDropsItsCells() {
        OlapTestData.entityCube("C405", 405L);
        OlapServiceHelper.batchCreateDimensionSchemes("C405", "Account", "A", Collections.singletonList(OlapTestData.member("A1", 1, "", true)), 405L, "");
        OlapTestData.save("C405", ENTITY_ACCOUNT, MONEY, "E02", "A1", 9);
        OlapTestData.save("C405", ENTITY_ACCOUNT, MONEY, "E03", "A1", 4);
        // The forced drop matches e02 regardless of case and removes its cells. E03 is then the
        // only member left with data, and E01 becomes 0 minus 4, which is -4.
        OlapServiceHelper.batchDropDimensionMembersForce("C405", "Entity", Collections.singletonList("e02"), 405L);
        assertEquals(Collections.singletonList("E03"), new ArrayList<>(OlapServiceHelper.queryData(entityQuery("A1", "E02", "E03"), "C405", 405L).keySet()));
        assertEquals(0, new BigDecimal("-4").compareTo((BigDecimal) OlapServiceHelper.queryData(entityQuery("A1", "E01"), "C405", 405L).get("E01")));
    }

    @Test
    void olapRefusalsReachTheCallerWithTheServersReason() {
        OlapTestData.entityCube("C406", 406L);
        // Creating the same cube twice is refused, and the server's reason is carried in the
        // KDBizException message.
        KDBizException twice = assertThrows(KDBizException.class, () -> OlapTestData.entityCube("C406", 406L));
        assertTrue(twice.getMessage().contains("cube C406 already exists"), twice.getMessage());
        // An empty cube number gives IllegalArgumentException rather than a KDBizException.
        assertThrows(IllegalArgumentException.class, () -> OlapServiceHelper.dropCubeSchemes("", 406L));
        // C406 has no Account dimension, so the Account filter makes the server refuse the query.
        KDBizException query = assertThrows(KDBizException.class, () -> OlapServiceHelper.queryData(entityQuery("A1", "E01"), "C406", 406L));
        assertTrue(query.getMessage().contains("dimension Account not found"), query.getMessage());
        // For an unknown cube, this queryData overload returns an empty result rather than
        // throwing.
        assertTrue(OlapServiceHelper.queryData("NO_CUBE", new ArrayList<>(Collections.singletonList("E01")), "Entity", 406L).isEmpty());
    }

    @Test
    void sqlBuilderRefusesRepeatsAndIncompleteQueries() {
        SQLBuilder sql = new SQLBuilder("C407");
        // A builder with only a cube number fails its completeness check.
        assertThrows(MDQueryException.class, sql::checkSelf);
        // The repeated Entity throws, but the fields added before the repeat stay.
        assertThrows(MDQueryException.class, () -> sql.addSelectField("Entity", "Account", "Entity"));
        assertEquals(Arrays.asList("Entity", "Account"), Arrays.asList(sql.getSelectField()), "fields before the repeat stay");
        // A new builder already carries FMONEY as its measure without any call adding it.
        assertEquals(Collections.singletonList("FMONEY"), Arrays.asList(sql.getMeasures()));
        sql.addFilter("Entity", "E1");
        sql.addFilter("Entity", "E2");
        // replaceOrAddFilter swaps the values of the first Entity filter only; p2 holds a filter's
        // values.
        sql.replaceOrAddFilter("Entity", "E3");
        assertEquals("E3", sql.getFilters().get(0).p2[0]);
        assertEquals("E2", sql.getFilters().get(1).p2[0], "only the first filter of the dimension is replaced");
        // mergeOrAddFilter adds to the values of the existing Account filter instead of adding a
        // second filter, giving A1 and A2 in order.
        sql.mergeOrAddFilter("Account", new java.util.TreeSet<>(Collections.singleton("A1")));
        sql.mergeOrAddFilter("Account", new java.util.TreeSet<>(Collections.singleton("A2")));
        assertEquals(Arrays.asList("A1", "A2"), Arrays.asList(sql.getFilter("Account").p2));
        // With select fields, a measure and filters in place, checkSelf returns without throwing.
        sql.checkSelf();
    }
}
