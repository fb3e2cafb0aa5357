// Stand-in of the host platform's operation result, written for this project: the stand-in's operations either run
// or throw, so a result they return is a success with no messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return allErrorOrValidateInfo.isEmpty();
    }

    public String getMessage() {
        return null;
    }

    /** The errors and failed checks of the operation, in order. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
