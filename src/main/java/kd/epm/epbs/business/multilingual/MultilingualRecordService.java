/*
 * Keeps a number-to-localized-name map for one source type, writes it into
 * epbs_multilingual_record, and exports records as KSQL. save loads the records that already exist
 * for those numbers and renames them, then creates the rest. genKsql writes explicit DELETE
 * statements for the main and _l tables. It then appends insert-only KSQL from a builder that is
 * created lazily and reused.
 */
package kd.epm.epbs.business.multilingual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MultilingualRecordService {
    private String sourceType;
    /**
     * Keyed by number, so a later addRecord with the same number replaces the name; null names are
     * ignored.
     */
    Map<String, ILocaleString> records = new HashMap<>(10);
    private MetadataKsqlBuilder ksqlBuilder;

    public MultilingualRecordService(String sourceType) {
        this.sourceType = sourceType;
    }

    public MultilingualRecordService addRecord(String number, ILocaleString name) {
        if (name != null) {
            records.put(number, name);
        }
        return this;
    }

    private QFilter[] queryQf(String... numbers) {
        return new QFilter("number", "in", numbers).and("sourcetype", "=", sourceType).toArray();
    }

    public MultilingualRecordService save() {
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_multilingual_record", "id,name,number,sourcetype", queryQf(records.keySet().toArray(new String[0])));
        // A copy, so that numbers already stored can be removed and only new ones remain, while
        // records itself stays intact.
        HashMap<String, ILocaleString> bakMap = new HashMap<>(records);
        for (DynamicObject dy : dys) {
            ILocaleString name = bakMap.remove(dy.getString("number"));
            if (name != null) {
                dy.set("name", name);
            }
        }
        List<DynamicObject> list = new ArrayList<>(16);
        bakMap.forEach((number, name) -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_multilingual_record");
            dy.set("number", number);
            dy.set("name", name);
            dy.set("sourcetype", sourceType);
            list.add(dy);
        });
        // New records are saved first, then the updated existing ones.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dys);
        return this;
    }

    /**
     * Snapshots the numbers and clears the map, so a save after this call writes nothing.
     */
    public String genKsql() {
        String[] array = records.keySet().toArray(new String[0]);
        records.clear();
        return genKsql(array);
    }

    /**
     * 根据number导出ksql
     *
     * @param numbers
     */
    public String genKsql(String... numbers) {
        // Null or no numbers give an empty string, and no builder or statements are made.
        if (null == numbers || numbers.length == 0) {
            return "";
        }
        if (ksqlBuilder == null) {
            // 只生成insert语句ksql
            ksqlBuilder = new MetadataKsqlBuilder("epbs_multilingual_record").enableOnlyInsert();
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_multilingual_record");
        StringBuilder sb = new StringBuilder();
        String tablename = dataEntityType.getAlias();
        // For example, numbers a and b give ('a','b').
        StringJoiner sj = new StringJoiner("','", "('", "')");
        for (String number : numbers) {
            sj.add(number);
        }
        String where = sj.toString();
        // The _l rows are deleted first because they are found through a subquery on the main
        // table, which would match nothing once the main rows are gone.
        sb.append(String.format("DELETE FROM %s_l WHERE FID IN(SELECT FID FROM %s WHERE FNUMBER IN %s AND FSOURCETYPE='%s');", tablename, tablename, where, sourceType)).append(System.lineSeparator());
        sb.append(String.format("DELETE FROM %s WHERE FNUMBER IN %s AND FSOURCETYPE='%s';", tablename, where, sourceType)).append(System.lineSeparator());

        // Each call replaces the shared builder's filter. Since setFields is never called, all
        // record properties are exported.
        return sb.append(System.lineSeparator()).append(ksqlBuilder.setFilter(queryQf(numbers)).genKsql()).toString();
    }

    /**
     * When several records share a number, the first one loaded wins.
     */
    public Map<String, ILocaleString> queryLocale(QFilter qf) {
        return Arrays.stream(BusinessDataServiceHelper.load("epbs_multilingual_record", "number,name", qf.toArray()))
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLocaleString("name"), (a, b) -> a));
    }
}
