/* Stand-in for the Kingdee Cosmic platform: platform runtime exception, written from the callers. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;
    private Object[] args;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : code.format(args), cause);
        this.errorCode = code;
        this.args = args;
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public ErrorCode getErrorCode() { return errorCode; }
    public Object[] getArgs() { return args; }
}
