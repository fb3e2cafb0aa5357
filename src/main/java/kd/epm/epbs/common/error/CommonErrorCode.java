package kd.epm.epbs.common.error;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The module's error codes. Each code has a fixed text; the arguments given to create are added to
 * it as details, e.g. create("20003", "FOO") gives "函数不存在：FOO".
 */
public final class CommonErrorCode {
    private CommonErrorCode() {
    }

    public static ErrorCode create(String code, Object... args) {
        String text = text(code);
        // Null or no arguments give the bare text. A null argument shows as "null", so args "A",
        // null add "：A, null".
        if (args != null && args.length > 0) {
            text += "：" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        }
        return new ErrorCode(code, text);
    }

    private static String text(String code) {
        switch (code) {
            case "20002":
                return ResManager.loadKDString("表达式语法错误", "CommonErrorCode_20002", "epm-epbs-common");
            case "20003":
                return ResManager.loadKDString("函数不存在", "CommonErrorCode_20003", "epm-epbs-common");
            case "20006":
                return ResManager.loadKDString("业务规则处理失败", "CommonErrorCode_20006", "epm-epbs-common");
            default:
                // Any code without a case fails here, before an ErrorCode is built, so each new
                // code needs a case.
                throw new IllegalArgumentException("unknown error code " + code);
        }
    }
}
