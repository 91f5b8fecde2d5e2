/* Stand-in for the Kingdee Cosmic platform: the base of mobile form plug-ins, written from the callers. */
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
