/* Stand-in for the Kingdee Cosmic platform: a code editor of a form, written from the callers. */
package kd.bos.form.control;

import kd.bos.mvc.Recorder;

public class CodeEdit extends Control {
    private String text;

    public String getText() { return text; }

    /** The user types the text. */
    public void input(String text) { this.text = text; }

    public void setText(String text) {
        this.text = text;
        Recorder.print("text " + key + " = " + text);
    }
}
