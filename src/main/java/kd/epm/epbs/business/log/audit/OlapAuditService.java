/*
 * Records OLAP commands for auditing in Elasticsearch and reads those audit logs back as bills.
 * Before a command batch runs, enhanceCommandWithAuditReal makes sure the summary and data indices
 * exist and generates one event id. It stores that id in the thread cache, writes one summary
 * document per command on a background pool, and stamps every command's extension properties with
 * the id, the data index name and the audit server settings. search joins the two indices on that
 * event id in two stages: when dimension members are filtered it queries data first and then the
 * summary restricted to those ids, otherwise summary first and then data. The joined documents
 * become AuditLogBill rows with user names and dimension member names resolved. A single shared
 * instance is reached through getInstance.
 */
package kd.epm.epbs.business.log.audit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.configuration.register.OlapAuditEsmappingRegister;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.trace.OlapOpInfo;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.elasticsearch.LocalDateFormat;
import kd.epm.epbs.common.elasticsearch.bean.OlapAuditSummaryEvent;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.UserTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;

public class OlapAuditService {

    private static final Log LOG = LogFactory.getLog(OlapAuditService.class);
    /**
     * Field name used by buildOperateType for the terms query on comma-separated transaction tags.
     */
    public static final String FIELD_OperateType = "operateType";
    /**
     * Date field of the data index, used for the time-range filter, the sort order and each bill's
     * operate time.
     */
    private static final String DATA_INDEX_DATE_FIELD = "created";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    public static final String EVENT_ID = "eventId"; // Event Id 贯彻在整个链路中（日志-->Olap-->查询）
    /**
     * Thread cache key under which the event id of the current command batch is stored for later
     * code on the same thread.
     */
    public static final String CACHE_EVENTID  = "OlapAuditService.eventId";

    /**
     * Holder class: the JVM initialises it on the first getInstance call only, so the single
     * instance is created lazily and exactly once without locking.
     */
    private static class InnerClass{
        private static OlapAuditService instance = new OlapAuditService();
    }

    // 单例模式
    public static OlapAuditService getInstance(){
        return InnerClass.instance;
    }

    /**
     * OLAP执行前，写入审计摘要并给命令设置审计扩展属性
     *  eventId 把 触发事件和olap日志关联起来
     */
    public void enhanceCommandWithAuditReal(OlapAuditContext auditContext) {
        // App type decides both the index names and which registered mapping set is used when
        // creating them.
        AppTypeEnum appType = ModelUtil.getAppType(auditContext.getModelId());
        String appnum = appType.getAppNum();
        String cubeNumber = auditContext.getCubeNumber();

        List<CommandInfo> commandInfos = auditContext.getCommandInfos();
        String summmaryEsIndex = OlapAuditESIndexStrategy.buildSummaryIndexName(cubeNumber, appType);
        String dataEsIndex = OlapAuditESIndexStrategy.buildDataIndexName(cubeNumber, appType);
        // Mapping JSON is registered per app number; the summary and data mappings are read from
        // the returned map by their config keys.
        OlapAuditEsmappingRegister instance = (OlapAuditEsmappingRegister) PropRegisterFactory.createInstance(OlapAuditEsmappingRegister.class);
        Map<String, String> indexMap = (Map) instance.getResult(appnum);
        // Indices are checked and created before anything is written, so the summary insert and
        // the OLAP side's data writes target an index that already has its mapping.
        ESUtils.checkAndCreateIndex(summmaryEsIndex, indexMap.get(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY.getKey()));
        ESUtils.checkAndCreateIndex(dataEsIndex, indexMap.get(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA.getKey()));

        RequestContext context = RequestContext.get();
        // One id per call, shared by every command in the batch, so all their summary and data
        // documents join on the same value.
        final String eventId = GlobalIdUtil.genStringId();

        ThreadCache.put(CACHE_EVENTID, eventId);

        List<OlapAuditSummaryEvent> logList = Lists.newArrayListWithCapacity(commandInfos.size());
        // One summary document per command; the command's toString becomes the recorded operate
        // data.
        commandInfos.forEach(e -> {
           OlapAuditSummaryEvent olapDataBusinessEvent = buildBusinessEsDoc(summmaryEsIndex, cubeNumber, context.getTraceId(),
                    eventId, context.getLoginIP(), e.toString(), context.getUserId(), context.getUserName());
            logList.add(olapDataBusinessEvent);
        });

        // Inserts run asynchronously on the common pool, so a search right after may not see them
        // yet, and insert failures do not propagate back to this method.
        EpbsThreadPools.commonExecute( () -> logList.forEach(e -> ElasticSearchService.getInstance().insertDoc(summmaryEsIndex, JSONUtils.toJson(e, new LocalDateFormat()))));

        // Runs on the calling thread after the inserts are only submitted, so the commands carry
        // the audit properties whether or not the summary writes have finished.
        commandInfos.forEach(e -> setExtendPropOnCommand(e, eventId, dataEsIndex));
    }


    /**
     * 给command设置拓展属性信息
     * */
    private void setExtendPropOnCommand(CommandInfo commandInfo, String eventId, String dataIndexName) {
        // Builds the properties the OLAP side needs to write data documents for this event into
        // the audit data index.
        Map<String, String> extendProps = new HashMap<>(2);

        extendProps.put(EVENT_ID,eventId);
        extendProps.put("auditIndex",dataIndexName);

        // Connection settings come from the "audit" server config; the HTTP port is preferred and
        // the plain port is the fallback when it is absent.
        Map<String, String> configMap = ElasticSearchService.getInstance().getServerConfig("audit");
        String httpport = configMap.get("httpport");
        String port = httpport == null ? configMap.get("port") : httpport;
        extendProps.put("audit.ip", configMap.get("ip"));
        extendProps.put("audit.port",port);
        extendProps.put("audit.username",configMap.get("username"));
        // The configured password is stored encoded and is decoded before being handed to the
        // command; a missing password stays null.
        extendProps.put("audit.password",configMap.get("password") == null? null : Encrypters.decode(configMap.get("password")));
        extendProps.put("audit.batchSize",configMap.get("batchSize"));
        // The decoded password is left out of this log line.
        LOG.info("auditIndex: {}, ip: {},  port: {},  username: {},  batchSize: {}",dataIndexName,configMap.get("ip")
                ,port,configMap.get("username"),configMap.get("batchSize"));

        // When the command already has properties they are copied over the new ones, so on a key
        // clash the existing value wins, including an existing eventId or auditIndex.
        Map<String, String> extProperties = commandInfo.getExtProperties();
        if(MapUtils.isEmpty(extProperties)){
            commandInfo.setExtProperties(extendProps);
        } else{
            extendProps.putAll(extProperties);
            commandInfo.setExtProperties(extendProps);
        }
    }

    /** ES操作日志绩效摘要表
    **/
    private OlapAuditSummaryEvent buildBusinessEsDoc(String esIndex, String cubeNumber, String traceId,
                                                   String eventId, String hostIp, String operateData,
                                                   String userId, String userName) {
        // An empty event id throws IllegalArgumentException before any field is set.
        Preconditions.checkArgument(StringUtils.isNotEmpty(eventId));
        // Operate type comes from the trace helper's current operation info and stays unset when
        // there is none or it has no op type.
        OlapOpInfo olapOpInfo   = OlapTraceServiceHelper.getOlapOpInfo();
        OlapAuditSummaryEvent olapDataBusinessEvent = new OlapAuditSummaryEvent();
        olapDataBusinessEvent.setEsIndex(esIndex);
        olapDataBusinessEvent.setCubeNumber(cubeNumber);
        olapDataBusinessEvent.setTraceId(traceId);
        olapDataBusinessEvent.setEventId(eventId);
        // IPv6 本地回环地址记为 127.0.0.1
        olapDataBusinessEvent.setIp(("[0:0:0:0:0:0:0:1]".equals(hostIp)? "127.0.0.1":hostIp));
        if(olapOpInfo!= null && olapOpInfo.getOpType() != null){
            olapDataBusinessEvent.setOperateType(olapOpInfo.getOpType().getCode());
        }
        olapDataBusinessEvent.setOperateData(operateData);
        // Time is taken when the document is built on the caller's thread, not when the
        // asynchronous insert happens.
        olapDataBusinessEvent.setOperateTime(new Date());
        olapDataBusinessEvent.setUserId(userId);
        olapDataBusinessEvent.setUserName(userName);

        // Without an operation context, the app, form, method and key fields stay null.
        OperationContext context = OperationContext.get();
        if(Objects.nonNull(context)){
            olapDataBusinessEvent.setAppId(context.getAppId());
            olapDataBusinessEvent.setFormId(context.getFormId());
            olapDataBusinessEvent.setOpMethod(context.getOpMethod());
            olapDataBusinessEvent.setOpKey(context.getOpKey());
        }

        return olapDataBusinessEvent;
    }

    /**
     * 审计日志查询接口
     * @param queryParam 查询条件
     * @param page 页码
     * @param pageSize 页大小
     * @return page
     */
    public Page<AuditLogBill> search(long modelId, @NotNull AuditLogQueryParam queryParam,
                                     @NotNull Integer page, @NotNull Integer pageSize, boolean history) {
        // Cube number used to pick the index; the history branch may replace it with the model's
        // show number.
        String modelCubeId = queryParam.getCubeNumber();
        String indexNameFmt = OlapAuditESIndexStrategy.getAuditIndexNameFmt(ModelUtil.getAppType(modelId));
        String summary = OlapAuditESIndexStrategy.AuditIndexType.summary.name();
        String data = OlapAuditESIndexStrategy.AuditIndexType.data.name();
        // 用于处理传过来的数据是 老的审计日志
        if (history) {
            // Old index formats are looked up by the model's source app number; an app with no
            // entry yields an empty page instead of a query.
            String appnum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
            OldAuditIndex oldIndex = OldAuditIndex.getByAppNum(appnum);
            if (null == oldIndex) {
                return new Page<>();
            }
            indexNameFmt = oldIndex.getIndexFmt();
            summary = oldIndex.getSummary();
            data = oldIndex.getData();
            modelCubeId = oldIndex.isShowNumber()? ModelCacheHelper.getModel(modelId).getShowNumber() : modelCubeId;
            // These calls change the caller's queryParam, so the filter-cube and history flags
            // persist on that object after the search.
            queryParam.setFilterCube(oldIndex.isFilterCube());
            queryParam.setHistory(history);
        }

        // The presence of member filters decides which index is searched first in getDataDocs.
        boolean hasMemberFilter = MapUtils.isNotEmpty(queryParam.getDimMemberMap()); // 判断有成员
        String message = "";

        // Filled by getDataDocs as a side effect and then read by convertAuditLogToBill; the
        // linked map keeps summary hit order.
        Map<String, OlapAuditSummaryEvent> eventIdSummaryDocDict = Maps.newLinkedHashMapWithExpectedSize(1000);
        List<Map<String, Object>> dataDocs = getDataDocs(eventIdSummaryDocDict, queryParam, page, pageSize, modelCubeId, indexNameFmt, summary, data, hasMemberFilter);
        if (dataDocs == null || CollectionUtils.isEmpty(dataDocs)) {
            Page<AuditLogBill> pageResult = new Page<>(page, pageSize, 0L);
            return pageResult;
        }

        // Message is set whenever the number of returned data documents equals pageSize, meaning
        // the page came back full.
        if (dataDocs.size() == pageSize) {
            message = ResManager.loadKDString("查询结果超过10000条，请选择具体维度成员查询，缩小查询范围。比如选择“组织成员、科目成员、预算期间成员、版本成员等”。", "OlapAuditService_1", "epm-epbs-business");
        }

        List<AuditLogBill> billList = convertAuditLogToBill(modelId, dataDocs, eventIdSummaryDocDict, queryParam);
        // Total passed to the page is the number of bills built for this page.
        Page<AuditLogBill> pageResult = new Page<>(page, pageSize, billList.size());
        pageResult.setRecords(billList);
        pageResult.setMessage(message);
        return pageResult;
    }

    private SearchHits getSummarySearchHit(Set<String> filterEventIds, AuditLogQueryParam queryParam,
                                    Integer page, Integer pageSize,
                                    String modelCubeId, String indexNameFmt, String summary) {
        // summary stage
        long businessSearchTick = System.currentTimeMillis();
        SearchSourceBuilder businessSearchBuilder = buildAuditBusinessSearch(filterEventIds, queryParam,pageSize);
        // Summary query gets a 3 second timeout, while the data query in getDataSearchHit gets 10
        // seconds.
        ElasticSearchService.getInstance().timeoutSeconds(businessSearchBuilder, 3L);
        // Concrete index name is derived from the cube, the index type, the query's time range and
        // the format string.
        String businessIndexName = OlapAuditESIndexStrategy.decideSearchIndexName(modelCubeId, summary, queryParam.getStartTime(), queryParam.getEndTime(), indexNameFmt);
        SearchHits businessHits = doQuery(businessIndexName, businessSearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - businessSearchTick));
        return businessHits;
    }

    private SearchHits getDataSearchHit(Set<String> filterEventIds, AuditLogQueryParam queryParam,
                                    Integer page, Integer pageSize,
                                    String modelCubeId, String indexNameFmt, String data) {

        // second stage
        long olapSearchTick = System.currentTimeMillis();
        SearchSourceBuilder olapSearchBuilder = buildAuditDataSearch(filterEventIds, queryParam);
        // Offset skips earlier pages of data hits.
        olapSearchBuilder.from((page - 1) * pageSize);
        // The size is pageSize, so every page fetches one page of hits; with page 1 and pageSize
        // 20 this requests hits 0 to 19, with page 3 it asks from 40 for 20 hits.
        olapSearchBuilder.size(pageSize);
        ElasticSearchService.getInstance().timeoutSeconds(olapSearchBuilder, 10L);
        String olapIndexName = OlapAuditESIndexStrategy.decideSearchIndexName(modelCubeId, data, queryParam.getStartTime(), queryParam.getEndTime(), indexNameFmt);
        SearchHits dataHits = doQuery(olapIndexName, olapSearchBuilder);
        LOG.info("audit_log_search_data cost time: " + (System.currentTimeMillis() - olapSearchTick));
        LOG.info("audit_log_search_data,allHits:" + dataHits.getTotalHits());
        return dataHits;
    }

    /**
     * Returns the data documents for one page, or null when either stage finds no hits; the
     * summary documents found are put into eventIdSummaryDocDict keyed by event id.
     */
    private List<Map<String, Object>> getDataDocs(Map<String, OlapAuditSummaryEvent> eventIdSummaryDocDict,
                                                  AuditLogQueryParam queryParam,
                                                  Integer page, Integer pageSize,
                                                  String modelCubeId, String indexNameFmt, String summary, String data,
                                                  boolean hasMemberFilter) {
        List<Map<String, Object>> dataDocs;
        if (hasMemberFilter) {
            Map<String, Map<String, Object>> eventIdDataDocDict = Maps.newLinkedHashMapWithExpectedSize(1000);
            // With member filters, the data search runs first with no event id restriction and
            // with paging applied.
            SearchHits dataHits = getDataSearchHit(null, queryParam, page, pageSize, modelCubeId, indexNameFmt, data);
            if (dataHits.getTotalHits().value == 0) {
                return null;
            }
            dataDocs = convertHits(dataHits, new TypeReference<Map<String, Object>>() {
                        });
            for (Map<String, Object> x : dataDocs) {
                // Only the event id keys are used from this map, so several data documents of the
                // same event collapse to one key.
                eventIdDataDocDict.put((String) x.get(EVENT_ID), x);
            }

            // Summary search is restricted to the event ids seen on this data page.
            SearchHits summeryHits = getSummarySearchHit(eventIdDataDocDict.keySet(), queryParam, page, pageSize, modelCubeId, indexNameFmt, summary);
            if (summeryHits.getTotalHits().value == 0) {
                return null;
            }
            toSummaryMap(summeryHits, eventIdSummaryDocDict);

            // Drops data documents whose event has no summary hit, for example when the summary
            // filters on user or operate type exclude it.
            dataDocs = dataDocs.stream().filter(dataDoc -> {
                        Object eventId = dataDoc.get(EVENT_ID);
                        return eventIdSummaryDocDict.containsKey(eventId);
                    }).collect(Collectors.toList());
        } else {
            // Summary search always starts at 0 with size pageSize, so with pageSize 20 at most 20
            // event ids restrict the data search below.
            SearchHits summeryHits = getSummarySearchHit(null, queryParam, page, pageSize, modelCubeId, indexNameFmt, summary);
            if (summeryHits.getTotalHits().value == 0) {
                return null;
            }
            toSummaryMap(summeryHits, eventIdSummaryDocDict);

            // Data search is then restricted to those event ids and paged by page and pageSize.
            SearchHits dataHits = getDataSearchHit(eventIdSummaryDocDict.keySet(), queryParam, page, pageSize, modelCubeId, indexNameFmt, data);
            if (dataHits.getTotalHits().value == 0) {
                return null;
            }
            dataDocs = convertHits(dataHits, new TypeReference<Map<String, Object>>() {
            });
        }
        return dataDocs;
    }


    private  <T> List<T> convertHits(SearchHits searchHits, TypeReference <T> typeReference) {
        List<T> docs = ElasticSearchService.getInstance().convertHits(searchHits.getHits(), typeReference);
        return docs;
    }

    /**
     * Converts summary hits and indexes them by event id into the given map, which is also
     * returned.
     */
    private Map<String, OlapAuditSummaryEvent> toSummaryMap(SearchHits summeryHits, Map<String, OlapAuditSummaryEvent> eventIdSummeryDocDict) {
        List<OlapAuditSummaryEvent> summaryDocs = convertHits(summeryHits, new TypeReference<OlapAuditSummaryEvent>() {
        });
        // At most the first 100000 summary documents are indexed; a repeated event id replaces the
        // earlier value but keeps its first position in a linked map.
        int maxCount = 100000;
        for (OlapAuditSummaryEvent event : summaryDocs.subList(0, Math.min(summaryDocs.size(), maxCount))) {
            eventIdSummeryDocDict.put(event.getEventId(), event);
        }
        // Every collected event id is logged joined by commas.
        LOG.info("audit_log_search_summary all event ids: {}", String.join(",", eventIdSummeryDocDict.keySet()));
        return eventIdSummeryDocDict;
    }

    private SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder){
        return ElasticSearchService.getInstance().search(indexName, sourceBuilder);
    }

    /**
     * 分页查询摘要表
     * @param qp query参数
     * @param pageSize 页大小
     * @return Search
     */
    private SearchSourceBuilder buildAuditBusinessSearch(Set<String> filterEventIds, AuditLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        // time range
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("operateTime");
        // Start and end times are formatted as UTC strings for the range filter on operate time.
        rangeQueryBuilder.from(ESUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        // event id
        if (!CollectionUtils.isEmpty(filterEventIds)) {
            conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID,filterEventIds));
        }
        // cube number
        if(Objects.nonNull(qp.getCubeNumber()) && qp.isFilterCube()) {
            conditionBuilder.must(QueryBuilders.termQuery("cubeNumber", qp.getCubeNumber()));
        }
        //userIds
        if(Objects.nonNull(qp.getUserIds())){
            conditionBuilder.must(QueryBuilders.termsQuery("userId",qp.getUserIds()));
        }
        //transactionType
        if(StringUtils.isNotEmpty(qp.getTransactionTag())){
            // A list function on the query, when present, builds the operate type condition
            // itself; otherwise the comma-split default below is used.
            if (null == qp.getFunction()) {
                buildOperateType(conditionBuilder, qp.getTransactionTag());
            } else {
                qp.getFunction().buildOperateType(conditionBuilder, qp);
            }
        }
        //order
        searchSourceBuilder.sort("operateTime", qp.isSortByTimeAsc()? SortOrder.ASC:SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        // Summary paging always starts at the first hit; only the data search applies the page
        // offset.
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }

    /**
     * 条件查询 data 索引
     */
    private SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        // time range
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        // event id
        if (!CollectionUtils.isEmpty(filterEventIds)) {
            conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
        }
        //其他条件根据字段 key,value
        Map<String, Set<String>> dimMemberMap = qp.getDimMemberMap();
        if (MapUtils.isNotEmpty(dimMemberMap)) {
            for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    TermsQueryBuilder termsQueryBuilder = QueryBuilders.termsQuery(entry.getKey(), entry.getValue());
                    conditionBuilder.must(termsQueryBuilder);
                }
            }
        }

        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc()? SortOrder.ASC:SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        // Condition is only rendered to a string when debug logging is on.
        if (LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder);
        }
        return searchSourceBuilder;
    }

    /**
     * 把Doc 转化为前端绑定的类
     * @return AuditLogBill
     */
    private List<AuditLogBill> convertAuditLogToBill(long modelId, List<Map<String, Object>> dataDocs,
                                                     Map<String, OlapAuditSummaryEvent> eventIdBusinessDocDict,
                                                     AuditLogQueryParam queryParam) {
        IOlapLogListFunction function = queryParam.getFunction();
        List<Dimension> dimensionList = queryParam.getDimensionList();
        Map<String, Map<String, DynamicObject>> dimMemberDojMap = convertNumToDoj(dataDocs, modelId, queryParam);
        // User ids come from the summary documents, empty ones skipped and duplicates removed; a
        // non-numeric id throws NumberFormatException here.
        Long[] userIds = eventIdBusinessDocDict.values().stream()
                .map(OlapAuditSummaryEvent::getUserId)
                .filter(StringUtils::isNotEmpty)
                .map(Long::parseLong)
                .distinct().toArray(Long[]::new);
        // Users are loaded in one batch, keyed by their long id.
        Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIds, UserTypeEnum.USER.getEntityNum());

        // A system property, false by default, turns on logging of every raw data document.
        boolean isShowAuditLogData = Boolean.parseBoolean(System.getProperty("epm.auditlog.islog", "false"));
        // dataDoc 与 eventIdBusinessDocDict 进行拼接
        return dataDocs.stream()
                .map(dataDoc -> {
                    AuditLogBill logBill = new AuditLogBill();
                    String eventId = (String) dataDoc.get(EVENT_ID);
                    if (isShowAuditLogData) {
                        LOG.info("audit_log_search_log: eventId:{} {}", eventId, JSONUtils.toString(dataDoc));
                    }
                    logBill.setEventId(eventId);
                    // Hit id is read from the document map under "_id".
                    logBill.setDataDocId(dataDoc.get("_id"));
                    OlapAuditSummaryEvent businessDoc = eventIdBusinessDocDict.get(eventId);
                    if(Objects.nonNull(businessDoc)){
                        logBill.setTraceId( businessDoc.getTraceId());
                        // userId,Name,ip,operateType,formId,opKey模块,opMethod方法
                        String userId = businessDoc.getUserId();
                        if(StringUtils.isNotEmpty(userId)){
                            DynamicObject user = userCache.get(Long.parseLong(userId));
                            if (user != null) {
                                logBill.setUserDy(user.getString(NAME));
                            }
                        }
                        logBill.setIp(businessDoc.getIp());
                        logBill.setOperateType(businessDoc.getOperateType());
                        logBill.setTransactionType(businessDoc.getFormId());
                        // A summary with no resolvable user name is logged for diagnosis.
                        if (Objects.isNull(logBill.getUserDy())) {
                            LOG.info("audit_log_search_blank business: {}", JSONUtils.toString(businessDoc));
                        }
                    } else {
                        LOG.info("audit_log_search_without_business: eventID[{}], is involved into filter event ids: {}", eventId,
                                eventIdBusinessDocDict.containsKey(eventId));
                    }

                    // An unparsable date is logged and leaves the bill's operate time null instead
                    // of failing the whole search.
                    try {
                        logBill.setOperateTime(ESUtils.parseUTCDate(dataDoc.get(DATA_INDEX_DATE_FIELD)));
                    } catch (Exception e) {
                        LOG.error("failed_to_parse_es_dat_formate: " + dataDoc.get(DATA_INDEX_DATE_FIELD), e);
                        logBill.setOperateTime(null);
                    }
                    // Keys are lowercased dimension numbers, and values are the member info
                    // strings built by ModelUtil.
                    Map<String, String> dimMemberToDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
                    logBill.setDimMemberToDojMap(dimMemberToDojMap);
                    for (Dimension dimension : dimensionList) {
                        String dimNumber = dimension.getNumber();
                        Map<String, DynamicObject> memberDojMap = dimMemberDojMap.get(dimNumber);
                        String memberNumber = (String) dataDoc.get(dimNumber);
                        // Member number is mapped by the same function as in convertNumToDoj, so
                        // the lookup key matches the loaded member objects.
                        memberNumber = null != function ? function.dealMemberNumber(dimNumber, memberNumber) : memberNumber;
                        // convertNumToDoj puts an entry for every dimension in the list, so
                        // memberDojMap is not null here.
                        dimMemberToDojMap.put(dimNumber.toLowerCase(), ModelUtil.getMemberInfoStr(memberNumber, memberDojMap.get(memberNumber)));
                    }
                    // Null old and new values become empty strings; others are shown through
                    // String.valueOf.
                    logBill.setOldValue(Objects.isNull(dataDoc.get("oldValue")) ? "" : String.valueOf(dataDoc.get("oldValue")));
                    logBill.setNewValue(Objects.isNull(dataDoc.get("newValue")) ? "" : String.valueOf(dataDoc.get("newValue")));
                    logBill.setTypeChange(dataDoc.get("typeChange"));
                    return logBill;
                }).collect(Collectors.toList());
    }

    /**
     * 获取文档中的维度成员,并进行名称转换
     */
    private Map<String, Map<String, DynamicObject>> convertNumToDoj(List<Map<String, Object>> dataDocs,
                                                                    long modelId,
                                                                    AuditLogQueryParam queryParam) {
        // Loads member objects once per dimension for all documents, instead of once per document.
        IOlapLogListFunction function = queryParam.getFunction();
        List<Dimension> dimensionList = queryParam.getDimensionList();

        Map<String, Map<String, DynamicObject>> dimMemberDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // Collects the distinct member numbers of documents that contain the dimension field,
            // after the optional function mapping.
            Set<String> memberNums = dataDocs.stream()
                    .filter(x -> x.containsKey(dimNumber))
                    .map(x -> null != function ? function.dealMemberNumber(dimNumber, (String) x.get(dimNumber)) : (String) x.get(dimNumber))
                    .collect(Collectors.toSet());
            // An empty map is stored so later lookups for this dimension return a map rather than
            // null.
            if (memberNums.isEmpty()) {
                dimMemberDojMap.put(dimNumber,Collections.emptyMap());
                continue;
            }
            dimMemberDojMap.put(dimNumber, ModelUtil.getDimMemberDyn(modelId, dimension, memberNums));
        }
        return dimMemberDojMap;
    }

    /**
     * Splits the tag on commas and drops empty parts, so "a,,b" becomes a must terms query on
     * operateType with values a and b; an empty tag adds no condition.
     */
    public void buildOperateType(BoolQueryBuilder conditionBuilder, String transactionTag){
        if (StringUtils.isNotEmpty(transactionTag)) {
            List<String> transactionTags = Arrays.stream(transactionTag.split(",")).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.toList());
            conditionBuilder.must(QueryBuilders.termsQuery(FIELD_OperateType, transactionTags));
        }
    }
}
