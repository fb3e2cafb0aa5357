// Stand-in of the host platform's ORM error, written for this project.
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class OrmException extends KDException {
    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(message);
    }
}
