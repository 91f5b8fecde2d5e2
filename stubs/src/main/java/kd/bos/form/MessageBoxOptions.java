/* Stand-in for the Kingdee Cosmic platform: confirm box buttons, written from the callers. */
package kd.bos.form;

public enum MessageBoxOptions { OK, OKCancel, YesNo, YesNoCancel, None }
