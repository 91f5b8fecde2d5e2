/* Stand-in for the Kingdee Cosmic platform: the base of base-data plug-ins, written from the callers. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
