/*
 * Checks the OLAP operation-log helper against cube C411 of model 411. Saves tagged with trace ids
 * build the history of one Entity cell, which is read one page at a time, newest first, by passing
 * each result's next token back in. A transaction id taken from that history fetches the saved
 * command text. Failures come back as the result's error text rather than as exceptions, and
 * queryTraceError turns that text into tip notifications on a view.
 */
package kd.epm.epbs.business.log.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.olap.OlapTestData;
import kd.epm.epbs.common.util.OlapManagerHelper;

class OlapOpLogHelperTest {

    @BeforeAll
    static void setUp() {
        // The request context must exist before the cube is created; every save and query below
        // goes to this cube.
        OlapTestData.context();
        OlapTestData.entityCube("C411", 411L);
    }

    /**
     * Each call is its own command with one Entity/FMONEY cell, and it carries the trace id in the
     * extension properties so the history can report which save wrote which value.
     */
    private static void save(String member, int value, String traceId) {
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDims("Entity");
        save.addMeasures("FMONEY");
        save.addRow(member, value);
        save.setExtProperties(new HashMap<>(Collections.singletonMap("traceId", traceId)));
        new OlapCommand(OlapManagerHelper.getOlapConnection("C411"), save).executeNonQuery();
    }

    @Test
    void cellHistoryIsPagedNewestFirstWithItsCommands() {
        // E02 is saved twice, under 7001 and then 7003, and E03 once under 7002, so E02's history
        // has exactly two entries and 7002 must never appear in it.
        save("E02", 1, "7001");
        save("E03", 5, "7002");
        save("E02", 2, "7003");
        Map<String, String> cell = Collections.singletonMap("Entity", "E02");

        // Page size 1 with no token returns only the newest E02 change: trace 7003 with value 2.
        OlapTraceResult first = OlapOpLogHelper.queryTransactionTraceInfo(411L, "C411", cell, null, 1, null);
        assertNull(first.getError());
        assertEquals(1, first.getInfoList().size());
        TransactionTraceInfo latest = first.getInfoList().get(0);
        assertEquals(Long.valueOf(7003L), latest.getTraceId());
        assertEquals("2", latest.getValue());

        // Handing back the first page's token gives the next older change, 7001. E03's 7002 is
        // skipped because the cell map names E02 only.
        OlapTraceResult second = OlapOpLogHelper.queryTransactionTraceInfo(411L, "C411", cell, null, 1, first.getNextToken());
        assertEquals(Long.valueOf(7001L), second.getInfoList().get(0).getTraceId());
        assertNull(second.getNextToken(), "the last page hands back no token");

        // The command text contains the saved row as "[E02, 2]". An unknown transaction id gives
        // an empty string, not null.
        String command = OlapOpLogHelper.queryTransactionCommandInfo("C411", String.valueOf(latest.getTransactionId()));
        assertTrue(command.contains("[E02, 2]"), command);
        assertEquals("", OlapOpLogHelper.queryTransactionCommandInfo("C411", "99999"));
    }

    @Test
    void failuresComeBackAsTheResultsErrorAndAreShownAsTips() {
        // An unknown cube leaves the info list null and puts the cube-not-found text in the error.
        OlapTraceResult missing = OlapOpLogHelper.queryTransactionTraceInfo(411L, "NO_CUBE", Collections.singletonMap("Entity", "E02"), null, 10, null);
        assertNull(missing.getInfoList());
        assertTrue(missing.getError().contains("cube NO_CUBE not found"), missing.getError());

        List<String> tips = new ArrayList<>();
        // This view stub records each tip instead of showing it. The model is never needed here,
        // so it returns null.
        IFormView view = new IFormView() {
            @Override
            public IDataModel getModel() {
                return null;
            }

            @Override
            public void showTipNotification(String tip) {
                tips.add(tip);
            }
        };
        // A result with an error returns true and raises a tip. A function-not-found error raises
        // an upgrade prompt instead of its own text, and a result with no error returns false and
        // raises nothing.
        assertTrue(OlapOpLogHelper.queryTraceError(missing, view));
        OlapTraceResult oldServer = new OlapTraceResult();
        oldServer.setError("IllegalStateException: FuntionManager_200: function queryTransactionTraceInfo not found");
        assertTrue(OlapOpLogHelper.queryTraceError(oldServer, view));
        assertFalse(OlapOpLogHelper.queryTraceError(new OlapTraceResult(), view));
        // There are exactly two tips in call order: the raw cube error, then the upgrade prompt.
        assertEquals(Arrays.asList(missing.getError(), "请升级多维库到8.8.4以上，才支持追溯功能。"), tips);
    }
}
