/* Stand-in for the Kingdee Cosmic platform: the parameter a mobile bill or base-data form is opened with, written from the callers. */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
