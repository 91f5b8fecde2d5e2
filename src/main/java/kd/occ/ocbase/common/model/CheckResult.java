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

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
