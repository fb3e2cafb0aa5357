/*
 * Looks up the preset field definitions for the balance and voucher data models and reads one
 * balance row by id. It then queries the voucher detail rows that match that balance's org,
 * account, period, currency and shared dimension values. Results at each stage go to callbacks set
 * through the fluent add methods; these default to no-ops, and a null argument keeps the current
 * callback. doAction runs the steps in order on the calling thread, while doActionAsync runs the
 * two preset lookups in parallel and derives the balance query and the field map from them. A
 * missing balance row or an empty key value calls balanceErrorRunner instead of querying vouchers.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 凭证查询的服务类
 */
public class EPDMVoucherSearchService {

    /**
     * The no-op defaults keep every callback field non-null, so the query methods call them
     * without checks.
     */
    private final static Consumer<Map<String, Tuple<Boolean, LocaleString>>> EMPTY_STRINGS_MAP_CONSUMER = (map) -> {};

    private final static BiConsumer<Collection<String>, DynamicObject> EMPTY_STRINGS_DYN_CONSUMER = (fields, row) -> {};

    private final static BiConsumer<String, Object> EMPTY_STR_OBJ_CONSUMER = (field, value) -> {};

    private final static IRunnable EMPTY_RUNNER = () -> {};

    private final Object balanceId;

    private final Set<String> defaultVoucherFields;

    private final Set<String> defaultBalanceFields;

    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> voucherFieldAndFieldNameConsumer = EMPTY_STRINGS_MAP_CONSUMER;

    private BiConsumer<Collection<String>, DynamicObject> voucherRowAndRowFieldConsumer = EMPTY_STRINGS_DYN_CONSUMER;

    private BiConsumer<String, Object> balanceFieldAndValueConsumer = EMPTY_STR_OBJ_CONSUMER;

    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> balanceFieldAndFieldNameConsumer = EMPTY_STRINGS_MAP_CONSUMER;

    private IRunnable balanceErrorRunner = EMPTY_RUNNER;

    public EPDMVoucherSearchService(Object balanceId, Set<String> defaultVoucherFields, Set<String> defaultBalanceFields) {
        // A null id becomes 0L, so the id filter is still built with a non-null value.
        this.balanceId = (balanceId == null ? (Long) 0L : balanceId);
        // The default field sets are copied, so later changes to the caller's sets do not affect
        // the lookups; null becomes an empty set, so contains() can be called directly.
        this.defaultVoucherFields = (defaultVoucherFields == null ? Collections.emptySet() : Sets.newHashSet(defaultVoucherFields));
        this.defaultBalanceFields = (defaultBalanceFields == null ? Collections.emptySet() : Sets.newHashSet(defaultBalanceFields));
    }

    /**
     * 添加消费凭证预置字段与字段名称的方法
     * <p>如果传入{@code null}，则保留当前的方法（默认为{@link #EMPTY_STRINGS_MAP_CONSUMER}）
     * @param voucherFieldAndFieldNameConsumer 凭证预置字段与字段名称的方法
     * @return this
     */
    public EPDMVoucherSearchService addVoucherFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> voucherFieldAndFieldNameConsumer) {
        this.voucherFieldAndFieldNameConsumer = (voucherFieldAndFieldNameConsumer == null ? this.voucherFieldAndFieldNameConsumer : voucherFieldAndFieldNameConsumer);
        return this;
    }

    /**
     * 添加消费穿透数据行与穿透数据字段的方法
     * <p>如果传入{@code null}，则保留当前的方法（默认为{@link #EMPTY_STRINGS_DYN_CONSUMER}）
     * @param voucherRowAndRowFieldConsumer 消费穿透数据行与穿透数据字段的方法
     * @return this
     */
    public EPDMVoucherSearchService addVoucherRowAndRowFieldConsumer(BiConsumer<Collection<String>, DynamicObject> voucherRowAndRowFieldConsumer) {
        this.voucherRowAndRowFieldConsumer = (voucherRowAndRowFieldConsumer == null ? this.voucherRowAndRowFieldConsumer : voucherRowAndRowFieldConsumer);
        return this;
    }

    /**
     * Sets the callback that receives each selected balance field name together with its value
     * from the balance row; null keeps the current callback.
     */
    public EPDMVoucherSearchService addBalanceFieldAndValueConsumer(BiConsumer<String, Object> balanceFieldAndValueConsumer) {
        this.balanceFieldAndValueConsumer = (balanceFieldAndValueConsumer == null ? this.balanceFieldAndValueConsumer : balanceFieldAndValueConsumer);
        return this;
    }

    /**
     * 添加消费余额预置字段与字段名称的方法
     * <p>如果传入{@code null}，则保留当前的方法（默认为{@link #EMPTY_STRINGS_MAP_CONSUMER}）
     * @param balanceFieldAndFieldNameConsumer 余额预置字段与字段名称的方法
     * @return this
     */
    public EPDMVoucherSearchService addBalanceFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> balanceFieldAndFieldNameConsumer) {
        this.balanceFieldAndFieldNameConsumer = (balanceFieldAndFieldNameConsumer == null ? this.balanceFieldAndFieldNameConsumer : balanceFieldAndFieldNameConsumer);
        return this;
    }

    /**
     * 添加余额查询异常时的动作
     * <p>如果传入{@code null}，则保留当前的动作（默认为{@link #EMPTY_RUNNER}）
     * @param balanceErrorRunner 余额查询异常时的动作
     * @return this
     */
    public EPDMVoucherSearchService addBalanceErrorRunner(IRunnable balanceErrorRunner) {
        this.balanceErrorRunner = (balanceErrorRunner == null ? this.balanceErrorRunner : balanceErrorRunner);
        return this;
    }

    /**
     * 开启异步查询并消费数据
     */
    public void doActionAsync() {

        // Both preset lookups start together. The balance query waits only on the balance preset,
        // because its select list is that preset's keys, and the field map waits on both presets.
        EpbsFuture<Map<String, Tuple<Boolean, LocaleString>>> queryBalancePresetFuture = EpbsFuture.supplyAsync(() -> getPropertyNameMap(DataModelPresetEnum.T_EPM_BALANCE, "epdm_balance", defaultBalanceFields));
        EpbsFuture<Map<String, Tuple<Boolean, LocaleString>>> queryVoucherPresetFuture = EpbsFuture.supplyAsync(() -> getPropertyNameMap(DataModelPresetEnum.T_EPM_VOUCHER, "epdm_voucherdesc", defaultVoucherFields));
        EpbsFuture<DynamicObject> queryBalanceFuture = queryBalancePresetFuture.thenApplyAsync(map -> {
            Set<String> selectFields = map.keySet();
            QFBuilder qfBuilder = new QFBuilder("id", "=", balanceId);
            return QueryServiceHelper.queryOne("epdm_balance", String.join(",", selectFields), qfBuilder.toArray());
        });
        EpbsFuture<Map<String, String>> balanceVoucherFieldMapFuture = queryBalancePresetFuture.thenCombine(queryVoucherPresetFuture, this::createVoucherBalanceFieldMap);

        // On this path voucher field names are delivered before the balance outcome is known, so
        // this callback runs even when no balance row is found.
        Map<String, Tuple<Boolean, LocaleString>> voucherPreset = queryVoucherPresetFuture.join();

        voucherFieldAndFieldNameConsumer.accept(voucherPreset);

        Map<String, String> balanceVoucherField = balanceVoucherFieldMapFuture.join();

        // queryOne may return null when no balance has this id; that case goes to the error
        // callback.
        DynamicObject balanceDy = queryBalanceFuture.join();
        if (balanceDy == null) {
            balanceErrorRunner.run();
            return;
        }

        // Delivery order is balance field names, then each balance field's value, then the voucher
        // rows.
        Map<String, Tuple<Boolean, LocaleString>> balancePreset = queryBalancePresetFuture.join();

        balanceFieldAndFieldNameConsumer.accept(balancePreset);

        for (String selectField : balancePreset.keySet()) {
            balanceFieldAndValueConsumer.accept(selectField, balanceDy.get(selectField));
        }

        voucherExecuteQueryAndConsumeData(balanceVoucherField, balanceDy);
    }

    /**
     * 开启查询并消费数据
     */
    public void doAction() {

        // Sequential form of doActionAsync: the balance preset, the voucher preset and the balance
        // row are read one after another.
        Map<String, Tuple<Boolean, LocaleString>> balancePresetMap
                = getPropertyNameMap(DataModelPresetEnum.T_EPM_BALANCE, "epdm_balance", defaultBalanceFields);

        Map<String, Tuple<Boolean, LocaleString>> voucherPresetMap
                = getPropertyNameMap(DataModelPresetEnum.T_EPM_VOUCHER, "epdm_voucherdesc", defaultVoucherFields);

        Set<String> selectFields = balancePresetMap.keySet();
        QFBuilder qfBuilder = new QFBuilder("id", "=", balanceId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_balance", String.join(",", selectFields), qfBuilder.toArray());
        if (dynamicObject == null) {
            balanceErrorRunner.run();
            return;
        }

        // Built only once the balance row is known to exist.
        Map<String, String> voucherBalanceFieldMap = createVoucherBalanceFieldMap(balancePresetMap, voucherPresetMap);

        balanceFieldAndFieldNameConsumer.accept(balancePresetMap);

        for (String selectField : selectFields) {
            balanceFieldAndValueConsumer.accept(selectField, dynamicObject.get(selectField));
        }

        voucherExecuteQueryAndConsumeData(voucherBalanceFieldMap, dynamicObject);

        // Unlike the async path, voucher field names come after the voucher rows, and only when
        // the balance row exists; this line is reached even if the voucher step took its error
        // path.
        voucherFieldAndFieldNameConsumer.accept(voucherPresetMap);
    }

    /**
     * Reads the preset entries of the given data model and turns each stored field alias into the
     * form's property name. An entry is kept if its property is among the default fields, or if it
     * is not preset and its property starts with "dim". Each value pairs the preset flag with the
     * entry content as a LocaleString. For example, a non-preset entry for dim3 is kept without
     * being a default, while a preset entry for dim3 is kept only if dim3 is a default. If two
     * entries map to the same property, the later one overwrites the earlier.
     */
    private Map<String, Tuple<Boolean, LocaleString>>  getPropertyNameMap(DataModelPresetEnum presetEnum,
                                                                          String formId, Set<String> defaultVoucherFields) {

        Map<String, Tuple<Boolean, LocaleString>> map = new HashMap<>(16);
        Multimap<String, EPDMDataModelPreset> preset = DataModelPresetHelper.queryPresetByFilter(qFilter ->
                qFilter.and("datamodel.number", "=", presetEnum.getNumber()));
        Map<String, String> aliasPropertyMap = MetadataUtil.getAliasToPropertyName(formId);
        preset.forEach((k,v) -> {
            String field = v.getField();
            // Aliases are matched in upper case with Locale.ROOT, so the lookup does not depend on
            // the default locale.
            String property = aliasPropertyMap.get(field.toUpperCase(Locale.ROOT));
            boolean preSet = v.isPreSet();
            if (defaultVoucherFields.contains(property) || (!preSet && property.startsWith("dim"))) {
                map.put(property, Tuple.create(preSet, new LocaleString(v.getContent())));
            }
        });
        return map;
    }

    /**
     * Builds a map from voucher field to balance field, and its key set also serves as the voucher
     * select list. Each voucher preset field starts mapped to null, meaning it is selected but not
     * filtered. For example, with voucher dim1 and dim2 and balance dim1 only, the result holds
     * dim1->dim1 and dim2->null, plus the four key fields.
     */
    private Map<String, String> createVoucherBalanceFieldMap(Map<String, Tuple<Boolean, LocaleString>> balanceMap, Map<String, Tuple<Boolean, LocaleString>> voucherMap) {

        Map<String, String> map = new HashMap<>(voucherMap.size());
        for (String voucherDimField : voucherMap.keySet()) {
            map.put(voucherDimField, null);
        }

        // These four keys are always added, so the key fields are selected and resolvable even
        // when the voucher preset lacks them; orgrow and periodrow read the balance's entity and
        // period.
        map.put("orgrow", "entity");
        map.put("account", "account");
        map.put("periodrow", "period");
        map.put("currencystr", "currencystr");

        // Only dim1 to dim100 are checked; any other voucher field keeps its null mapping.
        for (int i = 1; i <= 100; i++) {
            String balanceDimField = "dim" + i;
            if (balanceMap.containsKey(balanceDimField) && voucherMap.containsKey(balanceDimField)) {
                map.put(balanceDimField, balanceDimField);
            }
        }
        return map;
    }

    /**
     * Reads the four key values from the balance row through the map, filters epdm_voucherdesc on
     * them and on the mapped dimensions, and passes each result row, with the full select set, to
     * the row callback.
     */
    private void voucherExecuteQueryAndConsumeData(Map<String, String> map, DynamicObject dy) {

        Set<String> selectFields = map.keySet();

        Object valueOrg = dy.get(map.get("orgrow"));
        Object valueAccount = dy.get(map.get("account"));
        Object valuePeriod = dy.get(map.get("periodrow"));
        Object valueCurrency = dy.get(map.get("currencystr"));
        // Any of the four keys whose string form is empty stops the method here, before the
        // voucher query, and calls the error callback.
        if (StringUtils.isEmpty(String.valueOf(valueOrg)) || StringUtils.isEmpty(String.valueOf(valueAccount)) || StringUtils.isEmpty(String.valueOf(valuePeriod)) || StringUtils.isEmpty(String.valueOf(valueCurrency))) {
            balanceErrorRunner.run();
            return;
        }


        // 查询凭证
        QFilter qFilterUser = new QFilter("orgrow", "=", valueOrg)
                .and("account", "=", valueAccount)
                .and("periodrow", "=", valuePeriod)
                .and("currencystr", "=", valueCurrency);
        // Add an equality filter for each mapped dimension that has a non-empty balance value;
        // null values are skipped.
        for (int i = 1; i <= 100; i++) {
            String voucherDimField = "dim" + i;

            // A null mapping means the dimension exists only in the voucher preset, so it is
            // selected but adds no filter.
            String propertyName = map.get(voucherDimField);
            if (null != propertyName) {
                Object value = dy.get(propertyName);
                if (value != null && StringUtils.isNotEmpty(value.toString())) {
                    qFilterUser.and(voucherDimField, "=", value);
                }
            }
        }
        // The select list is the map's whole key set, so the null-mapped voucher fields and the
        // four key fields are all returned.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_voucherdesc", String.join(",", selectFields), new QFilter[]{qFilterUser});
        for (DynamicObject dynamicObject : dynamicObjects) {

            voucherRowAndRowFieldConsumer.accept(selectFields, dynamicObject);
        }
    }


}
