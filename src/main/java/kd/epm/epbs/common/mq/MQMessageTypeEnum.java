package kd.epm.epbs.common.mq;

/**
 * Kinds of message the module's queues carry.
 */
public enum MQMessageTypeEnum {
    /** An audit summary document, {_esindex, content}, to be written to that Elasticsearch index. */
    Type_Audit_Summary_Log
}
