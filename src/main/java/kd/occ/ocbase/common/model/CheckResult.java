/*
 * Immutable pass/fail outcome of a check. returnTrue carries a null message; returnFalse carries
 * the caller's reason.
 */
package kd.occ.ocbase.common.model;

/**
 * 校验结果
 */
public class CheckResult {

	private final boolean success;

	private final String msg;

	public CheckResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public static CheckResult returnTrue() {
		return new CheckResult(true, null);
	}

	public static CheckResult returnFalse(String msg) {
		return new CheckResult(false, msg);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
