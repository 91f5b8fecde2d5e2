/* Stand-in for the Kingdee Cosmic platform: confirm box answers, written from the callers. */
package kd.bos.form;

public enum MessageBoxResult { None, OK, Cancel, Yes, No }
