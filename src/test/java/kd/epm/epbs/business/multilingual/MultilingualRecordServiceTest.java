/*
 * Writes epbs_multilingual_record rows through MultilingualRecordService, where a record is
 * identified by its number together with the service's source type. save inserts a new record, or
 * updates the one with the same number and source type while keeping its id. genKsql makes a
 * four-statement script for a number: delete the language rows, delete the record, insert it
 * again, and insert its language row in the current language. Running that script after a delete
 * brings the record back with its original id and source type.
 */
package kd.epm.epbs.business.multilingual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class MultilingualRecordServiceTest {

    /**
     * Loads every record with the number, whatever its source type, so the count shows whether a
     * save created a record or updated one.
     */
    private static DynamicObject[] records(String number) {
        return BusinessDataServiceHelper.load("epbs_multilingual_record", "id,number,name,sourcetype",
                new QFilter("number", "=", number).toArray());
    }

    private static LocaleString text(String zh, String en) {
        // Two locales are filled so tests can tell which language a later read or script picked.
        LocaleString text = new LocaleString();
        text.put("zh_CN", zh);
        text.put("en_US", en);
        return text;
    }

    @Test
    void saveCreatesTheRecordThenUpdatesItPerSourceType() {
        new MultilingualRecordService("ml_src").addRecord("ML_SAVE", text("你好", "Hello")).save();
        DynamicObject[] saved = records("ML_SAVE");
        assertEquals(1, saved.length);
        assertEquals("Hello", saved[0].getLocaleString("name").get("en_US"));

        // Saving the same number under ml_src again updates the record; under ml_other it adds a
        // second one.
        new MultilingualRecordService("ml_src").addRecord("ML_SAVE", text("再见", "Bye")).save();
        new MultilingualRecordService("ml_other").addRecord("ML_SAVE", text("别处", "Elsewhere")).save();
        DynamicObject[] after = records("ML_SAVE");
        assertEquals(2, after.length, "the same number under another source type is another record");
        DynamicObject updated = Arrays.stream(after).filter(r -> "ml_src".equals(r.getString("sourcetype"))).findFirst().get();
        // The updated record still has the key from the first save.
        assertEquals(saved[0].getPkValue(), updated.getPkValue());
        assertEquals("Bye", updated.getLocaleString("name").get("en_US"));
    }

    @Test
    void ksqlDeletesTheRecordThenInsertsItInTheCurrentLanguage() {
        new MultilingualRecordService("ml_src").addRecord("ML_KSQL", text("你好", "Hello")).save();
        long id = (Long) records("ML_KSQL")[0].getPkValue();
        String ksql = new MultilingualRecordService("ml_src").genKsql("ML_KSQL");

        List<String> lines = Arrays.stream(ksql.split(System.lineSeparator())).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        assertEquals(4, lines.size(), ksql);
        // Language rows are removed first, found through a subquery on the main table, since that
        // subquery can no longer match once the main row is gone.
        assertEquals("DELETE FROM t_epbs_multilingual_record_l WHERE FID IN(SELECT FID FROM t_epbs_multilingual_record "
                + "WHERE FNUMBER IN ('ML_KSQL') AND FSOURCETYPE='ml_src');", lines.get(0));
        assertEquals("DELETE FROM t_epbs_multilingual_record WHERE FNUMBER IN ('ML_KSQL') AND FSOURCETYPE='ml_src';", lines.get(1));
        // The INSERT reuses the saved id, so the restored record keeps its original key.
        assertTrue(lines.get(2).startsWith("INSERT INTO t_epbs_multilingual_record (fid,fnumber,fname,fsourcetype) VALUES (" + id), lines.get(2));
        assertTrue(lines.get(3).startsWith("INSERT INTO t_epbs_multilingual_record_l (FID,FPKID,FLOCALEID,fname)"), lines.get(3));
        // Only zh_CN, the current language, is scripted; the English name does not appear.
        assertTrue(lines.get(3).contains("'zh_CN', '你好'"), lines.get(3));

        // the script brings the record back
        DeleteServiceHelper.delete("epbs_multilingual_record", new QFilter("id", "=", id).toArray());
        assertEquals(0, records("ML_KSQL").length);
        // Each statement runs separately on the epbs route.
        lines.forEach(sql -> DB.execute(DBRoute.of("epbs"), sql));
        DynamicObject restored = records("ML_KSQL")[0];
        assertEquals("ml_src", restored.getString("sourcetype"));
        assertEquals("你好", restored.getLocaleString("name").get("zh_CN"));
    }
}
