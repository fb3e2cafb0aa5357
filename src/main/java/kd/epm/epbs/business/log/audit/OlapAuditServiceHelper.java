/*
 * Static entry points for multidimensional audit logs. The audit switch is read from model
 * parameter EPM001. Command lists are wrapped in an OlapAuditContext and passed to
 * OlapAuditService only when the switch is on, and failures there are logged and swallowed. A
 * search merges the current and history results for the same page. A log page is opened in a new
 * tab, with member and display settings passed as custom form parameters.
 */
package kd.epm.epbs.business.log.audit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

@ApiTest(value = "多维审计日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapAuditServiceHelper {
    private static final Log LOG = LogFactory.getLog(OlapAuditServiceHelper.class);

    /**
     * Keys under which openOpLogPage stores entries in the form's custom parameters; the opened
     * log page reads them by these names.
     */
    public static final String VISIBLE_FALSE = "visible_false";
    public static final String ENABLE_FALSE = "enable_false";
    public static final String CUSTOM_MEMBER = "custom_member";
    public static final String START_TIME = "start_time";
    public static final String NEED_VALID_AUDIT = "need_valid_audit";

    @ApiTestMethod("审计日志是否开启（参数：EPM001）")
    public static boolean isOpenAudit(@ApiTestParam("体系ID") Long modelId) {
        // Returns the opendatalog option of parameter EPM001 for the model, read through
        // ParamSettingServiceHelper.getBooleanWithChild.
        boolean isOpenAudit = ParamSettingServiceHelper.getBooleanWithChild(modelId, "EPM001", "opendatalog");
        return isOpenAudit;
    }

    @ApiTestMethod(value = "保存审计日志", test = false)
    public static void enhanceCommandWithAudit(@ApiTestParam("体系ID") Long modelId, @ApiTestParam("Cube编码") String cubeNumber, @ApiTestParam("多维指令集合") Collection<CommandInfo> commandInfos) {
        // Copies the collection into a new ArrayList owned by the context. A null collection
        // throws NullPointerException here.
        enhanceCommandWithAudit(new OlapAuditContext(modelId, cubeNumber, new ArrayList<>(commandInfos)));
    }

    @ApiTestMethod(value = "保存审计日志", test = false)
    public static void enhanceCommandWithAudit(@ApiTestParam("审计日志上下文") OlapAuditContext auditContext) {
        // A null or empty command list throws IllegalArgumentException to the caller, even when
        // auditing is off.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(auditContext.getCommandInfos()), "parameter commandInfo can not be null");
        // When the model's audit switch is off, nothing is written.
        if (isOpenAudit(auditContext.getModelId())) {
            try {
                OlapAuditService.getInstance().enhanceCommandWithAuditReal(auditContext);
            } catch (Exception e) {
                // Failures from the audit write are logged at info level and do not reach the
                // caller, so the caller's commands are not interrupted by auditing.
                LOG.info("enhanceCommandWithAudit failed:" + e.getMessage(), e);
            }
        }
    }

    @ApiTestMethod(value = "查询审计日志", test = false)
    public static Page<AuditLogBill> search(@ApiTestParam("查询条件") AuditLogQueryParam queryParam, @ApiTestParam("当前页数") Integer page, @ApiTestParam("每页记录数") Integer pageSize) {
        // Runs the same query twice with the same page and page size: first with history false,
        // then with history true.
        Page<AuditLogBill> list = OlapAuditService.getInstance().search(queryParam.getModelId(),queryParam,page,pageSize,false);
        // 查询历史审计日志
        List<AuditLogBill> historyList = OlapAuditService.getInstance().search(queryParam.getModelId(),queryParam,page,pageSize,true).getRecords();

        if(CollectionUtils.isNotEmpty(historyList)){
            // When the current page is empty, the history records are used directly; otherwise
            // they are appended after the current ones.
            if(CollectionUtils.isEmpty(list.getRecords())){
                list.setRecords(historyList);
            } else {
                list.getRecords().addAll(historyList);
            }
            // The total becomes the merged record count of this page only. If the current search
            // returns 10 records of 250 total and history returns 4, the total becomes 14. With no
            // history records, the current total is left as it was.
            list.setTotal(list.getRecords().size());
        }

        return list;
    }

    @ApiTestMethod(value = "打开审计日志/多维数据变动日志页面", test = false)
    public static void openOpLogPage(@ApiTestParam("当前FormView") IFormView formView, @ApiTestParam("体系ID") Long modelId,
                                     @ApiTestParam("维度成员编码") Map<String, String> memberMap, @ApiTestParam("扩展参数") LogPageParam logPageParam) {
        // Each guard shows a tip on the current view and returns without opening a page.
        if (IDUtils.isNull(modelId)) {
            formView.showTipNotification(ResManager.loadKDString("请选择体系。", "OlapAuditServiceHelper_1", "epm-epbs-business", new Object[0]));
            return;
        }
        if (null == memberMap || memberMap.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择完整维度。", "OlapAuditServiceHelper_2", "epm-epbs-business", new Object[0]));
            return;
        }
        // A null parameter means defaults: audit is false, so the trace form opens and no optional
        // keys are added.
        if (null == logPageParam) {
            logPageParam = new LogPageParam();
        }
        Map<String, Object> params = Maps.newHashMap();
        params.put(OlapAuditServiceHelper.CUSTOM_MEMBER, memberMap);
        // IDs are passed as strings.
        params.put("KEY_MODEL_ID", String.valueOf(modelId));
        if (IDUtils.isNotNull(logPageParam.getDatasetId())) {
            params.put("KEY_DATASET_ID", String.valueOf(logPageParam.getDatasetId()));
        }
        // Optional entries are added only when set, so a missing key means the setting was not
        // given.
        if(CollectionUtils.isNotEmpty(logPageParam.getVisibleFalse())){
            params.put(OlapAuditServiceHelper.VISIBLE_FALSE, logPageParam.getVisibleFalse());
        }
        if(CollectionUtils.isNotEmpty(logPageParam.getEnableFalse())){
            params.put(OlapAuditServiceHelper.ENABLE_FALSE, logPageParam.getEnableFalse());
        }
        if(null!=logPageParam.getStartTime()){
            params.put(OlapAuditServiceHelper.START_TIME, logPageParam.getStartTime());
        }
        // The audit page gets NEED_VALID_AUDIT set to the string "false"; the trace page gets no
        // such key.
        if(logPageParam.isAudit()){
            params.put(OlapAuditServiceHelper.NEED_VALID_AUDIT, Boolean.FALSE.toString());
        }
        FormShowParameter formparam = new FormShowParameter();
        // The audit flag picks the audit log form; otherwise the data trace form opens.
        formparam.setFormId(logPageParam.isAudit()?"epbs_olap_log":"epbs_olap_log_trace");
        // The current page becomes the parent, and the log page opens in a new main tab.
        formparam.setParentPageId(formView.getPageId());
        formparam.setHasRight(true);
        formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formparam.getCustomParams().putAll(params);
        // A blank caption keeps the form's default title.
        if (StringUtils.isNotEmpty(logPageParam.getCaption())) {
            formparam.setCaption(logPageParam.getCaption());
        }
        formView.showForm(formparam);
    }

    @ApiTestModel("扩展参数")
    public static class LogPageParam{
        @ApiTestParam("是否审计日志")
        private boolean audit;
        @ApiTestParam("数据集ID（预算体系）")
        private Long datasetId;
        @ApiTestParam("标题")
        private String caption;
        @ApiTestParam("开始时间")
        private Date startTime;
        @ApiTestParam("隐藏控件")
        private List<String> visibleFalse;
        @ApiTestParam("锁定控件")
        private List<String> enableFalse;

        public Long getDatasetId() {
            return datasetId;
        }

        public void setDatasetId(Long datasetId) {
            this.datasetId = datasetId;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public boolean isAudit() {
            return audit;
        }

        public void setAudit(boolean audit) {
            this.audit = audit;
        }

        public List<String> getVisibleFalse() {
            return visibleFalse;
        }

        public void setVisibleFalse(List<String> visibleFalse) {
            this.visibleFalse = visibleFalse;
        }

        public List<String> getEnableFalse() {
            return enableFalse;
        }

        public void setEnableFalse(List<String> enableFalse) {
            this.enableFalse = enableFalse;
        }
    }


}
