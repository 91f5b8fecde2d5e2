/*
 * Builds one text from an OperationResult: its summary message first, then the message of every
 * error info, joined by semicolons.
 */
package kd.occ.ocbase.common.util;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果
 */
public class OperationResultUtil {

	/**
	 * 操作结果的提示与各条错误信息
	 */
	public static String getErrorInfoMsg(OperationResult result) {
		StringBuilder msg = new StringBuilder();
		if (result == null) {
			return "";
		}
		if (StringUtils.isNotEmpty(result.getMessage())) {
			msg.append(result.getMessage());
		}
		// The separator is added only once the builder holds text. An empty summary with errors A
		// and B gives "A;B"; a summary "Failed" with the same errors gives "Failed;A;B".
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			if (msg.length() > 0) {
				msg.append(';');
			}
			msg.append(info.getMessage());
		}
		return msg.toString();
	}
}
