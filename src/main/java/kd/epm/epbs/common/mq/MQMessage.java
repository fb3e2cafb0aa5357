package kd.epm.epbs.common.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A message on the module's queues: its type and its body. On the queue it travels as JSON,
 * {"messageType": "...", "sendMessage": {...}}.
 */
public class MQMessage {
    private final MQMessageTypeEnum messageType;
    private final Map<String, Object> sendMessage;

    public MQMessage(MQMessageTypeEnum messageType, Map<String, Object> sendMessage) {
        this.messageType = messageType;
        this.sendMessage = sendMessage;
    }

    /** The message from its queue text; an unknown type or bad JSON throws. */
    public static MQMessage cast(String text) {
        // Enum valueOf throws IllegalArgumentException for an unknown type name, and
        // NullPointerException when messageType is missing.
        JSONObject json = JSON.parseObject(text);
        JSONObject body = json.getJSONObject("sendMessage");
        // The body is copied into a new map, so the message never shares the parsed JSON. A
        // missing body becomes an empty map.
        return new MQMessage(MQMessageTypeEnum.valueOf(json.getString("messageType")),
                body == null ? new LinkedHashMap<>() : new LinkedHashMap<>(body));
    }

    /** The text put on the queue. */
    public String genSendMQFormatMessage() {
        // An ordered JSONObject keeps insertion order, so messageType is written before
        // sendMessage.
        JSONObject json = new JSONObject(true);
        json.put("messageType", messageType.name());
        json.put("sendMessage", sendMessage);
        return json.toJSONString();
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    /** The body itself, so changes to it change the message. */
    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public Object getSendMessageValue(String key, Object defaultValue) {
        Object v = sendMessage.get(key);
        // A missing key and a key mapped to null both give the default.
        return v == null ? defaultValue : v;
    }
}
