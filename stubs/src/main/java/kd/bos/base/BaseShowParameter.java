/* Stand-in for the Kingdee Cosmic platform: the parameter a base-data form is opened with, written from the callers. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
