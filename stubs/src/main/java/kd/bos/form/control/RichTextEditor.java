/* Stand-in for the Kingdee Cosmic platform: a rich-text editor control that keeps its text, written from the callers. */
package kd.bos.form.control;

import kd.bos.mvc.Recorder;

public class RichTextEditor extends Control {
    private String text;

    public String getText() { return text; }
    public void setText(String text) {
        this.text = text;
        Recorder.print("richtext " + key + " = " + text);
    }
}
