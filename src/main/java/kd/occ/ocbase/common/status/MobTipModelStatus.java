/*
 * Outcome shown on the mobile tip page: success or failure.
 */
package kd.occ.ocbase.common.status;

/**
 * 移动端提示页状态
 */
public enum MobTipModelStatus {
	SUCCESS, FAIL
}
