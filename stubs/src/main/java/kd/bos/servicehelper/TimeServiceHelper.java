/* Stand-in for the Kingdee Cosmic platform: the server time service (the machine's clock), written from the callers. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
