/*
 * Reads relation data page by page from the data model service and turns each returned map into an
 * RdRow. queryData builds a request from the query info (app, model id, paging, field filters,
 * custom filter, order, cache flag), sends it through DataModelMsHelper, then buildQueryResult
 * derives result metadata from the query info and hands it to populate. The metaData field is
 * state shared between populate and getEdRow, so it must be set before any row is built. Any
 * failure is logged and rethrown as a KDBizException carrying only the original message.
 */
package kd.epm.epbs.business.relation;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.DataModelMsHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.BizModelErTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.relation.FieldBean;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RdQueryService implements IRdQueryService{

    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(RdQueryService.class);

    /**
     * Column layout that getEdRow reads to order row values; populate replaces it whenever it is
     * given non-null metadata.
     */
    protected RdResultSetMetaData metaData;

    public void setMetaData(RdResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * 包括bizmodel + userModel 使用
     * 根据数据集获取行对象
     * @param dblist
     * @param metaData
     * @return
     */
    public RdRow[] populate(RdQueryComInfo queryComInfo,List<Map<String, Object>> dblist , RdResultSetMetaData metaData){

        // A null or empty list returns an empty array and leaves the current metaData unchanged.
        if(CollectionUtils.isEmpty(dblist)){
            return new RdRow[0];
        }

        if(null != metaData){
            setMetaData(metaData);
        }


        RdRow[] rows = new RdRow[dblist.size()];

        // needSum stays false in this method, so every row gets its primary key set.
        boolean needSum = false;

        for(int i = 0; i<dblist.size() ; i++){
            Map<String, Object> dbrow = dblist.get(i);
            // Null is passed for defaultValue; getEdRow does not read that parameter.
            RdRow row = getEdRow(queryComInfo,dbrow,null);
            // 设置行主键
            if(!needSum) {
                // The key is ID_FIELD mapped through convertNumber to the model's column name, and
                // IDUtils.toLong converts whatever value is stored there.
                row.setPkId(IDUtils.toLong(dbrow.get(queryComInfo.convertNumber(ID_FIELD))));
            }

            rows[i] = row;
        }

        return rows;
    }

    @Override
    public RdResultSet queryData(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize){
        try {
            DataModelMsHelper dmDataService = new DataModelMsHelper();
            EPDMDataRequest request = buildQueryRequest(queryComInfo, startIndex,bizPageSize);
            EPDMDataResponse<Map<String, Object>> result = dmDataService.queryData(request);
            return buildQueryResult(result, queryComInfo);
        }catch (Exception ex){
            LOG.error(ex);
            String errorMsg = ResManager.loadKDString("关系数据查询失败：%s", "RdQueryService_1", "epm-epbs-business", new Object[0]);
            throw new KDBizException(String.format(errorMsg, ex.getMessage()));
        }
    }

    /**
     * 根据Map对象获取行记录 M-->S
     * @param dbrow
     * @param defaultValue     对null值的默认处理方式
     * @return
     */
    protected RdRow getEdRow(RdQueryComInfo queryComInfo, Map<String, Object> dbrow, BiPredicate<RdRow, String> defaultValue){
        // Values are appended in metadata column order, so value i of the row belongs to column i;
        // a column missing from the map adds null.
        RdRow row = new RdRow(metaData);

        for(RdColumn edColumn : this.metaData.getColMetaDatas()){
            // 转换number字段使用
            row.addValue(dbrow.get(queryComInfo.convertNumber(edColumn.getMdName())));
        }

        return row;
    }

    /**
     * 构造查询请求
     * @param queryComInfo
     * @param startIndex
     * @param bizPageSize
     * @return
     */
    protected EPDMDataRequest buildQueryRequest(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize){

        EPDMDataRequest request = new EPDMDataRequest();
        request.setApp(queryComInfo.getAppId());
        request.setModel(IDUtils.toString(queryComInfo.getDataModelId()));

        // A size of zero or less sets no page size on the request; startIndex is then not used.
        // Otherwise the page is the one holding startIndex, with pages counted from 1.
        if(bizPageSize>0){
            request.setSize(bizPageSize);
            // Example: startIndex 45 with bizPageSize 20 gives 45 / 20 + 1 = page 3, which covers
            // indexes 40 to 59.
            request.setPage(startIndex / bizPageSize + 1);
        }

        request.setFilters(buildQueryFilter(queryComInfo));
        request.setOrds(buildQueryOrder(queryComInfo));
        request.setCache(queryComInfo.isCache() ? "Y":"N");
        return request;
    }

    protected RdResultSet buildQueryResult(EPDMDataResponse<Map<String, Object>> result, RdQueryComInfo queryComInfo){
        RdResultSet re = new RdResultSet();
        // 构造元数据对象
        re.setMetaData(queryComInfo);
        // 根据数据构造
        re.setRows(populate(queryComInfo,(List) result.getData(), re.getMetaData()));
        return re;
    }

    /**
     * Each filter entry with a non-empty value array and a known FieldBean becomes one "in" filter
     * on the converted field name, widened by "or" branches; the custom filter, if any, is
     * appended after all field filters.
     */
    protected List<EPDMFilter> buildQueryFilter(RdQueryComInfo queryComInfo){

        List<EPDMFilter> filters = Lists.newArrayList();
        Map<String, Object[]> queryFilters = queryComInfo.getFilter();
        if(MapUtils.isNotEmpty(queryFilters)){
            for(Map.Entry<String, Object[]> e : queryFilters.entrySet()){

                if(ArrayUtils.isEmpty(e.getValue())){
                    continue;
                }

                EPDMFilter filter = new EPDMFilter(queryComInfo.convertNumber(e.getKey()), "in", e.getValue());
                FieldBean fieldBean = queryComInfo.getFieldBean(e.getKey());
                if(fieldBean == null){
                    // The "in" filter built above is dropped here, so a key with no FieldBean adds
                    // no condition at all.
                    continue;
                }
                BizModelErTypeEnum type = queryComInfo.getFieldType(fieldBean);

                // 维护默认值过滤 (注意当前查询字段不是必须录入时才加此过滤条件)
                if (queryComInfo.isNeedDefValueData() &&
                        (null == queryComInfo.getMustInputFields()
                                || !queryComInfo.getMustInputFields().contains(e.getKey()))) {
                    // Example: values {a, b} and a type default d give "field in (a, b) or field =
                    // d"; without a default the branch becomes "or field is null".
                    if (null != type.getDefValue()) {
                        filter.or(new EPDMFilter(queryComInfo.convertNumber(e.getKey()), "=", type.getDefValue()));
                    } else {
                        filter.or(new EPDMFilter(queryComInfo.convertNumber(e.getKey()), "is null", null));
                    }
                }
                // 构造控制范围的过滤（非连接BD的成员才考虑）
                if(!fieldBean.isConnect() && fieldBean.getDimension() != null ){
                    if(StringUtils.isNotEmpty(queryComInfo.getTemplateaAreaInfo())){
                        // Matches values starting with the template area text, e.g. area "A01"
                        // adds "field like A01%".
                        filter.or(new EPDMFilter(queryComInfo.convertNumber(e.getKey()), "like", queryComInfo.getTemplateaAreaInfo()+"%"));
                    }
                }
                filters.add(filter);
            }
        }

        if(null != queryComInfo.getCustomFilter()){
            filters.add(queryComInfo.toEPDMFilter(queryComInfo.getCustomFilter()));
        }

        return filters;
    }

    // 默认按主键排序
    protected List<EPDMOrder> buildQueryOrder(RdQueryComInfo queryComInfo){

        // queryComInfo is not read; every query is ordered by the ID column ascending unless a
        // subclass overrides this protected method.
        return  Lists.newArrayList(new EPDMOrder(ErTableColEnum.ID.getCode(), "asc"));
    }
}
