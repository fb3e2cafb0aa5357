/*
 * Stores and reads vouchers as rows of t_epm_voucher, where every entry row also carries the
 * voucher's header values under the header field name plus "row". A voucher is keyed by number,
 * source system and source type. getId and id2NumberSource turn that key into a string joined by a
 * full-width space and back, and uniqueFilter turns it into a row filter. That filter drives the
 * queries, status changes and delete checks. saveNew writes rows in that flattened form, and
 * fillByQuery unflattens them into a form model by reading the header back from the first row.
 */
package kd.epm.epdm.business.voucher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.constant.EPDMConstant;
import kd.epm.epdm.common.constant.EPMDVoucherDescConstant;

/**
 * Static-only utility; the private constructor at the bottom throws, so no instance can be
 * created.
 */
public class EPMDVoucherHelper {

    public static String getId(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        return String.join("　", dynamicObject.getString("number"),
                dynamicObject.getString("sourcesys"),
                dynamicObject.getString("sourcestype"));
    }

    public static ThreeTuple<String, String, String> id2NumberSource(String id) {
        String[] split;
        if (id == null || (split = id.split("　")).length != 3) {
            return new ThreeTuple<>(null, null, null);
        }
        return new ThreeTuple<>(split[0], split[1], split[2]);
    }

    /**
     * Matches descriptor rows by the "row"-suffixed copies of the three key fields, so it selects
     * every row of one voucher, not a single row.
     */
    public static QFilter uniqueFilter(ThreeTuple<String, String, String> nextTuple) {
        return new QFilter("numberrow", "=", nextTuple.item1)
                .and("sourcesysrow", "=", nextTuple.item2)
                .and("sourcestyperow", "=", nextTuple.item3);

    }

    /**
     * Resolves currency numbers to ids in one query, fills the caller's map, and only then runs
     * the callbacks, so each callback sees every requested number already in the map.
     */
    public static void queryCurrencyAccNumberIdMapThenDoAction(Map<String, Long> numberToIdMap,
                                                               Set<String> currencyNumberSet,
                                                               List<Runnable> setCurrencyIdFuncList) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "bd_currency",
                "id,number",
                new QFilter[]{new QFilter("number", "in", currencyNumberSet)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String accNumber = dynamicObject.getString("number");
            long accId = dynamicObject.getLong("id");
            numberToIdMap.put(accNumber, accId);
        }
        //不存在的编码，按 -1 放到 Map
        currencyNumberSet.forEach(number -> {
            // putIfAbsent keeps ids that were found and adds -1 for the rest; with numbers {A, B}
            // and only A stored, the map becomes A→its id, B→-1.
            Long l = numberToIdMap.putIfAbsent(number, -1L);
        });
        //执行回调，使用查询到的结果
        setCurrencyIdFuncList.forEach(Runnable::run);
    }

    /**
     * Loads full currency objects, including precision and sign fields, instead of ids; unlike the
     * first variant, numbers not found stay absent from the map instead of getting a -1 entry.
     */
    public static void queryCurrencyAccNumberIdMapThenDoAction2(Map<String, DynamicObject> numberToIdMap,
                                                                Set<String> currencyNumberSet,
                                                                List<Runnable> setCurrencyIdFuncList) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_currency", "id,number,name,amtprecision,priceprecision,sign,isshowsign",
                new QFilter[]{new QFilter("number", "in", currencyNumberSet)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString("number");
            numberToIdMap.put(number, dynamicObject);
        }
        //执行回调，使用查询到的结果
        setCurrencyIdFuncList.forEach(Runnable::run);
    }


    /**
     * Selects every named, non-localized property of epdm_voucherdesc for all rows matching the
     * key, and goes through queryMaxMemoryError so a platform memory-limit failure surfaces as a
     * business message.
     */
    public static DynamicObjectCollection queryByUniKey(ThreeTuple<String, String, String> uniqueKey) {
        QFilter qfBuilder = uniqueFilter(uniqueKey);

        MainEntityType voucherBaseType = MetadataServiceHelper.getDataEntityType("epdm_voucherdesc");
        StringJoiner selectPropertiesJoiner = new StringJoiner(",");
        for (IDataEntityProperty property : voucherBaseType.getProperties()) {
            String field = property.getName();
            if (field == null || StringUtils.isEmpty(field) || (property instanceof DynamicLocaleProperty)) {
                continue;
            }
            selectPropertiesJoiner.add(field);
        }
        DynamicObjectCollection list = queryMaxMemoryError(t -> QueryServiceHelper.query("epdm_voucherdesc", selectPropertiesJoiner.toString(), new QFilter[]{qfBuilder}));
        return list;
    }

    /**
     * Saves a page voucher by replacing all of its stored rows: it fills a missing number, copies
     * header values onto each entry, deletes old rows with the same key, then batch-inserts one
     * row per entry with a fresh id.
     */
    public static DynamicObject[] saveNew(DynamicObject dyFromPage) {
        setNumber(dyFromPage);
        IDataEntityType entityType = dyFromPage.getDataEntityType();
        DataEntityPropertyCollection properties = entityType.getProperties();
        String pKey = entityType.getPrimaryKey().getName();
        //单据头值赋到行上
        Map<String, String> headField = properties.stream()
                .filter(p -> p.getAlias() != null && StringUtils.isNotEmpty(p.getAlias()))
                .filter(p -> !(p instanceof LongProp))
                .map(IMetadata::getName)
                .filter(p -> !pKey.equals(p))
                .filter(p -> !"voucherrows.basecurrencybasedata".equals(p))
                .collect(Collectors.toMap(p -> p, p -> p + "row", (v1, v2) -> v1));
        DynamicObjectCollection collection = dyFromPage.getDynamicObjectCollection("voucherrows");
        //因为下面是从分录获取类型来插入和批量操作，所以这里在为空的时候添加行
        if (collection.isEmpty()) {
            collection.add(new DynamicObject(collection.getDynamicObjectType()));
        }
        //设置单据头到分录
        for (DynamicObject dynamicObject : collection) {
            headField.forEach((k, v) -> dynamicObject.set(v, dyFromPage.get(k)));
        }
        DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
        DataEntityPropertyCollection properties1 = dynamicObjectType.getProperties();

        List<String> aliasList = new ArrayList<>(16);
        Map<String, String> aliasPropertyMap = new HashMap<>(16);
        List<String> pre = new ArrayList<>(16);

        // Builds the insert columns from entry properties that have an alias other than fid, are
        // not LongProp and are not collectorrow; the index of each alias in aliasList is its
        // placeholder position.
        for (int i = 0; i < properties1.size(); i++) {
            IDataEntityProperty property = properties1.get(i);
            String alias = property.getAlias();
            String name = property.getName();
            if (StringUtils.isNotEmpty(alias)
                    && !"fid".equalsIgnoreCase(alias)
                    && !(property instanceof LongProp)
                    && !"collectorrow".equals(name)) {
                if (property instanceof BasedataProp) {
                    IDataEntityProperty refIdProp = ((BasedataProp) property).getDynamicComplexPropertyType().getPrimaryKey();
                    String pK = refIdProp.getName();
                    // A basedata property named x, whose referenced type has key id, is read as
                    // "x.id", so the column stores the referenced key rather than an object.
                    name = name + "." + pK;
                }
                aliasList.add(alias);
                pre.add("?");
                aliasPropertyMap.put(alias, name);
            }
        }
        //主键放在最后一列
        aliasList.add("fid");
        pre.add("?");

        String sql = "INSERT INTO t_epm_voucher (" + String.join(",", aliasList) + ") VALUES(" + String.join(",", pre) + ")";

        List<Object[]> params = new ArrayList<>(16);
        Object[] objects;
        for (DynamicObject dynamicObject : collection) {
            objects = new Object[aliasList.size()];
            for (int i = 0; i < aliasList.size() - 1; i++) {
                String alias = aliasList.get(i);
                String pName = aliasPropertyMap.get(alias);
                Object value = dynamicObject.get(pName);
                // A missing currency is written as 0 instead of null; every other null value is
                // inserted as null.
                if (value == null && "fcurrencyid".equalsIgnoreCase(alias)) {
                    value = 0L;
                }
                objects[i] = value;
            }
            // New ids are generated on every save, so a re-saved voucher's rows never keep their
            // previous ids.
            objects[objects.length - 1] = IDService.get().genLongId();
            params.add(objects);
        }

        // Deletion by the voucher key must come before the insert; otherwise a second save of the
        // same voucher would leave both the old and the new rows.
        QFBuilder qfBuilder = new QFBuilder("numberrow", "=", dyFromPage.getString("number"))
                .and("sourcesysrow", "=", dyFromPage.getString("sourcesys"))
                .and("sourcestyperow", "=", dyFromPage.getString("sourcestype"));
        DeleteServiceHelper.delete("epdm_voucherdesc", qfBuilder.toArray());
        DB.executeBatch(EPDMConstant.DB_ROUTE, sql, params);
        return new DynamicObject[]{dyFromPage};
    }


    /**
     * Keeps a number already set on the page and only generates one when it is empty.
     */
    private static void setNumber(DynamicObject dyFromPage) {
        String numberOld = dyFromPage.getString("number");
        String entityName = "epdm_voucher";
        String number = StringUtils.isEmpty(numberOld) ? genNewNumber(entityName) : numberOld;
        dyFromPage.set("number", number);
    }

    /**
     * 新建保存时，获取新的编码
     *
     * @param entityName 实体标识
     * @return 新的编码
     */
    private static String genNewNumber(String entityName) {
        // Uses the configured code rule for epdm_voucher when there is one; otherwise it builds
        // "epm" + year + "P" + two-digit month + an eight-digit sequence taken from existing
        // numbers with that prefix.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
        CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
        if (codeRule == null) {
            //如果没有配编码规则，就生成新编码
            Calendar instance = Calendar.getInstance();
            int year = instance.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence +1; the "P0" branch pads months 1–9 so March
            // gives "P03" and December "P12".
            int month = instance.get(Calendar.MONTH) + 1;
            String p = month < 10 ? "P0" : "P";
            String prefix = "epm" + year + p + month;

            String numberField = "number";
            QFilter[] numberFilter = new QFilter[]{new QFilter(numberField, "like", prefix + "%")};

            DynamicObjectCollection query = QueryServiceHelper.query(entityName, numberField, numberFilter);

            // Starting at 1 makes the first number under a new prefix end in 00000001; otherwise
            // the highest getUseTime result wins, e.g. an existing …00000007 leads to …00000008.
            int suffix = 1;
            for (DynamicObject dynamicObject : query) {
                String numberInDB = dynamicObject.getString(numberField);
                suffix = Math.max(suffix, getUseTime(prefix, numberInDB));
            }
            // A sequence above 99999999 would need nine digits and no longer fit the %08d format,
            // so generation stops with a business error.
            if (suffix > 99999999) {
                throw new KDBizException(ResManager.loadKDString("编码已耗尽,当天只有99999999个编码,请修改编码规则。", "EPMDVoucherHelper_1", "epm-epbs-business", new Object[0]));
            }
            return prefix + String.format("%08d", suffix);
        } else {
            //如果配编码规则，就按编码规则生成新编码
            return service.getNumber(entityName, dy, null);
        }
    }

    /**
     * 获取前缀下的下一个编码序号
     *
     * @param prefix     编码前缀
     * @param numberInDB 已有编码
     * @return 下一个编码序号，无法解析时返回0
     */
    private static int getUseTime(String prefix, String numberInDB) {
        // Replacing the prefix with "0" instead of "" keeps a number equal to the bare prefix
        // parseable: it becomes "0" and yields 1; "epm…P0300000007" becomes "000000007" and yields
        // 8, and a non-numeric tail yields 0.
        if (numberInDB.contains(prefix)) {
            String suffix = numberInDB.replace(prefix, "0");
            if (StringUtils.isNotEmpty(suffix)) {
                try {
                    return Integer.parseInt(suffix) + 1;
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Copies a stored epdm_vouchertemplate into the form, driven by epdm_voucherbase properties,
     * so the template must expose the same property and entry names; the id and localized fields
     * are left untouched.
     */
    public static void fillByTemplate(Object tempId, IDataModel dataModel) {
        MainEntityType voucherBaseType = MetadataServiceHelper.getDataEntityType("epdm_voucherbase");
        DataEntityPropertyCollection properties = voucherBaseType.getProperties();
        //模板
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(tempId, "epdm_vouchertemplate");
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof DynamicLocaleProperty) {
                continue;
            }
            if (property instanceof EntryProp) {
                // Clearing the entry first makes each newly created row's index equal to i, which
                // the setValue calls below rely on.
                dataModel.deleteEntryData(name);
                DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(name);
                DynamicObjectType propertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entityProperties = propertyType.getProperties();

                for (int i = 0; i < collection.size(); i++) {
                    dataModel.createNewEntryRow(name);
                    for (IDataEntityProperty entityProperty : entityProperties) {
                        String entityPName = entityProperty.getName();
                        // id and seq are skipped so the form keeps its own row identity and
                        // ordering instead of the template's.
                        if ("id".equals(entityPName) || "seq".equals(entityPName)) {
                            continue;
                        }
                        dataModel.setValue(entityPName, ((DynamicObject) collection.get(i)).get(entityPName), i);
                    }
                }
            } else {
                dataModel.setValue(name, dynamicObject.get(name));
            }
        }
    }


    /**
     * Loads all stored rows of one voucher into the form: one voucherrows entry per stored row,
     * then the header fields read back from their "row" twins.
     */
    public static void fillByQuery(ThreeTuple<String, String, String> uniqueKey, IDataModel dataModel) {
        DynamicObjectCollection dynamicObjects = queryByUniKey(uniqueKey);
        dataModel.deleteEntryData("voucherrows");
        MainEntityType voucherType = MetadataServiceHelper.getDataEntityType("epdm_voucher");
        DataEntityPropertyCollection properties = voucherType.getProperties();
        IDataEntityProperty property = properties.get("voucherrows");
        // These entry fields are not copied from the stored rows, together with fields ending in
        // "basedata", id, LongProp and localized properties.
        Set<String> noAliasField = new HashSet<>(4);
        noAliasField.add("seq");
        noAliasField.add("accounting");
        noAliasField.add("accountname");
        // Because voucherrows was just cleared, row i of the query becomes entry index i.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            //新建分录行
            dataModel.createNewEntryRow("voucherrows");
            //填充分录行数据
            DynamicObjectType propertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection entityProperties = propertyType.getProperties();
            for (IDataEntityProperty entityProperty : entityProperties) {
                String name = entityProperty.getName();
                if (name.endsWith("basedata") || "id".equals(name) || entityProperty instanceof LongProp
                        || noAliasField.contains(name) || entityProperty instanceof DynamicLocaleProperty) {
                    continue;
                }
                dataModel.setValue(name, dynamicObject.get(name), i);
            }

        }
        //单据头字段获取值赋给页面，单据头字段在凭证描述中带"row"后缀
        if (!dynamicObjects.isEmpty()){
            DynamicObject dynamicObject = dynamicObjects.get(0);
            for (IDataEntityProperty dataEntityProperty : properties) {
                String name = dataEntityProperty.getName();
                if (name.endsWith("basedata") || name.endsWith("basefilter")
                        || "id".equals(name)
                        || "".equals(dataEntityProperty.getAlias())
                        || dataEntityProperty instanceof LongProp || dataEntityProperty instanceof EntryProp
                        || dataEntityProperty instanceof DynamicLocaleProperty) {
                    continue;
                }
                // Header field "billstatus" is read from the stored row's "billstatusrow".
                String nameRow = name + "row";
                dataModel.setValue(name, dynamicObject.get(nameRow));
            }
        }
    }


    /**
     * 凭证状态修改，源单据状态与目标状态一一对应
     *
     * @param rows            业务主键
     * @param sourceStatus    源单据状态
     * @param targetStatus    目标状态
     * @param isPartSaveAble 部分执行
     * @return 错误信息，正确返回空集合
     */
    public static List<String> changeStatus(Collection<ThreeTuple<String, String, String>> rows, EPMDVoucherDescConstant.BillStatus sourceStatus,
                                            EPMDVoucherDescConstant.BillStatus targetStatus, boolean isPartSaveAble) {
        // Checks each voucher in its own async task and collects per-row update parameters; the
        // update runs only after every task has been joined. failMsg is a concurrent set because
        // the tasks write to it, and it also sorts the messages and collapses identical ones.
        Set<String> failMsg = new ConcurrentSkipListSet<>();
        List<EpbsFuture<List<Object[]>>> task = new ArrayList<>(16);
        // User and time are taken once on the calling thread, so every row updated by this call
        // gets the same modifier and modify time.
        String userName = RequestContext.get().getUserName();
        Date now = TimeServiceHelper.now();
        for (ThreeTuple<String, String, String> row : rows) {

            String number = row.item1;
            String sourceType = row.item3;
            // Vouchers with source type A are rejected without querying, and no task is created
            // for them.
            if (EPMDVoucherDescConstant.SourcesType.A.getCode().equals(sourceType)) {
                failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s来源类型为凭证采集，不能执行%2$s操作。", "EPMDVoucherHelper_2", "epm-epbs-business", new Object[0]), number, targetStatus.getAction()));
                continue;
            }

            QFilter uniqueQfBuilder = uniqueFilter(row);

            EpbsFuture<List<Object[]>> future = EpbsFuture.supplyAsync(() -> {
                List<Object[]> params1 = new ArrayList<>(16);
                String sourceStatusCode = sourceStatus.getCode();
                //找出不是源单据状态的单据，如果有，就不能更改状态
                if (QueryServiceHelper.exists("epdm_voucherdesc", new QFilter[]{uniqueQfBuilder,
                        new QFilter("billstatusrow", "!=", sourceStatusCode)})) {
                    failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s非%2$s状态，不能执行%3$s操作。", "EPMDVoucherHelper_3", "epm-epbs-business", new Object[0]), number,
                            sourceStatus.getDes(), targetStatus.getAction()));
                } else {
                    QFilter qFilter = uniqueQfBuilder.and("billstatusrow", "=", sourceStatusCode);
                    // Collects the ids of the voucher's rows that are in the source status; a
                    // voucher with no stored rows adds no parameters and no failure.
                    DynamicObjectCollection query = QueryServiceHelper.query("epdm_voucherdesc", "id", new QFilter[]{qFilter});
                    for (DynamicObject dynamicObject : query) {
                        long id = dynamicObject.getLong("id");
                        // Parameter order matches the UPDATE placeholders: new status, modifier,
                        // modify time, row id.
                        Object[] param = new Object[]{targetStatus.getCode(), userName, now, id};
                        params1.add(param);
                    }
                }
                return params1;
            });
            task.add(future);
        }

        //等待所有查询任务完成，合并更新参数
        List<Object[]> params = task.stream()
                .map(EpbsFuture::join)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // With isPartSaveAble false, any single failure cancels the update for every voucher; with
        // it true, vouchers that passed are still updated.
        if ((isPartSaveAble || failMsg.isEmpty()) && !params.isEmpty()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_voucherdesc");
            String dbRouteKey = dataEntityType.getDBRouteKey();

            String sql = "UPDATE t_epm_voucher SET fbillstatus=?, fmodifierid=?, fmodifytime=? WHERE fid=?";
            DB.executeBatch(new DBRoute(dbRouteKey), sql, params);
        }
        if (!failMsg.isEmpty()) {
            // Totals count input tuples against distinct failure messages, e.g. 5 tuples and 2
            // messages give "5 records, 3 succeeded, 2 failed".
            int all = rows.size();
            int failNum = failMsg.size();
            String headMessage = String.format(ResManager.loadKDString("共执行记录%1$s条，成功%2$s条，失败%3$s条。", "EPMDVoucherHelper_4", "epm-epbs-business", new Object[0])
                    , all, all - failNum, failNum);
            List<String> list = new ArrayList<>(failMsg);
            // The summary line is placed before the individual failure messages.
            list.add(0, headMessage);
            return list;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * 获取可以删除的凭证数据id
     *
     * @param collect         id字符串集合
     * @param objectPredicate 需要经过判断后的凭证才能删除
     * @return 可以删除的数据
     */
    public static Set<Long> getDeleteAbleIds(Set<Object> collect, Predicate<DynamicObject> objectPredicate) {
        // Returns row ids (a voucher with three rows can contribute three ids) for rows of the
        // given voucher keys that pass the predicate; an empty input returns at once without
        // querying.
        if (collect.isEmpty()) {
            return Collections.emptySet();
        }
        Iterator<Object> iterator = collect.iterator();
        Object id = iterator.next();
        ThreeTuple<String, String, String> tuple = id2NumberSource(id.toString());
        QFilter oneVoucherFilter = uniqueFilter(tuple);
        //合并条件，一次查询出来
        while (iterator.hasNext()) {
            Object nextId = iterator.next();
            ThreeTuple<String, String, String> nextTuple = id2NumberSource(nextId.toString());
            // All keys are OR-ed into one filter so a single query covers the whole set; a key
            // that does not split into three parts becomes an all-null tuple.
            oneVoucherFilter.or(uniqueFilter(nextTuple));
        }
        // The predicate can read only these four fields; any other field would be absent from the
        // queried objects.
        String selectProperties = new StringJoiner(",").add("id").add("numberrow")
                .add("billstatusrow").add("sourcestyperow").toString();
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_voucherdesc", selectProperties, new QFilter[]{oneVoucherFilter});
        return query.stream()
                .filter(objectPredicate)
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());

    }


    private EPMDVoucherHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMDVoucherHelper_5", "epm-epbs-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * 兼容平台对超过配置的最大内存范围的错误提示
     */
    public static <R> R queryMaxMemoryError(Function<Object, R> function) {
        try {
            return function.apply(null);
        } catch (OrmException e) {
            String errmsg = "exceed max memory limit";
            if (e.getMessage().contains(errmsg)) {
                throw new KDBizException(ResManager.loadKDString("返回的凭证行数据超过了平台指定的最大内存限制。", "EPMDVoucherHelper_6", "epm-epbs-business", new Object[0]));
            } else {
                throw e;
            }
        }
    }

}
