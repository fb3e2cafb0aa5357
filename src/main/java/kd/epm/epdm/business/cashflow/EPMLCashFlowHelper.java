/*
 * Supports the cash-flow list page and its export. Filters that hold base-data record ids are
 * rewritten into number conditions on cash-flow columns. Item names and currency objects are
 * filled into page rows, and item names into exported cells. Each fill collects numbers, queues
 * Runnables that read a shared map, and passes them to a DataModelPresetHelper lookup keyed by a
 * column name such as fcashflowitem or fcurrency.
 */
package kd.epm.epdm.business.cashflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.service.ExportBillListService;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

public class EPMLCashFlowHelper {
    private static final String BASE_FILTER_FLAG = "basefilter";
    private static final String PERIOD_FILTER = "periodbasefilter";
    private static final String ENTITY_FILTER = "entitybasefilter";
    private static final String CASH_FLOW_FILTER = "cashflowitembasefilter";

    /**
     * 将用户预设字段加到 列表里
     *
     * @param listColumns 字段列表
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_CASHFLOW);
    }

    /**
     * 如果是公共方面过滤基础资料，将通过编码翻译为 存储值 实际值
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        // Mutates filters in place. The period prefix keeps its comparator, and currency and
        // cash-flow item filters are translated too. Unmatched filters are skipped, and each
        // prefix contains basefilter, so the indexOf below is never -1.
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            String filterCP = filter.getCP();
            String entityName = "";
            if (property.startsWith(PERIOD_FILTER)) {
                entityName = "bd_period";
            } else if (property.startsWith("currencybasefilter")) {
                entityName = "bd_currency";
            } else if (property.startsWith(ENTITY_FILTER)) {
                entityName = "bos_org";
            } else if (property.startsWith(CASH_FLOW_FILTER)) {
                entityName = "gl_cashflowitem";
            } else {
                continue;
            }
            Object value = filter.getValue();
            BillEntityType dataEntityType =
                    (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String billNo = dataEntityType.getBillNo();
            DynamicObjectCollection query =
                    QueryServiceHelper.query(entityName, billNo, new QFilter[]{new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value)});
            if (query.isEmpty()) {
                // No record matched, so the id condition is replaced by comparing the literal
                // property 1 with value 1.
                filter.__setProperty("1");
                filter.__setCP("=");
                filter.__setValue(1);
            } else {
                List<Object> list =
                        query.stream().map(dy -> dy.get(billNo)).collect(Collectors.toList());
                int base = property.indexOf(BASE_FILTER_FLAG);
                filter.__setProperty(property.substring(0, base));
                // cashflowitembasefilter in two ids becomes cashflowitem in their numbers; any
                // comparator other than in keeps only the first number.
                Object v = "in".equals(filter.getCP()) ? list : list.get(0);
                filter.__setValue(v);
            }
        }
    }


    /**
     * 导出
     */
    public static void export(BillList billList, Consumer<QFilter[]> dealQFilter) {
        ExportBillListService service = new ExportBillListService(billList,
                ResManager.loadKDString("现金流量表导出", "EPMLCashFlowHelper_1", "epm-epbs-business", new Object[0]));
        List<String> itemNumbers = new LinkedList<>();
        List<Runnable> setItemName = new LinkedList<>();
        Map<String, String> itemNumberNameMap = new HashMap<>(16);
        // Each exported row queues a setter for its cashflowitemname cell, keyed by the row's
        // cashflowitem number.
        service.addUserActions("cashflowitemname", (row, cell) -> {
            String accNumber = row.getString("cashflowitem");
            itemNumbers.add(accNumber);
            setItemName.add(() -> cell.setCellValue(itemNumberNameMap.get(accNumber)));
        });

        // 处理自定义过滤参数
        List<QFilter> filters = service.getFilters();
        // The array shares QFilter references with the service, so in-place rewrites by the
        // consumer reach the query below.
        dealQFilter.accept(filters.toArray(new QFilter[0]));

        service.queryData();
        // Runs between queryData and export, so the setters queued by the column action fill cells
        // before the file is written.
        DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW,
                itemNumberNameMap, itemNumbers, setItemName, "fcashflowitem");
        service.export();
    }

    /**
     * 查询其他未做数据库字段别名的显示数据
     *
     * @param pageData 就是分页数据
     */
    public static void queryNoAliasField(DynamicObjectCollection pageData) {
        DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // The row type's property names decide which values are read and which lookups run.
        List<String> allQueryField = properties.stream().map(IMetadata::getName).collect(Collectors.toList());

        // Number sets drop duplicates while setter lists stay per row, so each number is looked up
        // once but every row gets its value.
        Set<String> itemNumberList = new HashSet<>(pageData.size());
        Map<String, String> itemNumberNameMap = new HashMap<>(pageData.size());
        List<Runnable> setItemNameFunc = new ArrayList<>(pageData.size());

        Set<String> currencyNumberList = new HashSet<>(pageData.size());
        Map<String, DynamicObject> currencyNumberDynMap = new HashMap<>(pageData.size());
        List<Runnable> setCurrencyDynFunc = new ArrayList<>(pageData.size());

        boolean hasItem = allQueryField.contains("cashflowitem");
        boolean hasCurrency = allQueryField.contains("currency");

        for (DynamicObject dynamicObject : pageData) {
            if (hasItem) {
                String itemNumber = dynamicObject.getString("cashflowitem");
                itemNumberList.add(itemNumber);
                setItemNameFunc.add(() -> dynamicObject.set("cashflowitemname", itemNumberNameMap.get(itemNumber)));
            }
            if (hasCurrency) {
                String currencyNumber = dynamicObject.getString("currency");
                currencyNumberList.add(currencyNumber);
                // Stores the currency DynamicObject itself, not a name, in currencybasefilter.
                setCurrencyDynFunc.add(() -> dynamicObject.set("currencybasefilter", currencyNumberDynMap.get(currencyNumber)));
            }
        }
        // Setters are queued when the source column exists but used only when the target column
        // also exists; with cashflowitemname present and cashflowitem absent, the lookup gets
        // empty collections.
        if (allQueryField.contains("cashflowitemname")) {
            DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW,
                    itemNumberNameMap, itemNumberList, setItemNameFunc, "fcashflowitem");
        }
        if (allQueryField.contains("currencybasefilter")) {
            DataModelPresetHelper.queryPresetFieldNumberDynThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW,
                    currencyNumberDynMap, currencyNumberList, setCurrencyDynFunc, "fcurrency");
        }
    }

    /**
     * Always throws IllegalStateException with a localized message naming the class, so this
     * static helper cannot be instantiated.
     */
    private EPMLCashFlowHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMLCashFlowHelper_2", "epm-epbs-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }
}
