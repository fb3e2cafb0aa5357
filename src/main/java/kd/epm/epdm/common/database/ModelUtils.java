package kd.epm.epdm.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * Reads a data model's definition.
 */
public final class ModelUtils {
    /**
     * Letters and digits of any script, plus _, $ and #. Dots, spaces, quotes and brackets fail,
     * so "a.b" and "x y" are refused.
     */
    private static final Pattern FIELD_NAME = Pattern.compile("[\\p{L}\\p{N}_$#]+");

    private ModelUtils() {
    }

    /** The label as a column alias of a query; a label that is not a plain name is refused. */
    public static String validityASLabel(String label) {
        // Null is refused as well, and so is "", since the pattern needs at least one character.
        if (label == null || !FIELD_NAME.matcher(label).matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("非法别名：%s。", "ModelUtils_2",
                    "epm-epbs-common"), label));
        }
        return label;
    }

    /**
     * The model's details (its details_tag JSON: fields, digest format, …), also when saved wrapped in "( … )";
     * empty when it has none.
     */
    public static JSONObject getDataModelDetails(DynamicObject res) {
        String details = res.getString("details_tag");
        // Only one outer pair of brackets is removed: "({…})" becomes "{…}", while "((x))" leaves
        // "(x)".
        if (details != null && details.startsWith("(") && details.endsWith(")")) {
            details = details.substring(1, details.length() - 1);
        }
        // Null or empty details give an empty object; any other text is parsed as a JSON object.
        return StringUtils.isEmpty(details) ? new JSONObject() : JSON.parseObject(details);
    }

    /** The SQL of a view model, as its details hold it. */
    public static String getDataModelSql(DynamicObject model) {
        // Null when the details have no "sql" key.
        return getDataModelDetails(model).getString("sql");
    }

    /** The table of a table model: its table field, else its number without the "@route" part. */
    public static String getTableFormModel(DynamicObject model, AbsDataSource ds) {
        String table = model.getString("table");
        // Example: number "t_abc@epm" gives "t_abc"; a number with no "@" is used whole.
        return StringUtils.isEmpty(table) ? model.getString("number").split("@")[0] : table;
    }

    /**
     * The select list of the fields in fieldMap (field name to type) less the excluded ones, each prefixed with the
     * table alias when one is given; "*" when none is left. With checkName, a name that is not a plain column name
     * is refused.
     */
    public static String getSelectFields(DynamicObject model, String alias, Map<String, Integer> fieldMap,
            Collection<String> excludes, boolean checkName) {
        StringJoiner fields = new StringJoiner(",");
        // A null map counts as no fields, which yields "*".
        for (String field : fieldMap == null ? java.util.Collections.<String>emptySet() : fieldMap.keySet()) {
            // Excludes are matched with the collection's own contains, against the bare field
            // name.
            if (excludes != null && excludes.contains(field)) {
                continue;
            }
            // Only the field name is checked; the alias put in front of it is not.
            if (checkName && !FIELD_NAME.matcher(field).matches()) {
                throw new KDBizException(String.format(ResManager.loadKDString("非法字段：%s。", "ModelUtils_1",
                        "epm-epbs-common"), field));
            }
            // Example: alias "t" with fields fa and fb gives "t.fa,t.fb".
            fields.add(StringUtils.isEmpty(alias) ? field : alias + "." + field);
        }
        // "*" also when every field was excluded.
        return fields.length() == 0 ? "*" : fields.toString();
    }
}
