/* Stand-in for the Kingdee Cosmic platform: what every form plug-in is, written from the callers. */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
