/* Stand-in for the Kingdee Cosmic platform: the status a bill is opened in, written from the callers. */
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW, AUDIT, SUBMIT }
