/*
 * Answers whether a type is assignable to any registered class and caches each answer per type; a
 * negative answer is kept, so a type rejected before a matching addSuperClass call stays rejected.
 */
package com.thoughtworks.xstream;

import java.util.HashSet;
import java.util.Set;

public class SuperClassCollection {
    Set<Class<?>> superClasses = new HashSet<Class<?>>();
    Set<Class<?>> acceptedClasses = new HashSet<Class<?>>();
    Set<Class<?>> ignoredClasses = new HashSet<Class<?>>();

    public void addSuperClass(Class<?> superClass) {
        superClasses.add(superClass);
    }

    protected boolean contains(Class<?> type) {
        if (ignoredClasses.contains(type)) {
            return false;
        }
        if (acceptedClasses.contains(type)) {
            return true;
        }
        for (Class<?> superClass : superClasses) {
            if (superClass.isAssignableFrom(type)) {
                acceptedClasses.add(type);
                return true;
            }
        }
        ignoredClasses.add(type);
        return false;
    }
}
