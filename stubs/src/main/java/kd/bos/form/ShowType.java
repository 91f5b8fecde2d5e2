/* Stand-in for the Kingdee Cosmic platform: how a form is shown, written from the callers. */
package kd.bos.form;

public enum ShowType { Modal, MainNewTabPage, NewWindow, InContainer, NonModal, Floating, InCurrentForm, NewTabPage }
