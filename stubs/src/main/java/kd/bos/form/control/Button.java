/* Stand-in for the Kingdee Cosmic platform: a button, written from the callers. */
package kd.bos.form.control;

public class Button extends Control {
}
