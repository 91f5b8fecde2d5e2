/* Stand-in for the Kingdee Cosmic platform: the status a form is opened in, written from the callers. */
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
