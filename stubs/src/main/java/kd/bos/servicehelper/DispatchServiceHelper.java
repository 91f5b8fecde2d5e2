/* Stand-in for the Kingdee Cosmic platform: the service dispatch that calls the micro-service of another app
   (class kd.<cloud>.<app>.mservice.<service>, method by name and number of parameters), written from the callers. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName;
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    @SuppressWarnings("unchecked")
                    T result = (T) method.invoke(type.newInstance(), params);
                    return result;
                }
            }
            throw new KDBizException("no service method " + className + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + className + ": " + e.getMessage());
        }
    }
}
