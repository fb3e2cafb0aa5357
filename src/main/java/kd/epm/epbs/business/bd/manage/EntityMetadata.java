/*
 * Builds, for one entity number, lookup tables from dotted field paths to property descriptors by
 * walking the entity's metadata recursively. Base-data fields and entries recurse with their name
 * added to both the path and the display prefix, and each base-data field is also recorded in its
 * own map. Plain properties are recorded only when they have an alias, and every walked type adds
 * its primary key. getRefFieldProp resolves a path from these maps, falling back to the referenced
 * base entity for paths one level below a base-data field, and flags status, boolean and combo
 * properties.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;

public class EntityMetadata {

    /**
     * Plain and primary-key fields keyed by dotted path; LinkedHashMap keeps the walk order.
     */
    private final Map<String, RefFieldProp> refFieldPropMap = new LinkedHashMap<>();

    /**
     * Base-data fields keyed by path, used by getRefFieldProp to resolve child fields of the
     * referenced entity.
     */
    private final Map<String, RefFieldProp> refBaseFieldPropMap = new LinkedHashMap<>();

    public EntityMetadata(String entityNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        parseRefFieldPropMap(dataEntityType, "", "");
    }

    private void parseRefFieldPropMap(IDataEntityType dt, String prefixName, String prefixDisplayName) {
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("_lk".endsWith(name) || "_id".endsWith(name)) {
                continue;
            }
            if (property instanceof IBasedataField) {
                // A base-data field "org" walks its referenced type with prefix "org", so its
                // child "number" is keyed "org.number"; the field itself is then stored under
                // "org".
                parseRefFieldPropMap(((IBasedataField) property).getComplexType(), append(prefixName, property.getName()),
                        append(prefixDisplayName, property.getDisplayName().toString()));
                refBaseFieldPropMap.put(append(prefixName, property.getName()), new RefFieldProp(property, prefixName, prefixDisplayName));
            } else if (property instanceof EntryProp) {
                // Entries are walked for their item fields, but the entry itself is not recorded.
                parseRefFieldPropMap(((EntryProp) property).getItemType(), append(prefixName, property.getName()),
                        append(prefixDisplayName, property.getDisplayName().toString()));
            } else {
                if (!StringUtils.isBlank(property.getAlias())) {
                    refFieldPropMap.put(append(prefixName, name), new RefFieldProp(property, prefixName, prefixDisplayName));
                }
            }
        }
        // Each walked type records its primary key, e.g. key "id" under prefix "org" becomes
        // "org.id". This entry uses the two-argument constructor, so it has no property and keeps
        // conversion "0".
        RefFieldProp idRefFieldProp = new RefFieldProp(append(prefixName, dt.getPrimaryKey().getName()),
                append(prefixDisplayName, ResManager.loadKDString("内码", "EntityMetadata_1", "epm-epbs-business")));
        refFieldPropMap.put(idRefFieldProp.getName(), idRefFieldProp);
    }


    public RefFieldProp getRefFieldProp(String fieldKey) {
        RefFieldProp refFieldProp = refFieldPropMap.get(fieldKey);
        // Fallback for a key not in the map, e.g. "org.name": prefix "org" finds the base-data
        // field and "name" is read from the base entity's type. The new descriptor is built on the
        // field's path and display name.
        if (refFieldProp == null && fieldKey.contains(".")) {
            String prefixName = fieldKey.substring(0, fieldKey.lastIndexOf("."));
            RefFieldProp basedataProp = refBaseFieldPropMap.get(prefixName);
            if (basedataProp != null) {
                IDataEntityProperty prop = basedataProp.getRefProp();
                String endName = fieldKey.substring(fieldKey.lastIndexOf(".") + 1);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(((IBasedataField) prop).getBaseEntityId());
                DynamicProperty typeProperty = dataEntityType.getProperty(endName);
                refFieldProp = new RefFieldProp(typeProperty, basedataProp.getName(), basedataProp.getDisplayName());
            }
        }
        if (refFieldProp != null) {
            IDataEntityProperty refProp = refFieldProp.getRefProp();
            // 单据状态、布尔、下拉列表，从客户端传过来值的是整型
            if (refProp instanceof BillStatusProp || refProp instanceof BooleanProp || refProp instanceof ComboProp) {
                // For keys found in the map, this sets conversion on the stored descriptor itself.
                refFieldProp.setConversion("1");
            }
        }
        return refFieldProp;
    }


    /**
     * Example: ("org", "id") gives "org.id"; a null or empty prefix returns the field unchanged.
     */
    public static String append(String prefix, String field) {
        if (prefix != null && prefix.length() > 0) {
            field = prefix + "." + field;
        }
        return field;
    }


    /**
     * Descriptor of one field: its property, dotted path, dotted display name and a conversion
     * flag.
     */
    public static class RefFieldProp {

        /**
         * Stays null for primary-key entries built by the two-argument constructor.
         */
        IDataEntityProperty refProp;
        private final String name;
        private final String displayName;
        /**
         * "0" by default; getRefFieldProp sets "1" for status, boolean and combo properties.
         */
        private String conversion = "0";


        public RefFieldProp(IDataEntityProperty refProp, String prefixName, String prefixDisplayName) {
            this.refProp = refProp;
            this.name = EntityMetadata.append(prefixName, refProp.getName());
            LocaleString displayName = refProp.getDisplayName();
            // A missing display name becomes "", so a prefix "Org" yields "Org.".
            this.displayName = EntityMetadata.append(prefixDisplayName, displayName == null ? "" : displayName.toString());
        }

        public RefFieldProp(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        public IDataEntityProperty getRefProp() {
            return refProp;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getConversion() {
            return conversion;
        }

        public void setConversion(String conversion) {
            this.conversion = conversion;
        }
    }
}
