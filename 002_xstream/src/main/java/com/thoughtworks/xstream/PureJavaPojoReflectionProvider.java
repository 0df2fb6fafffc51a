/*
 * Reads and writes bean properties through the getter and setter methods found by JavaBeans
 * introspection, and walks every readable property of an object for a visitor. Each class is
 * introspected once, and its name-to-descriptor map is cached and shared by getPropertyDescriptor,
 * setProperty, getProperty and visitSerializableProperties, each of which keys it on the object's
 * runtime class. Reflection failures are rethrown as ObjectAccessException, and an unknown
 * property as XStreamException.
 */
package com.thoughtworks.xstream;

import com.thoughtworks.xstream.converters.reflection.ObjectAccessException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A reflection utility based on java bean introspection using standard java classes.
 */
public class PureJavaPojoReflectionProvider implements PojoReflectionProvider {

    /**
     * Cache of streamable descriptors per class; weak keys let classes that are no longer
     * referenced be dropped, and the field is transient so readResolve has to rebuild it after
     * deserialization.
     */
    private transient Map<Class<?>, Map<String, PropertyDescriptor>> classToDescriptorList = new WeakHashMap<Class<?>, Map<String, PropertyDescriptor>>();

    public boolean isPojo(Class<?> type) {
        return true;
    }

    public PropertyDescriptor getPropertyDescriptor(Class<?> definedIn, String propertyName) {
        final Map<String, PropertyDescriptor> descriptors = discoverPropertyDescriptorsForClass(definedIn);
        final PropertyDescriptor descriptor = descriptors.get(propertyName);
        // Properties filtered out by canStreamProperty are absent from the map, so they fail here
        // just like names the class does not have.
        if (null == descriptor) {
            throw new XStreamException("Could not discover property " + definedIn + "." + propertyName);
        } else {
            return descriptor;
        }
    }

    /**
     * Java serialization calls this after reading the object; without it the transient cache would
     * be null and the first lookup would throw NullPointerException.
     */
    private Object readResolve() {
        classToDescriptorList = new WeakHashMap<Class<?>, Map<String, PropertyDescriptor>>();
        return this;
    }

    private Map<String, PropertyDescriptor> discoverPropertyDescriptorsForClass(final Class<?> definedIn) {
        // have we run discover on this?
        Map<String, PropertyDescriptor> map = classToDescriptorList.get(definedIn);
        if (null == map) {
            BeanInfo beanInfo;
            try {
                // Stopping at Object.class leaves out properties inherited from Object, such as
                // the one formed by getClass.
                beanInfo = Introspector.getBeanInfo(definedIn, Object.class);
            } catch (IntrospectionException e) {
                throw new ObjectAccessException("Cannot get BeanInfo of type " + definedIn.getName(), e);
            }

            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();

            // LinkedHashMap keeps the order the BeanInfo reported, which is the order
            // visitSerializableProperties walks.
            map = new LinkedHashMap<String, PropertyDescriptor>();
            for (final PropertyDescriptor descriptor : descriptors) {

                if (canStreamProperty(descriptor)) {
                    map.put(descriptor.getName(), descriptor);
                }
            }
            classToDescriptorList.put(definedIn, map);
        }
        return map;
    }

    /**
     * Filter hook applied during discovery; this version keeps every descriptor, and an override
     * can narrow what gets cached.
     */
    public boolean canStreamProperty(final PropertyDescriptor descriptor) {
        return true;
    }

    public void setProperty(Object object, String propertyName, Object value) {
        // Lookup uses the runtime class, so for an instance of Bar extends Foo a property declared
        // on Foo is still found, because introspection up to Object includes inherited properties.
        final Method method = getPropertyDescriptor(object.getClass(), propertyName).getWriteMethod();
        // A property with no setter cannot be set.
        if (method == null) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName + ": it has no setter");
        }
        // Runs before invoke so that non-public accessor methods can be called; an override can
        // put its own access check here.
        validateMethodAccess(method);
        try {
            method.invoke(object, new Object[] {value});
        } catch (IllegalArgumentException e) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName, e);
        } catch (IllegalAccessException e) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName, e);
        } catch (InvocationTargetException e) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName, e);
        }
    }

    public Object getProperty(Object object, String propertyName) {
        final Method method = getPropertyDescriptor(object.getClass(), propertyName).getReadMethod();
        validateMethodAccess(method);
        try {
            return method.invoke(object, new Object[] {});
        } catch (IllegalArgumentException e) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName, e);
        } catch (IllegalAccessException e) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName, e);
        } catch (InvocationTargetException e) {
            throw new ObjectAccessException("Could not set property " + object.getClass() + "." + propertyName, e);
        }
    }

    /**
     * Hook for subclasses.
     */
    protected void validateMethodAccess(Method method) {
        method.setAccessible(true);
    }

    public void visitSerializableProperties(Object object, PojoReflectionProvider.Visitor visitor) {

        final Map<String, PropertyDescriptor> descriptors = discoverPropertyDescriptorsForClass(object.getClass());
        for (Map.Entry<String, PropertyDescriptor> entry : descriptors.entrySet()) {
            final String propertyName = entry.getKey();
            final PropertyDescriptor descriptor = entry.getValue();
            final Class<?> propertyType = descriptor.getPropertyType();
            final Method writeMethod = descriptor.getWriteMethod();
            final Method readMethod = descriptor.getReadMethod();
            // Write-only properties are skipped, so the visitor only sees values that could be
            // read.
            if (readMethod == null) {
                continue;
            }
            // The getter's declaring class is reported rather than the object's class, so an
            // inherited getter is attributed to the superclass that declares it.
            final Class<?> definedIn = descriptor.getReadMethod().getDeclaringClass();
            try {
                final Object value = readMethod.invoke(object, new Object[] {});
                boolean writeable = writeMethod != null;
                // Checked and argument exceptions thrown by the visitor itself land in the same
                // handlers and are reported as a failure to visit this property.
                visitor.visit(propertyName, propertyType, definedIn, value, writeable);
            } catch (IllegalArgumentException e) {
                throw new ObjectAccessException("Could not visit " + definedIn + "." + propertyName, e);
            } catch (IllegalAccessException e) {
                throw new ObjectAccessException("Could not visit " + definedIn + "." + propertyName, e);
            } catch (InvocationTargetException e) {
                throw new ObjectAccessException("Could not visit " + definedIn + "." + propertyName, e);
            }
        }
    }
}
