/*
 * Builds, runs and saves analysis query schemes for a query-designer form. A scheme comes from the
 * form's parameters, a per-user cache entry or the current user's draft record. query turns its
 * stored fields, JSON filter and order rows into an EPDMDataRequest and runs it through
 * DataModelService in two calls: one obtains a query id, the other fetches the rows. Dialog
 * callbacks fill the model, function and field entries, validity checks filter rows, and saveDraft
 * writes the designer state back, serialising filters, orders and groups as JSON arrays. A draft
 * is the record whose number is the current user's id and whose status is "1"; getDefault,
 * getFromDraft, saveDraft and listFilter all rely on that convention.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.database.ModelUtils;
import kd.epm.epdm.common.enums.DataModelFieldDataTypeEnum;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisInfoEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Holds only static methods; the one piece of shared state is the common cache, and each of its
 * entries belongs to a single user.
 */
public class QueryDesignerControlHelper {

    /**
     * Shared common cache in which each user's scheme is stored under CACHE_KEY followed by that
     * user's id.
     */
    private static final ICache cache = CacheGenFactory.getCommonCache();
    /**
     * Key prefix; the user id is appended so users never read each other's cached scheme.
     */
    private static final String CACHE_KEY = "EPDM_Q_DY_";


    /**
     * 缓存对象
     *
     * @param dyAnalysis
     */
    public static void putAnalysisCache(DynamicObject dyAnalysis) {
        // Replaces any scheme this user cached earlier; getFromDraft checks this entry before it
        // looks for the draft in the database.
        cache.put(CACHE_KEY + UserUtils.getUserId(), dyAnalysis);
    }

    public static DynamicObject getAnalysisCache() {
        // Yields null when the current user has no entry; the cast relies on putAnalysisCache
        // being the only writer under this prefix in this class.
        return (DynamicObject) cache.getIfPresent(CACHE_KEY + UserUtils.getUserId());
    }

    /**
     * 清除缓存
     */
    public static void rmAnalysisCache() {
        // Once this user's entry is removed, getFromDraft falls back to loading the draft record
        // from the database.
        cache.invalidateByKey(CACHE_KEY + UserUtils.getUserId());
    }

    /**
     * Resolves which scheme the designer opens with: a saved scheme when the "analysis" parameter
     * carries an id, otherwise the draft (cache first, then database). A link parameter may
     * override the scheme's link, and a draft's number is blanked before it is returned.
     */
    public static DynamicObject getDefault(IFormView view) {

        DynamicObject dyAnalysis;
        if (null != view.getFormShowParameter()) {
            // The "analysis" parameter is optional; both its absence and a missing id lead to the
            // draft.
            Object analysis = view.getFormShowParameter().getCustomParam("analysis");
            if (analysis != null) {
                Object id = IDataModelUtils.getObjectValue(analysis, "id");
                if (null == id) {
                    dyAnalysis = getFromDraft();
                } else {
                    dyAnalysis = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
                }
            } else {
                dyAnalysis = getFromDraft();
            }
            // The link parameter is read independently of the analysis parameter, so it also
            // applies to a draft.
            Object oLink = view.getFormShowParameter().getCustomParam(EpdmAnalysisEnum.link.s());
            long link = D.l(IDataModelUtils.getObjectValue(oLink, "id"));
            // Only a positive link id replaces the scheme's link; zero or an absent parameter
            // keeps what the scheme already stores, and nothing is set when no scheme was found.
            if (link > 0 && null != dyAnalysis) {
                // 查询引用关联
                dyAnalysis.set(EpdmAnalysisEnum.link.s(), link);
            }
        } else {
            dyAnalysis = getFromDraft();
        }
        // Detects a draft by the numbering convention: for user 1001 a scheme numbered "1001" is a
        // draft, and its number becomes "" so the form does not show the user id as a scheme
        // number.
        if (null != dyAnalysis && UserUtils.getUserId().toString().equals(dyAnalysis.getString(EpdmAnalysisInfoEnum.number.s()))) {
            dyAnalysis.set(EpdmAnalysisInfoEnum.number.s(), ""); // 将草稿主键移除
        }

        return dyAnalysis;
    }

    /**
     * Loads the scheme by primary key and passes it unchanged to the DynamicObject overload, which
     * does all the work.
     */
    public static List<Map<String, Object>> query(long id, LinkedList<String> headers, String linkNumber, int size,
                                                  boolean widthDef) {
        // 方案id
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
        return query(dy, headers, linkNumber, size, widthDef);
    }

    /**
     * @param dy
     * @param headers  返回
     * @param linkNumber 关联挂载编码，用引用方式时需要带过来
     * @param size     查询数据量
     * @param widthDef 无数据时是否显示默认空行
     * @return
     */
    public static List<Map<String, Object>> query(DynamicObject dy, LinkedList<String> headers, String linkNumber,
                                                  int size, boolean widthDef) {

        // The request names the app, the scheme's data model id and a link number; an explicit
        // linkNumber argument takes priority over the link stored on the scheme.
        EPDMDataRequest request = new EPDMDataRequest();
        request.setApp("epdm");
        request.setModel(D.s(IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.model.s(), "id")));
        if (!StringUtils.isEmpty(linkNumber)) { // 指定临时挂载编码
            request.setLink(linkNumber);
        } else {
            request.setLink(D.s(IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.link.s(), "number")));
        }
        // Only the two named schemes ignore the size argument; every other scheme uses the
        // caller's size.
        if (!"UT_0001".equals(EpdmAnalysisEnum.number.getString(dy))
                && !"UT_0001_copy".equals(EpdmAnalysisEnum.number.getString(dy))) {
            request.setSize(size);
        } else {
            // UT_0001 方案固定查询50行数据
            request.setSize(50);
        }

        // 解析表达式
        FilterEntityKey entityKey = new FilterEntityKey(
                "filter_field", "filter_compare"
                , "left_bracket", "filter_value"
                , "filter_datatype",
                "right_bracket", "union");
        // Filter rows are stored as a JSON array on the scheme, and an empty or unparsable value
        // yields no rows and therefore the exception below.
        List<Map<String, Object>> mapList = getEntityFromDraft(dy, EpdmAnalysisEnum.filters.s());
        if (!mapList.isEmpty()) {
            // The JSON rows are rebuilt as filter entries of a new full-designer object so
            // EtlDataViewHelper can read them through the column names given in entityKey and
            // produce the custom where clause.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EpdmAnalyticsdesignFullEnum.getFormId());
            DynamicObjectCollection dynamicObjects = IDataModelUtils.buildEntities(object.getDynamicObjectCollection(
                    EpdmAnalysisEnum.filters.s()), mapList);
            request.setCustomWhere(
                    EtlDataViewHelper.getWhereFromFilterEntity(dynamicObjects, entityKey));
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("暂不支持全表查询，请配置过滤条件。", "QueryDesignerControlHelper_1",
                            "epm-epbs-business"));
        }
        // 查询字段，支持别名
        DynamicObjectCollection fields = dy.getDynamicObjectCollection("fields");
        // The select list and headers are filled in step, one entry per field row in row order, so
        // headers[i] is the output column name of selectFields[i].
        request.setSelectFields(new LinkedList<>());
        fields.forEach(f -> {
            // Computes the output name: the field name in lower case, or the label in lower case
            // with hyphens and whitespace turned into underscores; for example the label "Net
            // Amount-1" becomes "net_amount_1".
            String label = f.getString("field").toLowerCase(Locale.ROOT);
            if (!StringUtils.isEmpty(f.getString("label"))) {
                label = f.getString("label").toLowerCase(Locale.ROOT);
                // 替换掉 - 和空格
                label = label.replace("-", "_");
                label = label.replace(" ", "_");
                // Catches whitespace other than plain spaces, such as tabs, which the two replace
                // calls above leave alone.
                label = label.replaceAll("\\s", "_");
            }
            // A purely numeric name gets an "f" prefix so the alias starts with a letter; "123"
            // becomes "f123".
            if (StringUtils.isNumeric(label)) {
                label = "f" + label;
            }
            // Function columns: the row's iscount value must pass D.x and func must be non-empty;
            // otherwise the row is treated as a plain field.
            if (D.x(f.get("iscount")) && !StringUtils.isEmpty(D.s(f.get("func")))) {
                // For the COLASMD function the function name is cut off and only the part from the
                // first "(" is selected; a func of the form NAME(x) is selected as "(x) AS label".
                if (f.getString("func").startsWith(EpdmQueryFuncsEnum.COLASMD + "(")) {
                    // 去掉函数名，保留括号部分
                    int pos = f.getString("func").indexOf("(");
                    // The alias goes through ModelUtils.validityASLabel, and the returned value is
                    // used both in the select entry and in headers.
                    label = ModelUtils.validityASLabel(label);
                    request.getSelectFields().add(f.getString("func").substring(pos) + " AS " + label);
                } else {
                    label = ModelUtils.validityASLabel(label);
                    request.getSelectFields().add(f.getString("func") + " AS " + label);
                }
                headers.add(label);
            } else if (!StringUtils.isEmpty(f.getString("label"))) {
                label = ModelUtils.validityASLabel(label);
                // A labelled plain field is selected as "field AS alias".
                request.getSelectFields().add(f.getString("field") + " AS " + label);
                headers.add(label);
            } else {
                // Without a label the raw field name is selected and used as the header exactly as
                // stored, not lower-cased and without the "f" prefix.
                request.getSelectFields().add(f.getString("field"));
                headers.add(f.getString("field"));
            }
        });
        // 排序
        request.setOrds(new ArrayList<>());
        // Order rows are read from the scheme's orders JSON the same way as the filters; an empty
        // list leaves the request without ordering.
        mapList = getEntityFromDraft(dy, EpdmAnalysisEnum.orders.s());
        if (!mapList.isEmpty()) {
            for (Map<String, Object> row : mapList) {
                // Each row becomes an EPDMOrder of field and direction, kept in stored row order.
                request.getOrds()
                        .add(new EPDMOrder(D.s(IDataModelUtils.getObjectValue(row, "order_field")),
                                D.s(IDataModelUtils.getObjectValue(row, "ordby"))));
            }
        }
        // First call: registers the request and returns a data map whose "qid" entry identifies
        // the query for the second call.
        EPDMDataResponse<Map<String, Object>> res = (EPDMDataResponse<Map<String, Object>>)
                DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService",
                        "getQueryId", new Object[]{request});
        // A failure in the first call is reported with the service's own message.
        if (res.getCode() != 200) {
            throw new KDBizException(res.getMessage());
        }
        // Second call: fetches the rows for that qid; any non-200 code is reported as a generic
        // expression error rather than the service message.
        EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>)
                DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService",
                        "queryData", new Object[]{res.getData().get("qid")});
        if (response.getCode() != 200) {
            throw new KDBizException(
                    ResManager.loadKDString("表达式错误，请检查表达式是否符合函数说明，所用符号是否准确，如是否使用英文格式的符号等。", "DbQueryUtils_6",
                            "epm-epbs-common"));
        }
        // With widthDef set, an empty or null result is replaced by a single default row so the
        // grid still shows its columns.
        if (widthDef) {
            if (response.getData() == null || response.getData().isEmpty()) {
                // 组成默认数据
                return buildDefRows(request.getSelectFields(), 1, "");
            }
        }
        // Without widthDef the service data is returned as it came back, even when it is empty.
        return response.getData();
    }


    /**
     * Builds size rows keyed by output column name from select entries of the form written by
     * query. An entry containing " AS " is keyed by the text after it and gets an empty value; any
     * other entry is keyed by the whole entry and gets defValue. For example ["sum(amt) AS total",
     * "code"] with defValue "-" gives {total: "", code: "-"}.
     */
    public static List<Map<String, Object>> buildDefRows(List<String> fields, int size, String defValue) {
        List<Map<String, Object>> rows = new ArrayList<>(8);
        Map<String, Object> row = new HashMap<>(fields.size());
        for (int i = 0; i < size; i++) {
            for (String field : fields) {
                // The match is case-sensitive and needs " AS " after position 0, matching the
                // exact spacing query uses when it builds aliases.
                int pos = field.indexOf(" AS ");
                if (pos > 0) {
                    row.put(field.substring(pos + 4), "");
                    continue;
                }
                row.put(field, defValue);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Handles the data-model selection dialog; only the first selected row is used, and a null or
     * empty return leaves the model untouched.
     */
    public static void modelCallBack(IDataModel model, ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows != null && !rows.isEmpty()) {
            // The data model record is loaded only to read its table name for the tag JSON.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(),
                    EpdmDatamodelEnum.getFormId());
            // Produces text such as {"id":123,"number":"M01","table":"t_x"}, built by string
            // concatenation.
            String json =
                    "{\"id\":" + rows.get(0).getPrimaryKeyValue() + ",\"number\":\""
                            + rows.get(0).getNumber() + "\",\""
                            + EpdmDatamodelEnum.table.name() + "\":\"" + EpdmDatamodelEnum.table.getString(dy) + "\"}";
            // 主表名称，主键ID
            model.setValue("model_txt_tag", json);
            // "model" receives the selected number and "model_txt" its primary key; getModelId
            // later reads the id through the "model" field.
            model.setValue("model", rows.get(0).getNumber());
            model.setValue("model_txt", rows.get(0).getPrimaryKeyValue());
        }
    }

    /**
     * 弹出函数选择框回调方法,获取返回的数据，并赋值给列表值
     *
     * @param model
     * @param view
     * @param event
     */
    public static void funcFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event) {
        // 回调参数返回为一个map
        Object returnData = event.getReturnData();
        // Handles the function dialog. The returned map's "$row" gives the entry row to update and
        // must hold an Integer for the cast to succeed.
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // 取出行号
            int row = (Integer) returnMap.get("$row");
            String field = D.s(returnMap.get(EpdmAnalysisFuncEnum.field.s()));
            if (!StringUtils.isEmpty(field)) {
                // The field is lower-cased, matching query, which lower-cases names when it builds
                // aliases.
                field = field.toLowerCase(Locale.ROOT);
            }
            // 数据集中调用该控件是用 --> field
            model.setValue(EpdmAnalysisFuncEnum.field.s(), field, row);
            String script = D.s(returnMap.get(EpdmAnalysisFuncEnum.script.s()));
            if (!StringUtils.isEmpty(script)) {
                // Double quotes become single quotes, and replaceCnChar then maps curly double
                // quotes and the left single quote to a plain single quote as well.
                script = script.replace("\"", "'");
            }
            // 中文转英文
            model.setValue("func", replaceCnChar(script), row);
            // 数据集中调用该控件是用 --> datatype
            model.setValue("datatype", returnMap.get(EpdmAnalysisFuncEnum.returntype.s()), row);
        }
    }

    /**
     * Replaces full-width parentheses and commas and curly quotes with ASCII characters so an
     * expression typed with a Chinese input method can be parsed. For example "IF（a，“b”）" becomes
     * "IF(a,'b')". Null or empty input is returned unchanged.
     */
    public static String replaceCnChar(String script) {
        if (StringUtils.isEmpty(script)) {
            return script;
        }
        script = script.replace("（", "(");
        script = script.replace("）", ")");
        script = script.replace("，", ",");
        script = script.replace("‘", "'");
        script = script.replace("“", "'");
        script = script.replace("”", "'");
        return script;
    }

    /**
     * 弹出字段选择框回调方法,获取返回的数据，并赋值给列表值
     *
     * @param model    数据模型
     * @param view     视图
     * @param event    事件
     * @param mapping  字段映射
     */
    public static void fieldsFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event,
                                          Map<String, String> mapping) {
        // 回调参数返回为一个list
        Object returnData = event.getReturnData();
        // Handles the field dialog. The action id names the entry to update, and the field column
        // is the first property whose lower-cased name is "field", starts with "field_" or ends
        // with "_field".
        if (returnData instanceof List) {
            String entryName = event.getActionId();
            DynamicObjectCollection entries =
                    model.getDataEntity(true).getDynamicObjectCollection(entryName);
            String fieldKey = null;
            // The search stops at the first row where such a property is found; with no rows at
            // all, fieldKey stays null.
            for (DynamicObject dy : entries) {
                DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
                for (IDataEntityProperty pro : properties) {
                    String col = pro.getName().toLowerCase(Locale.ROOT);
                    if (col.equals("field") || col.startsWith("field_") || col.endsWith("_field")) {
                        fieldKey = pro.getName();
                        break;
                    }
                }
                if (null != fieldKey) {
                    break;
                }
            }
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (!dataList.isEmpty()) {
                // Merges the selected fields into the entry, then drops every row whose field
                // column is still empty.
                updateEntryByDataList(entries, fieldKey, dataList, model, view, mapping);
                int size = entries.size();
                // Rows to drop are collected first and removed afterwards so the collection is not
                // changed while it is being iterated.
                List<DynamicObject> emptyList = new ArrayList<>(size);
                for (DynamicObject dy : entries) {
                    if (StringUtils.isEmpty(D.s(dy.get(fieldKey)))) {
                        emptyList.add(dy);
                    }
                }
                for (DynamicObject dy : emptyList) {
                    entries.remove(dy);
                }
            }
        }
    }

    /**
     * Replaces all rows of the named entry with every field of the selected data model; when no
     * model is selected (id 0) only a tip is shown and the entry is kept.
     */
    public static void autofill(String entryName, IFormView view, IDataModel model,
                                Map<String, String> mapping) {
        // 模型表ID
        long dataModelId = getModelId(model);
        if (dataModelId != 0) {
            List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper
                    .getFieldsByDataModel(dataModelId, null, null);
            // toObjectCollection clears and refills the entry, and updateView then redraws it on
            // the form.
            model.setValue(entryName, toObjectCollection(fields, entryName, model, mapping));
            view.updateView(entryName);
        } else {
            view.showTipNotification(
                    ResManager.loadKDString("请先选择数据模型。", "QueryDesignerControlHelper_2",
                            "epm-epbs-business"));
        }
    }

    // 填充原始键值对到列表实体内
    public static DynamicObjectCollection toObjectCollection(List<Map<String, Object>> list, String entryName,
                                                             IDataModel model, Map<String, String> mapping) {
        // The entry is cleared before filling, so afterwards it holds exactly one row per map. A
        // null or empty list leaves it empty, and each new row gets a fresh id from ID.genLongId.
        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        entries.clear();
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> rowMap : list) {
                DynamicObject entry = entries.addNew();
                IDataModelUtils.mapToEntry(rowMap, entry, ID.genLongId(), mapping);
            }
        }
        return entries;
    }


    /**
     * 填充字段
     *
     * @param entries
     * @param fieldKey
     * @param dataList
     * @param model
     * @param view
     * @param mapping
     * @throws KDException
     */
    private static void updateEntryByDataList(DynamicObjectCollection entries, String fieldKey,
                                              List<Map<String, Object>> dataList, IDataModel model, IFormView view, Map<String
                                                      , String> mapping) throws KDException {
        // Uses the first returned record's customData map to find the row that opened the dialog
        // ("$row"); without such a map nothing is changed.
        String entryName = entries.getDynamicObjectType().getName();
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        // 回调扩展对象
        if (customData instanceof Map) {
            // 选择的行号
            int index = D.i(((Map<String, Object>) customData).get("$row"));
            // 值为fullnumber(唯一编码)
            Set<String> fieldSet;
            // Filter rows may reuse a field, so duplicates are not checked there: an empty set
            // never rejects anything.
            if ("filter_field".equals(fieldKey)) {
                // 字段名称+过滤关键字 FUNC(param...)
                fieldSet = new HashSet<>(4);
            } else {
                fieldSet = IDataModelUtils.getExistedFieldSet(entries, fieldKey);
            }
            // A single choice overwrites the clicked row; several choices are inserted after it.
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, entryName, model, view, mapping);
            } else {
                DynamicObject entry = model.getEntryRowEntity(entryName, index);
                // An empty clicked row is removed first and the index moved back so the insertions
                // take its place. For rows [a, b, empty] clicked at 2 with choices [c, d], the row
                // at 2 is removed, index becomes 1, and insertEntries receives 2 and then 3.
                if (null != entry && StringUtils.isEmpty(entry.getString(fieldKey))) {
                    entries.remove(index);
                    index--;
                }
                updateSelectors(entries, index, dataList, fieldSet, mapping);
            }
        }
    }

    /**
     * 当选定的字段只有一个时:此时将索引index指定行的字段编码fullnumber更新
     *
     * @param dataList 返回的字段
     * @param index    选中的索引
     * @param fieldSet 列表中的字段
     * @param entryName
     * @param model
     * @param view
     * @param mapping
     */
    private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet,
                                        String entryName, IDataModel model, IFormView view, Map<String, String> mapping) {
        // 只选中了一个时，需要考虑修改行
        Map<String, Object> dataMap = dataList.get(0);
        // Choices are compared by "fullnumber"; a field already in the entry is reported with a
        // tip and the clicked row is left as it was.
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            // The clicked row is overwritten in place through the mapping, and it gets a new id
            // from ID.genLongId.
            DynamicObject entry = model.getEntryRowEntity(entryName, index);
            IDataModelUtils.mapToEntry(dataMap, entry, ID.genLongId(), mapping);
        } else {
            view.showTipNotification(
                    String.format(ResManager.loadKDString("字段【%s】已存在。", "QueryDesignerControlHelper_3",
                            "epm-epbs-business"), field));
        }
    }

    /**
     * 当查询的字段有多个时：此时将列表中不存在的字段依次插入到entries的索引index + 1处之后
     *
     * @param entries
     * @param index    记录的索引
     * @param dataList 查询的字段
     * @param fieldSet 字段的集合
     * @param mapping
     */
    private static void updateSelectors(DynamicObjectCollection entries, int index,
                                        List<Map<String, Object>> dataList, Set<String> fieldSet, Map<String, String> mapping) {
        // Each new field is inserted right after the previous insert, so the dialog's order is
        // kept. Fields already present are skipped without a message, and fieldSet is not updated
        // inside the loop.
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber"); // 字段编码
            if (!fieldSet.contains(field)) {
                DynamicObject entry = IDataModelUtils.insertEntries(++index, entries);
                IDataModelUtils.mapToEntry(dataMap, entry, ID.genLongId(), mapping);
            }
        }
    }

    /**
     * 从操作的数据模型中提取模型id
     *
     * @param iModel
     * @return
     */
    public static long getModelId(IDataModel iModel) {
        // Returns the id held by the "model" field; autofill treats 0 as no model selected.
        return IDataModelUtils.getDynamicObjectId("model", iModel);
    }

    /**
     * 校验过滤条件的比较值：is null,is not null不校验；in,not in只校验非空；其余校验非空及数据类型
     *
     * @param iModel
     */
    public static void validity(IDataModel iModel) {
        // Checks filter rows in order and throws at the first invalid one. The message shows the
        // 1-based row number and the row's field, so a failure on the first entry shows row [1].
        DynamicObjectCollection filters =
                iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.filters.s());
        if (!filters.isEmpty()) {
            int size = filters.size();
            String value;
            for (int i = 0; i < size; i++) {
                DynamicObject dyFilter = (DynamicObject) filters.get(i);
                if ("IS_NULL".equalsIgnoreCase(dyFilter.getString("filter_compare"))
                        || "IS_NOT_NULL".equalsIgnoreCase(dyFilter.getString("filter_compare"))) { // 不用校验了

                } else if ("in".equalsIgnoreCase(dyFilter.getString("filter_compare"))
                        || "not in".equalsIgnoreCase(dyFilter.getString("filter_compare"))) {
                    // 只校验非空
                    if (StringUtils.isEmpty(D.s(dyFilter.get("filter_value")))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString(
                                        "过滤条件第[%1$s]行[%2$s],比较值不能为空。", "QueryDesignerControlHelper_4", "epm-epbs-business"), i + 1,
                                dyFilter.getString("filter_field")));
                    }
                } else {
                    String type = dyFilter.getString("filter_datatype");
                    value = dyFilter.getString("filter_value");
                    // A single-space value passes this check and goes on to the type check;
                    // saveDraft stores such a value as the literal _blank().
                    if (null == value || value.isEmpty()) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString(
                                        "过滤条件第[%1$s]行[%2$s],比较值不能为空。", "QueryDesignerControlHelper_4", "epm-epbs-business"), i + 1,
                                dyFilter.getString("filter_field")));
                    }

                    // Type checking is delegated to DataModelFieldDataTypeEnum.validity with the
                    // row's declared data type.
                    if (!DataModelFieldDataTypeEnum.validity(type, value)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString(
                                        "过滤条件第[%1$s]行[%2$s],比较值数据类型不符。", "QueryDesignerControlHelper_5",
                                        "epm-epbs-business"), i + 1,
                                dyFilter.getString("filter_field")));
                    }
                }
            }
        }
    }


    /**
     * 获取列表的所有筛选条件,用于在列表中筛选
     *
     * @return
     */
    public static List<QFilter> listFilter() {
        // Returns one combined filter in a single-element list, for list pages that take a list of
        // QFilter.
        List<QFilter> qFilters = new ArrayList<>();
        // 草稿
        QFilter draftFilter = getDraftFilter()[0];
        // 状态为2且（密级为4，或密级为1且为创建人，或密级为2且为指定可见人），或为当前用户的草稿
        QFilter filter = new QFilter(EpdmAnalysisEnum.status.s(), "=", "2");
        QFilter seFilter = new QFilter(EpdmAnalysisEnum.security.s(), "=", "4");
        seFilter.or(new QFilter(EpdmAnalysisEnum.security.s(), "=", "1")
                .and(new QFilter("creatorid", "=", UserUtils.getUserId())));
        // Matches the current user against the base-data ids of the scheme's users field, which
        // holds the users a scheme is shared with.
        QFilter uFilter = new QFilter(EpdmAnalysisEnum.users + ".fbasedataid", "=", UserUtils.getUserId());
        seFilter.or(new QFilter(EpdmAnalysisEnum.security.s(), "=", "2").and(uFilter));
        filter.and(seFilter);
        // The draft condition is joined last with or, so the current user's own draft is listed
        // whatever its security value.
        filter.or(draftFilter);
        qFilters.add(filter);
        return qFilters;
    }

    /**
     * Matches the current user's draft: number equal to the user id as text and status "1". It is
     * wrapped in an array because loadSingle takes filters as an array.
     */
    private static QFilter[] getDraftFilter() {
        String number = UserUtils.getUserId() + ""; // 当前用户作为草稿方案的编码
        QFilter filter = new QFilter(EpdmAnalysisEnum.number.s(), "=", number)
                .and(EpdmAnalysisEnum.status.s(), "=", "1"); // 草稿
        return new QFilter[]{filter};
    }


    /**
     * 存在则获取（注意保存需要更新整个草稿信息，也就是要把所有信息同步过去）
     * 不存在则创建该草稿
     *
     * @param iModel
     * @param id        方案ID
     * @param save      是否保存，并影响是否校验及重置creatorid
     * @param saveOther 仅用于另存为
     * @return
     */
    public static DynamicObject saveDraft(IDataModel iModel, long id, boolean save, boolean saveOther) {
        // Copies the designer state into a scheme record and saves it only when save is true. The
        // record is loaded by id when id > 0, otherwise the user's draft is loaded; if neither
        // exists, a new draft is created.
        boolean isNew = false; // 是否新增
        DynamicObject dy;
        if (id > 0) { // 修改保存还是根据ID加载
            dy = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
        } else { // 暂存
            dy = BusinessDataServiceHelper.loadSingle(
                    EpdmAnalysisEnum.getFormId(),
                    EpdmAnalysisEnum.get().selectFields(),
                    getDraftFilter()
            );
        }
        // This also applies when a positive id finds no record, so a new draft-numbered scheme
        // with a freshly generated id is created.
        if (null == dy) {
            id = IDService.get().genLongId();
            dy = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());
            dy.set(EpdmAnalysisEnum.id.s(), id);
            dy.set(EpdmAnalysisEnum.number.s(), UserUtils.getUserId() + "");
            dy.set(EpdmAnalysisEnum.name.s(),
                    ResManager.loadKDString("临时查询", "QueryDesignerControlHelper_6", "epm-epbs-business"));
            dy.set(EpdmAnalysisEnum.status.s(), "1"); // 状态
            dy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId());
            isNew = true;
        }
        Object value = iModel.getValue(EpdmAnalyticsdesignFullEnum.model.s());
        // A null model leaves the record's stored model as it was, whereas the link below is
        // always copied, even when null.
        if (null != value) {
            dy.set(EpdmAnalyticsdesignFullEnum.model.s(), value);
        }

        dy.set(EpdmAnalysisEnum.link.s(), iModel.getValue(EpdmAnalysisEnum.link.s()));

        if (saveOther) {
            dy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId()); // 重置创建人
        } else if (!isNew && save) {
            Object userId = IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.creatorid.s(), "id");
            if (!D.s(UserUtils.getUserId()).equals(D.s(userId))) {
                String creator = D.s(IDataModelUtils.getObjectValue(dy.get(EpdmAnalysisEnum.creatorid.s()), "name"));
                throw new KDBizException(String.format(ResManager
                        .loadKDString("只有创建人%s才有方案修改权限。", "QueryDesignerControlHelper_8",
                                "epm-epbs-business"), creator));
            }
            dy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId()); // 重置创建人
        }
        dy.set(EpdmAnalysisEnum.modifierid.s(), UserUtils.getUserId());
        // 选择的字段，标签，别名，函数
        DynamicObjectCollection entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());
        if (null != entries) {
            // The fields entry is copied as entry rows through IDataModelUtils.setEntry, while
            // filters, orders and groups below are stored as JSON text.
            IDataModelUtils.setEntry(iModel, EpdmAnalyticsdesignFullEnum.fields.s(), dy);
        }
        // 表达式
        entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.filters.s());
        if (null != entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>(entries.size());
            for (DynamicObject dynamicObject : entries) {
                // Rows without a field are skipped, so unfinished filter lines are never stored.
                if (StringUtils.isEmpty(dynamicObject.getString("filter_field"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("left_bracket", dynamicObject.getString("left_bracket"));
                row.put("filter_field", dynamicObject.getString("filter_field"));
                row.put("filter_compare", dynamicObject.getString("filter_compare"));
                row.put("filter_datatype", dynamicObject.getString("filter_datatype"));
                row.put("filter_label", dynamicObject.getString("filter_label"));
                // A value of exactly one space is stored as the literal _blank() instead of the
                // space.
                if (" ".equals(dynamicObject.getString("filter_value"))) {
                    row.put("filter_value", "_blank()");
                } else {
                    row.put("filter_value", dynamicObject.getString("filter_value"));
                }

                row.put("right_bracket", dynamicObject.getString("right_bracket"));
                row.put("union", dynamicObject.getString("union"));
                row.put("id", dynamicObject.getLong("id"));
                rows.add(row);
            }
            // getEntityFromDraft reads this JSON back when query builds the where clause.
            dy.set(EpdmAnalysisEnum.filters.s(), JSON.toJSONString(rows));
        } else {
            // An empty entry is stored as "[]", which query reads as no filters and refuses to
            // run.
            dy.set(EpdmAnalysisEnum.filters.s(), JSON.toJSONString(new ArrayList<>()));
        }
        // 排序
        entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.orders.s());
        if (null != entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>(entries.size());
            for (DynamicObject dynamicObject : entries) {
                // Order rows without a field are skipped, in the same way as filter rows.
                if (StringUtils.isEmpty(dynamicObject.getString("order_field"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("order_field", dynamicObject.getString("order_field"));
                row.put("order_datatype", dynamicObject.getString("order_datatype"));
                row.put("order_label", dynamicObject.getString("order_label"));
                row.put("ordby", dynamicObject.getString("ordby"));
                row.put("id", dynamicObject.getLong("id"));
                rows.add(row);
            }
            dy.set(EpdmAnalyticsdesignFullEnum.orders.s(), JSON.toJSONString(rows));
        } else {
            dy.set(EpdmAnalysisEnum.orders.s(), JSON.toJSONString(new ArrayList<>()));
        }

        // 分组
        entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.groups.s());
        if (null != entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>(entries.size());
            for (DynamicObject dynamicObject : entries) {
                // Group rows without a field are skipped, in the same way as filter and order
                // rows.
                if (StringUtils.isEmpty(dynamicObject.getString("group_field"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("group_field", dynamicObject.getString("group_field"));
                row.put("group_datatype", dynamicObject.getString("group_datatype"));
                row.put("group_label", dynamicObject.getString("group_label"));
                row.put("id", dynamicObject.getLong("id"));
                rows.add(row);
            }
            dy.set(EpdmAnalyticsdesignFullEnum.groups.s(), JSON.toJSONString(rows));
        } else {
            dy.set(EpdmAnalysisEnum.groups.s(), JSON.toJSONString(new ArrayList<>()));
        }
        // When save is false the filled record is returned without being persisted, so the caller
        // can keep working with the in-memory copy.
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        return dy;
    }

    /**
     * 首先从缓存中查找，其次从数据库中查找
     *
     * @return
     */
    public static DynamicObject getFromDraft() {
        // The cached scheme wins over the database; rmAnalysisCache must be called before the
        // stored draft is seen again.
        DynamicObject dyAnalysis = getAnalysisCache();
        if (null != dyAnalysis) {
            return dyAnalysis;
        }
        // Returns null when the user has no draft record.
        return BusinessDataServiceHelper.loadSingle(
                EpdmAnalysisEnum.getFormId(),
                EpdmAnalysisEnum.get().selectFields(),
                getDraftFilter()
        );
    }


    /**
     * 将对象实体中指定字段的JSON数组解析为行列表
     *
     * @param dyDraft
     * @param key
     * @return
     */
    public static List<Map<String, Object>> getEntityFromDraft(DynamicObject dyDraft, String key) {
        // Only text that starts with "[" and ends with "]" is parsed; null, empty or other text
        // yields an empty list. Elements that are not maps are dropped, so '[{"ordby":"desc"},5]'
        // gives a single row.
        String json = dyDraft.getString(key);
        if (!StringUtils.isEmpty(json) && json.startsWith("[") && json.endsWith("]")) {
            JSONArray array = JSON.parseArray(json);
            if (null == array || array.isEmpty()) {
                return new ArrayList<>();
            }
            List<Map<String, Object>> rows = new ArrayList<>(array.size());
            for (Object obj : array) {
                if (obj instanceof Map) {
                    rows.add((Map<String, Object>) obj);
                }
            }
            return rows;
        }
        return new ArrayList<>();
    }

    /**
     * 添加日志信息，保存和发布的具体操作
     *
     * @param view
     * @param iModel
     * @param opName
     * @param opDesc
     */
    public static void writeLog(IFormView view, IDataModel iModel, IOperationTypeInfo opName,
                                MultiLangEnumBridge opDesc) {
        // The log entry records the form's app id, the data model's entity name and the selected
        // data model id.
        OperationLogUtil.writeLog(view.getFormShowParameter().getAppId(),
                iModel.getDataEntityType().getName(), opName, opDesc, getModelId(iModel));
    }


    /**
     * 根据字段和函数设置各行函数列是否可编辑
     *
     * @param view 视图
     */
    public static void setFuncEnable(IFormView view, IDataModel model) {
        // The func cell of a row is editable only when the row has a field, a non-empty func and
        // an iscount value that passes D.x.
        DynamicObjectCollection entryEntity = model.getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());
        if (null != entryEntity && !entryEntity.isEmpty()) {
            int size = entryEntity.size();
            boolean isCount;
            for (int i = 0; i < size; i++) {
                // Rows without a field are disabled, and their iscount is left unchanged.
                if (StringUtils.isEmpty(D.s(((DynamicObject) entryEntity.get(i)).get("field")))) {
                    isCount = false;
                } else {
                    // A row with a field but no function has iscount cleared, so query treats it
                    // as a plain field.
                    if (StringUtils.isEmpty(D.s(((DynamicObject) entryEntity.get(i)).get("func")))) {
                        isCount = false;
                        ((DynamicObject) entryEntity.get(i)).set("iscount", isCount);
                    } else {
                        isCount = D.x(((DynamicObject) entryEntity.get(i)).get("iscount"));
                    }
                }
                view.setEnable(isCount, i, "func");
            }
        }
    }

}
