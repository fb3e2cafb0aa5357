package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * The members of one dimension a cell check names.
 */
public class MemberPermItem implements Serializable {
    /**
     * Serialized into caches; keep this id fixed while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
}
