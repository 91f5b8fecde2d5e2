/* Stand-in for the Kingdee Cosmic platform: the languages, written from the callers. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
