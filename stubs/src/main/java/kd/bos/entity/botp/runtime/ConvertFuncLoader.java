/* Stand-in for the Kingdee Cosmic platform: loads the business-cloud functions of conversions (none here), written from the callers. */
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {
    public static FunctionTypes loadBizCloudFuncTypes() { return new FunctionTypes(); }
}
