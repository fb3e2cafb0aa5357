package kd.epm.epbs.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Objects kept as text (e.g. in a page cache): Java serialization in Base64.
 */
public final class ObjectSerialUtil {
    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object obj) {
        return SerializationUtils.serializeToBase64(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        return (T) SerializationUtils.deSerializeFromBase64(text);
    }
}
