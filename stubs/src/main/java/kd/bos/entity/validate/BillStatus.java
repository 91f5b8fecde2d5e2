/* Stand-in for the Kingdee Cosmic platform: the bill states, written from the callers. */
package kd.bos.entity.validate;

public enum BillStatus { A, B, C }
