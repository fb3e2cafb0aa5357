package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;

/**
 * Shared query helpers.
 */
public final class CommonServiceHelper {
    private CommonServiceHelper() {
    }

    /** The names of the entity's own fields, joined by commas. */
    public static String getSelectFields(String entityName) {
        List<String> names = new ArrayList<>();
        EntityMetadataCache.getDataEntityType(entityName).getProperties().forEach(p -> names.add(p.getName()));
        return String.join(",", names);
    }

    /** The data set's rows, each as its columns by name, in column order. */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                map.put(names[i], row.get(i));
            }
            rows.add(map);
        }
        return rows;
    }
}
