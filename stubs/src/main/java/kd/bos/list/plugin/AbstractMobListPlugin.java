/* Stand-in for the Kingdee Cosmic platform: the base of mobile list plug-ins, written from the callers. */
package kd.bos.list.plugin;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
}
