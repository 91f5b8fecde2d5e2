/* Stand-in for the Kingdee Cosmic platform: platform error codes, written from the callers. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "{0}");
}
