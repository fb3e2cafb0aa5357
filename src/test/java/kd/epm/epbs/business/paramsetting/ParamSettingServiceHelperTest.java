package kd.epm.epbs.business.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

/**
 * Checks how the parameter helper reads and writes values. A model's stored value wins over the
 * definition's default, and an unknown code reads as false. Each data type is converted from its
 * stored text, and JSON defaults are merged only for the common form. Save inserts a value row on
 * its first call and updates it on the second, writing one log per save. Model 5 and user 42 come
 * from ParamTestData.setUp.
 */
class ParamSettingServiceHelperTest {

    @BeforeAll
    static void setUp() {
        ParamTestData.setUp();
    }

    @Test
    void isolatedValueIsReadForItsModelAndDefaultElsewhere() {
        ParamTestData.define(ParamTestData.definition("EPM003", PsDataTypeEnum.BOOL, "0"));
        // Only model 5 gets a value row, so model 6 falls back to the default 0.
        ParamTestData.storeValue("EPM003", 5L, "1");
        assertTrue(ParamSettingServiceHelper.getBoolean(5L, "EPM003"));
        assertFalse(ParamSettingServiceHelper.getBoolean(6L, "EPM003"));
        // An undefined code reads as false instead of throwing.
        assertFalse(ParamSettingServiceHelper.getBoolean(5L, "NO_SUCH_PARAM"));
    }

    @Test
    void commonFormJsonKeepsStoredKeysAndAddsDefaults() {
        ParamSettingModel json = ParamTestData.definition("EPM_JSON", PsDataTypeEnum.JSON, "{\"a\":1,\"b\":2}");
        // The common form type makes getJSON put the definition's default keys under the stored
        // ones.
        json.setFormType(PsFormTypeEnum.COMMON.getIndex());
        ParamTestData.define(json);
        // The stored {a:5} overrides a, while b=2 comes from the default {a:1,b:2}.
        ParamTestData.storeValue("EPM_JSON", 5L, "{\"a\":5}");
        JSONObject value = ParamSettingServiceHelper.getJSON(5L, "EPM_JSON");
        assertEquals(5, value.getIntValue("a"));
        assertEquals(2, value.getIntValue("b"));
        assertEquals(Integer.valueOf(2), ParamSettingServiceHelper.getJsonChildKey(5L, "EPM_JSON", "b"));
        // A child key present in neither the stored value nor the default reads as false.
        assertFalse(ParamSettingServiceHelper.getBooleanWithChild(5L, "EPM_JSON", "c"));

        ParamSettingModel plain = ParamTestData.definition("EPM_JSON_DEF", PsDataTypeEnum.JSON, "{\"a\":1,\"b\":2}");
        ParamTestData.define(plain);
        ParamTestData.storeValue("EPM_JSON_DEF", 5L, "{\"a\":5}");
        assertNull(ParamSettingServiceHelper.getJSON(5L, "EPM_JSON_DEF").get("b"), "only the common form merges defaults");
    }

    @Test
    void eachTypeIsConvertedFromItsStoredText() {
        ParamTestData.define(ParamTestData.definition("EPM_INT", PsDataTypeEnum.INT, "12"));
        ParamTestData.define(ParamTestData.definition("EPM_DEC", PsDataTypeEnum.DECIMAL, "12.50"));
        ParamTestData.define(ParamTestData.definition("EPM_TEXT", PsDataTypeEnum.TEXT, "abc"));
        // Dates are stored as epoch milliseconds; 86400000 is one day after the epoch.
        ParamTestData.define(ParamTestData.definition("EPM_DATE", PsDataTypeEnum.DATE, "86400000"));
        // Integer parameters come back as Long, not Integer.
        assertEquals(Long.valueOf(12), ParamSettingServiceHelper.getInt(5L, "EPM_INT"));
        assertEquals(new BigDecimal("12.50"), ParamSettingServiceHelper.getDecimal(5L, "EPM_DEC"));
        assertEquals("abc", ParamSettingServiceHelper.getString(5L, "EPM_TEXT"));
        assertEquals(new Date(86400000L), ParamSettingServiceHelper.getDate(5L, "EPM_DATE"));
    }

    @Test
    void saveInsertsTheValueRowThenUpdatesItAndWritesTheLog() {
        ParamTestData.define(ParamTestData.definition("EPM_SAVE", PsDataTypeEnum.BOOL, "0"));
        // The definition id and the current log count are taken first, so the later checks can
        // find the value row and count only the new logs.
        long id = ParamTestData.idOf("EPM_SAVE");
        int logs = LogServiceHelper.getLogs().size();

        // The function receives the current value, here the default false, and its result is
        // stored; the second call flips it back to false.
        ParamSettingServiceHelper.save(5L, "EPM_SAVE", old -> !(Boolean) old);
        assertTrue(ParamSettingServiceHelper.getBoolean(5L, "EPM_SAVE"));
        ParamSettingServiceHelper.save(5L, "EPM_SAVE", old -> !(Boolean) old);
        assertFalse(ParamSettingServiceHelper.getBoolean(5L, "EPM_SAVE"));

        // The raw table is read to show that there is one row for this definition and model,
        // written by user 42 from setUp.
        try (DataSet rows = DB.queryDataSet("test", AppDBRouteEnum.EPBS.getDbRoute(),
                "select fparams, fmodifierid from t_epbs_param_set where fid = ? and fmodelid = 5", new Object[] {id})) {
            assertTrue(rows.hasNext());
            assertEquals(Long.valueOf(42), rows.next().getLong("fmodifierid"));
            assertFalse(rows.hasNext(), "the second save updates the row the first inserted");
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "epbs_preset_param");
        // Loaded through the definition, the first entry row's params reads 0, which matches the
        // value after the second flip.
        assertEquals("0", stored.getDynamicObjectCollection("entryentity").get(0).getString("params"));

        // Each save writes one log entry, and the second one names both the code and the model's
        // show number SHOW05.
        assertEquals(logs + 2, LogServiceHelper.getLogs().size());
        AppLogInfo log = LogServiceHelper.getLogs().get(logs + 1);
        assertTrue(log.getOpDescription().contains("EPM_SAVE") && log.getOpDescription().contains("SHOW05"), log.getOpDescription());
    }

    @Test
    void saveOfAnUnknownNumberIsRefused() {
        // Saving a code that has no definition throws a business error.
        KDBizException e = assertThrows(KDBizException.class, () -> ParamSettingServiceHelper.save(5L, "NO_SUCH", v -> v));
        assertEquals("找不到可用的记录。", e.getMessage());
    }
}
