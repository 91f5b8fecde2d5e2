/* Stand-in for the Kingdee Cosmic platform: confirm box types, written from the callers. */
package kd.bos.form;

public enum ConfirmTypes { Default, Save, Delete, Wait }
