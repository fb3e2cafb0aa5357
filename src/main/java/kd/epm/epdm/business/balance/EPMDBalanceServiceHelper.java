/*
 * Supports the balance list page and its export. A worker job fills in missing currency ids in
 * t_epm_balance in batches. Filters that hold base-data record ids are rewritten into number
 * conditions on the balance columns, and default currency and period filter values are set.
 * Account names are filled into page rows or exported cells. Each lookup collects numbers, queues
 * Runnables that read a shared map, and then passes numbers, map and Runnables to a helper; a
 * Runnable run before that call would read null from the empty map.
 */
package kd.epm.epdm.business.balance;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.service.ExportBillListService;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

public class EPMDBalanceServiceHelper {

    private static final String ACCOUNT_FILTER = "accountbasefilter";
    private static final String ENTITY_FILTER = "entitybasefilter";
    private static final String PERIOD_FILTER_START = "periodbasefilterstart";
    private static final String PERIOD_EFILTER_END = "periodbasefilterend";
    private static final String YYYY_MM = "yyyyMM";
    private static final String BASE_FILTER_FLAG = "basefilter";

    /**
     * Resolved once at class load from the epdm_balance entity metadata; the backfill query and
     * its batch updates both run on this route.
     */
    private static final DBRoute dbRoute;

    static {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_balance");
        dbRoute = new DBRoute(dataEntityType.getDBRouteKey());
    }

    /**
     * 修补 (历史旧数据) 货币值对象缺值
     */
    public static void fillCurrencyId() {
        // All collections are local to this Runnable, so separate calls never share batch state.
        EpbsThreadPools.commonExecute(() -> {
            String querySql = "SELECT fcurrency, fid FROM t_epm_balance WHERE fcurrencyid=?";
            Set<String> currencyNumbers = new HashSet<>(16);
            // Cache from currency number to id. It is never cleared between batches, unlike the
            // pending numbers and actions, so a number resolved earlier is set directly on later
            // rows.
            Map<String, Long> currencyNumberIdMap = new HashMap<>(16);
            List<Runnable> currencyActions = new LinkedList<>();
            // 新货币值对象ID，旧数据行主键值
            List<Object[]> updateParam = new LinkedList<>();
            // Binds the only placeholder to 0, so only rows whose fcurrencyid is 0 are selected.
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":fcurrencyid", Types.BIGINT, 0)};
            DB.query(dbRoute, querySql, params,
                    rs -> {
                        while (rs.next()) {
                            Object id = rs.getObject("fid");
                            String currency = rs.getString("fcurrency");
                            // Slot 0 takes the currency id and slot 1 the row key, matching the
                            // two placeholders of the UPDATE in doUpdate.
                            Object[] param = new Object[]{null, id};
                            updateParam.add(param);

                            Long currencyId = currencyNumberIdMap.get(currency);
                            if (currencyId == null) {
                                // For an unknown number the id is written later by this action,
                                // which reads the map when run and uses -1 if the number is still
                                // absent; the array is the one held in updateParam.
                                currencyActions.add(() -> param[0] = currencyNumberIdMap.getOrDefault(currency, -1L));
                                currencyNumbers.add(currency);
                            } else {
                                param[0] = currencyId;
                            }
                            // Flushes when the list exceeds 1000 entries, that is on the 1001st
                            // row, and counting restarts from an empty list.
                            doUpdate(updateParam.size() > 1000, updateParam, currencyNumbers, currencyNumberIdMap, currencyActions);
                        }
                        return null;
                    });
            // 剩下的
            doUpdate(!updateParam.isEmpty(), updateParam, currencyNumbers, currencyNumberIdMap, currencyActions);
        });
    }

    /**
     * Does nothing unless isUpdate is true. The voucher helper call precedes the batch because
     * rows with an unknown number hold null in slot 0 until their queued action runs. Afterwards
     * the batch, pending numbers and actions are cleared, but the map is kept.
     */
    private static void doUpdate(boolean isUpdate,
                                 List<Object[]> updateParam,
                                 Set<String> currencyNumbers,
                                 Map<String, Long> currencyNumberIdMap,
                                 List<Runnable> currencyActions) {
        if (isUpdate) {
            EPMDVoucherHelper.queryCurrencyAccNumberIdMapThenDoAction(currencyNumberIdMap, currencyNumbers, currencyActions);
            String updateSql = "UPDATE t_epm_balance SET fcurrencyid=? WHERE fid=?";
            DB.executeBatch(dbRoute, updateSql, updateParam);
            updateParam.clear();
            currencyNumbers.clear();
            currencyActions.clear();
        }
    }

    /**
     * 将用户预设字段加到 列表里
     *
     * @param listColumns 字段列表
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_BALANCE, 3);
    }

    /**
     * 如果是公共方面过滤基础资料，将通过编码翻译为 存储值 实际值
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        // Mutates filters in place and skips any filter without one of the four prefixes; each
        // prefix contains basefilter, so the indexOf below is never -1.
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            String filterCP = filter.getCP();
            String entityName = "";
            if (property.startsWith(ACCOUNT_FILTER)) {
                entityName = "bd_accountview";
            } else if (property.startsWith(ENTITY_FILTER)) {
                entityName = "bos_org";
            } else if (property.startsWith(PERIOD_FILTER_START)) {
                // The stored comparator becomes >= for the start period and <= for the end period,
                // but the lookup below still uses filterCP, read before this change.
                filter.__setCP(">=");
                entityName = "bd_period";
            } else if (property.startsWith(PERIOD_EFILTER_END)) {
                filter.__setCP("<=");
                entityName = "bd_period";
            } else {
                continue;
            }
            Object value = filter.getValue();
            BillEntityType dataEntityType =
                    (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String billNo = dataEntityType.getBillNo();
            // Fetches the bill-number field of referenced records whose primary key matches the
            // filter value under the original comparator; an in filter over two ids yields up to
            // two numbers.
            DynamicObjectCollection query =
                    QueryServiceHelper.query(entityName, billNo,
                            new QFilter[]{new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value)});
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
                // The property loses everything from basefilter on, so periodbasefilterstart
                // becomes period. Only an in filter keeps the whole list. Any other comparator,
                // including the >= or <= just set, takes the first number: periodbasefilterstart =
                // id X with number N becomes period >= N.
                Object v = "in".equals(filter.getCP()) ? list : list.get(0);
                filter.__setValue(v);
            }
        }
    }


    /**
     * 给表添加 科目名称
     */
    public static void addAccountNameToDy(DynamicObjectCollection pageData, String accountName) {
        DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        String accountPN = "account";
        // Leaves the page unchanged unless the row type has both the account property and the
        // target name property.
        if (!properties.containsKey(accountPN) || !properties.containsKey(accountName)) {
            return;
        }
        Map<String, String> accountNumberNameMap = new HashMap<>(pageData.size());
        // Numbers are kept per row, duplicates included, and each row gets its own setter.
        List<String> accList = new LinkedList<>();
        List<Runnable> setAccNameFunc = new ArrayList<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            String account = pageDatum.getString(accountPN);
            accList.add(account);
            setAccNameFunc.add(() -> pageDatum.set(accountName, accountNumberNameMap.get(account)));
        }
        DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(
                DataModelPresetEnum.T_EPM_BALANCE, accountNumberNameMap, accList, setAccNameFunc);
    }

    /**
     * 初始化货币 默认值为 人民币、期间默认为当前期间
     */
    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns) {
        String idCurrencyField = "id";
        String numberCurrencyField = "number";
        String idPeriodField = "id";
        String numberPeriodField = "number";
        // Looks up the currency numbered CNY and the period numbered with today's date as yyyyMM,
        // a four-digit year then a two-digit month, in the JVM default time zone.
        DynamicObjectCollection currencyCNY = QueryServiceHelper.query("bd_currency", idCurrencyField,
                new QFilter[]{new QFilter(numberCurrencyField, "=", "CNY")});
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYY_MM);
        DynamicObjectCollection currentPeriod = QueryServiceHelper.query("bd_period",
                idPeriodField, new QFilter[]{new QFilter(numberPeriodField, "=",
                        simpleDateFormat.format(new Date()))});
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (commonFilterColumn instanceof CommonBaseDataFilterColumn) {
                CommonBaseDataFilterColumn comm = ((CommonBaseDataFilterColumn) commonFilterColumn);
                String refEntityId = comm.getFilterField().getRefEntityId();
                // Only common base-data columns referencing bd_currency or bd_period get a
                // default, and only when the lookup returned a row; the first row's id is used.
                if ("bd_currency".equals(refEntityId) && !currencyCNY.isEmpty()) {
                    comm.setDefaultValue(currencyCNY.get(0).getString(idCurrencyField));
                } else if ("bd_period".equals(refEntityId) && !currentPeriod.isEmpty()) {
                    comm.setDefaultValue(currentPeriod.get(0).getString("id"));
                }
            }
        }
    }

    /**
     * 导出
     */
    public static void export(BillList billList, Consumer<QFilter[]> dealQFilter) {
        ExportBillListService service = new ExportBillListService(billList,
                ResManager.loadKDString("余额表导出", "EPMDBalanceServiceHelper_1", "epm-epbs-business", new Object[0]));
        List<String> accNumbers = new LinkedList<>();
        List<Runnable> setAccName = new LinkedList<>();
        Map<String, String> accNumberNameMap = new HashMap<>(16);
        // For each exported row, records its account number and queues a setter for that row's
        // accountname cell.
        service.addUserActions("accountname", (row, cell) -> {
            String accNumber = row.getString("account");
            accNumbers.add(accNumber);
            setAccName.add(() -> cell.setCellValue(accNumberNameMap.get(accNumber)));
        });

        // 处理自定义过滤参数
        List<QFilter> filters = service.getFilters();
        // toArray copies only references, so a consumer that rewrites the QFilter objects in
        // place, as dealCommonBaseDataFilter does, changes the filters queryData uses.
        dealQFilter.accept(filters.toArray(new QFilter[0]));

        service.queryData();
        // Placed after queryData and before export: setAccName fills only as rows pass the column
        // action, and cells need their names before the file is written.
        DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_BALANCE,
                accNumberNameMap, accNumbers, setAccName);
        service.export();
    }

    /**
     * Always throws IllegalStateException with a localized message naming the class, so this
     * static helper cannot be instantiated.
     */
    private EPMDBalanceServiceHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMDBalanceServiceHelper_2", "epm-epbs-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }
}
