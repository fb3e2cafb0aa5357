/*
 * Answers a data-model query in two calls, and the second needs the id from the first. getQueryId
 * saves a query-task record holding the whole request as JSON, with status "0", and returns its
 * generated id. queryData takes that id and gets the request back through
 * DataModelCURDServiceHelper.toRequest. It then loads the model's table, resolves a data source
 * and route, builds one SELECT and runs it. In its finally block it writes the task's status: "3"
 * once rows came back, "2" otherwise. Both methods hand their work to ServiceAnswer.of as a
 * supplier.
 */
package kd.epm.epdm.business.datamodel.service;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.enums.DBTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * The service "DataModelService": queries of a data model's rows, queued as a task first (getQueryId) and run by
 * the task's id (queryData).
 */
public class DataModelService {

    /** Queues the query; data: {"qid": task id}. */
    public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
        return ServiceAnswer.of(() -> {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
            // The one generated id is both the task's primary key and the "qid" returned, so it is
            // the value a caller must pass back to queryData.
            long id = GlobalIdUtil.genGlobalLongId();
            task.set(EpdmDataQueryTaskEnum.id.name(), id);
            task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
            // Tasks start at "0"; after a run, queryData only ever writes "2" or "3" through
            // updateQueryTaskStatus.
            task.set(EpdmDataQueryTaskEnum.status.name(), "0");
            task.set(EpdmDataQueryTaskEnum.action.name(), request.getAction());
            task.set(EpdmDataQueryTaskEnum.app.name(), request.getApp());
            // The task keeps the whole request, so queryData needs nothing but the id.
            task.set(EpdmDataQueryTaskEnum.params.name(), JSON.toJSONString(request));
            // The task keeps the page served last, so the asked page is the next one.
            task.set("page", Math.max(request.getPage() - 1, 0));
            task.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
            // For example, a generated id of 77 answers {"qid": 77}, and queryData(77L) runs the
            // stored request.
            return Collections.singletonMap("qid", id);
        });
    }

    /**
     * Runs the queued query: the request's fields (all when none; the group's fields and aggregate when grouped),
     * filters, grouping, order and page (size rows; all rows when size is 0). Data: the rows, keyed by lower-case
     * column label.
     */
    public EPDMDataResponse<List<Map<String, Object>>> queryData(Long qid) {
        return ServiceAnswer.of(() -> {
            // If toRequest yields an empty list, get(0) throws before the try, so the finally
            // block is not reached and the task keeps its earlier status.
            EPDMDataRequest request = DataModelCURDServiceHelper.toRequest(qid, EPDMDataRequest.class).get(0);
            // Starts as "2" so that any exception in the try, such as a missing model or data
            // source, leaves the finally block writing "2".
            String status = "2";
            try {
                // Only the id, number and table columns are loaded; the table value becomes the
                // FROM target of the SQL built below.
                DynamicObject model = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,table",
                        new QFilter[]{new QFilter("id", "=", D.l(request.getModel()))});
                if (model == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%1$s的数据模型。",
                            "DataModelService_1", "epm-epbs-business"), request.getModel()));
                }
                // A dbRoute in the request wins; when it is null or empty, the data model form's
                // route key is used to look up the data source.
                String dbRoute = request.getDbRoute();
                if (StringUtils.isEmpty(dbRoute)) {
                    dbRoute = MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()).getRouteKey();
                }
                AbsDataSource ds = DbQueryUtils.getDataSource(MainModelServiceHelper.getLink(request.getLink()), dbRoute);
                if (ds == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据源（%s），获取数据链接失败。",
                            "DataModelService_2", "epm-epbs-business"), request.getLink()));
                }
                // This runs after the lookup and sets the data model form's route on the source,
                // even when the request supplied its own dbRoute.
                ds.setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));
                // Set before request.where() and request.order() are called below, so both are
                // built already knowing whether the source is Oracle.
                request.setOraLike(DBTypeEnum.ORACLE == ds.getType());

                EPDMDataRequest.GroupEntity group = request.group();
                // A group wins over the select list: no group with select list [a, b] gives "a,b";
                // a null or empty list gives "*".
                String fields = group != null ? group.getFields()
                        : request.getSelectFields() == null || request.getSelectFields().isEmpty() ? "*"
                        : String.join(",", request.getSelectFields());
                // GROUP BY goes in only for a grouped request; size and page go through as they
                // came, so paging follows the page the caller sent.
                String sql = DbQueryUtils.buildSelectSQl(ds, EpdmDatamodelEnum.table.getString(model), fields,
                        request.where(), group != null ? group.getGroupBy() : null, request.order(),
                        request.getSize(), request.getPage());
                List<Map<String, Object>> rows = DbQueryUtils.select(ds, sql, true);
                status = "3";
                return rows;
            } finally {
                // Runs on success and on failure alike once the request is loaded, so a task never
                // stays at its queued status after a run that got this far.
                DataModelCURDServiceHelper.updateQueryTaskStatus(qid, status, request, false);
            }
        });
    }
}
