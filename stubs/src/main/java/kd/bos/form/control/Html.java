/* Stand-in for the Kingdee Cosmic platform: an HTML display control, written from the callers. */
package kd.bos.form.control;

import kd.bos.mvc.Recorder;

public class Html extends Control {
    private String content;

    public String getConent() { return content; }
    public void setConent(String content) {
        this.content = content;
        Recorder.print("html " + key + " = " + content);
    }
}
