package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The platform's part for the data-model tests: the request context, data links, and model definitions. */
public final class MainModelTestData {
    private MainModelTestData() {
    }

    /** Sets the context and makes sure the app's own data link (database type "self", state "S") exists. */
    public static void setUp() {
        RequestContext context = new RequestContext();
        context.setCurrUserId(42L);
        RequestContext.set(context);
        link("EPM_SELF", "self", "S");
    }

    /** Stores a data link unless one with the number exists. */
    public static void link(String number, String databaseType, String state) {
        if (QueryServiceHelper.exists("isc_database_link", new QFilter("number", "=", number).toArray())) {
            return;
        }
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        link.set("number", number);
        link.set("name", "link " + number);
        link.set("database_type", databaseType);
        link.set("source_app", "epm");
        link.set("state", state);
        SaveServiceHelper.save(new DynamicObject[] {link});
    }

    /** The definition of a table model: its fields are given as {field, datatype, datalen, isprimary, idxname}. */
    public static Map<String, Object> model(String number, String table, Object[]... fields) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        params.put("name", "model " + number);
        params.put("table", table);
        params.put("type", "DataModel.Table");
        List<Map<String, Object>> details = new ArrayList<>();
        for (Object[] f : fields) {
            details.add(field((String) f[0], (String) f[1], (Integer) f[2], (String) f[3], (String) f[4]));
        }
        params.put("details", details);
        return params;
    }

    public static Map<String, Object> field(String field, String datatype, Integer datalen, String isprimary, String idxname) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("field", field);
        detail.put("content", "name of " + field);
        detail.put("datatype", datatype);
        detail.put("datalen", datalen);
        detail.put("isprimary", isprimary);
        detail.put("idxname", idxname);
        return detail;
    }

    /** A saved model of the number with key fid, text fnumber and fname, amount famount, and its table. */
    public static long tableModel(String number) {
        long id = MainModelCreateServiceHelper.saveModel(model(number, number.toLowerCase(),
                new Object[] {"fid", "LONG", null, "Y", null},
                new Object[] {"fnumber", "VARCHAR", 50, "N", null},
                new Object[] {"fname", "VARCHAR", 100, "N", null},
                new Object[] {"famount", "DECIMAL", null, "N", null})).getLong("id");
        MainModelCreateServiceHelper.createTable(id, null, null);
        return id;
    }

    /** The table's column names, lower case, in table order. */
    public static List<String> columns(String table) {
        return DB.getColumnNames(null, table);
    }
}
