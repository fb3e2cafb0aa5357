/*
 * Checks RdQueryService.queryData against relation model 8301. setUp runs once and registers three
 * plain relations, Amount, Remark and Code; Code is made with true as the last argument, and the
 * second test treats it as must-input. setUp then saves the four SAVED rows through RdSaveService.
 * Each test builds an RdQueryComInfo with filters and optional report mode. The query helpers
 * select Amount and Remark and turn each result row into "id|Amount|Remark", so expected lists are
 * plain strings built by saved(i, ...).
 */
package kd.epm.epbs.business.relation;

import static kd.epm.epbs.business.relation.RelationTestData.PLAIN;
import static kd.epm.epbs.business.relation.RelationTestData.relation;
import static kd.epm.epbs.business.relation.RelationTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

class RdQueryServiceTest {
    /**
     * Row index 2 has null Remark and Code: it is the empty-cell row the report test finds by
     * Remark but not by Code. The 1.5 amount checks that decimals survive.
     */
    private static final List<RdRow> SAVED = Arrays.asList(row("Amount", 1.5, "Remark", "a", "Code", "k1"),
            row("Amount", 2, "Remark", "b", "Code", "k2"), row("Amount", 3, "Remark", null, "Code", null),
            row("Amount", 4, "Remark", "c", "Code", "k4"));

    @BeforeAll
    static void setUp() {
        RelationTestData.setUp();
        long bizModel = RelationTestData.relationModel(8301L);
        relation(bizModel, "Amount", PLAIN, "2", false);
        relation(bizModel, "Remark", PLAIN, "1", false);
        relation(bizModel, "Code", PLAIN, "1", true);
        RelationTestData.table(bizModel, 8301L);
        RdSaveComInfo info = new RdSaveComInfo(8301L, bizModel);
        info.setRdRows(SAVED);
        new RdSaveService().saveDataMult(info);
    }

    /** The rows found, each as "id|Amount|Remark". */
    private static List<String> query(RdQueryComInfo query) {
        // Start 0 with page size 0; the tests expect every matching row back from this call.
        return query(query, 0, 0);
    }

    private static List<String> query(RdQueryComInfo query, int startIndex, int pageSize) {
        query.setSelects(Arrays.asList("Amount", "Remark"));
        RdResultSet result = new RdQueryService().queryData(query, startIndex, pageSize);
        List<String> rows = new ArrayList<>();
        // stripTrailingZeros and toPlainString make a stored 2 read as "2" and 1.5 as "1.5",
        // whatever scale the column holds.
        result.iteratorRows(r -> rows.add(r.getPkId() + "|" + r.getBigDecimal("Amount").stripTrailingZeros().toPlainString()
                + "|" + r.getString("Remark")));
        return rows;
    }

    /**
     * Uses the pk ids the SAVED rows carry after setUp's save, so expectations need no hard-coded
     * ids.
     */
    private static String saved(int i, String values) {
        return SAVED.get(i).getPkId() + "|" + values;
    }

    @Test
    void filteredRowsComeBackAsRowsInKeyOrder() {
        RdQueryComInfo query = new RdQueryComInfo(8301L, "RM8301");
        // The values come in as c then a, yet the expected order is rows 0 then 3, so the results
        // follow key order and not filter order.
        query.addFilter("Remark", "c", "a");
        query.addFilter("Code", new Object[0]);
        assertEquals(Arrays.asList(saved(0, "1.5|a"), saved(3, "4|c")), query(query), "a filter without values filters nothing");
        RdQueryComInfo page = new RdQueryComInfo(8301L, "RM8301");
        page.addFilter("Remark", "a", "b", "c");
        // Remark a, b, c matches rows 0, 1 and 3; starting at index 2 with page size 2 leaves only
        // row 3.
        assertEquals(Arrays.asList(saved(3, "4|c")), query(page, 2, 2), "the page from the third row");
    }

    @Test
    void aReportAlsoFindsEmptyCellsButNotOfMustInputRelations() {
        RdQueryComInfo optional = new RdQueryComInfo(8301L, "RM8301");
        // In report mode a Remark filter of b returns row 1 and also row 2, whose Remark is null.
        optional.setReport(true);
        optional.addFilter("Remark", "b");
        assertEquals(Arrays.asList(saved(1, "2|b"), saved(2, "3|")), query(optional));

        RdQueryComInfo mustInput = new RdQueryComInfo(8301L, "RM8301");
        mustInput.setReport(true);
        // Code k2 in report mode returns only row 1; row 2's null Code does not match, because
        // Code is must-input.
        mustInput.addFilter("Code", "k2");
        assertEquals(Arrays.asList(saved(1, "2|b")), query(mustInput));
    }
}
