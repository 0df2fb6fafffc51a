/*
 * Maps any type assignable to a registered class onto a substitute, either that class itself or a
 * chosen replacement, before asking the wrapped mapper for the default implementation,
 * immutability, serialized name or member filtering. resolveSuperClass finds the substitute and
 * memoizes both hits and misses, so a registration made after a type was first looked up does not
 * change that type's result. Members declared on a replaced subtype are not serialized.
 */
package com.thoughtworks.xstream;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SanitizedClassMapper extends MapperWrapper {

    /**
     * Memo of types already resolved, from type to substitute; misses go to ignoreClasses instead.
     */
    Map<Class<?>, Class<?>> classToSuperClass = new HashMap<Class<?>, Class<?>>();
    Set<Class<?>> ignoreClasses = new HashSet<Class<?>>();

    Map<Class<?>, Class<?>> superClasses = new HashMap<Class<?>, Class<?>>();

    public SanitizedClassMapper(Mapper wrapped) {
        super(wrapped);
    }

    protected Class<?> resolveSuperClass(Class<?> type) {
        if (ignoreClasses.contains(type)) {
            return null;
        }
        final Class<?> topClass = classToSuperClass.get(type);
        if (topClass != null) {
            return topClass;
        }
        // If a type is assignable to more than one key, the first match in HashMap iteration order
        // wins, and that order is not specified.
        for (Map.Entry<Class<?>, Class<?>> entry : superClasses.entrySet()) {
            Class<?> superClass = entry.getKey();
            if (superClass.isAssignableFrom(type)) {
                Class<?> otherClass = entry.getValue();
                classToSuperClass.put(type, otherClass);
                return otherClass;
            }
        }
        ignoreClasses.add(type);
        return null;
    }

    @Override
    public Class defaultImplementationOf(Class type) {
        final Class<?> superClass = resolveSuperClass(type);
        if (superClass != null) {
            if (type.equals(superClass)) {
                return super.defaultImplementationOf(superClass);
            }
        }
        // Recursing on the substitute resolves it again: after exchangeSuperClass(A, C), a type B
        // extending A maps to C, and C, if assignable to no key, is then ignored and handed
        // unchanged to the wrapped mapper.
        return superClass == null ? super.defaultImplementationOf(type) : defaultImplementationOf(superClass);
    }

    @Override
    public boolean isImmutableValueType(Class type) {
        final Class<?> superClass = resolveSuperClass(type);
        if (superClass != null) {
            if (type.equals(superClass)) {
                return super.isImmutableValueType(superClass);
            }
        }
        return superClass == null ? super.isImmutableValueType(type) : isImmutableValueType(superClass);
    }

    @Override
    public String serializedClass(Class type) {
        final Class<?> superClass = resolveSuperClass(type);
        if (superClass != null) {
            if (type.equals(superClass)) {
                return super.serializedClass(superClass);
            }
        }
        return superClass == null ? super.serializedClass(type) : serializedClass(superClass);
    }

    @Override
    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
        final Class<?> superClass = resolveSuperClass(definedIn);
        if (superClass != null) {
            if (superClass.equals(definedIn)) {
                return super.shouldSerializeMember(superClass, fieldName);
            }
        }
        // After setSuperClass(A), a field declared in A is left to the wrapped mapper, while one
        // declared in a subclass B of A yields false.
        return superClass == null ? super.shouldSerializeMember(definedIn, fieldName) : false;
    }

    /**
     * An explicitly ignored type keeps its own class even if it is assignable to a registered key.
     */
    public void setIgnoreClasses(Class<?> ignoreClass) {
        ignoreClasses.add(ignoreClass);
    }

    public void setSuperClass(Class<?> superClass) {
        superClasses.put(superClass, superClass);
    }

    public void exchangeSuperClass(Class<?> superClass, Class<?> otherClass) {
        superClasses.put(superClass, otherClass);
    }
}
