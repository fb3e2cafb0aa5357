package kd.epm.epbs.common.service;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Exports a voucher list. The list shows vouchers (a head and its rows, "voucherrows.*"); the export reads the flat
 * voucher rows they are stored as (epdm_voucherdesc), so a list field, in the columns and in the filters, is read
 * from the row field stored in the same column.
 */
public class ExportVoucherService extends ExportBillListService {
    private static final String VOUCHER_ROWS = "epdm_voucherdesc";

    public ExportVoucherService(BillList billList, String title) {
        super(billList, title);
    }

    @Override
    protected String getQueryEntityName() {
        return VOUCHER_ROWS;
    }

    @Override
    protected String toQueryField(String listField) {
        IDataEntityProperty listProperty = listProperty(listField);
        // A list field with no column alias, such as a computed one, has no row field and stays
        // blank.
        if (listProperty == null || listProperty.getAlias() == null || listProperty.getAlias().isEmpty()) {
            return null;
        }
        IDataEntityProperty found = null;
        // The match is by column alias, ignoring case, not by field name.
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(VOUCHER_ROWS).getProperties()) {
            // a reference and its id property share the column; the reference is the field
            if (listProperty.getAlias().equalsIgnoreCase(p.getAlias()) && (found == null || p instanceof DynamicComplexProperty)) {
                found = p;
            }
        }
        // When no row property uses the column, the export leaves it blank.
        return found == null ? null : found.getName();
    }

    /** The list's filters on the row fields; a filter on a field with no row field (such as "1 = 1") stays. */
    @Override
    protected QFilter[] getQueryFilters() {
        // Converted anew on every call; the filters in the list are left unchanged.
        QFilter[] result = new QFilter[filters.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toRowFilter(filters.get(i));
        }
        return result;
    }

    private QFilter toRowFilter(QFilter filter) {
        String field = toQueryField(filter.getProperty());
        // The copy keeps the compare operator and the value, and renames only the property.
        QFilter copy = new QFilter(field == null ? filter.getProperty() : field, filter.getCP(), filter.getValue());
        // Each nest is a pair {"AND" or other, QFilter}. Anything other than "AND" is joined with
        // or, and nested filters are converted recursively.
        for (Object[] nest : filter.getNests()) {
            if ("AND".equals(nest[0])) {
                copy.and(toRowFilter((QFilter) nest[1]));
            } else {
                copy.or(toRowFilter((QFilter) nest[1]));
            }
        }
        return copy;
    }

    /** The voucher's property of a head field ("number") or a row field ("voucherrows.account"), or null. */
    private IDataEntityProperty listProperty(String listField) {
        DynamicObjectType type = billList.getEntityType();
        IDataEntityProperty property = null;
        // Lower-cased before lookup. For "voucherrows.account", the first segment is the row
        // collection, and the second is looked up in the row type.
        for (String segment : listField.toLowerCase(Locale.ROOT).split("\\.")) {
            if (type == null) {
                return null;
            }
            property = type.getProperty(segment);
            // A segment that is not a collection leaves no type, so a path that goes past a
            // reference (e.g. "org.name") gives null.
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType() : null;
        }
        return property;
    }
}
