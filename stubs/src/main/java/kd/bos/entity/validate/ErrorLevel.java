/* Stand-in for the Kingdee Cosmic platform: the level of an operation error, written from the callers. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
