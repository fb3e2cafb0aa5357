// Stand-in of the host platform's entity metadata, written for this project: each entity's type is built from its
// schema file `metadata/<entity>.json` on the classpath (this module's under src/main/resources, the platform's
// under stubs/). Schema: {"table": "t_x", "kind": "basedata"?, "fields": {"number": {"type": "text", "column":
// "fnumber", "length": 50}, ...}} (length optional); types text, combo, mulilang, boolean, int, long, decimal,
// date, basedata (+ "entity"), mulbasedata (+ "table", "entity"), entry (+ "table", "fields"); a combo may list its
// "items": {"value": "name", ...}; a simple field may give the "default" value a new object holds. The id is "id",
// column fid (entries fentryid), a number unless "idtype": "text"; a reference to such an entity keeps the text id.
// Optional "app" and "route" give the entity's app id and database route key; "rows" the preset data its table holds.
// A form whose functions are permission-checked adds "permission": {"dimension": ..., "publishApps": [...]}.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        DynamicObject.referenceLoader = OrmStore::loadReference;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = build(entityName, readSchema(entityName));
            TYPES.put(entityName, type);
        }
        return type;
    }

    /** True when the entity has a schema file. */
    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName) || EntityMetadataCache.class.getClassLoader().getResource(path(entityName)) != null;
    }

    /**
     * The permission control of the form, from its schema's "permission": {"dimension": ..., "publishApps": [...]};
     * a form without it has its functions unchecked.
     */
    public static PermissionControlType getPermissionControlType(String entityName) {
        JSONObject perm = readSchema(entityName).getJSONObject("permission");
        if (perm == null) {
            return new PermissionControlType(false, null, null);
        }
        java.util.List<String> apps = perm.containsKey("publishApps") ? perm.getJSONArray("publishApps").toJavaList(String.class) : null;
        return new PermissionControlType(true, perm.getString("dimension"), apps);
    }

    private static String path(String entityName) {
        return "metadata/" + entityName + ".json";
    }

    private static JSONObject readSchema(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path(entityName))) {
            if (in == null) {
                throw new KDBizException("entity " + entityName + " has no metadata");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static MainEntityType build(String name, JSONObject schema) {
        boolean basedata = "basedata".equals(schema.getString("kind"));
        MainEntityType type = basedata ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setAlias(schema.getString("table"));
        type.setDBRouteKey(schema.getString("route"));
        type.setAppId(schema.getString("app"));
        addPk(type, "fid", "text".equals(schema.getString("idtype")));
        addFields(type, schema.getJSONObject("fields"));
        if (basedata) {
            BasedataEntityType bt = (BasedataEntityType) type;
            bt.setNumberProperty(type.getProperty("number") == null ? null : "number");
            bt.setNameProperty(type.getProperty("name") == null ? null : "name");
        }
        return type;
    }

    /** The preset rows of the entity's schema (field name to value), none when it lists no "rows". */
    public static java.util.List<JSONObject> getRows(String entityName) {
        com.alibaba.fastjson.JSONArray rows = readSchema(entityName).getJSONArray("rows");
        return rows == null ? java.util.Collections.emptyList() : rows.toJavaList(JSONObject.class);
    }

    private static void addPk(DynamicObjectType type, String column, boolean text) {
        DynamicSimpleProperty pk = text ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(column);
        pk.setPrimaryKey(true);
        type.registerSimpleProperty(pk);
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            JSONObject spec = fields.getJSONObject(name);
            String kind = spec.getString("type");
            String column = spec.getString("column");
            DynamicProperty prop;
            switch (kind) {
                case "basedata":
                    BasedataProp ref = new BasedataProp();
                    ref.setName(name);
                    ref.setAlias(column);
                    ref.setBaseEntityId(spec.getString("entity"));
                    ref.setComplexType(new DynamicObjectType(spec.getString("entity")));
                    DynamicSimpleProperty refId = ref.createRefIDProp();
                    if (exists(ref.getBaseEntityId()) && "text".equals(readSchema(ref.getBaseEntityId()).getString("idtype"))) {
                        refId = new TextProp();
                        refId.setName(name + "_id");
                        refId.setAlias(column);
                    }
                    ref.setRefIdProp(refId);
                    ref.setRefIdPropName(refId.getName());
                    type.addProperty(refId);
                    type.registerComplexProperty(ref);
                    continue;
                case "mulbasedata":
                    DynamicObjectType item = new DynamicObjectType(name);
                    item.setAlias(spec.getString("table"));
                    mulBasedataRow(item, spec.getString("entity"));
                    MulBasedataProp mul = new MulBasedataProp(name, item);
                    mul.setAlias(item.getAlias());
                    mul.setBaseEntityId(spec.getString("entity"));
                    type.addProperty(mul);
                    continue;
                case "entry":
                    EntryType entry = new EntryType(name);
                    entry.setAlias(spec.getString("table"));
                    addPk(entry, "fentryid", false);
                    IntegerProp seq = new IntegerProp();
                    seq.setName("seq");
                    seq.setAlias("fseq");
                    entry.addProperty(seq);
                    addFields(entry, spec.getJSONObject("fields"));
                    type.addProperty(new EntryProp(name, entry));
                    continue;
                case "mulilang":
                    prop = new MuliLangTextProp();
                    break;
                case "boolean":
                    prop = new BooleanProp();
                    break;
                case "combo":
                    prop = new ComboProp();
                    JSONObject items = spec.getJSONObject("items");
                    for (String value : items == null ? java.util.Collections.<String>emptySet() : items.keySet()) {
                        ((ComboProp) prop).getComboItems().add(new ValueMapItem(null, value,
                                new kd.bos.dataentity.entity.LocaleString(items.getString(value))));
                    }
                    break;
                case "int":
                    prop = new IntegerProp();
                    break;
                case "long":
                    prop = new LongProp();
                    break;
                case "decimal":
                    prop = new DecimalProp();
                    break;
                case "date":
                    prop = new DateTimeProp();
                    break;
                default:
                    prop = new TextProp();
                    break;
            }
            prop.setName(name);
            prop.setAlias(column);
            if (spec.containsKey("default")) {
                ((DynamicSimpleProperty) prop).setDefaultValue(spec.get("default"));
            }
            if (prop instanceof TextProp && spec.containsKey("length")) {
                ((TextProp) prop).setMaxLenth(spec.getIntValue("length"));
            }
            type.addProperty(prop);
        }
    }

    /** The rows of a multi-select reference: pkid, fbasedataid (the referenced object) and fbasedataid_id. */
    private static void mulBasedataRow(DynamicObjectType item, String entity) {
        LongProp pk = new LongProp();
        pk.setName("pkid");
        pk.setAlias("fpkid");
        pk.setPrimaryKey(true);
        item.registerSimpleProperty(pk);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setAlias("fbasedataid");
        ref.setBaseEntityId(entity);
        ref.setComplexType(new DynamicObjectType(entity));
        LongProp id = new LongProp();
        id.setName("fbasedataid_id");
        id.setAlias("fbasedataid");
        ref.setRefIdProp(id);
        ref.setRefIdPropName(id.getName());
        item.addProperty(ref);
        item.addProperty(id);
    }
}
