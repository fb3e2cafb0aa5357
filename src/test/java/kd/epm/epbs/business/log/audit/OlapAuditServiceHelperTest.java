/*
 * Checks the OLAP audit helper against an embedded Elasticsearch server. enhanceCommandWithAudit
 * tags save commands with an event id, the month's data index and the server address, and creates
 * the month's summary index. search reads the summaries of every month in a range, joins each
 * change by eventId, and can filter by dimension member and operation type. setUp runs once. It
 * turns the audit switch on only for model 441, so model 442 stays off. Index names are built from
 * the model prefix, the lower-cased cube number and a UTC year-month suffix.
 */
package kd.epm.epbs.business.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.es.ElasticsearchServer;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.olap.OlapTestData;
import kd.epm.epbs.business.paramsetting.ParamTestData;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.util.OlapManagerHelper;

class OlapAuditServiceHelperTest {
    private static ElasticsearchServer es;

    @BeforeAll
    static void setUp() throws IOException {
        // Port 0 lets the server pick any free port.
        es = ElasticsearchServer.start(0);
        // The helper reads the audit port from this property, which tearDown clears so later tests
        // don't see it.
        System.setProperty("epbs.es.audit.port", String.valueOf(es.getPort()));
        OlapTestData.context();
        // The parameter defaults to opendatalog false. Only model 441 gets a stored value of true,
        // so 442 keeps the default.
        ParamTestData.define(ParamTestData.definition("EPM001", PsDataTypeEnum.JSON, "{\"opendatalog\":false}"));
        ParamTestData.storeValue("EPM001", 441L, "{\"opendatalog\":true}");
        OlapTestData.model(441L, "cm");
        OlapTestData.model(442L, "cm");
        ModelTestData.save("bos_user", "id", 42L, "number", "u42", "name", "tester");
        // Entity member E02 is named "Entity 02" under model 441, and search results show it as
        // "name(number)".
        ModelTestData.save("epbs_entitymembertree", "number", "E02", "name", "Entity 02", "model", OlapTestData.model(441L, "cm"));
    }

    @AfterAll
    static void tearDown() {
        es.stop();
        System.clearProperty("epbs.es.audit.port");
    }

    private static String month(Date date) {
        // The year-month in UTC matches the monthly suffix of the index names.
        return ESUtils.formatUTCDateFormat(date, "yyyy-MM");
    }

    /** What the OLAP server wrote to the data index for one cell changed at that time. */
    private static void dataDoc(String index, String eventId, Date created, String entity, int newValue) {
        // oldValue is always 1 and newValue is the given number, so each document is one cell
        // change.
        ElasticSearchService.getInstance().insertDoc(index, new JSONObject().fluentPut("eventId", eventId)
                .fluentPut("created", ESUtils.formatUTCDateFormat(created)).fluentPut("Entity", entity)
                .fluentPut("oldValue", 1).fluentPut("newValue", newValue).toJSONString());
    }

    private static AuditLogQueryParam query(Date start, Date end) {
        AuditLogQueryParam q = new AuditLogQueryParam(441L, "C441", start, end);
        // The Entity dimension is mapped to its member-tree entity, which search uses to turn
        // member numbers into names.
        q.setDimensionList(Collections.singletonList(new Dimension("Entity", "epbs_entitymembertree")));
        return q;
    }

    /** The summary is written in the background, so the search is repeated for a few seconds until it shows. */
    private static Page<AuditLogBill> search(AuditLogQueryParam q, int expected) throws InterruptedException {
        Page<AuditLogBill> page = OlapAuditServiceHelper.search(q, 1, 20);
        // Up to 50 retries 100 ms apart wait about five seconds. With expected 0, the first result
        // is returned at once.
        for (int i = 0; i < 50 && page.getRecords().size() < expected; i++) {
            Thread.sleep(100);
            page = OlapAuditServiceHelper.search(q, 1, 20);
        }
        return page;
    }

    @Test
    void auditedCommandsAreFoundByTheSearch() throws InterruptedException {
        OlapTestData.entityCube("C441", 441L);
        List<String> entity = Collections.singletonList("Entity");
        List<String> money = Collections.singletonList("FMONEY");
        // Storing 1 for E02 first means the audited save records old value 1 and new value 2.
        OlapTestData.save("C441", entity, money, "E02", 1);
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDims("Entity");
        save.addMeasures("FMONEY");
        save.addRow("E02", 2);
        OlapAuditServiceHelper.enhanceCommandWithAudit(441L, "C441", Collections.singletonList(save));

        Map<String, String> ext = save.getExtProperties();
        String now = month(new Date());
        // The data index is the prefix "cm" given to model 441 in setUp, the lower-cased cube
        // number, "-data." and the current month.
        assertEquals("cm-audit-c441-data." + now, ext.get("auditIndex"));
        assertEquals("localhost", ext.get("audit.ip"));
        assertEquals(String.valueOf(es.getPort()), ext.get("audit.port"));
        assertTrue(ElasticSearchService.getInstance().existsIndex("cm-audit-c441-summary." + now));
        // Running the tagged command makes the OLAP server write the change to the data index
        // named in the command.
        new OlapCommand(OlapManagerHelper.getOlapConnection("C441"), save).executeNonQuery();

        Page<AuditLogBill> page = search(query(DateUtils.addHours(new Date(), -1), DateUtils.addHours(new Date(), 1)), 1);
        assertEquals(1, page.getRecords().size());
        AuditLogBill bill = page.getRecords().get(0);
        assertEquals(ext.get("eventId"), bill.getEventId());
        assertEquals("tester", bill.getUserDy());
        assertEquals("1f40", bill.getTraceId());
        assertEquals("2", bill.getNewValue());
        assertEquals("1", bill.getOldValue());
        // Keys of the member map are lower-cased dimension names.
        assertEquals("Entity 02(E02)", bill.getDimMemberToDojMap().get("entity"));
    }

    @Test
    void withAuditOffNoIndexIsTouched() {
        SaveCommandInfo save = new SaveCommandInfo();
        OlapAuditServiceHelper.enhanceCommandWithAudit(442L, "C442", Collections.singletonList(save));
        // With audit off, the command gets no ext properties, and no summary index is created for
        // the month.
        assertNull(save.getExtProperties());
        assertFalse(ElasticSearchService.getInstance().existsIndex("cm-audit-c442-summary." + month(new Date())));
        // An empty command list throws even with audit off.
        assertThrows(IllegalArgumentException.class, () -> OlapAuditServiceHelper.enhanceCommandWithAudit(442L, "C442", new ArrayList<CommandInfo>()));
    }

    @Test
    void searchLooksInEveryMonthOfTheRangeAndFiltersByMember() throws InterruptedException {
        Date lastMonth = DateUtils.addMonths(new Date(), -1);
        String summary = "cm-audit-c441-summary." + month(lastMonth);
        // This summary for last month is written directly, in the shape the helper stores.
        ElasticSearchService.getInstance().insertDoc(summary, new JSONObject().fluentPut("eventId", "ev-old").fluentPut("cubeNumber", "C441")
                .fluentPut("userId", "42").fluentPut("traceId", "aa").fluentPut("operateType", "import")
                .fluentPut("operateTime", ESUtils.formatUTCDateFormat(lastMonth)).toJSONString());
        dataDoc("cm-audit-c441-data." + month(lastMonth), "ev-old", lastMonth, "E07", 7);

        List<AuditLogBill> old = search(query(DateUtils.addDays(lastMonth, -1), DateUtils.addDays(lastMonth, 1)), 1).getRecords();
        assertEquals(1, old.size());
        assertEquals("import", old.get(0).getOperateType());
        // E07 is not a member of the model, so only its number is shown.
        assertEquals("E07", old.get(0).getDimMemberToDojMap().get("entity"), "a member the model does not know shows its number");

        // The range runs from last month to now, so both months' indexes are searched, and the
        // member filter leaves only E07's change.
        AuditLogQueryParam both = query(DateUtils.addDays(lastMonth, -1), DateUtils.addHours(new Date(), 1));
        both.setDimMemberMap(Collections.singletonMap("Entity", Collections.singleton("E07")));
        assertEquals(1, search(both, 1).getRecords().size(), "the member filter keeps only E07's change");
        // "save," asks for operation type save, but the stored summary is an import.
        both.setTransactionTag("save,");
        assertTrue(search(both, 0).getRecords().isEmpty(), "no summary of that operation type");
    }

    @Test
    void aLaterPageHoldsOnePageOfChanges() {
        Date earlier = DateUtils.addMonths(new Date(), -2);
        ElasticSearchService.getInstance().insertDoc("cm-audit-c441-summary." + month(earlier), new JSONObject().fluentPut("eventId", "ev-many")
                .fluentPut("cubeNumber", "C441").fluentPut("userId", "42").fluentPut("operateType", "import")
                .fluentPut("operateTime", ESUtils.formatUTCDateFormat(earlier)).toJSONString());
        for (int i = 0; i < 6; i++) {
            dataDoc("cm-audit-c441-data." + month(earlier), "ev-many", earlier, "E08", i);
        }
        AuditLogQueryParam q = query(DateUtils.addDays(earlier, -1), DateUtils.addDays(earlier, 1));
        q.setDimMemberMap(Collections.singletonMap("Entity", Collections.singleton("E08")));

        // Six changes at two per page put changes 3 and 4 on page 2, so the page holds two
        // records.
        assertEquals(2, OlapAuditServiceHelper.search(q, 2, 2).getRecords().size());
    }
}
