package kd.epm.epdm.business.importscheme;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.EtlTestData;
import kd.epm.epdm.business.etl.helper.MainModelTestData;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;

/** The platform's part for the import tests: a model table, an import scheme with its file, the log. */
final class ImportTestData {
    private ImportTestData() {
    }

    /** A model whose number is its table: fid key, fnumber text(20), fname text(50), famount decimal. */
    static long model(String table) {
        return model(table, "BIGINT");
    }

    /** The same model with a key column of the given SQL type. */
    static long model(String table, String keyType) {
        DB.execute(null, "CREATE TABLE " + table + " (fid " + keyType + " PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(50),"
                + " famount DECIMAL(18,2))");
        return EtlTestData.model(0L, table, "[{\"field\":\"fid\",\"data_type\":\"" + keyType + "\"},{\"field\":\"fnumber\",\"data_type\":\"VARCHAR\"},"
                + "{\"field\":\"fname\",\"data_type\":\"VARCHAR\"},{\"field\":\"famount\",\"data_type\":\"DECIMAL\"}]");
    }

    /** Mapping rows are {field, column, fixed value, default value, "K" for a candidate key}. */
    static long scheme(long model, String sheet, int startRow, String type, String path, String[]... mappings) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        file.set("name", path);
        file.set("type", type);
        file.set("url", path);
        SaveServiceHelper.save(new DynamicObject[] {file});
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("epdm_importscheme");
        scheme.set("sheet", sheet);
        scheme.set("startrow", startRow);
        scheme.set("datamodel", model);
        scheme.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
        for (String[] m : mappings) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldname", m[0]);
            row.set("colname", m[1]);
            row.set("value", m[2]);
            row.set("defaultvalue", m[3]);
            row.set("iscandidatekey", "K".equals(m[4]));
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme.getLong("id");
    }

    /** The import log once the import has finished. */
    static DynamicObject finished(long logId) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "epdm_importlog");
            if (!EPDMImportLogConstant.ProcessEnum.RUNNING.getNumber().equals(log.getString("process"))) {
                return log;
            }
            Thread.sleep(100);
        }
        fail("import " + logId + " did not finish");
        return null;
    }

    /** fnumber, fname and famount of the table's rows, in key order. */
    static List<String> rows(String table) {
        return MainModelTestData.rows(table, "fnumber, fname, famount");
    }
}
