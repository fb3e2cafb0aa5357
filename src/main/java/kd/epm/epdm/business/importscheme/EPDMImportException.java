package kd.epm.epdm.business.importscheme;

/**
 * An import failure whose message is meant for the user as it is.
 */
public class EPDMImportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes up through callers without being declared.
     */
    public EPDMImportException(String message) {
        super(message);
    }
}
