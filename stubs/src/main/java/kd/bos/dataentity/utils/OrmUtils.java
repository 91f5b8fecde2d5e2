/* Stand-in for the Kingdee Cosmic platform: ORM reflection helpers, written from the callers. */
package kd.bos.dataentity.utils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class OrmUtils {
    /** A type describing a Java bean: one property per readable bean property. */
    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        DynamicObjectType t = new DynamicObjectType(beanClass.getSimpleName());
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors())
                if (d.getReadMethod() != null) t.addProperty(new DynamicSimpleProperty(d.getName(), d.getPropertyType(), null));
        } catch (java.beans.IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
        return t;
    }
}
