package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A call to an app's common service: the operation asked for (opKey) and its data; the answer comes back the
 * same way.
 */
public class EpbsContext<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both fields are final. data must itself be serializable, or serializing the context throws
     * NotSerializableException.
     */
    private final String opKey;
    private final T data;

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    public String getOpKey() {
        return opKey;
    }

    public T getData() {
        return data;
    }
}
