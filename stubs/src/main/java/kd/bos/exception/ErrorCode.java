/* Stand-in for the Kingdee Cosmic platform: error code with message pattern, written from the callers. */
package kd.bos.exception;

import java.text.MessageFormat;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }
    public String getMessage() { return message; }

    public String format(Object... args) {
        return message == null || args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
