/*
 * A node in a tree of physical tables, holding a table name, the property key it was built for,
 * its column list and its child nodes. MetadataKsqlBuilder builds the tree in resolve and walks it
 * to produce statements per table.
 */
package kd.epm.epbs.business.multilingual;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TableTree {
    private String table;
    private String key;
    private List<String> fields = new ArrayList<>(10);
    private List<TableTree> childs = new ArrayList<>(1);

    public TableTree(String table, String key) {
        this.table = table;
        this.key = key;
    }

    public String getTable() {
        return table;
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * Skips a column whose exact string is already present, while addFields appends without that
     * check.
     */
    public void addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    public void addFields(List<String> fields) {
        this.fields.addAll(fields);
    }

    public List<TableTree> getChilds() {
        return childs;
    }

    /**
     * Returns the existing child for the same table name, which keeps its first key, so callers
     * share one node per table.
     */
    public TableTree createChild(String childTable, String key) {
        Optional<TableTree> optional = childs.stream().filter(e -> e.getTable().equals(childTable)).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        TableTree tableTree = new TableTree(childTable, key);
        childs.add(tableTree);
        return tableTree;
    }

    /**
     * Null children are ignored.
     */
    public void addChild(TableTree child) {
        if (child != null) {
            childs.add(child);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
