/*
 * Applies a run configuration to an ETL task and starts it. setRunningParams checks the config and
 * loads the task with its params entry. Only for a Deployed or Stopped task does it rewrite the
 * matching parameter rows through setEntry, save the task, start it through IscxService, and
 * record a running-status row when a deployment id comes back. Results are RunningStatus codes:
 * 500 for bad input, a missing task or an exception, 400 for a task in another state, and 200 once
 * the start has been attempted.
 */
package kd.epm.epdm.business.etl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class EtlRunningConfigService {

  public RunningStatus setRunningParams(RunningConfig conf) {
    if (null == conf) {
      return RunningStatus.build(500, null).setMessage(
          ResManager.loadKDString("运行配置参数不能为空。", "EtlRunningConfigService_1",
              "epm-epbs-business"));
    } else if ( 0L == conf.getTaskId()) {
      return RunningStatus.build(500, null).setMessage(
          ResManager.loadKDString("运行配置参数【任务ID】不能为空。", "EtlRunningConfigService_2",
              "epm-epbs-business"));
    }

    try {
      QFilter filter = new QFilter("id", "=", conf.getTaskId());
      String select = "id, status, params.id, params.id, params.param_number, params.param_name, params.param_type, params.param_value, params.param_desc, params.ismultiple";
      // The params entry is loaded with the task so setEntry can rewrite its rows on this same
      // object.
      DynamicObject update = BusinessDataServiceHelper.loadSingle("epdm_etl_task", select, new QFilter[]{filter});
      if (null == update) {
        String message = String.format(ResManager.loadKDString("ID为【%1$s】任务不存在。",
            "EtlRunningConfigService_3",
            "epm-epbs-business"), conf.getTaskId());
        return RunningStatus.build(500, null).setMessage(message);
      }
      String status = update.getString("status");
      if (ETLStatusEnum.Deployed.getNumber().equals(status) || ETLStatusEnum.Stopped.getNumber().equals(status)) {
        // 任务状态为【已部署】或者【已停止】
        DynamicObjectCollection dynamicObjects = setEntry("params", update, conf);
        // The task is saved only when its params entry has rows; a task with no stored parameters
        // is started without a save.
        if (!dynamicObjects.isEmpty()) {
          SaveServiceHelper.save(new DynamicObject[]{update});
        }

        IscxService iscxService = new IscxService();
        long id = update.getLong("id");
        // The parameter save happens before start is called.
        long deployId = iscxService.start(id);
        // A deploy id of 0 or less writes no running-status row, yet the method still returns 200
        // with ToBeRunning.
        if (deployId > 0) {
          DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
          oState.set("task", id);
          oState.set("deployid", deployId);
          oState.set("status", ETLStatusEnum.Running.getNumber());
          oState.set("createtime", new Date());
          oState.set("creater", UserUtils.getUserId());
          oState.set("modifier", UserUtils.getUserId());
          SaveServiceHelper.save(new DynamicObject[]{oState});
        }
        return RunningStatus.build(200, ETLStatusEnum.ToBeRunning);
      } else {
        String message = String.format(ResManager.loadKDString("任务状态为【%1$s】 不可修改。",
            "EtlRunningConfigService_4",
            "epm-epbs-business"), ETLStatusEnum.getName(status));
        return RunningStatus.build(400, null).setMessage(message);
      }
    } catch (Exception e) {
      // Any exception from loading, saving or starting becomes a 500 status carrying the exception
      // message.
      return RunningStatus.build(500, null, e.getMessage());
    }
  }

  private DynamicObjectCollection setEntry(String entryId, DynamicObject update, RunningConfig conf) {
    DynamicObjectCollection dynamicObjectCollection = update.getDynamicObjectCollection(entryId);

    List<DynamicObject> tmpList = new ArrayList<>();
    Map<String, RunningConfig.Param> paramMap = toMapParam(conf);

    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      // The entry is rebuilt with fresh rows for the parameters the config names. A stored
      // parameter missing from the config keeps its stored row, and config parameters not already
      // stored are never added.
      DynamicObject sub = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());

      String number = dynamicObject.getString("param_number");
      if (paramMap.containsKey(number)) {
        sub.set("param_number", paramMap.get(number).getNumber());
        sub.set("param_name", paramMap.get(number).getName());
        sub.set("param_type", paramMap.get(number).getType());
        sub.set("param_value", paramMap.get(number).getValue());
        sub.set("param_desc", paramMap.get(number).getDesc());
        // ismultiple is copied from the stored row, so the config cannot change it.
        sub.set("ismultiple", dynamicObject.getString("ismultiple"));
      }
      tmpList.add(paramMap.containsKey(number) ? sub : dynamicObject);
    }

    // Clearing and refilling the same collection keeps the rebuilt rows attached to update, which
    // is the object the caller saves.
    dynamicObjectCollection.clear();
    dynamicObjectCollection.addAll(tmpList);
    return dynamicObjectCollection;
  }

  private Map<String, RunningConfig.Param> toMapParam(RunningConfig conf) {
    Map<String, RunningConfig.Param> rs = new HashMap<>(16);
    if (null != conf && null != conf.getParams()) {
      // When two config params share a number, the later one replaces the earlier; a null config
      // or param list gives an empty map, so every stored row is kept.
      conf.getParams().forEach((p)->{
        RunningConfig.Param param = rs.put(p.getNumber(), p);
      });
      return rs;
    }
    return rs;
  }

}
