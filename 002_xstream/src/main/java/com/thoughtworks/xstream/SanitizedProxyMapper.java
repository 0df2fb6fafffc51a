/*
 * Replaces any class whose name contains a registered marker with its nearest superclass whose
 * name lacks every marker, before consulting the wrapped mapper for the default implementation,
 * immutability and serialized name. resolveSuperClass memoizes results in classToSuperClass and
 * unmatched types in ignoreClasses, so markers must be added before a type is first looked up.
 * Members declared on a replaced class are not serialized.
 */
package com.thoughtworks.xstream;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Mapper implementation that replaces generated proxy classes, recognised by a marker in their name, with their underlying type.
 */
public class SanitizedProxyMapper extends MapperWrapper {

    Set<String> proxySuffixes = new HashSet<String>();
    Map<Class<?>, Class<?>> classToSuperClass = new HashMap<Class<?>, Class<?>>();
    Set<Class<?>> ignoreClasses = new HashSet<Class<?>>();

    public SanitizedProxyMapper(Mapper wrapped) {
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
        Class<?> superClass = type;
        // Example with marker "$$Proxy": pkg.Foo$$Proxy climbs to pkg.Foo, which has no marker, so
        // pkg.Foo is cached and returned; a type without any marker ends where it started and is
        // ignored.
        while (hasSuffix(superClass)) {
            superClass = superClass.getSuperclass();
        }

        if (superClass.equals(type)) {
            ignoreClasses.add(type);
            return null;
        }

        classToSuperClass.put(type, superClass);
        return superClass;
    }

    protected boolean hasSuffix(Class<?> type) {
        final Iterator<String> iterator = proxySuffixes.iterator();
        final String name = type.getName();
        while (iterator.hasNext()) {
            final String suffix = iterator.next();
            // The marker counts only when its first occurrence starts at index 2 or later; one
            // found at index 0 or 1 does not match.
            if (name.indexOf(suffix) > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Class defaultImplementationOf(Class type) {
        final Class<?> superClass = resolveSuperClass(type);
        // The substitute goes straight to the wrapped mapper, with no further resolution.
        return superClass == null ? super.defaultImplementationOf(type) : super.defaultImplementationOf(superClass);
    }

    @Override
    public boolean isImmutableValueType(Class type) {
        final Class<?> superClass = resolveSuperClass(type);
        return superClass == null ? super.isImmutableValueType(type) : super.isImmutableValueType(superClass);
    }

    @Override
    public String serializedClass(Class type) {
        final Class<?> superClass = resolveSuperClass(type);
        return superClass == null ? super.serializedClass(type) : super.serializedClass(superClass);
    }

    @Override
    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
        final Class<?> superClass = resolveSuperClass(definedIn);
        return superClass == null ? super.shouldSerializeMember(definedIn, fieldName) : false;
    }

    public void addSuffix(String suffix) {
        proxySuffixes.add(suffix);
    }
}
