/*
 * Saves a batch of relation rows through one multi-action call to the data model service.
 * splitRows sorts rows into create, update and delete groups; saveCore then builds one create
 * request holding all new row maps, one update request per row filtered by its ID, and one delete
 * request filtered by all deleted IDs. Each request gets a generated pkey that links it to its row
 * data and its action, and response counts are grouped per action by that pkey. IDs generated for
 * new rows are written into the rows and recorded in saveComInfo's create-ID list, which
 * cleanCreateId uses to undo them when saving fails.
 */
package kd.epm.epbs.business.relation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.DataModelMsHelper;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdResultBean;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Tuple;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RdSaveService implements IRdSaveService {

    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(RdSaveService.class);

    @Override
    public RdResultSave saveDataMult(RdSaveComInfo saveComInfo)  {

        try {

            return saveCore(saveComInfo);

        }catch (Exception e){
            // Cleanup runs before rethrowing, so rows that got generated IDs in buildCreateRows
            // are set back to ID 0 and the create-ID list is emptied.
            cleanCreateId(saveComInfo);
            LOG.error(e);
            String errorMsg = ResManager.loadKDString("关系数据保存失败：%s", "RdSaveService_1", "epm-epbs-business", new Object[0]);
            throw new KDBizException(String.format(errorMsg,e.getMessage()));
        }
    }

    protected RdResultSave saveCore(RdSaveComInfo saveComInfo){

        RdResultSave result = new RdResultSave();

        // Null or empty input returns an empty result without calling the service; code and
        // message stay unset.
        if (CollectionUtils.isEmpty(saveComInfo.getRdRows())) {
            return result;
        }

        Tuple<List<RdRow>, List<RdRow>, List<RdRow>> tuple = splitRows(saveComInfo.getRdRows());
        List<EPDMCUDRequest> requests = Lists.newArrayList();
        // Keyed by request pkey: the create request maps to a list of row maps, each update
        // request to a single map, and the delete request has no entry because it works by filter
        // only.
        Map<String,Object> requestRows = Maps.newHashMap();
        Map<String,String> requestActions = Maps.newHashMap();

        if (CollectionUtils.isNotEmpty(tuple.p1)) {
            EPDMCUDRequest request = buildSaveRequest(saveComInfo, "C");
            request.setPkey(DBServiceHelper.genStringId());
            requests.add(request);
            requestRows.put(request.getPkey(),buildCreateRows(tuple.p1,saveComInfo));
            requestActions.put(request.getPkey(),request.getAction());
        }

        if (CollectionUtils.isNotEmpty(tuple.p2)) {
            // One request per updated row, because each update is filtered by that row's own ID.
            for (RdRow row : tuple.p2) {
                EPDMCUDRequest request = buildSaveRequest(saveComInfo, "U");
                request.setPkey(DBServiceHelper.genStringId());
                request.setFilters(buildUpdateFilter(row));
                // 自定义查询条件
                if(null != saveComInfo.getCustomFilter()){
                    // This adds to the list returned by buildUpdateFilter, so overrides must
                    // return a mutable list, as both versions in this package do.
                    request.getFilters().add(saveComInfo.toEPDMFilter(saveComInfo.getCustomFilter()));
                }
                requests.add(request);
                requestRows.put(request.getPkey(),buildUpdateRow(row,saveComInfo));
                requestActions.put(request.getPkey(),request.getAction());
            }
        }

        if (CollectionUtils.isNotEmpty(tuple.p3)) {
            EPDMCUDRequest request = buildSaveRequest(saveComInfo, "D");
            request.setPkey(DBServiceHelper.genStringId());
            request.setFilters(buildDeleteFilter(tuple.p3));
            requests.add(request);
            requestActions.put(request.getPkey(), request.getAction());
        }

        // 请求实体生成完毕；准备调用服务端生成
        DataModelMsHelper dmDataService = new DataModelMsHelper();
        // All create, update and delete requests go out in a single call together with their row
        // data.
        EPDMDataResponse<Map<String, Object>> resultEpdm = dmDataService.actionMult(requests,requestRows);
        // 处理结果数据
        // 构造统计列表
        Map<String,RdResultBean> uniqueAction = new HashMap<>(3);
        // If the response data is not a List, no beans are added and only code and message are
        // copied.
        if(resultEpdm.getData() instanceof List){
            for(Map<String, Object> map :  (List<Map<String, Object>>) (List) resultEpdm.getData() ){
                if(MapUtils.isEmpty(map)) continue;
                // The count must be present as an Integer; a missing count fails on unboxing,
                // which saveDataMult turns into a KDBizException after cleanup.
                int count = (int) map.get("count");
                String pkey = (String) map.get("pkey");
                String action = requestActions.get(pkey);
                // 获取该action已有的统计
                RdResultBean bean = uniqueAction.get(action);
                if(null == bean){
                    // Each bean takes the overall response code and no message.
                    bean = new RdResultBean(action,resultEpdm.getCode(),null, count);
                    result.getBeans().add(bean);
                    // 存放新的action记录
                    uniqueAction.put(action,bean);
                    continue;
                }
                bean.inc(count);
            }
        }

        result.setCode(resultEpdm.getCode());
        result.setMessage(resultEpdm.getMessage());

        return result;
    }

    protected EPDMCUDRequest buildSaveRequest(RdSaveComInfo saveComInfo,String action){

        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setApp(saveComInfo.getAppId());
        request.setModel(IDUtils.toString(saveComInfo.getDataModelId()));
        request.setAction(action);

        return request;
    }

    /**
     * The create check runs first, so a row with a null primary key is created even if it is
     * flagged as deleted; only rows with a key are split between update and delete.
     */
    protected Tuple<List<RdRow>, List<RdRow>, List<RdRow>> splitRows(List<RdRow> rows) {
        List<RdRow> createRows = Lists.newArrayList();
        List<RdRow> updateRows = Lists.newArrayList();
        List<RdRow> deleteRows = Lists.newArrayList();
        for (RdRow row : rows) {
            if (isCreateRow(row)) {
                createRows.add(row);
            } else if (!row.isDelete()) {
                updateRows.add(row);
            } else {
                deleteRows.add(row);
            }
        }
        return Tuple.create(createRows, updateRows, deleteRows);
    }

    protected boolean isCreateRow(RdRow row) {
        return IDUtils.isNull(row.getPkId());
    }

    protected <T> List<Map<String, Object>> buildCreateRows(List<RdRow> createRows, RdSaveComInfo saveComInfo) {
        if (CollectionUtils.isEmpty(createRows)) {
            return Lists.newArrayList();
        }
        List<Map<String, Object>> rows = new ArrayList<>(createRows.size());
        // One global ID is generated per new row and written into the row itself, so callers see
        // the assigned keys after the save.
        long[] ids = DB.genGlobalLongIds(createRows.size());
        int i = 0;
        for (RdRow row : createRows) {
            row.setPkId(ids[i++]);
            rows.add(rowToMap(row,saveComInfo, true));
        }
        // Audit fields are added only after all rows are mapped, so they overwrite any values the
        // rows carried for those columns.
        buildDefaultFieldByCreate(rows);
        // 获取存放新纪录
        Arrays.stream(ids).forEach(e->saveComInfo.getCreateIds().add(e));
        return rows;
    }

    /**
     * 行对象转Map
     * @param row   行对象
     * @return
     */
    protected Map<String,Object> rowToMap(RdRow row, RdSaveComInfo saveComInfo, boolean create){

        // 转换后的map
        Map<String,Object> map = new HashMap<>(row.getValues().size());

        // 行中已包含的插入列
        Set<String> existCols = Sets.newHashSet();

        // 设置属性
        for(int i = 0; i< row.getValues().size() ; i++){
            // Value i is paired with metadata column i; a null value is replaced by the field
            // type's default, and columns listed as insert columns are noted so the create branch
            // can fill only the missing ones.
            String colName = row.getMetaData().getColMetaDatas().get(i).getMdName();
            map.put(saveComInfo.convertNumber(colName), getValueByDefault(row.getValues().get(i), saveComInfo.getFieldType(colName)));
            if(null != saveComInfo.getInsertColumns() &&
                    saveComInfo.getInsertColumns().contains(colName)){
                existCols.add(colName);
            }
        }

        // New rows get defaults for insert columns they lack plus the generated ID; updated rows
        // lose the ID key, since the ID is only used in the update filter.
        if(create){

            // 维护行中缺失的插入列的默认值设置
            if( null != saveComInfo.getInsertColumns()){
                 saveComInfo.getInsertColumns().stream()
                        .filter(e->!existCols.contains(e))
                        .forEach(colName-> map.put(saveComInfo.convertNumber(colName),
                                getValueByDefault(null, saveComInfo.getFieldType(colName))));
            }


            // 放入主键字段
            map.put(ErTableColEnum.ID.getCode(), row.getPkId());
        }else{
            // 去掉ID字段
            map.remove(ErTableColEnum.ID.getCode());
        }
        return map;
    }

    /**
     * Only a null value with a known type is replaced, and the replacement may itself be null when
     * the type has no default.
     */
    protected Object getValueByDefault(Object value, BizModelErTypeEnum type){
        if(null == value && null != type){
            return type.getDefValue();
        }
        return value;
    }

    /**
     * 根据数据对象获取待更新行信息
     * @param updateRow  待更新的行对象
     * @param saveComInfo
     * @return
     */
    protected Map<String,Object> buildUpdateRow(RdRow updateRow, RdSaveComInfo saveComInfo) {
        Map<String,Object> row = rowToMap(updateRow,saveComInfo,false);
        buildDefaultFieldByUpdate(row);
        return row;
    }

    /**
     * 为新增行填充创建人、修改人及时间
     * @param rows
     */
    protected void buildDefaultFieldByCreate(List<Map<String, Object>> rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }

        // One user ID and one timestamp are shared by every row in the batch.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for(int i = 0 ;i < rows.size() ; i++){
            // 填充默认的用户、时间信息
            rows.get(i).put(ErTableColEnum.CREATOR.getCode(), userId);
            rows.get(i).put(ErTableColEnum.CREATETIME.getCode(), now);
            rows.get(i).put(ErTableColEnum.MODIFIER.getCode(), userId);
            rows.get(i).put(ErTableColEnum.MODIFYTIME.getCode(), now);
        }
    }

    protected void buildDefaultFieldByUpdate(Map<String,Object> row) {
        // An empty map gets no audit fields, so it stays empty.
        if (MapUtils.isEmpty(row)) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        row.put(ErTableColEnum.MODIFIER.getCode(), userId);
        row.put(ErTableColEnum.MODIFYTIME.getCode(), now);
    }

    /**
     * 构造更新数据过滤条件
     * @param updateRow 待更新的行对象
     * @return
     */
    protected List<EPDMFilter> buildUpdateFilter(RdRow updateRow) {

        Long id = updateRow.getPkId();
        // Filters on the converted ID column equal to the row's primary key, so one request
        // updates exactly the rows with that ID.
        EPDMFilter filter = new EPDMFilter (BizModelErInitHelper.convertFieldName(IRdQueryService.ID_FIELD), "=", id);

        return Lists.newArrayList(filter);
    }

    protected <T> List<EPDMFilter> buildDeleteFilter(List<RdRow> deleteRows) {
        if (CollectionUtils.isEmpty(deleteRows)) {
            // Returns null for an empty list; saveCore only calls this with a non-empty delete
            // group.
            return null;
        }

        // Collecting into a set removes duplicate IDs before they go into the "in" filter.
        Set<Long> ids = deleteRows.stream().map(RdRow::getPkId).collect(Collectors.toSet());
        EPDMFilter filter = new EPDMFilter(BizModelErInitHelper.convertFieldName(IRdQueryService.ID_FIELD), "in", ids);

        return Lists.newArrayList(filter);
    }

    // 清除已创建的id
    protected void cleanCreateId(RdSaveComInfo saveComInfo){
        // Only rows whose ID is in the create-ID list are reset; rows that already had an ID keep
        // it.
        List<RdRow> list = saveComInfo.getRdRows();
        list.forEach(row->{
            Long id = row.getPkId();
            if (saveComInfo.getCreateIds().contains(id)){
                row.setPkId(0L);
            }
        });
        // Clearing the list means a later save of the same info starts with no recorded IDs.
        saveComInfo.getCreateIds().clear();
    }

}
