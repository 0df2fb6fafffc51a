package com.thoughtworks.xstream;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads and writes object properties by name; failures surface as ObjectAccessException.
 */
public interface PojoReflectionProvider {

    /**
     * Set a value on an object's property.
     *
     * @param object       The target object to set the property value on.
     * @param propertyName The property name to set the value into.
     * @param value        The value to set.
     * @throws com.thoughtworks.xstream.converters.reflection.ObjectAccessException
     *          If we were unable to set the value.
     */
    void setProperty(Object object, String propertyName, Object value);

    /**
     * Get an property value from an object.
     *
     * @param object       The object to extract the property value from.
     * @param propertyName The property name to acquire the value from.
     * @return The property value.
     * @throws com.thoughtworks.xstream.converters.reflection.ObjectAccessException
     *          If we were unable to get the value.
     */
    Object getProperty(Object object, String propertyName);

    public boolean isPojo(Class<?> type);

    /**
     * Calls the visitor once for each property the provider considers serializable, passing its
     * current value.
     */
    public void visitSerializableProperties(Object object, PojoReflectionProvider.Visitor visitor);

    public PropertyDescriptor getPropertyDescriptor(Class<?> definedIn, String property);
    
    /**
     * Lets an implementation filter out descriptors before they are cached and visited.
     */
    boolean canStreamProperty(PropertyDescriptor descriptor);

    static interface Visitor {
        /**
         * writeable is false when the property has no setter, so a read-only value can be written
         * out but not restored.
         */
        public void visit(String propertyName, Class<?> propertyType, Class<?> definedIn, Object propertyValue, boolean writeable) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
    }

}
