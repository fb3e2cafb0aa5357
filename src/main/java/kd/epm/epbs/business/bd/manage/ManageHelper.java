/*
 * Static helpers behind a list page whose entry grid shows base-data rows in columns a0, a1… and
 * custom values from epbs_basedata in columns b0, b1…. Column setup comes first: getSelectFields
 * and createCustomSelectFields set headers, visibility and select strings.
 * createCustomSelectFields also stores lock, must-input and primary-key lists on the shared
 * ModelEntryGrid, which createBasicData, createCustomData and fillingData later read.
 * getFilterRule writes a serialized filter into that same model, and setTotal, createBasicData and
 * createPreEntryGrid read it back. Cell edits gather into ModelEntryGridChange records;
 * createSaveBasicData turns them into epbs_basedata objects. Background-job dispatch, task-result
 * parsing and form opening are separate helpers.
 */
package kd.epm.epbs.business.bd.manage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 信披模型辅助类
 */
public class ManageHelper {
    /**
     * Bound for the static initializer below: COUNTLIST ends up holding the Integers 0 through 29.
     */
    private static final Integer COUNT = 30;
    /**
     * Raw, public and mutable list, filled once when the class loads.
     */
    public static List COUNTLIST = new ArrayList();

    static {
        // Adds the boxed values 0, 1, … COUNT-1 in ascending order.
        for (int i = 0; i < COUNT; i++) {
            COUNTLIST.add(i);
        }
    }

    /**
     * Passed to setClickClassName in handleDysData, which names the plugin class for clicks on the
     * job's background task list.
     */
    public static final String LISTTASKCLICKNAME = "kd.epm.epbs.business.bd.manage.DisclosureTaskClick";
    public static final String TASKEXPORTCLOSEBACK = "task_export_close_back";

    /**
     * Starts the depth-first search at the plugin view's root form control and returns null when
     * no control has the key.
     */
    public static Control findControl(String key, AbstractFormPlugin plugIn) {
        FormRoot root = (FormRoot) plugIn.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * @param key
     * @param items
     * @return kd.bos.form.control.Control
     * @description 递归查询控件
     */
    public static Control findControl(String key, List<Control> items) {
        // Depth-first, pre-order search: each control is checked before its children, and the
        // first match in list order wins.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            // A container's own key is tested first; only after that does the search descend into
            // its child items.
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * @param entityNumber
     * @param filterCondition
     * @return kd.bos.entity.filter.FilterBuilder
     * @description 获取列表条件对象
     */
    public static FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        // buildFilter(false) fills the builder from the condition; getFilterRule then reads the
        // result with getQFilter.
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    /**
     * @param entryGridModel
     * @param rows
     * @param page
     * @param pageRow
     * @param manageListPlugin
     * @description 基础资料
     */
    public static void createBasicData(ModelEntryGrid entryGridModel, DynamicObjectCollection rows, int page,
                                       int pageRow, AbstractListPlugin manageListPlugin) {
        //基础资料实体
        String entityName = entryGridModel.getEntityName();
        //自定义查询字段
        String customSelectFields = entryGridModel.getCustomSelectFields();
        // A blank entity name marks a purely custom grid, so paging runs over epbs_basedata alone
        // through createCustomData.
        if (!StringUtils.isBlank(entityName)) {//基础资料
            // With no stored filter the empty array is passed and the load is not narrowed.
            QFilter[] filters = new QFilter[0];
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                // filterStr is the string getFilterRule writes with toSerializedString, so this
                // rebuilds the same condition.
                QFilter filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                if (filter != null) {
                    filters = filter.toArray();
                }
            }
            //基础资料字段
            String selectFields = entryGridModel.getSelectFields();
            // "id" is appended so each loaded record's key can be matched with custom rows by
            // sourceid. page is a page index and pageRow a page size. For example, page 2 with
            // pageRow 20 gives seq values 41 to 60 in fillingData.
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName,
                    selectFields + ",id", filters, entryGridModel.getOrderBys(), page, pageRow);
            //基础资料数据id
            List<Long> collect = Arrays.stream(load).map(c -> c.getLong("id")).collect(Collectors.toList());
            //map:key=sourceid,value=自定义数据
            Map customMap = Maps.newHashMapWithExpectedSize(collect.size());
            // Custom values are fetched only when custom columns are configured, and only for this
            // page's ids within the current object.
            if (!StringUtils.isBlank(customSelectFields)) {
                DynamicObject[] customBys = BusinessDataServiceHelper.load("epbs_basedata",
                        customSelectFields + ",sourceid,type",
                        new QFilter("sourceid", "in", collect)
                                .and(new QFilter("objectid", "=", entryGridModel.getObjectId())).toArray());
                Arrays.stream(customBys).forEach(c -> customMap.put(c.getString("sourceid"), c));
            }
            // When no custom fields are configured, customMap stays empty and only the a columns
            // and lock states are filled.
            fillingData(load, rows, customMap, entryGridModel, manageListPlugin, page, pageRow);
        } else {//自定义
            // Custom mode shares the page and row numbering but builds rows from epbs_basedata
            // records alone.
            createCustomData(entryGridModel, rows, page, pageRow, manageListPlugin);
        }
    }

    /**
     * @param entryGridModel
     * @param rows
     * @param page
     * @param pageRow
     * @param manageListPlugin
     * @description 自定义数据
     */
    private static void createCustomData(ModelEntryGrid entryGridModel, DynamicObjectCollection rows, int page,
                                         int pageRow, AbstractListPlugin manageListPlugin) {
        //自定义查询字段
        String customSelectFields = entryGridModel.getCustomSelectFields();
        //锁定的字段
        List lockList = entryGridModel.getLockList();
        //主键字段
        List isprimarykeyList = entryGridModel.getIsprimarykeyList();
        //我新增的
        QFilter qFilter3 = new QFilter("type", "=", "1")
                .and(new QFilter("creator", "=", Long.parseLong(RequestContext.get().getUserId())));
        //已修改的或我新增的
        QFilter qFilter2 = new QFilter("type", "=", "2")
                .or(qFilter3);
        //当前对象下已修改的或我新增的
        QFilter qFilter = new QFilter("objectid", "=", entryGridModel.getObjectId())
                .and(qFilter2);
        // Combined filter: objectid equals the model's object, and either type is "2" or type is
        // "1" and the current user created the record. Ordering by createtime then id keeps page
        // boundaries stable between calls. setTotal counts with the same visibility rule.
        DynamicObject[] load = BusinessDataServiceHelper.load("epbs_basedata", customSelectFields + ",id,type",
                qFilter.toArray(),"createtime,id", page, pageRow);
        // customSelectFields is the comma list built by createCustomSelectFields; the name at
        // position n fills grid column "b"+n.
        String[] split = customSelectFields.split(",");
        for (int i = 0; i < load.length; i++) {
            DynamicObject dynamicObject = load[i];
            // Absolute grid row index used for seq and setEnable. Example: page 1, pageRow 20, i 3
            // gives 23, so seq is 24 and the locks apply to row 23.
            int startPage = page * pageRow + i;
            DynamicObject row = rows.addNew();
            String id = dynamicObject.getString("id");
            // Custom rows carry the epbs_basedata id in "id"; base-data rows in fillingData put
            // their source key in "sourceid" instead.
            row.set("id", id);
            row.set("objectid", entryGridModel.getObjectId());
            row.set("catalogid", entryGridModel.getCatalogId());
            row.set("seq", startPage + 1);
            row.set("type", dynamicObject.getString("type"));
            // Each configured b column is filled, then its enable state is set for this row.
            for (int n = 0; n < split.length; n++) {
                String name = split[n];
                String filedName = "b" + n;
                Object filedValue = dynamicObject.get(name);
                row.set(filedName, filedValue);
                //设置锁定字段
                if (manageListPlugin != null) {
                    // Primary-key columns are checked before lockList. They are disabled only when
                    // the loaded value is non-empty, so an empty key cell stays editable. Every
                    // other column is disabled when listed in lockList and enabled otherwise.
                    if (isprimarykeyList.contains(filedName)) {
                        if (!ObjectUtils.isEmpty(filedValue)) {
                            //当前行锁定
                            manageListPlugin.getView().setEnable(false, startPage, new String[]{filedName});
                        } else {
                            //当前行解锁
                            manageListPlugin.getView().setEnable(true, startPage, new String[]{filedName});
                        }
                    } else if (lockList.contains(filedName)) {
                        //当前行锁定
                        manageListPlugin.getView().setEnable(false, startPage, new String[]{filedName});
                    } else {
                        //当前行解锁
                        manageListPlugin.getView().setEnable(true, startPage, new String[]{filedName});
                    }
                }
            }
        }
    }

    /**
     * @param load
     * @param rows
     * @param customMap
     * @param entryGridModel
     * @param manageListPlugin
     * @param page
     * @param pageRows
     * @description 填充数据
     */
    private static void fillingData(DynamicObject[] load, DynamicObjectCollection rows, Map customMap,
                                    ModelEntryGrid entryGridModel, AbstractListPlugin manageListPlugin, int page, int pageRows) {
        //基础资料查询字段
        String selectFields = entryGridModel.getSelectFields();
        //自定义查询字段
        String customSelectFields = entryGridModel.getCustomSelectFields();
        //转换实体
        Map<String, HashMap<String, String>> conversionMap = entryGridModel.getConversionMap();
        //锁定的字段
        List lockList = entryGridModel.getLockList();
        // Base-data field names, split once; position n goes to column "a"+n through
        // setSelectFiledData.
        String[] split = selectFields.split(",");
        for (int i = 0; i < load.length; i++) {
            DynamicObject dynamicObject = load[i];
            //基础资料数据id
            String id = dynamicObject.getString("id");
            DynamicObject row = rows.addNew();
            // Same absolute index as in createCustomData: page * pageRows + i, giving seq
            // startPage + 1.
            int startPage = page * pageRows + i;
            // The base-data id goes in "sourceid"; "id" and "type" are filled below only when a
            // matching custom record exists.
            row.set("sourceid", id);
            row.set("objectid", entryGridModel.getObjectId());
            row.set("catalogid", entryGridModel.getCatalogId());
            row.set("seq", startPage + 1);
            //处理基础资料字段
            setSelectFiledData(split, dynamicObject, conversionMap, row);
            // Custom column names, or none when blank. They drive both the lock loop and the copy
            // of custom values.
            String[] csplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[0];
            for (int n = 0; n < csplit.length; n++) {
                //设置锁定字段
                if (manageListPlugin != null) {
                    // In base-data mode only lockList controls the b columns; the primary-key list
                    // is not consulted here.
                    if (lockList.contains("b" + n)) {
                        //当前行锁定
                        manageListPlugin.getView().setEnable(false, startPage, new String[]{"b" + n});
                    } else {
                        //当前行解锁
                        manageListPlugin.getView().setEnable(true, startPage, new String[]{"b" + n});
                    }
                }
            }
            // customMap is empty when no custom fields are configured, which skips the lookup
            // entirely.
            if (customMap.size() > 0) {
                //自定义数据
                DynamicObject cdynamicObject = (DynamicObject) customMap.get(id);
                if (cdynamicObject != null) {
                    // Taking id and type from the custom record ties this grid row to that
                    // epbs_basedata entry. Rows without one keep only the base-data values.
                    row.set("type", cdynamicObject.getString("type"));
                    String cid = cdynamicObject.getString("id");
                    row.set("id", cid);
                    for (int n = 0; n < csplit.length; n++) {
                        String name = csplit[n];
                        row.set("b" + n, cdynamicObject.get(name));
                    }
                }
            }
        }
    }

    /**
     * @param entryEntity
     * @param entityName
     * @return java.util.Map<java.lang.String, java.util.HashMap<java.lang.String, java.lang.String>>
     * @description 获取转换的数据
     */
    public static Map<String, HashMap<String, String>> getConversionMapData(DynamicObjectCollection entryEntity, String entityName) {
        // Keyed by sourcenumber, the same field name setSelectFiledData passes to getRealValue, so
        // converted columns are looked up directly.
        Map<String, HashMap<String, String>> conversionMap = new HashMap<>();
        // The entity's metadata is read once and shared by every field in the loop.
        EntityMetadata metadata = new EntityMetadata(entityName);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            String sourcenumber = field.getString("sourcenumber");
            String conversion = field.getString("conversion");
            // Only entries whose conversion flag is "1" are translated. An entry that yields an
            // empty map is left out, so its values are shown raw.
            if ("1".equals(conversion)) {
                //需要转换
                HashMap<String, String> map = createConversionMap(sourcenumber, metadata);
                if (map != null && map.size() > 0) {
                    conversionMap.put(sourcenumber, map);
                }
            }
        }
        return conversionMap;
    }

    /**
     * @param sourcenumber
     * @param metadata
     * @return java.util.HashMap<java.lang.String,java.lang.String>
     * @description 生成字段值到显示名称的映射
     */
    public static HashMap<String, String> createConversionMap(String sourcenumber, EntityMetadata metadata) {
        // Returns null for a blank sourcenumber or missing metadata. Otherwise it returns a map
        // that may be empty, for example when the property is neither a bill status, a combo nor a
        // boolean.
        if (!StringUtils.isBlank(sourcenumber) && metadata != null) {
            EntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(sourcenumber);
            IDataEntityProperty refProp = fprop.getRefProp();
            HashMap<String, String> map = new HashMap<>();
            // BillStatusProp is tested before ComboProp, so the bill-status branch handles that
            // type.
            if (refProp instanceof BillStatusProp) {
                //单据状态
                List<ValueMapItem> comboItems = ((BillStatusProp) refProp).getComboItems();
                if (CollectionUtils.isNotEmpty(comboItems)) {
                    comboItems.forEach(c -> {
                        String value = c.getValue();
                        LocaleString name = c.getName();
                        map.put(value, name.getLocaleValue());
                    });
                }
            } else if (refProp instanceof ComboProp) {
                //下拉框
                List<ValueMapItem> comboItems = ((ComboProp) refProp).getComboItems();
                if (CollectionUtils.isNotEmpty(comboItems)) {
                    comboItems.forEach(c -> {
                        String value = c.getValue();
                        LocaleString name = c.getName();
                        map.put(value, name.getLocaleValue());
                    });
                }
            } else if (refProp instanceof BooleanProp) {
                //是否
                map.put("true", ResManager.loadKDString("是", "ManageHelper_1", "epm-epbs-business", new Object[0]));
                map.put("false", ResManager.loadKDString("否", "ManageHelper_2", "epm-epbs-business", new Object[0]));
            }
            return map;
        }
        return null;
    }

    /**
     * @param entryGridModel
     * @param startRowIndex
     * @param pageRows
     * @param rows
     * @description 预制的行数据列表
     */
    public static void createPreEntryGrid(ModelEntryGrid entryGridModel, int startRowIndex,
                                          int pageRows, DynamicObjectCollection rows) {
        //预制字段基础资料entity
        String entityName = entryGridModel.getEntityName();
        //预制字段
        String selectFields = entryGridModel.getSelectFields();
        //转换实体
        Map<String, HashMap<String, String>> conversionMap = entryGridModel.getConversionMap();
        // Used only for seq: startRowIndex 3 with pageRows 10 gives seq 31 to 40. The load itself
        // receives the page index and page size.
        int startRow = startRowIndex * pageRows;
        QFilter[] filters = new QFilter[0];
        // Same stored filter as createBasicData and setTotal, so preset rows match the counted
        // total.
        if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
            QFilter filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
            if (filter != null) {
                filters = filter.toArray();
            }
        }
        // Unlike createBasicData, no "id" is added, and rows get only seq and the converted a
        // columns.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selectFields,
                filters, entryGridModel.getOrderBys(), startRowIndex, pageRows);
        String[] split = selectFields.split(",");
        for (int i = 0; i < load.length; i++) {
            DynamicObject dynamicObject = load[i];
            DynamicObject row = rows.addNew();
            row.set("seq", startRow + i + 1);
            setSelectFiledData(split, dynamicObject, conversionMap, row);
        }
    }

    /**
     * @param split
     * @param dynamicObject
     * @param conversionMap
     * @param row
     * @description 设置字段数据
     */
    public static void setSelectFiledData(String[] split, DynamicObject dynamicObject, Map<String, HashMap<String, String>> conversionMap, DynamicObject row) {
        // Column "a"+n gets the n-th field. For example, "number,name,status" fills a0, a1 and a2.
        for (int n = 0; n < split.length; n++) {
            String name = split[n];
            // Values are read as strings so they can be matched against the string keys of the
            // conversion maps.
            String value = dynamicObject.getString(name);
            row.set("a" + n, getRealValue(value, conversionMap, name));
        }
    }

    /**
     * @param value
     * @param conversionMap
     * @param name
     * @return java.lang.String
     * @description 处理某一个字段的数据
     */
    public static String getRealValue(String value, Map<String, HashMap<String, String>> conversionMap, String name) {
        // The raw value is returned unchanged when there are no maps, the value is blank, the
        // field has no map, or the map has no non-blank text for it. Example: status "A" with map
        // {A: Saved} becomes "Saved", while "Z" stays "Z".
        if (conversionMap.size() > 0 && !StringUtils.isBlank(value)) {
            //转换实体
            HashMap<String, String> nameMap = conversionMap.get(name);
            if (nameMap != null && nameMap.size() > 0) {
                String data = nameMap.get(value);
                if (!StringUtils.isBlank(data)) {
                    value = data;
                }
            }
        }
        return value;
    }

    /**
     * @param strNum
     * @return boolean
     * @description 判断字符串是否为整数
     */
    public static boolean isNumeric(String strNum) {
        // Accepts only values in int range with an optional sign. "12" and "-3" give true; "1.5",
        // "3000000000" and null give false, because parseInt throws NumberFormatException for
        // each.
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * @param ids
     * @return java.util.List<java.lang.Long>
     * @description 获取基础资料对象选中的字段id
     */
    public static List<Long> getCentryentityFiledIds(List<Object> ids) {
        //选中的字段
        String seletFileds = "centryentity.id";
        // Loads only the entry rows of the given epbs_basedataobject records and flattens their
        // ids in load order. The result is empty when nothing matches.
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_basedataobject", seletFileds,
                new QFilter("id", "in", ids).toArray());
        // 13 is only the starting capacity; the list grows as needed.
        List<Long> idList = Lists.newArrayListWithExpectedSize(13);
        if (dys != null && dys.length > 0) {
            Arrays.stream(dys).forEach(c -> {
                // Entries with no rows give an empty list and add nothing.
                DynamicObjectCollection centryentity = (DynamicObjectCollection) c.get("centryentity");
                List<Long> collect = (List<Long>) centryentity.stream().
                        map(s -> s.getLong("id")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    idList.addAll(collect);
                }
            });
        }
        return idList;
    }

    /**
     * @param entryGridModel
     * @return int
     * @description 设置总数
     */
    public static int setTotal(ModelEntryGrid entryGridModel) {
        // Stays 0 when the count query returns no row.
        int rowCount = 0;
        //基础资料实体
        String entityName = entryGridModel.getEntityName();
        // Base-data mode counts the entity under the stored filter; custom mode counts
        // epbs_basedata under the createCustomData visibility rule.
        if (!StringUtils.isBlank(entityName)) {
            QFilter[] filters = new QFilter[0];
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                QFilter qFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                if (qFilter != null) {
                    filters = qFilter.toArray();
                }
            }
            // count(1) aliased as totalNumber returns one row holding the total.
            DynamicObject totalObject = QueryServiceHelper.queryOne(entityName, "count(1) as totalNumber", filters);
            if (!Objects.isNull(totalObject)) {
                rowCount = totalObject.getInt("totalNumber");
            }
        } else {//自定义
            // Same condition as createCustomData: this object's records of type "2", plus type "1"
            // records created by the current user.
            QFilter qFilter1 = new QFilter("objectid", "=", entryGridModel.getObjectId())
                    .and(new QFilter("type", "=", "2")
                            .or(new QFilter("type", "=", "1")
                                    .and(new QFilter("creator", "=", Long.parseLong(RequestContext.get().getUserId())))));
            // The stored search filter, if present, narrows the custom count as well.
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                QFilter qFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                if (qFilter != null) {
                    qFilter1.and(qFilter);
                }
            }
            QFilter[] filters = qFilter1.toArray();
            DynamicObject totalObject = QueryServiceHelper.queryOne("epbs_basedata", "count(1) as totalNumber", filters);
            if (!Objects.isNull(totalObject)) {
                rowCount = totalObject.getInt("totalNumber");
            }
        }
        return rowCount;
    }

    /**
     * @param objectId
     * @param dy
     * @param grid
     * @param entryGridModel
     * @description 设置自定义查询字段
     */
    public static void createCustomSelectFields(String objectId, DynamicObject dy, EntryGrid grid, ModelEntryGrid entryGridModel) {
        //选中的字段
        List<Object> ids = new ArrayList(2);
        // objectId must be a numeric string; parseLong throws NumberFormatException otherwise.
        ids.add(Long.parseLong(objectId));
        List<Long> idList = ManageHelper.getCentryentityFiledIds(ids);
        // Finds relation rows linking each configured field id to the physical epbs_basedata
        // column name.
        QFilter[] qFilters = new QFBuilder("fieldid", "in", idList).toArray();
        DynamicObject[] fieldnamesObject = BusinessDataServiceHelper.load("epbs_basedatarelation",
                "id,fieldid,fieldname", qFilters);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(fieldnamesObject.length);
        // Keyed by fieldid as a string, matching id.toString() below.
        Arrays.stream(fieldnamesObject).forEach(c -> map.put(c.getString("fieldid"), c.getString("fieldname")));
        //基础资料字段
        DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("centryentity");
        StringBuilder selectFields = new StringBuilder();
        //行数据fieldEdits
        List<FieldEdit> fieldEdits = grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("b")).collect(Collectors.toList());
        //必填字段
        List mustinputList = new ArrayList();
        //表格锁定字段
        List lockList = new ArrayList();
        //主键字段
        List isprimarykeyList = new ArrayList();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            Long id = field.getLong("id");
            String cnumber = field.getString("cnumber");
            String cname = field.getString("cname");
            //是否必填
            boolean mustinput = field.getBoolean("mustinput");
            //是否锁定字段
            boolean islocked = field.getBoolean("islocked");
            //是否为主键
            boolean isprimarykey = field.getBoolean("isprimarykey");
            // Physical names come from the relation map when any relation exists. With none,
            // positional names are used: three entries give "field0,field1,field2".
            if (map.size() > 0) {
                selectFields.append(map.get(id.toString()));
            } else {
                selectFields.append("field" + i);
            }
            // No comma after the last entry, so the string splits cleanly in createCustomData and
            // fillingData.
            if (i < entryEntity.size() - 1) {
                selectFields.append(",");
            }
            // Column header text is "name(number)", with a localized primary-key suffix added for
            // key fields.
            String nameData = cname + "(" + cnumber + ")";
            FieldEdit fieldEdit = fieldEdits.get(i);
            fieldEdit.setVisible("b" + i, true);
            // A primary key is always must-input and goes into isprimarykeyList instead of
            // lockList; its islocked flag is not read. createCustomData locks it only once it has
            // a value.
            if (isprimarykey) {//主键
                nameData = nameData + ResManager.loadKDString("-主键", "ManageHelper_3", "epm-epbs-business", new Object[0]);
                isprimarykeyList.add("b" + i);
                mustinputList.add("b" + i);
                fieldEdit.setMustInput(true);
            } else {
                if (islocked) {
                    lockList.add("b" + i);
                }
                if (mustinput) {
                    mustinputList.add("b" + i);
                }
                fieldEdit.setMustInput(mustinput);
            }
            LocaleString localeString = new LocaleString(nameData);
            // showFields receives the header text in column order, alongside the base-data headers
            // added by getSelectFields.
            entryGridModel.getShowFields().add(localeString.getLocaleValue());
            grid.setColumnProperty("b" + i, "header", localeString);
        }
        // These lists are what createCustomData and fillingData check when they set row enable
        // states.
        entryGridModel.setLockList(lockList);
        entryGridModel.setMustinputList(mustinputList);
        entryGridModel.setIsprimarykeyList(isprimarykeyList);
        // Hides the b columns beyond the configured count, for example b3 upward when three fields
        // are configured.
        for (int i = entryEntity.size(); i < fieldEdits.size(); i++) {
            FieldEdit fieldEdit = fieldEdits.get(i);
            fieldEdit.setVisible("b" + i, false);
        }
        entryGridModel.setCustomSelectFields(selectFields.toString());
    }

    /**
     * @param plugin
     * @param view
     * @param jsonString
     * @param className
     * @param name
     * @param closeCallBackName
     * @description 处理后台调用
     */
    public static void handleDysData(IFormPlugin plugin, IFormView view, String jsonString, String className,
                                     String name, String closeCallBackName) {
        // Builds a realtime job in app "epbs" with a fresh random id. The JSON input goes under
        // the params key "input", and the job runs in the current language and as the current
        // user.
        JobInfo jobInfo = new JobInfo();
        //应用标识
        jobInfo.setAppId("epbs");
        //后台任务
        jobInfo.setJobType(JobType.REALTIME);
        //任务名称
        jobInfo.setName(name);
        //任务ID
        jobInfo.setId(UUID.randomUUID().toString());
        //后台任务插件类名称
        jobInfo.setTaskClassname(className);
        Map<String, Object> params = new HashMap<String, Object>();
        //服务参数
        params.put("input", jsonString);
        jobInfo.setParams(params);
        //设置语言环境
        jobInfo.setRunByLang(Lang.get());
        //执行用户ID
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        //回调类名称
        CloseCallBack closeCallBack = new CloseCallBack(plugin, closeCallBackName);
        //拼接dispatch参数
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        //允许后台执行
        clientJobInfo.setCanBackground(true);
        //允许手动停止
        clientJobInfo.setCanStop(true);
        //设置任务一些超时检测时间（单位：s）
        clientJobInfo.setTimeout(14400);
        //设置任务的父容器ID
        clientJobInfo.setParentPageId(view.getPageId());
        //设置任务背景列表动作插件类名称
        clientJobInfo.setClickClassName(LISTTASKCLICKNAME);
        // Hands the job form to the scheduling framework for the given view.
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * @param returnData
     * @return kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult
     * @description 导入后台调用回调数据
     */
    public static DivisionBaseDataTaskResult taskCallBack(Object returnData) {
        // Unchecked cast: a non-Map value throws ClassCastException.
        Map<String, Object> result = (Map<String, Object>) returnData;
        // Each guard returns null: a null map, no "taskinfo" key, empty task text, a failed
        // deserialization, a task that has not ended, or empty task data.
        if (result == null) {
            return null;
        }
        if (!result.containsKey("taskinfo")) {
            return null;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if (kd.bos.util.StringUtils.isEmpty(taskInfoStr)) {
            return null;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo == null) {
            return null;
        }
        if (!taskInfo.isTaskEnd()) {
            return null;
        }
        if (kd.bos.util.StringUtils.isEmpty(taskInfo.getData())) {
            return null;
        }
        // The task data is a JSON object whose "result" member is itself parsed into
        // DivisionBaseDataTaskResult using fastjson.
        JSONObject dataObj = (JSONObject) JSONObject.parse(taskInfo.getData());
        DivisionBaseDataTaskResult taskResult = JSON.parseObject(dataObj.getString("result"), DivisionBaseDataTaskResult.class);
        return taskResult;
    }

    /**
     * @param objectId
     * @param name
     * @return kd.epm.epbs.business.bd.manage.ModelCustomSelectField
     * @description 获取自定义查询字段
     */
    public static ModelCustomSelectField getCustomSelectFieldModel(String objectId, String name) {
        // Builds parallel lists: showField holds grid keys "b"+i, and actualField holds the
        // matching epbs_basedata column names at the same index. getBaseDataCache relies on this
        // pairing.
        ModelCustomSelectField customSelectFieldModel = new ModelCustomSelectField();
        //预览字段
        List<String> showField = new ArrayList<>();
        //实际选中的字段
        List<String> actualField = new ArrayList<>();
        //基础资料对象选中的字段
        String seletFileds = "id,name,type,centryentity.id";
        // Filtering by id yields at most one object for the loop below.
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_basedataobject", seletFileds,
                new QFilter("id", "=", Long.parseLong(objectId)).toArray());
        if (dys == null || dys.length == 0) {
            // The message names the object by the caller-supplied name.
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料实体不存在，请刷新列表数据后再操作。", "ManageHelper_4", "epm-epbs-business", new Object[0]), name));
        }
        for (DynamicObject dy : dys) {
            //选中的字段id
            List<Object> ids = new ArrayList(2);
            ids.add(Long.parseLong(objectId));
            // Same field-id and relation lookup as createCustomSelectFields, so actualField lines
            // up with customSelectFields.
            List<Long> idList = ManageHelper.getCentryentityFiledIds(ids);
            QFilter[] qFilters = new QFBuilder("fieldid", "in", idList).toArray();
            DynamicObject[] fieldnamesObject = BusinessDataServiceHelper.load("epbs_basedatarelation",
                    "id,fieldid,fieldname", qFilters);
            // With no relation rows, the map stays empty and the positional field fallback is
            // used.
            if (fieldnamesObject == null || fieldnamesObject.length == 0) {
                fieldnamesObject = new DynamicObject[0];
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(fieldnamesObject.length);
            Arrays.stream(fieldnamesObject).forEach(c -> map.put(c.getString("fieldid"), c.getString("fieldname")));
            //基础资料字段
            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("centryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject field = (DynamicObject) entryEntity.get(i);
                Long id = field.getLong("id");
                showField.add("b" + i);
                // Same rule as createCustomSelectFields: relation names when any exist, otherwise
                // "field"+i.
                if (map.size() > 0) {
                    actualField.add(map.get(id.toString()));
                } else {
                    actualField.add("field" + i);
                }
            }
            // The lists are shared across iterations, and the setters run once per loaded object.
            customSelectFieldModel.setShowField(showField);
            customSelectFieldModel.setActualField(actualField);
        }
        return customSelectFieldModel;
    }

    /**
     * @param workBook
     * @return int
     * @description 获取导入sheet数据分批次
     */
    public static int getCountData(Workbook workBook, CopyOnWriteArrayList<Integer> sheetList) {
        // Loops over every sheet except the last and adds up getLastRowNum, the zero-based index
        // of each sheet's last row. The running total after each sheet is appended to sheetList.
        // Example: three sheets with last rows 10 and 5 on the first two give sheetList 10, 15 and
        // a return of 15. A single-sheet workbook returns 0 and adds nothing.
        int count = 0;
        int numberOfSheets = workBook.getNumberOfSheets();
        for (int i = 0; i < numberOfSheets - 1; i++) {
            Sheet sheet = workBook.getSheetAt(i);
            int lastRowNum = sheet.getLastRowNum();
            count = count + lastRowNum;
            sheetList.add(count);
        }
        return count;
    }

    /**
     * @param list
     * @param id
     * @param newValue
     * @param sourceid
     * @param catalogid
     * @param propertyName
     * @param rowIndex
     * @description 设置基础资料数据缓存
     */
    public static void setCacheEntryentityChangeData(List<ModelEntryGridChange> list, long id, String newValue,
                                                     long sourceid, long catalogid, String propertyName, int rowIndex) {
        // At most one change record is kept per epbs_basedata id; only the first match is updated.
        List<ModelEntryGridChange> collect = list.stream().filter(c -> c.getId() == id).collect(Collectors.toList());
        if (collect.size() > 0) {
            ModelEntryGridChange model = collect.get(0);
            // Values and property names are appended in step, so index k of changeData belongs to
            // index k of filed. Editing the same cell twice appends both, and getBaseDataCache
            // applies them in order, so the later value ends up set.
            List<String> changeDataList = model.getChangeData();
            changeDataList.add(newValue);
            model.setChangeData(changeDataList);
            List<String> filedList = model.getFiled();
            filedList.add(propertyName);
            model.setFiled(filedList);
        } else {
            // sourceid, catalogid and rowIndex are recorded only when the record is created; later
            // edits to the same id do not change them.
            ModelEntryGridChange model = new ModelEntryGridChange();
            model.setId(id);
            model.setSourceid(sourceid);
            model.setCatalogid(catalogid);
            List<String> changeDataList = new ArrayList<>();
            changeDataList.add(newValue);
            model.setChangeData(changeDataList);
            List<String> filedList = new ArrayList<>();
            filedList.add(propertyName);
            model.setFiled(filedList);
            model.setRowIndex(rowIndex);
            list.add(model);
        }
    }

    /**
     * @param grid
     * @param entryEntity
     * @param entryGridModel
     * @return java.lang.String
     * @description 获取基础资料预制字段集合
     */
    public static String getSelectFields(EntryGrid grid, DynamicObjectCollection entryEntity, ModelEntryGrid entryGridModel) {
        // Builds the comma list of base-data field names that createBasicData and
        // createPreEntryGrid load and split into a columns.
        StringBuilder selectFields = new StringBuilder();
        //grid列fieldEdits
        List<FieldEdit> fieldEdits = grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("a")).collect(Collectors.toList());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            String sourcenumber = field.getString("sourcenumber");
            String zname = field.getString("zname");
            String znumber = field.getString("znumber");
            selectFields.append(sourcenumber);
            if (i < entryEntity.size() - 1) {
                selectFields.append(",");
            }
            // Header text is "name(number)" and is also appended to showFields in column order.
            LocaleString localeString = new LocaleString(zname + "(" + znumber + ")");
            entryGridModel.getShowFields().add(localeString.getLocaleValue());
            grid.setColumnProperty("a" + i, "header", localeString);

            FieldEdit fieldEdit = fieldEdits.get(i);
            fieldEdit.setVisible("a" + i, true);
        }
        // Hides a columns beyond the configured count.
        for (int i = entryEntity.size(); i < fieldEdits.size(); i++) {
            FieldEdit fieldEdit = fieldEdits.get(i);
            fieldEdit.setVisible("a" + i, false);
        }
        return selectFields.toString();
    }

    /**
     * @param view
     * @param formId
     * @param params
     * @param closeCallBack
     * @param id
     * @param modal
     * @param caption
     * @description 打开表单
     */
    public static void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack, long id, ShowType modal, String caption) {
        // A null show type opens the form modally. MainNewTabPage additionally targets
        // "_submaintab_".
        BaseShowParameter param = new BaseShowParameter();
        if (modal == null) {
            param.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            param.getOpenStyle().setShowType(modal);
            if (modal == ShowType.MainNewTabPage) {
                param.getOpenStyle().setTargetKey("_submaintab_");
            }
        }

        param.setFormId(formId);

        // A zero id opens the form without a primary key. A non-zero id loads that record in EDIT
        // status.
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        // params must not be null, because size() is called on it; an empty map is simply not
        // passed.
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        // The caption is set only when it is non-blank.
        if (StringUtils.isNotBlank(caption)) {
            param.setCaption(caption);
        }
        view.showForm(param);
    }

    /**
     * @param entryGridModel
     * @param filterrule
     * @param searchFilterStr
     * @param entityName
     * @param number
     * @return kd.bos.orm.query.QFilter[]
     * @description 获取过滤条件
     */
    public static QFilter[] getFilterRule(ModelEntryGrid entryGridModel, String filterrule, String searchFilterStr, String entityName, String number) {
        // Merges up to three conditions into one: the saved rule from filterrule, the serialized
        // search filter, and, under strategy "2", the base-data permission filter. The result is
        // returned and also stored on the model.
        QFilter[] qFilters = new QFilter[0];
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(filterrule)) {
            // filterrule is JSON for a FlexBDValueCondition, turned into a QFilter for entityName
            // through getFilterBuilder.
            FlexBDValueCondition fc = SerializationUtils.fromJsonString(filterrule, FlexBDValueCondition.class);
            FilterBuilder filterBuilder = getFilterBuilder(entityName, fc.getFilterCondition());
            qFilter = filterBuilder.getQFilter();

        }
        if (StringUtils.isNotBlank(searchFilterStr)) {
            QFilter searchqFilter = QFilter.fromSerializedString(searchFilterStr);
            // The search filter stands alone when there is no rule, and is ANDed onto the rule
            // otherwise.
            if (qFilter == null) {
                qFilter = searchqFilter;
            } else if (searchqFilter != null) {
                qFilter.and(searchqFilter);
            }
        }
        //策略为2时，将基础资料授权过滤条件加入到查询过滤中
        if ("2".equals(entryGridModel.getStrategy())) {
            //规则中配置的行政组织字段
            long orgfield = entryGridModel.getOrgfield();
            // The permission filter needs both a non-blank entityName and a non-zero org field.
            // The filter is requested for the model's entity name together with that org field.
            if (!StringUtils.isBlank(entityName) && orgfield != 0) {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entryGridModel.getEntityName(),
                        entryGridModel.getOrgfield());
                if (qFilter != null) {
                    qFilter.and(baseDataFilter);
                } else {
                    qFilter = baseDataFilter;
                }
            }
        }
        if (qFilter != null) {
            qFilters = qFilter.toArray();
        }
        //设置过滤条件
        if (qFilters.length > 0) {
            QFilter filter = null;
            for (int i = 0; i < qFilters.length; i++) {
                QFilter filter1 = qFilters[i];
                if (filter == null) {
                    filter = filter1;
                } else {
                    filter.and(filter1);
                }
            }
            entryGridModel.setFilterStr(filter == null ? "" : filter.toSerializedString());
        }
        return qFilters;
    }

    /**
     * @param changeStr
     * @param rows
     * @param showField
     * @param actualField
     * @param dataSets
     * @description 基础资料数据缓存组装
     */
    public static void createSaveBasicData(String changeStr, List<DynamicObject> rows, List showField, List actualField, List<DynamicObject> dataSets) {
        // rows must be non-empty, because catalogid and objectid are taken from the first row. An
        // empty changeStr adds nothing to dataSets.
        List<ModelEntryGridChange> list = new ArrayList<>();
        long catalogid = rows.get(0).getLong("catalogid");
        long objectid = rows.get(0).getLong("objectid");
        if (StringUtils.isNotEmpty(changeStr)) {
            //单据体修改
            ObjectMapper objectMapper = new ObjectMapper();
            // changeStr is a JSON array of change records; Jackson converts each element map into
            // ModelEntryGridChange.
            List strList = (List) SerializationUtils.fromJsonString(changeStr, List.class);
            list = (List) strList.stream().map(c -> objectMapper.convertValue(c, ModelEntryGridChange.class)).collect(Collectors.toList());
            // Only changes for the first row's catalog are applied; with none, the method returns
            // without adding anything.
            List<ModelEntryGridChange> modelList = list.stream().filter(c -> c.getCatalogid() == catalogid).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(modelList)) {
                return;
            }
            Set<Long> idSet = modelList.stream().map(c -> (c.getId())).collect(Collectors.toSet());
            // Loads the epbs_basedata records that already exist for the changed ids.
            DynamicObject[] load = BusinessDataServiceHelper.load(idSet.toArray(),
                    EntityMetadataCache.getDataEntityType("epbs_basedata"));
            for (int i = 0; i < load.length; i++) {
                DynamicObject dataSet = load[i];
                // Setting type "2" makes the record visible to every user under the
                // createCustomData and setTotal filters, not only to its creator.
                dataSet.set("type", "2");
                dataSet.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("modifytime", TimeServiceHelper.now());
                DynamicObject dynamicObject = load[i];
                long id = dynamicObject.getLong("id");
                // Removing the loaded ids leaves only those with no stored record; new objects are
                // created for them below.
                idSet.remove(id);
                getBaseDataCache(modelList, id, showField, actualField, dataSet);
                dataSets.add(dataSet);
            }
            if (idSet.size() > 0) {
                idSet.forEach(c -> {
                    // Each new object keeps the id from the change record and gets this catalog,
                    // this object and the current user as creator and modifier.
                    DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
                    baseData.set("id", c);
                    baseData.set("type", "2");
                    baseData.set("catalogid", catalogid);
                    baseData.set("objectid", objectid);
                    baseData.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                    baseData.set("createtime", TimeServiceHelper.now());
                    baseData.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                    baseData.set("modifytime", TimeServiceHelper.now());
                    getBaseDataCache(modelList, c, showField, actualField, baseData);
                    // Nothing is saved here; every prepared object is collected into dataSets for
                    // the caller.
                    dataSets.add(baseData);
                });
            }
        }
    }

    /**
     * @param modelList
     * @param id
     * @param showField
     * @param actualField
     * @param dataSet
     * @description 获取缓存的基础资料数据
     */
    public static void getBaseDataCache(List<ModelEntryGridChange> modelList, long id, List showField, List actualField, DynamicObject dataSet) {
        // Applies the first change record with this id. Nothing happens when there is none.
        List<ModelEntryGridChange> filterList = modelList.stream().filter(c -> c.getId() == id).collect(Collectors.toList());
        if (!filterList.isEmpty()) {
            ModelEntryGridChange entryGridChangeModel = filterList.get(0);
            long sourceid = entryGridChangeModel.getSourceid();
            // A zero sourceid means the change record has no base-data link, so sourceid is left
            // as it is.
            if (sourceid != 0) {
                dataSet.set("sourceid", sourceid);
            }
            List<String> filed = entryGridChangeModel.getFiled();
            List<String> changeData = entryGridChangeModel.getChangeData();
            for (int s = 0; s < filed.size(); s++) {
                String filedData = filed.get(s);
                // Maps a grid key to a column through the paired lists from
                // getCustomSelectFieldModel. Example: showField [b0, b1], actualField [field0,
                // field1], filed [b1] and changeData ["x"] set field1 to "x". Every changed key
                // must appear in showField.
                int index = showField.indexOf(filedData);
                dataSet.set(actualField.get(index).toString(), changeData.get(s));
            }
        }
    }

    /**
     * @return kd.epm.epbs.common.util.QFBuilder
     * @description 获取策略过滤条件
     */
    public static QFBuilder getStrategyFilter() {
        // 动态权限控制：选择的组织和组织的下级
        long orgId = RequestContext.get().getOrgId();
        // Starts from the current request's org id.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true);
        QFBuilder dataSetQb = new QFBuilder();
        //不等于集团本部
        dataSetQb.add(new QFilter("mtype", "!=", "2"));

        // The returned builder holds the single mtype condition for callers to add to their own
        // filters.
        return dataSetQb;
    }
}
