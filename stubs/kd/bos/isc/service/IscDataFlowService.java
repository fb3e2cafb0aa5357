// Stand-in of the integration platform's data-flow service, written for this project: starts runs (streams) of the
// enabled data triggers and keeps them in memory with their state: R running, X terminated (F failed, S succeeded
// come from the flow engine, which is not part of the stand-in).
package kd.bos.isc.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataFlowService {
    private static final Map<Long, Map<String, Object>> STREAMS = new ConcurrentHashMap<>();

    /** Starts a run of the enabled trigger with the parameters; returns the run's stream id. */
    public long start(String triggerNumber, Map<String, Object> params) {
        DynamicObject trigger = trigger(triggerNumber);
        if (!"1".equals(trigger.getString("enable"))) {
            throw new KDBizException("data trigger " + triggerNumber + " is disabled");
        }
        long streamId = DB.genGlobalLongId();
        Map<String, Object> stream = new HashMap<>();
        stream.put("stream_id", streamId);
        stream.put("trigger_id", trigger.getLong("id"));
        stream.put("trigger_number", triggerNumber);
        stream.put("params", new HashMap<>(params));
        stream.put("state", "R");
        STREAMS.put(streamId, stream);
        return streamId;
    }

    public void enable(String triggerNumber) {
        setEnable(triggerNumber, "1");
    }

    public void disable(String triggerNumber) {
        setEnable(triggerNumber, "0");
    }

    /** Stops the run if it is running. */
    public void tryTerminate(long streamId) {
        stream(streamId).replace("state", "R", "X");
    }

    /** The run: stream_id, trigger_id, trigger_number, params and state. */
    public Map<String, Object> getState(long streamId) {
        return new HashMap<>(stream(streamId));
    }

    /** Runs a failed or terminated run again; false for a run in any other state. */
    public boolean retry(long streamId) {
        Map<String, Object> stream = stream(streamId);
        return stream.replace("state", "F", "R") || stream.replace("state", "X", "R");
    }

    private static Map<String, Object> stream(long streamId) {
        Map<String, Object> stream = STREAMS.get(streamId);
        if (stream == null) {
            throw new KDBizException("no data flow run " + streamId);
        }
        return stream;
    }

    private static DynamicObject trigger(String number) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("iscx_data_flow_trigger", "id,number,enable",
                new QFilter("number", "=", number).toArray());
        if (trigger == null) {
            throw new KDBizException("no data trigger " + number);
        }
        return trigger;
    }

    private static void setEnable(String number, String enable) {
        DynamicObject trigger = trigger(number);
        trigger.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {trigger});
    }
}
