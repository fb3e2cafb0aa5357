/*
 * Saves a parameter setting model inside a required transaction, in one of two modes. With
 * isSource set, it validates number, name and description, then either updates the preset
 * parameter record found by number (fields, node list and the per-model value row) or creates a
 * new record from the model. Without isSource, it only writes the value row of an existing record.
 * Each write path invalidates cached values whose keys have the form "number|modelId", and an
 * operation log is written when opDescs is non-empty.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.ProjectConstant;

import org.apache.commons.collections4.CollectionUtils;

public class ParamSetSaveOp {
	/**
	 * Selects the full definition save with validation; when false, only the value row in
	 * t_epbs_param_set is written.
	 */
	private boolean isSource = false;
	private ParamSettingModel model;
	private Collection<String> opDescs;

	public ParamSetSaveOp(ParamSettingModel model, Collection<String> opDescs) {
		this.model = model;
		this.opDescs = opDescs;
	}

	public ParamSetSaveOp(boolean isSource, ParamSettingModel model, Collection<String> opDescs) {
		this(model, opDescs);
		this.isSource = isSource;
	}

	/**
	 * Returns the first failing check as an unsuccessful result; checks run only in source mode,
	 * otherwise the default result is returned.
	 */
	protected EpbsOperationResult validator() {
		if (isSource) {
			if (StringUtils.isEmpty(model.getNumber())) {
				return new EpbsOperationResult(false, ResManager.loadKDString("编码不能为空。", "ParamSetSaveOp_1", "epm-epbs-business"));
			} else {
				// Number format is checked by NumberRuleUtils, and its message is returned on
				// failure.
				if (!NumberRuleUtils.checkNumber(model.getNumber())) {
					return new EpbsOperationResult(false, NumberRuleUtils.getMessage());
				}
			}
			if (model.getName() == null || StringUtils.isEmpty(model.getName().getLocaleValue())) {
				return new EpbsOperationResult(false, ResManager.loadKDString("名称不能为空。", "ParamSetSaveOp_2", "epm-epbs-business"));
			}
			if (model.getDesc() == null || StringUtils.isEmpty(model.getDesc().getLocaleValue())) {
				return new EpbsOperationResult(false, ResManager.loadKDString("说明不能为空。", "ParamSetSaveOp_3", "epm-epbs-business"));
			}
		}
		return new EpbsOperationResult();
	}

	public EpbsOperationResult save() {
		EpbsOperationResult validator = validator();
		if (!validator.isSuccess()) {
			return validator;
		}
		// Log type for value-only saves; source mode replaces it below with the change or add
		// type.
		OperationTypeInfo operationTypeInfo =  new OperationTypeInfo("updateparamvalue",new MultiLangEnumBridge("修改参数值","ParamSetSaveOp_4","epm-epbs-business"));
		try (TXHandle tx = TX.required()) {
			try {
				// The existing record is found by number alone; its id decides between update,
				// create and reject.
				DynamicObject old = QueryServiceHelper.queryOne("epbs_preset_param", "id", new QFilter[] { new QFilter("number", "=", model.getNumber()) });
				if (isSource) {
					// A positive id must match the record found by number; e.g. model id 5 with a
					// number whose record has id 7, or no record, is rejected, so an edit cannot
					// land on another record.
					if(model.getId()>0 && (old == null || old.getLong("id")!=model.getId())){
						return new EpbsOperationResult(false, ResManager.loadKDString("编码定义不合法，未找到对应的记录。", "ParamSetSaveOp_5", "epm-epbs-business"));
					}
					// old is non-null here, because the check above returned whenever it was null
					// with a positive id.
					if(model.getId()>0 && old.getLong("id")==model.getId()){
						DynamicObject update = BusinessDataServiceHelper.loadSingle("epbs_preset_param","id,name,desc,form,nodeids,defaultparams,formtype,issys,isolate,type,isshow",new QFilter[] { new QFilter("number", "=", model.getNumber()) });
						update.set("name",model.getName());
						update.set("desc",model.getDesc());
						update.set("defaultparams",model.getParams());
						update.set("formtype",model.getFormType()+"");
						update.set("isshow",model.isShow());
						update.set("issys",model.isSys()?"1":"0");
						update.set("isolate",model.isIsolate()?"1":"0");
						update.set("type",model.getType().getIndex()+"");
						if(StringUtils.isNotEmpty(model.getForm())){
							update.set("form",model.getForm());
						}
						// Nodes are replaced only when the model supplies some; a null or empty
						// node list keeps the stored nodes.
						if(CollectionUtils.isNotEmpty(model.getNodes())) {
							DynamicObjectCollection nodeids = update.getDynamicObjectCollection("nodeids");
							nodeids.clear();
							model.getNodes().forEach(e -> {
								DynamicObject node = nodeids.addNew();
								node.set("fbasedataid_id",e);
							});
						}
						SaveServiceHelper.save(update.getDynamicObjectType(), new DynamicObject[] {update});
						//参数子单据
						updateEntryData(old);
						//刷新缓存
						clearParamLocalCache();
						operationTypeInfo =  new OperationTypeInfo("changeParamval",new MultiLangEnumBridge( "变更参数","ParamSetSaveOp_6","epm-epbs-business"));
					} else {
						// Id 0 means a new record, so an existing record with the same number is
						// rejected; a negative id skips this check and is created.
						if (model.getId() == 0 && old != null) {
							return new EpbsOperationResult(false,ResManager.loadKDString("编码已存在,请重新定义设置。", "ParamSetSaveOp_7", "epm-epbs-business"));
						}
						DynamicObject dy = model.genDynamicObject();
						SaveServiceHelper.save(dy.getDataEntityType(), new DynamicObject[] { dy });
						clearParamLocalCache();
						operationTypeInfo =  new OperationTypeInfo("addParamValue",new MultiLangEnumBridge("新增参数","ParamSetSaveOp_8","epm-epbs-business"));
					}
				} else if (old != null){
					// Only the exact "number|modelId" key is invalidated here, unlike the source
					// paths, which drop every key starting with "number|".
					updateEntryData(old);
					//刷新缓存
					GlobalCacheServiceHelper.getCommonCache().invalidateByKey(ParamSettingService.getNumberAndModelKey(model.getNumber(), model.getModelId()));
				}
				if(CollectionUtils.isNotEmpty(opDescs)) {
					// The model's display number is read from the model cache; it is only used in
					// the log when modelId is not 0.
					String modelNumber = IDUtils.isNotNull(model.getModelId())? ModelCacheHelper.getModel(model.getModelId()).getShowNumber():"null";
					// Model id 0 marks a parameter without a model, so the log text omits the
					// model number.
					if(model.getModelId() == 0){
						OperationLogUtil.writeLog(model.getFormId(), operationTypeInfo,new MultiLangEnumBridge("编码【%1$s】修改了参数值","ParamSetSaveOp_10","epm-epbs-business", model.getNumber()));
					}else{
						OperationLogUtil.writeLog(model.getFormId(), operationTypeInfo,new MultiLangEnumBridge("编码【%1$s】修改了体系编码【%2$s】的参数值","ParamSetSaveOp_9","epm-epbs-business", model.getNumber(),modelNumber));
					}
				}
			} catch (Exception e) {
				// Marks the required transaction for rollback before rethrowing; the early returns
				// above come before any write, so they need no rollback.
				tx.markRollback();
				throw e;
			}
		}
		return new EpbsOperationResult();
	}

	/**
	 * Upserts the value row for the record and model: queries for the (fid, fmodelid) row, updates
	 * it if present, otherwise inserts it.
	 */
	private void updateEntryData(DynamicObject old) {
	    // Non-isolated parameters always store their value under model 0, so all models share one
	    // row; e.g. isolate false with modelId 12 writes row (id, 0).
	    long modelId = model.isIsolate()?model.getModelId():0L;
		try (DataSet data = DB.queryDataSet("paramset.detail", ProjectConstant.DB_ROUTE,
				"select fid,fmodelid from t_epbs_param_set where fid=? and fmodelid=?", new Object[] { old.getLong("id"),modelId })) {
			if (data.hasNext()) {
				String sql = "update t_epbs_param_set set fparams=? ,fmodifierid=?,fmodifytime=? where fid=? and fmodelid=?";
				List<Object> p = Arrays.asList(model.getParams(), RequestContext.getOrCreate().getCurrUserId(), TimeServiceHelper.now(), old.getLong("id"),modelId);
				DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, p.toArray());
				SaveServiceHelper.clearDataEntityCache("epbs_preset_param");
			} else {
				// New entry id comes from GlobalIdUtil, with fseq fixed at 0.
				String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams,fmodifierid, fmodifytime)\nVALUES(?, ?, 0, ?, ?, ?, ?);";
				List<Object> p = Arrays.asList(old.getLong("id"), GlobalIdUtil.genGlobalLongId(), modelId, model.getParams(), RequestContext.getOrCreate().getCurrUserId(),
						TimeServiceHelper.now());
				DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, p.toArray());
				// Both the insert and the update path clear the entity cache.
				SaveServiceHelper.clearDataEntityCache("epbs_preset_param");
			}
		}
	}

	/**
	 * Drops the cached values of every model for this number, since getNumberAndModelKey builds
	 * keys as "number|modelId".
	 */
	private void clearParamLocalCache(){
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(model.getNumber()+"|");
	}
}
