/*
 * Builds KSQL that re-creates the stored rows of one form. It resolves the form metadata into a
 * TableTree of physical tables and columns, loads the matching records, and asks KsqlExportUtil
 * for statements on the main table. When recursion is on, it then does the same for the record's
 * multilingual, multi-basedata and entry child tables. The field choice must be set before the
 * first genKsql, because init resolves the tree once. Filter, order, insert-only mode and the
 * interceptor are read on every call. The result can also be stored as a temp file and returned as
 * a download URL.
 */
package kd.epm.epbs.business.multilingual;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.paramsetting.KsqlExportUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MetadataKsqlBuilder {
    private String appNum;
    private String formId;
    private QFilter[] qFilter;
    private List<String> fieldList;
    /**
     * Maps an entry field key to the sub-field names given as "entry.sub" in setFields. It stays
     * null until setFields runs, and resolve then takes every property of each entry.
     */
    private Map<String, List<String>> childFields;
    private String orderby;
    /**
     * When true, lines of generated KSQL that start with DELETE FROM are dropped, leaving the
     * other statements.
     */
    private boolean enableOnlyInsert = false;
    /**
     * Only one interceptor is held, so a later addInterceptorHandler call replaces the earlier
     * one.
     */
    private Consumer<KsqlHandlerModel> handler;
    private boolean recursion = true;
    /**
     * Locale used to filter multilingual tables by flocaleid; filled lazily from the current Lang.
     */
    private String language;
    /**
     * Set only by init, and its being non-null is what makes later init calls return at once.
     */
    protected DBRoute dbRoute;
    protected TableTree mainTable;

    public MetadataKsqlBuilder(String formId) {
        this(AppTypeEnum.EPBS.getAppNum(), formId);
    }

    public MetadataKsqlBuilder(String appNum, String formId) {
        this.appNum = appNum;
        this.formId = formId;
    }

    public void setRecursion(boolean recursion) {
        this.recursion = recursion;
    }

    /**
     * Keys are lowercased and trimmed, and only the part after the first dot is kept as a
     * sub-field. For example, "Name, entry.qty, entry.price" gives fieldList [name, entry] and
     * childFields {entry: [qty, price]}. An entry key is added to fieldList once, however many
     * sub-fields name it.
     */
    public MetadataKsqlBuilder setFields(String fields) {
        fieldList = new ArrayList<>(10);
        childFields = new HashMap<>();
        for (String f : fields.split(",")) {
            String[] split = f.split("\\.");
            String key = split[0].toLowerCase(Locale.ENGLISH).trim();
            if (split.length > 1) {
                childFields.computeIfAbsent(key, k -> new ArrayList<>(10)).add(split[1].toLowerCase(Locale.ENGLISH).trim());
            }
            if (!fieldList.contains(key)) {
                fieldList.add(key);
            }
        }
        return this;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        if (language == null) {
            language = Lang.get().name();
        }
        return language;
    }

    public MetadataKsqlBuilder setFilter(QFilter[] qf) {
        this.qFilter = qf;
        return this;
    }

    public MetadataKsqlBuilder setOrderBy(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public MetadataKsqlBuilder enableOnlyInsert() {
        this.enableOnlyInsert = true;
        return this;
    }

    public MetadataKsqlBuilder addInterceptorHandler(Consumer<KsqlHandlerModel> handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Defaults the field list to every top-level property name. mainTable can still be null when
     * the entity has no alias or the list is empty.
     */
    private void init() {
        if (dbRoute != null) {
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        String appId = dataEntityType.getAppId();
        this.dbRoute = DBRoute.of(appId);
        if (fieldList == null) {
            fieldList = dataEntityType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
        }
        mainTable = resolve(fieldList, dataEntityType);
    }

    /**
     * Empty or null KSQL is rejected with a business exception. The file name comes from appNum
     * and the entity name, and the text is stored as UTF-8.
     */
    public String genKsqlDownloadUrl(String ksql) {
        if (StringUtils.isEmpty(ksql)) {
            throw new KDBizException(ResManager.loadKDString("导出失败,请检查数据", "MetadataKsqlBuilder_1", "epm-epbs-business", new Object[0]));
        }
        String fileName = KsqlExportUtil.genKsqlFileName(appNum, MetadataServiceHelper.getDataEntityType(formId).getName());
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(ksql.getBytes(StandardCharsets.UTF_8)), 5000);
    }

    public String genKsqlDownloadUrl() {
        return genKsqlDownloadUrl(genKsql());
    }

    /**
     * Returns an empty string when init produced no table tree. Each record adds its own
     * statements in load order, joined by line separators.
     */
    public String genKsql() {
        init();
        if (mainTable == null) {
            return "";
        }
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        // The name is removed from the field list used for loading only. The tree was already
        // resolved, and the removal stays in effect for later calls.
        fieldList.remove("multilanguagetext");
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, String.join(",", fieldList), qFilter, orderby);
        String fid = null;
        // String ids are quoted and others are written bare: id "abc" gives fid='abc', and id 123
        // gives fid=123.
        for (DynamicObject dy : load) {
            if (dy.get("id") instanceof String) {
                fid = "fid='" + dy.getString("id") + "'";
            } else {
                fid = "fid=" + dy.getString("id");
            }
            parseKSql(new KsqlHandlerModel(mainTable, fid, dy), sj);
            if (recursion) {
                recursionKsql(mainTable.getChilds(), dy, fid, sj);
            }
        }
        return sj.toString();
    }

    /**
     * Looks up the record property named by each child's key to pick the kind of condition. Child
     * nodes whose property is none of the three handled kinds, such as table-group nodes from
     * resolve, get no statement here. Entries that have nested children are walked row by row,
     * recursively.
     */
    protected void recursionKsql(List<TableTree> childs, DynamicObject dy, String where, StringJoiner sj) {
        for (TableTree child : childs) {
            DynamicProperty property = dy.getDynamicObjectType().getProperty(child.getKey());
            if (property instanceof MuliLangTextProp) {
                String tempWhere = where;
                if (kd.bos.util.StringUtils.isNotEmpty(getLanguage())) {
                    // For example, where "fid=10" and language "zh_CN" give "fid=10 and
                    // flocaleid='zh_CN'". With an empty language the plain condition is used.
                    tempWhere = String.format("%1$s and flocaleid='%2$s'", where, getLanguage());
                }
                parseKSql(new KsqlHandlerModel(child, tempWhere, dy), sj);
            } else if (property instanceof MulBasedataProp) {
                // Joins the pkid of each collection item unquoted, so where "fid=10" with pkids 5
                // and 6 gives "fid=10 and fpkid in(5,6)". An empty collection yields no statement.
                String pkid = dy.getDynamicObjectCollection(child.getKey()).stream().map(e -> e.getString("pkid")).collect(Collectors.joining(","));
                if (kd.bos.util.StringUtils.isNotEmpty(pkid)) {
                    String wherestr = where + " and fpkid in(" + pkid + ")";
                    parseKSql(new KsqlHandlerModel(child, wherestr, dy), sj);
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection dys = dy.getDynamicObjectCollection(child.getKey());
                // A leaf entry table gets one statement covering all its rows through fentryid
                // in(...). An entry with children gets one statement per row so each row can
                // recurse.
                if (child.getChilds().isEmpty()) {
                    if (!dys.isEmpty()) {
                        String fentryid = dys.stream().map(e -> {
                            Object o1 = e.get("id");
                            if (o1 instanceof String) {
                                return "'" + o1 + "'";
                            }
                            return o1.toString();
                        }).collect(Collectors.joining(","));
                        String wheres = where + " and fentryid in(" + fentryid + ")";
                        parseKSql(new KsqlHandlerModel(child, wheres, dy), sj);

                    }
                } else {
                    for (DynamicObject dyc : dys) {
                        Object o = dyc.get("id");
                        String w = o.toString();
                        if (o instanceof String) {
                            w = "'" + o + "'";
                        }
                        // The row statement uses only its own fentryid, not the parent condition.
                        parseKSql(new KsqlHandlerModel(child, "fentryid=" + w, dyc), sj);
                        // Tables under this entry are filtered by fid equal to the row id, so the
                        // row id is passed down as their parent condition.
                        recursionKsql(child.getChilds(), dyc, "fid=" + w, sj);
                    }
                }
            }
        }
    }

    /**
     * The interceptor runs first, so the table and condition read afterwards may be the ones it
     * set. The route comes from the entity's DB route key, and the node's fields become a comma
     * list.
     */
    protected void parseKSql(KsqlHandlerModel model, StringJoiner sj) {
        if (handler != null) {
            handler.accept(model);
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        String ksql = KsqlExportUtil.getKsql(DBRoute.of(dataEntityType.getDBRouteKey()), model.getTableTree().getTable(),
                model.getTableTree().getFields().stream().collect(Collectors.joining(",")), model.getWhere());
        if (enableOnlyInsert) {
            // In insert-only mode the KSQL is split into lines, and blank lines and DELETE FROM
            // lines are dropped.
            String[] split = ksql.split(System.lineSeparator());
            for (String s : split) {
                if (kd.bos.util.StringUtils.isNotEmpty(s) && !s.startsWith("DELETE FROM")) {
                    sj.add(s);
                }
            }
        } else {
            sj.add(ksql);
        }
    }

    /**
     * Returns null when the entity has no alias or the field list is empty, and callers skip such
     * nodes. Fields map as follows. A multilingual field becomes a column on the main table when
     * that column exists, plus a "<table>_l" child. A multi-basedata field becomes a child on its
     * item table. An entry is resolved recursively. Any other aliased field is either a column on
     * the main table or a column on a "<table>_<group>" child.
     */
    protected TableTree resolve(List<String> fieldList, EntityType dataType) {
        if (kd.bos.util.StringUtils.isEmpty(dataType.getAlias()) || CollectionUtils.isEmpty(fieldList)) {
            return null;
        }
        TableTree tableTree = new TableTree(dataType.getAlias(), dataType.getName());
        for (String field : fieldList) {
            DynamicProperty prop = dataType.getProperty(field);
            if (prop instanceof MuliLangTextProp && kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                // Reads the physical columns of the main table, keeping the alias there only when
                // a column of that name exists, compared ignoring case.
                List<String> columnNames = DB.getColumnNames(DBRoute.of(dataType.getDBRouteKey()), tableTree.getTable());
                if (columnNames.stream().anyMatch(e -> e.equalsIgnoreCase(prop.getAlias()))) {
                    tableTree.addField(prop.getAlias());
                }
                // createChild reuses an existing node for the same table. Several multilingual
                // fields therefore share one _l node, and the fixed key columns are added only
                // when that node is first created.
                TableTree child = tableTree.createChild(tableTree.getTable() + "_l", prop.getName());
                if (child.getFields().isEmpty()) {
                    child.addFields(Arrays.asList("FID", "FPKID", "FLOCALEID"));
                }
                child.addField(prop.getAlias());
            } else if (prop instanceof MulBasedataProp && kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                tableTree.createChild(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType().getAlias(),
                        prop.getName()).addFields(Arrays.asList("FID", "FBASEDATAID", "FPKID"));
            } else if (prop instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                List<String> childList;
                if (childFields == null) {
                    childList = entryType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
                } else {
                    // If setFields named the entry without sub-fields, this lookup gives null,
                    // resolve returns null, and the entry is dropped.
                    childList = childFields.get(field);
                }
                TableTree resolve = resolve(childList, entryType);
                if (resolve == null) {
                    continue;
                }
                // Adds lowercase fid unless that exact spelling is already in the entry table's
                // column list.
                if (!resolve.getFields().contains("fid")) {
                    resolve.addField("fid");
                }
                tableTree.addChild(resolve);
            } else {
                if (kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                    if (kd.bos.util.StringUtils.isNotEmpty(prop.getTableGroup())) {
                        tableTree.createChild(tableTree.getTable() + "_" + prop.getTableGroup(), prop.getName()).addField(prop.getAlias());
                    } else {
                        tableTree.addField(prop.getAlias());
                    }
                }
            }
        }
        return tableTree;
    }

}
