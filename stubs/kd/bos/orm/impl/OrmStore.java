// Stand-in of the host platform's ORM, written for this project: stores entities in the one H2 database, in the
// tables their schema names (kd.bos.entity.EntityMetadataCache): the main table (id in fid), a "<table>_l" table per
// language for multilingual fields, one table per entry (fentryid, fid, fseq) and per multi-select reference
// (fpkid, fid, fbasedataid). Queries take field paths ("number", "entryentity.params", "creator.name") and QFilters.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.H2Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    private OrmStore() {
    }

    /** The entity's type, its tables created (with the schema's preset rows) on first use, before any thread uses them. */
    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (!READY.contains(entity)) {
            synchronized (READY) {
                if (!READY.contains(entity)) {
                    createTable(type, null);
                    saveRows(type, EntityMetadataCache.getRows(entity));
                    READY.add(entity);
                }
            }
        }
        return type;
    }

    /** Stores the preset rows outside the thread's transaction, so they stay whatever it does. */
    private static void saveRows(MainEntityType type, List<? extends Map<String, Object>> rows) {
        java.sql.Connection tx = H2Database.suspend();
        try {
            for (Map<String, Object> row : rows) {
                DynamicObject o = new DynamicObject(type);
                row.forEach(o::set);
                saveRow(type, o, null);
            }
        } finally {
            H2Database.resume(tx);
        }
    }

    private static void createTable(DynamicObjectType type, String parentColumn) {
        String table = type.getAlias();
        List<String> columns = new ArrayList<>();
        List<String> langColumns = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        seen.add(type.getPrimaryKey().getAlias().toLowerCase(Locale.ROOT));
        if (parentColumn != null) {
            seen.add(parentColumn);
            columns.add(parentColumn + " BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType child = childType(p);
            if (child != null) {
                createTable(child, "fid");
            } else if (isColumn(p) && seen.add(p.getAlias().toLowerCase(Locale.ROOT))) {
                columns.add(p.getAlias() + " " + sqlType(p));
                if (p instanceof MuliLangTextProp) {
                    langColumns.add(p.getAlias() + " VARCHAR");
                }
            }
        }
        addColumns(table, type.getPrimaryKey().getAlias() + " " + sqlType(type.getPrimaryKey()) + " PRIMARY KEY", columns);
        if (!langColumns.isEmpty()) {
            addColumns(table + "_l", "fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10)", langColumns);
        }
    }

    /** Creates the table when missing and adds the columns it lacks (a table may be shared by several entities). */
    private static void addColumns(String table, String keyColumns, List<String> columns) {
        H2Database.ddl("CREATE TABLE IF NOT EXISTS " + table + " (" + keyColumns + ")");
        List<String> existing = kd.bos.db.DB.getColumnNames(null, table);
        for (String c : columns) {
            if (!existing.contains(c.substring(0, c.indexOf(' ')).toLowerCase(Locale.ROOT))) {
                H2Database.ddl("ALTER TABLE " + table + " ADD COLUMN " + c);
            }
        }
    }

    /** The row type of an entry or multi-select reference kept in a table of its own; null for any other property. */
    private static DynamicObjectType childType(IDataEntityProperty p) {
        DynamicObjectType item = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
        return item != null && item.getAlias() != null ? item : null;
    }

    private static boolean isColumn(IDataEntityProperty p) {
        return p instanceof DynamicSimpleProperty && p.getAlias() != null && !p.getAlias().isEmpty()
                && !((DynamicSimpleProperty) p).isPrimaryKey();
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        } else if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        } else if (p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        } else if (p instanceof DecimalProp) {
            return "DECIMAL(28,10) DEFAULT 0";
        } else if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    // ---------------------------------------------------------------- save

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            saveRow(type(o.getDataEntityType().getName()), o, null);
        }
        return objects;
    }

    private static void saveRow(DynamicObjectType type, DynamicObject o, Object parentId) {
        String table = type.getAlias();
        String pkName = type.getPrimaryKey().getName();
        String pkColumn = type.getPrimaryKey().getAlias();
        Object id = o.get(pkName);
        if (id == null || "0".equals(id.toString()) || "".equals(id)) {
            id = H2Database.nextId();
            o.set(pkName, id);
        }
        Map<String, Object> values = new LinkedHashMap<>();
        List<MuliLangTextProp> langProps = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (isColumn(p) && !values.containsKey(p.getAlias().toLowerCase(Locale.ROOT))) {
                Object v = toDb(p, o.get(p.getName()));
                values.put(p.getAlias().toLowerCase(Locale.ROOT), v != null ? v : unset(p));
                if (p instanceof MuliLangTextProp) {
                    langProps.add((MuliLangTextProp) p);
                }
            }
        }
        if (parentId != null) {
            values.put("fid", parentId);
        }
        List<Object> params = new ArrayList<>(values.values());
        params.add(id);
        boolean exists = H2Database.query("SELECT 1 FROM " + table + " WHERE " + pkColumn + " = ?", new Object[] {id}).hasNext();
        if (exists) {
            StringBuilder set = new StringBuilder();
            for (String c : values.keySet()) {
                set.append(set.length() == 0 ? "" : ", ").append(c).append(" = ?");
            }
            if (set.length() > 0) {
                H2Database.update("UPDATE " + table + " SET " + set + " WHERE " + pkColumn + " = ?", params.toArray());
            }
        } else {
            List<String> cols = new ArrayList<>(values.keySet());
            cols.add(pkColumn);
            H2Database.update("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", params.toArray());
        }
        if (!langProps.isEmpty()) {
            saveLocales(table, id, o, langProps);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = childType(p);
            if (item != null) {
                deleteChildren(item, id);
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (item instanceof EntryType && row.get("seq") == null) {
                        row.set("seq", i + 1);
                    }
                    saveRow(item, row, id);
                }
            }
        }
    }

    private static void saveLocales(String table, Object id, DynamicObject o, List<MuliLangTextProp> props) {
        H2Database.update("DELETE FROM " + table + "_l WHERE fid = ?", new Object[] {id});
        Map<String, ILocaleString> texts = new LinkedHashMap<>();
        Set<String> locales = new LinkedHashSet<>();
        for (MuliLangTextProp p : props) {
            ILocaleString ls = localeString(o.get(p.getName()));
            texts.put(p.getAlias(), ls);
            locales.addAll(ls.keySet());
        }
        for (String locale : locales) {
            List<Object> params = new ArrayList<>(Arrays.asList(UUID.randomUUID().toString(), id, locale));
            for (ILocaleString ls : texts.values()) {
                params.add(ls.get(locale));
            }
            H2Database.update("INSERT INTO " + table + "_l (fpkid, fid, flocaleid, " + String.join(", ", texts.keySet()) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(params.size(), "?")) + ")", params.toArray());
        }
    }

    /** A multilingual value: a locale string, a map of locale to text, or one text. */
    private static ILocaleString localeString(Object v) {
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        } else if (v instanceof Map) {
            LocaleString ls = new LocaleString();
            ((Map<?, ?>) v).forEach((locale, text) -> ls.put(String.valueOf(locale), text == null ? null : text.toString()));
            return ls;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    private static void deleteChildren(DynamicObjectType item, Object parentId) {
        for (IDataEntityProperty p : item.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                H2Database.update("DELETE FROM " + item.getAlias() + "_l WHERE fid IN (SELECT " + item.getPrimaryKey().getAlias()
                        + " FROM " + item.getAlias() + " WHERE fid = ?)", new Object[] {parentId});
                break;
            }
        }
        H2Database.update("DELETE FROM " + item.getAlias() + " WHERE fid = ?", new Object[] {parentId});
    }

    private static Object toDb(IDataEntityProperty p, Object v) {
        if (v instanceof ILocaleString || p instanceof MuliLangTextProp && v instanceof Map) {
            return localeString(v).getLocaleValue();
        } else if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        } else if (p instanceof BooleanProp && v != null) {
            return v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                    : v instanceof Number ? (((Number) v).intValue() != 0 ? "1" : "0") : v.toString();
        } else if (v instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        } else if ("".equals(v) && isPlainText(p)) {
            return " ";
        }
        return v;
    }

    /**
     * What an unset field stores, as the platform does: 0 for a number or reference id, "0" for a yes/no, one space
     * for a plain (not multilingual) text field, as for empty text; the ORM reads that space back as "", raw SQL sees it.
     */
    private static Object unset(IDataEntityProperty p) {
        return p instanceof BooleanProp ? "0" : p instanceof IntegerProp || p instanceof LongProp || p instanceof DecimalProp ? 0
                : isPlainText(p) ? " " : null;
    }

    private static boolean isPlainText(IDataEntityProperty p) {
        return p instanceof TextProp && !(p instanceof MuliLangTextProp);
    }

    private static Object fromDb(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        } else if (p instanceof BooleanProp) {
            return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        } else if (p instanceof IntegerProp && v instanceof Number) {
            return ((Number) v).intValue();
        } else if (p instanceof LongProp && v instanceof Number) {
            return ((Number) v).longValue();
        } else if (p instanceof DecimalProp && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        } else if (v instanceof java.sql.Timestamp) {
            return new java.util.Date(((java.sql.Timestamp) v).getTime());
        } else if (" ".equals(v) && isPlainText(p)) {
            return "";
        }
        return v;
    }

    // ---------------------------------------------------------------- load

    /** Loads whole objects (entries and languages included) by id, in the order of the ids; missing ids are skipped. */
    public static DynamicObject[] load(String entity, Collection<?> ids) {
        MainEntityType type = type(entity);
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (Object[] r : readRows(type, type.getPrimaryKey().getAlias(), new ArrayList<>(ids))) {
            DynamicObject o = (DynamicObject) r[1];
            byId.put(o.getPkValue().toString(), o);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.remove(id.toString());
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadOne(String entity, Object id) {
        DynamicObject[] found = load(entity, Collections.singletonList(id));
        return found.length == 0 ? null : found[0];
    }

    /** Reads the object a reference points at; null when the entity has no schema or no such row. */
    public static DynamicObject loadReference(String entity, Object id) {
        return EntityMetadataCache.exists(entity) ? loadOne(entity, id) : null;
    }

    /** Rows of the type whose keyColumn is one of keys, each as {value of the row's fid column, object}. */
    private static List<Object[]> readRows(DynamicObjectType type, String keyColumn, List<Object> keys) {
        List<Object[]> result = new ArrayList<>();
        if (keys.isEmpty()) {
            return result;
        }
        String order = type instanceof EntryType ? " ORDER BY fseq" : type instanceof MainEntityType ? "" : " ORDER BY " + type.getPrimaryKey().getAlias();
        MemoryDataSet rows = H2Database.query("SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN ("
                + String.join(", ", Collections.nCopies(keys.size(), "?")) + ")" + order, keys.toArray());
        List<Object> ids = new ArrayList<>();
        for (Row row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (isColumn(p) && !(p instanceof MuliLangTextProp)) {
                    o.set(p.getName(), fromDb(p, row.get(p.getAlias())));
                } else if (isColumn(p)) {
                    Object text = row.get(p.getAlias());
                    o.set(p.getName(), text == null ? new LocaleString() : new LocaleString(text.toString()));
                }
            }
            Object id = row.get(type.getPrimaryKey().getAlias());
            o.set(type.getPrimaryKey().getName(), id);
            ids.add(id);
            result.add(new Object[] {rows.getRowMeta().getFieldIndex("fid") >= 0 ? row.get("fid") : null, o});
        }
        readLocales(type, ids, result);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType child = childType(p);
            if (child != null) {
                Map<String, DynamicObject> parents = new HashMap<>();
                for (Object[] r : result) {
                    parents.put(((DynamicObject) r[1]).getPkValue().toString(), (DynamicObject) r[1]);
                }
                for (Object[] childRow : readRows(child, "fid", ids)) {
                    DynamicObject parent = parents.get(childRow[0].toString());
                    DynamicObject row = (DynamicObject) childRow[1];
                    row.setParent(parent);
                    parent.getDynamicObjectCollection(p.getName()).add(row);
                }
            }
        }
        return result;
    }

    private static void readLocales(DynamicObjectType type, List<Object> ids, List<Object[]> objects) {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp && isColumn(p)) {
                props.add(p);
            }
        }
        if (props.isEmpty() || ids.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        for (Object[] r : objects) {
            byId.put(((DynamicObject) r[1]).getPkValue().toString(), (DynamicObject) r[1]);
        }
        Set<String> replaced = new java.util.HashSet<>();
        for (Row row : H2Database.query("SELECT * FROM " + type.getAlias() + "_l WHERE fid IN ("
                + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray())) {
            DynamicObject o = byId.get(row.get("fid").toString());
            for (IDataEntityProperty p : props) {
                // the language rows replace the main column's text as a whole
                if (replaced.add(o.getPkValue() + "|" + p.getName())) {
                    o.set(p.getName(), new LocaleString());
                }
                Object text = row.get(p.getAlias());
                if (text != null) {
                    ((LocaleString) o.get(p.getName())).put(row.getString("flocaleid"), text.toString());
                }
            }
        }
    }

    // ---------------------------------------------------------------- delete

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        List<Object> ids = queryIds(entity, filters, null, -1);
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicObjectType child = childType(p);
                if (child != null) {
                    deleteChildren(child, id);
                }
                if (p instanceof MuliLangTextProp) {
                    H2Database.update("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", new Object[] {id});
                }
            }
            H2Database.update("DELETE FROM " + type.getAlias() + " WHERE fid = ?", new Object[] {id});
        }
        return ids.size();
    }

    // ---------------------------------------------------------------- query

    /** The ids of the objects that match, each once, in the given order (null: stored order); top -1 gives all. */
    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : query(entity, "id", filters, orderBy, top)) {
            if (!ids.contains(o.get("id"))) {
                ids.add(o.get("id"));
            }
        }
        return ids;
    }

    /** Flat rows, one property per selected field path (or its "as" alias), with the values the fields hold. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new SelectBuilder(type(entity)).query(selectFields, filters, orderBy, top);
    }

    /** Builds one SELECT: field paths become columns of the main table, or of entry, reference and language joins. */
    private static final class SelectBuilder {
        private final MainEntityType main;
        private final Map<String, String> aliases = new HashMap<>();
        private final Map<String, QFilter> joinFilters = new HashMap<>();
        private final StringBuilder joins = new StringBuilder();
        private final List<Object> joinParams = new ArrayList<>();

        SelectBuilder(MainEntityType main) {
            this.main = main;
        }

        DynamicObjectCollection query(String selectFields, QFilter[] filters, String orderBy, int top) {
            if (filters != null) {
                for (QFilter f : filters) {
                    collectJoins(f);
                }
            }
            List<String> names = new ArrayList<>();
            List<IDataEntityProperty> props = new ArrayList<>();
            StringBuilder select = new StringBuilder();
            for (String item : selectFields.split(",")) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+|\\s+");
                Object[] ref = parts[0].contains("(") ? aggregate(parts[0]) : resolve(parts[0]);
                select.append(select.length() == 0 ? "" : ", ").append(ref[0]).append(" AS c").append(names.size());
                names.add(parts.length > 1 ? parts[1] : parts[0]);
                props.add((IDataEntityProperty) ref[1]);
            }
            List<Object> whereParams = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        where.append(where.length() == 0 ? " WHERE " : " AND ").append('(').append(render(f, whereParams)).append(')');
                    }
                }
            }
            StringBuilder order = new StringBuilder();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String item : orderBy.split(",")) {
                    String[] parts = item.trim().split("\\s+");
                    order.append(order.length() == 0 ? " ORDER BY " : ", ").append(resolve(parts[0])[0]).append(parts.length > 1 ? " " + parts[1] : "");
                }
            }
            String sql = "SELECT " + select + " FROM " + main.getAlias() + " T0" + joins + where + order
                    + (top > 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
            List<Object> params = new ArrayList<>(joinParams);
            params.addAll(whereParams);
            DynamicObjectType rowType = new DynamicObjectType(main.getName());
            for (int i = 0; i < names.size(); i++) {
                rowType.addProperty(new DynamicSimpleProperty(names.get(i), props.get(i).getPropertyType()));
            }
            DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
            for (Row row : H2Database.query(sql, params.toArray())) {
                DynamicObject o = new DynamicObject(rowType);
                for (int i = 0; i < names.size(); i++) {
                    IDataEntityProperty p = props.get(i);
                    o.set(names.get(i), p instanceof MuliLangTextProp ? row.get(i) : fromDb(p, row.get(i)));
                }
                result.add(o);
            }
            return result;
        }

        private void collectJoins(QFilter f) {
            if (f == null) {
                return;
            }
            if ("join".equals(f.getCP())) {
                String path = f.getJoinProperty();
                joinFilters.put(path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : path, f.getJoinFilter());
            }
            for (Object[] nest : f.getNests()) {
                collectJoins((QFilter) nest[1]);
            }
        }

        /** {SQL expression, property} of count(..), or of max, min or sum of a field path. */
        private Object[] aggregate(String item) {
            String fn = item.substring(0, item.indexOf('(')).trim().toUpperCase(Locale.ROOT);
            String arg = item.substring(item.indexOf('(') + 1, item.lastIndexOf(')'));
            if ("COUNT".equals(fn)) {
                LongProp count = new LongProp();
                count.setName(item);
                return new Object[] {"COUNT(*)", count};
            }
            Object[] ref = resolve(arg);
            return new Object[] {fn + "(" + ref[0] + ")", ref[1]};
        }

        /** {SQL expression, property} of a field path. */
        private Object[] resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType cur = main;
            String alias = "T0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                IDataEntityProperty p = cur.getProperty(segs[i]);
                if (p == null) {
                    throw new KDBizException("field " + path + " is not in entity " + main.getName());
                }
                String owner = prefix;
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                boolean last = i == segs.length - 1;
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                    alias = join(prefix, item.getAlias(), "fid", alias + "." + cur.getPrimaryKey().getAlias(), null);
                    cur = item;
                    if (last) {
                        return new Object[] {alias + "." + item.getPrimaryKey().getAlias(), item.getPrimaryKey()};
                    }
                } else if (p instanceof BasedataProp) {
                    String column = alias + "." + p.getAlias();
                    if (last || i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                        return new Object[] {column, ((BasedataProp) p).getRefIdProp()};
                    }
                    MainEntityType ref = type(((BasedataProp) p).getBaseEntityId());
                    alias = join(prefix, ref.getAlias(), ref.getPrimaryKey().getAlias(), column, null);
                    cur = ref;
                } else if (!last) {
                    throw new KDBizException("field " + path + " is not in entity " + main.getName());
                } else if (p instanceof MuliLangTextProp) {
                    String l = join(owner + "#l", cur.getAlias() + "_l", "fid", alias + "." + cur.getPrimaryKey().getAlias(),
                            Lang.get().name());
                    return new Object[] {"COALESCE(" + l + "." + p.getAlias() + ", " + alias + "." + p.getAlias() + ")", p};
                } else {
                    return new Object[] {alias + "." + p.getAlias(), p};
                }
            }
            throw new KDBizException("field " + path + " is not in entity " + main.getName());
        }

        /** Joins the table once per key; a language table (localeId set) only with the rows of that language. */
        private String join(String key, String table, String column, String parentExpr, String localeId) {
            String alias = aliases.get(key);
            if (alias != null) {
                return alias;
            }
            alias = "T" + (aliases.size() + 1);
            aliases.put(key, alias);
            String on = alias + "." + column + " = " + parentExpr;
            // joins that the condition itself needs are written (with their values) before this one
            List<Object> params = new ArrayList<>();
            if (localeId != null) {
                on += " AND " + alias + ".flocaleid = ?";
                params.add(localeId);
            }
            QFilter filter = joinFilters.get(key);
            if (filter != null) {
                on += " AND (" + render(filter, params) + ")";
            }
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(on);
            joinParams.addAll(params);
            return alias;
        }

        private String render(QFilter f, List<Object> params) {
            String sql = condition(f, params);
            for (Object[] nest : f.getNests()) {
                sql = "(" + sql + ") " + nest[0] + " (" + render((QFilter) nest[1], params) + ")";
            }
            return sql;
        }

        private String condition(QFilter f, List<Object> params) {
            String cp = f.getCP().trim().toLowerCase(Locale.ROOT);
            if ("join".equals(cp)) {
                return "1 = 1";
            }
            if (f.getProperty().matches("\\d+")) {
                // a constant condition such as 1 = 1
                params.add(f.getValue());
                return f.getProperty() + " " + f.getCP() + " ?";
            }
            Object[] ref = resolve(f.getProperty());
            String expr = (String) ref[0];
            IDataEntityProperty p = (IDataEntityProperty) ref[1];
            Object value = f.getValue();
            if ("=".equals(cp) && (value instanceof Collection || value != null && value.getClass().isArray())) {
                cp = "in"; // the platform reads "=" with several values as "in"
            }
            switch (cp) {
                case "is null":
                case "is not null":
                    return expr + " " + cp;
                case "in":
                case "not in":
                    List<Object> values = new ArrayList<>();
                    if (value instanceof Collection) {
                        values.addAll((Collection<?>) value);
                    } else if (value instanceof Object[]) {
                        values.addAll(Arrays.asList((Object[]) value));
                    } else if (value != null && value.getClass().isArray()) {
                        for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                            values.add(java.lang.reflect.Array.get(value, i));
                        }
                    } else {
                        values.add(value);
                    }
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    for (Object v : values) {
                        params.add(toDb(p, v));
                    }
                    return expr + " " + cp + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    params.add(toDb(p, value));
                    return expr + " " + cp + " ?";
                default:
                    throw new KDBizException("filter operator " + f.getCP() + " is not supported");
            }
        }
    }
}
