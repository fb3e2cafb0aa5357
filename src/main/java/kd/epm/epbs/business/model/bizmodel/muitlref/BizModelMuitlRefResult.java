package kd.epm.epbs.business.model.bizmodel.muitlref;

/**
 * Result of one enable/disable check of a business model: passed, or failed with a message.
 */
public class BizModelMuitlRefResult {
    /**
     * False by default, so only success() yields a passed result; the default constructor gives a
     * failed one with no message.
     */
    private boolean result;
    private String errorMsg;

    /**
     * The check passed; the message stays null.
     */
    public static BizModelMuitlRefResult success() {
        BizModelMuitlRefResult refResult = new BizModelMuitlRefResult();
        refResult.result = true;
        return refResult;
    }

    /**
     * The check failed with the message; a blank message makes the caller use a generic one.
     */
    public static BizModelMuitlRefResult fail(String errorMsg) {
        BizModelMuitlRefResult refResult = new BizModelMuitlRefResult();
        // result stays false.
        refResult.errorMsg = errorMsg;
        return refResult;
    }

    public boolean isResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
