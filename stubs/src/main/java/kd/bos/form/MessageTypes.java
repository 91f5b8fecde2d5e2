/* Stand-in for the Kingdee Cosmic platform: message types, written from the callers. */
package kd.bos.form;

public enum MessageTypes { Default, Commit }
