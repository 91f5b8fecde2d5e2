package kd.occ.ocbase.common.status;

/**
 * 电话号码类型
 */
public enum PhoneType {
	/** 手机或固话 */
	ALL
}
