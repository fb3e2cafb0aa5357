/*
 * Supports the voucher list and its export. export builds an ExportVoucherService whose cell
 * actions fill a dimension summary, account names and combo labels, and it queues account-name
 * writes until one batch lookup after the query. dealCommonBaseDataFilter rewrites org and period
 * base-data filters, in place, into filters on bill numbers. registerProperty adds string
 * properties for the summary, account name, dimensions and currencies to a row type and extends
 * the select list. dealAccountNameAndAccountingToDy writes into those same property keys for each
 * page row, using deferred setters that run after batch lookups.
 */
package kd.epm.epdm.business.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.service.ExportBillListService;
import kd.epm.epbs.common.service.ExportVoucherService;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMDVoucherServiceHelper {

	/**
	 * Filter properties starting with this prefix or PERIOD_FILTER are rewritten by
	 * dealCommonBaseDataFilter, which keeps the text before "basefilter", so "orgbasefilter"
	 * becomes "org".
	 */
	public static final String ORG_FILTER = "orgbasefilter";

	public static final String PERIOD_FILTER = "periodbasefilter";

	/**
	 * Row-level prefix including the trailing dot; keys are built by concatenation, e.g.
	 * "voucherrows.account".
	 */
	public static final String VOUCHER_ROWS = "voucherrows.";

	public static final String VOUCHER_ROW_ACCOUNT = VOUCHER_ROWS.concat("account");

	private static final String VOUCHER_ROWS_ACCOUNTING = VOUCHER_ROWS.concat("accounting");

	private static final String VOUCHER_ROWS_ACCOUNT_NAME = VOUCHER_ROWS.concat("accountname");

	/**
	 * A configured dimension name is appended to this prefix, so dimension "x" is read and
	 * registered as "voucherrows.x".
	 */
	public static final String VOUCHER_ROW_DIM = VOUCHER_ROWS;

	public static final String CURRENCY_STR = VOUCHER_ROWS.concat("currencystr");

	public static final String CURRENCY = VOUCHER_ROWS.concat("currency");

	/**
	 * Each action pairs a localized button label with a success message whose %1$s placeholder is
	 * filled by callers; the plain getters resolve text for the current locale, and the Locale
	 * getters return the bridge itself.
	 */
	public enum ButtonEnum {

		SAVE(new MultiLangEnumBridge("保存", "EPMDVoucherServiceHelper_3", "epm-epbs-business"),
				new MultiLangEnumBridge("【%1$s】保存成功。", "EPMDVoucherServiceHelper_4", "epm-epbs-business")),

		SUBMIT(new MultiLangEnumBridge("提交", "EPMDVoucherServiceHelper_5", "epm-epbs-business"),
				new MultiLangEnumBridge("【%1$s】提交成功。", "EPMDVoucherServiceHelper_6", "epm-epbs-business")),

		REJECT(new MultiLangEnumBridge("驳回", "EPMDVoucherServiceHelper_7", "epm-epbs-business"),
				new MultiLangEnumBridge("【%1$s】驳回成功。", "EPMDVoucherServiceHelper_8", "epm-epbs-business")),

		REPOSTING(new MultiLangEnumBridge("反过账", "EPMDVoucherServiceHelper_9", "epm-epbs-business"),
				new MultiLangEnumBridge("【%1$s】反过账成功。", "EPMDVoucherServiceHelper_10", "epm-epbs-business")),

		POSTING(new MultiLangEnumBridge("过账", "EPMDVoucherServiceHelper_11", "epm-epbs-business"),
				new MultiLangEnumBridge("【%1$s】过账成功。", "EPMDVoucherServiceHelper_12", "epm-epbs-business"));

		private final MultiLangEnumBridge buttonName;

		private final MultiLangEnumBridge successTip;

		ButtonEnum(MultiLangEnumBridge buttonName, MultiLangEnumBridge successTip) {
			this.buttonName = buttonName;
			this.successTip = successTip;
		}

		public String getButtonName() {
			return buttonName.getLocaleString().getLocaleValue();
		}

		public MultiLangEnumBridge getButtonNameLocale() {
			return buttonName;
		}

		public String getSuccessTip() {
			return successTip.getLocaleString().getLocaleValue();
		}

		public MultiLangEnumBridge getSuccessTipLocale() {
			return successTip;
		}
	}

	public static void addUserPresetToCol(List<IListColumn> listColumns) {
		DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_VOUCHER, 6);
	}

	/**
	 * Export adds a select field for each line-dimension preset and registers per-cell actions
	 * before querying. Account names are resolved only after queryData, because the accountname
	 * action just records numbers and queues setters.
	 */
	public static void export(BillList billList, Consumer<QFilter[]> dealQFilter) {
		Collection<EPDMDataModelPreset> dataModelPresetsLineDim = DataModelPresetHelper.getDataModelPresetsLineDim();
		// When presets share a field key, the merge function keeps the first one.
		Map<String, EPDMDataModelPreset> dimToPreset =
			dataModelPresetsLineDim.stream().collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
		Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
		Map<String, IDataEntityProperty> aliasToProperty = MetadataUtil.getAliasToProperty("epdm_voucherdesc");
		ExportBillListService service = new ExportVoucherService(billList,
			ResManager.loadKDString("凭证导出", "EPMDVoucherServiceHelper_1", "epm-epbs-business")) {
			// Applies the base-data rewrite to the service's own filters after the parent
			// handling; the QFilter objects are changed in place, so the list itself sees the
			// rewrite.
			@Override
			public void dealCommonBaseDataFilter() {
				super.dealCommonBaseDataFilter();
				EPMDVoucherServiceHelper.dealCommonBaseDataFilter(filters.toArray(new QFilter[0]));
			}

		};
		service.dealCommonBaseDataFilter();
		for (String alias : dimToPreset.keySet()) {
			// The alias is upper-cased with Locale.ROOT so the lookup does not depend on the
			// default locale.
			IDataEntityProperty property = aliasToProperty.get(alias.toUpperCase(Locale.ROOT));
			String name = property.getName();
			service.addSelectFields(name);
		}
		List<String> accNumbers = new LinkedList<>();
		List<Runnable> setAccName = new LinkedList<>();
		Map<String, String> accNumberNameMap = new HashMap<>(16);
		// Does not write a value yet: it records the account number and queues a setter that reads
		// accNumberNameMap, which stays empty until the batch lookup near the end.
		service.addUserActions("accountname", (row, cell) -> {
			String accNumber = row.getString("account");
			accNumbers.add(accNumber);
			setAccName.add(() -> cell.setCellValue(accNumberNameMap.get(accNumber)));
		});
		// Builds "content:value" pairs for each configured dimension that has a preset under "f"
		// plus its name. For example, dimension "a" with preset content "Dept" and row value "D01"
		// gives "Dept:D01". Null values are skipped.
		service.addUserActions("accounting", (row, cell) -> {
			StringJoiner joiner = new StringJoiner(",");
			for (String propertyName : dimSetting) {
				String key = "f" + propertyName;
				EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(key);
				if (epdmDataModelPreset == null) {
					continue;
				}
				String name = epdmDataModelPreset.getContent();
				String value;
				if (null != (value = row.getString(propertyName))) {
					joiner.add(name + ":" + value);
				}
			}
			cell.setCellValue(joiner.toString());
		});
		EntityType entityType = billList.getEntityType();
		DataEntityPropertyCollection properties = entityType.getProperties();
		// Each combo column shows the localized item name for the stored value; an unmatched value
		// yields null. Collectors.toMap without a merge function throws IllegalStateException if
		// two items share a value.
		properties.stream().filter(property -> property instanceof ComboProp)
				.map(ComboProp.class::cast)
				.forEach(p -> {
					Map<String, String> collect =
							p.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, i -> i.getName().getLocaleValue()));
					IDataEntityProperty property = aliasToProperty.get(p.getAlias().toUpperCase(Locale.ROOT));
					String colNumber = property.getName();
					service.addUserActions(p.getName(), (row, cell) -> cell.setCellValue(collect.get(row.getString(colNumber))));
				});
		List<QFilter> filters = service.getFilters();
		// The caller can adjust the filters before the query runs.
		dealQFilter.accept(filters.toArray(new QFilter[0]));
		service.queryData();
		// Fills accNumberNameMap from the gathered numbers and then runs the queued setters, so
		// the names are in the cells before export writes them.
		DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_VOUCHER, accNumberNameMap, accNumbers,
			setAccName);
		service.export();
	}

	/**
	 * For org or period filters, the code queries the base data by primary key with the filter's
	 * own operator and value and reads its bill-number field. When nothing matches, the filter
	 * becomes the constant condition 1 = 1. Otherwise the property is cut before "basefilter", the
	 * operator is kept, and the value becomes the number list for "in" or the first number
	 * otherwise. The caller's QFilter objects are mutated.
	 */
	public static void dealCommonBaseDataFilter(QFilter[] filters) {
		for (QFilter filter : filters) {
			String property = filter.getProperty();
			String filterCP = filter.getCP();
			String entityName = "";
			if (property.startsWith(ORG_FILTER)) {
				entityName = "bos_org";
			} else if (property.startsWith(PERIOD_FILTER)) {
				entityName = "bd_period";
			} else {
				continue;
			}
			Object value = filter.getValue();
			BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
			String billNo = dataEntityType.getBillNo();
			DynamicObjectCollection query = QueryServiceHelper.query(entityName, billNo,
				new QFilter[] {new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value)});
			if (query.isEmpty()) {
				filter.__setProperty("1");
				filter.__setCP("=");
				filter.__setValue(1);
			} else {
				List<Object> list = query.stream().map(dy -> dy.get(billNo)).collect(Collectors.toList());
				int base = property.indexOf("basefilter");
				filter.__setProperty(property.substring(0, base));
				// With a non-"in" operator and several matches, only the first returned number is
				// used.
				Object v = "in".equals(filter.getCP()) ? list : list.get(0);
				filter.__setValue(v);
			}
		}
	}

	/**
	 * Returns selectFields extended with each dimension column and with the default keys the type
	 * still lacks. The accounting and account-name properties are registered first, so
	 * registerDefault finds the account name present and does not append it. Example: "id" with
	 * dimension "x" gives "id,voucherrows.x" plus the missing defaults.
	 */
	public static String registerProperty(DynamicObjectType dt, String selectFields) {
		StringBuilder selectFieldsFinal = new StringBuilder(selectFields);
		dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS_ACCOUNTING, String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS_ACCOUNT_NAME, String.class, null));
		Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
		for (String dim : dimSetting) {
			String dimRow = VOUCHER_ROW_DIM + dim;
			selectFieldsFinal.append(",").append(dimRow);
			// The column is appended regardless; only registering the property is skipped when the
			// original text already contains it.
			if (selectFields.contains(dimRow)) {
				continue;
			}
			dt.registerSimpleProperty(new DynamicSimpleProperty(dimRow, String.class, null));
		}
		dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS.concat("basecurrencybasedata"), String.class, null));
		DataEntityPropertyCollection properties = dt.getProperties();
		registerDefault(dt, selectFieldsFinal, properties, VOUCHER_ROW_ACCOUNT, VOUCHER_ROWS_ACCOUNT_NAME, VOUCHER_ROWS.concat("basecurrency"),
				CURRENCY_STR, CURRENCY);
		return selectFieldsFinal.toString();
	}

	/**
	 * Each key absent from properties is both appended to the select list and registered as a
	 * String property; keys already present are left alone.
	 */
	private static void registerDefault(DynamicObjectType dt, StringBuilder selectFieldsFinal, DataEntityPropertyCollection properties,
										String... defaultKeys) {
		for (String defaultKey : defaultKeys) {
			if (!properties.containsKey(defaultKey)) {
				selectFieldsFinal.append(",").append(defaultKey);
				dt.registerSimpleProperty(new DynamicSimpleProperty(defaultKey, String.class, null));
			}
		}
	}

	/**
	 * Page rows get their summary set immediately, while account names and currency objects are
	 * set by queued setters. Those setters run after two batch lookups fill map and
	 * numberDynamicMap.
	 */
	public static void dealAccountNameAndAccountingToDy(DynamicObjectCollection pageData) {
		Collection<EPDMDataModelPreset> dataModelPresetsLineDim = DataModelPresetHelper.getDataModelPresetsLineDim();
		Map<String, EPDMDataModelPreset> dimToPreset =
			dataModelPresetsLineDim.stream().collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
		Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
		List<String> accList = new ArrayList<>(pageData.size());
		List<Runnable> setAccNameFunc = new ArrayList<>(pageData.size());
		Map<String, String> map = new HashMap<>(16);
		// A set, so base and transaction currencies shared across rows are looked up once; each
		// row still queues two currency setters.
		Set<String> currencyList = new HashSet<>(pageData.size());
		List<Runnable> setCurrencyFunc = new ArrayList<>(pageData.size());
		Map<String, DynamicObject> numberDynamicMap = new HashMap<>(16);
		for (DynamicObject pageDatum : pageData) {
			dealAccounting(dimSetting, dimToPreset, pageDatum);
			String accNumber = pageDatum.getString(VOUCHER_ROW_ACCOUNT);
			accList.add(accNumber);
			setAccNameFunc.add(() -> pageDatum.set(VOUCHER_ROWS_ACCOUNT_NAME, map.get(accNumber)));
			String curNumber = pageDatum.getString(VOUCHER_ROWS.concat("basecurrency"));
			currencyList.add(curNumber);
			setCurrencyFunc.add(() -> pageDatum.set(VOUCHER_ROWS.concat("basecurrencybasedata"), numberDynamicMap.get(curNumber)));
			String curNumberStr = pageDatum.getString(CURRENCY_STR);
			currencyList.add(curNumberStr);
			setCurrencyFunc.add(() -> pageDatum.set(CURRENCY, numberDynamicMap.get(curNumberStr)));
		}
		DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_VOUCHER, map, accList, setAccNameFunc);
		EPMDVoucherHelper.queryCurrencyAccNumberIdMapThenDoAction2(numberDynamicMap, currencyList, setCurrencyFunc);
	}

	/**
	 * Unlike the export action, the value is read from "voucherrows." plus the dimension name. The
	 * dimension is skipped when the type lacks that property or the value is empty. The summary is
	 * always written, possibly as an empty string.
	 */
	private static void dealAccounting(Set<String> dimSetting, Map<String, EPDMDataModelPreset> dimToPreset, DynamicObject pageDatum) {
		IDataEntityType dataEntityType = pageDatum.getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		StringJoiner joiner = new StringJoiner(",");
		for (String propertyName : dimSetting) {
			String key = "f" + propertyName;
			EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(key);
			if (epdmDataModelPreset == null) {
				continue;
			}
			String name = epdmDataModelPreset.getContent();
			String dim = VOUCHER_ROW_DIM + propertyName;
			String value;
			if (properties.containsKey(dim) && StringUtils.isNotEmpty(value = pageDatum.getString(dim))) {
				joiner.add(name + ":" + value);
			}
		}
		pageDatum.set(VOUCHER_ROWS_ACCOUNTING, joiner.toString());
	}

	/**
	 * Always throws IllegalStateException with a localized message naming the class, so no
	 * instance can be created.
	 */
	private EPMDVoucherServiceHelper() {
		String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMDVoucherServiceHelper_2",
			"epm-epbs-business", new Object[0]), getClass().getName());
		throw new IllegalStateException(msg);
	}

}
