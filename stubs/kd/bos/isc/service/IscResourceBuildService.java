// Stand-in of the integration platform's resource build service, written for this project: a deployed request
// becomes a data trigger (iscx_data_flow_trigger) with the request's id, number and name, enabled, keeping its data
// flow as JSON.
package kd.bos.isc.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscResourceBuildService {

    /** Creates or replaces the trigger of the request; answers the trigger's id and number. */
    public Map<String, Object> buildIscxDataTrigger(Map<String, Object> request) {
        Object number = request.get("number");
        if (number == null) {
            throw new KDBizException("the request has no number");
        }
        long id = Long.parseLong(String.valueOf(request.get("id")));
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
        if (trigger == null) {
            trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
            trigger.set("id", id);
        }
        trigger.set("number", number);
        trigger.set("name", request.get("name"));
        trigger.set("enable", "1");
        trigger.set("data_flow", JSON.toJSONString(request.get("data_flow")));
        SaveServiceHelper.save(new DynamicObject[] {trigger});
        Map<String, Object> answer = new HashMap<>();
        answer.put("id", id);
        answer.put("number", number);
        return answer;
    }
}
