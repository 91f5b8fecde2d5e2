/* Stand-in for the Kingdee Cosmic platform: the user service, answering from the request context, written from the callers. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
