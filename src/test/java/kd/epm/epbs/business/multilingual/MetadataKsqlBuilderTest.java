/*
 * Saves an epbs_preset_param with a name in two languages, a description, a multi-select tree-node
 * reference and one entry row. MetadataKsqlBuilder then scripts it back out as SQL lines. The
 * default script deletes and re-inserts the main row, writes one language row in the current
 * language, and covers the reference table and the entry table; running it after a delete restores
 * the saved data. setFields trims columns and tables, setLanguage picks the language row, and
 * enableOnlyInsert drops the DELETE lines. A filter that matches nothing gives a script that
 * genKsqlDownloadUrl refuses.
 */
package kd.epm.epbs.business.multilingual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

/** On epbs_preset_param: a multilingual name and description, a multi-select reference and an entry. */
class MetadataKsqlBuilderTest {

    /** Stores a parameter named in two languages, under a tree node, with one entry row; returns its id. */
    private static Object saveParam(String number) {
        // The node is saved before the parameter so its id can go into nodeids.
        long node = ModelTestData.save("epbs_paramsettree", "number", number + "_NODE");

        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("epbs_preset_param");
        param.set("number", number);
        LocaleString name = new LocaleString();
        name.put("zh_CN", "导出");
        name.put("en_US", "Export");
        param.set("name", name);
        // The description is built from one string; the zh_CN language row later carries it.
        param.set("desc", new LocaleString("说明"));
        // Each multi-select reference is a row of nodeids whose fbasedataid holds the referenced
        // node id.
        param.getDynamicObjectCollection("nodeids").addNew().set("fbasedataid", node);
        DynamicObject row = param.getDynamicObjectCollection("entryentity").addNew();
        row.set("model", 5L);
        row.set("params", "1");
        SaveServiceHelper.save(new DynamicObject[] {param});
        // The key is read after the save, and the scripts are expected to reuse it.
        return param.getPkValue();
    }

    private static MetadataKsqlBuilder builder(String number) {
        // Every builder in this class is scoped to a single parameter number through this filter.
        return new MetadataKsqlBuilder("epbs_preset_param").setFilter(new QFilter("number", "=", number).toArray());
    }

    private static List<String> lines(String ksql) {
        // Statements are split on the platform line separator, and blank lines are dropped so that
        // counts see statements only.
        return Arrays.stream(ksql.split(System.lineSeparator())).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static List<String> starting(List<String> lines, String prefix) {
        return lines.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void ksqlCoversTheRowItsLanguageRowsReferencesAndEntryAndRestoresThem() {
        Object paramId = saveParam("KSQL_P1");
        List<String> lines = lines(builder("KSQL_P1").genKsql());
        // The script has eight statements in all; the failure message prints them when the count
        // differs.
        assertEquals(8, lines.size(), String.join("\n", lines));
        assertEquals("DELETE FROM t_epbs_preset_param WHERE fid=" + paramId + ";", lines.get(0));
        assertEquals(1, starting(lines, "INSERT INTO t_epbs_preset_param (fid,fnumber,fname,fdesc,").size());
        List<String> lang = starting(lines, "INSERT INTO t_epbs_preset_param_l (FID,FPKID,FLOCALEID,fname,fdesc)");
        // Only one language row is written, even though the name holds two languages.
        assertEquals(1, lang.size(), "only the current language");
        assertTrue(lang.get(0).contains("'zh_CN', '导出', '说明'"), lang.get(0));
        assertEquals(1, starting(lines, "INSERT INTO t_epbs_preset_param_node (FID,FBASEDATAID,FPKID)").size());
        // Entry rows are deleted by the parent fid together with their own entry ids.
        assertEquals(1, starting(lines, "DELETE FROM t_epbs_param_set WHERE fid=" + paramId + " and fentryid in(").size());

        DeleteServiceHelper.delete("epbs_preset_param", new QFilter("id", "=", paramId).toArray());
        // Each statement runs on its own on the epbs route. The reload below then proves the main
        // row, the language row, the reference and the entry all came back.
        lines.forEach(sql -> DB.execute(DBRoute.of("epbs"), sql));
        DynamicObject restored = BusinessDataServiceHelper.loadSingle(paramId, "epbs_preset_param");
        assertEquals("导出", restored.getLocaleString("name").get("zh_CN"));
        assertEquals("KSQL_P1_NODE", restored.getDynamicObjectCollection("nodeids").get(0).getDynamicObject("fbasedataid").getString("number"));
        assertEquals("1", restored.getDynamicObjectCollection("entryentity").get(0).getString("params"));
    }

    @Test
    void fieldsLanguageAndInsertOnlyShapeTheScript() {
        saveParam("KSQL_P2");
        // A dotted field such as entryentity.params picks an entry column; nodeids brings in the
        // reference table.
        MetadataKsqlBuilder builder = builder("KSQL_P2").setFields("id,number,name,entryentity.params,nodeids").enableOnlyInsert();
        builder.setLanguage("en_US");
        List<String> lines = lines(builder.genKsql());
        assertTrue(starting(lines, "DELETE").isEmpty());
        assertEquals(1, starting(lines, "INSERT INTO t_epbs_preset_param (fid,fnumber,fname) VALUES").size());
        List<String> lang = starting(lines, "INSERT INTO t_epbs_preset_param_l (FID,FPKID,FLOCALEID,fname) VALUES");
        // With en_US chosen, the language row carries the English name, Export, instead of the
        // Chinese one.
        assertTrue(lang.size() == 1 && lang.get(0).contains("'en_US', 'Export'"), String.join("\n", lines));
        assertEquals(1, starting(lines, "INSERT INTO t_epbs_param_set (fparams,fid) VALUES").size());
        assertEquals(1, starting(lines, "INSERT INTO t_epbs_preset_param_node (FID,FBASEDATAID,FPKID) VALUES").size());
        // Four statements: one INSERT for each of the four tables, and nothing else.
        assertEquals(4, lines.size(), String.join("\n", lines));

        // Naming the entry with no entry.field after it leaves the entry table out of the script.
        MetadataKsqlBuilder noEntryFields = builder("KSQL_P2").setFields("id,entryentity");
        assertFalse(noEntryFields.genKsql().contains("t_epbs_param_set"), "an entry without listed fields is left out");
    }

    @Test
    void emptyScriptIsRefusedForDownload() {
        // No parameter has number KSQL_NONE, so the script is empty and the download throws
        // KDBizException.
        KDBizException e = assertThrows(KDBizException.class, builder("KSQL_NONE")::genKsqlDownloadUrl);
        assertEquals("导出失败,请检查数据", e.getMessage());
    }
}
