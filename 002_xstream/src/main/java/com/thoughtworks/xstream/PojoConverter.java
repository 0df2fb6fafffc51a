/*
 * Decides which types the pojo conversion handles, by exact class or by the package a class
 * belongs to, and passes marshalling and unmarshalling straight to AbstractPojoConverter. Classes
 * and packages must be registered before canConvert is asked, since nothing else fills the two
 * sets.
 */
package com.thoughtworks.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.HashSet;
import java.util.Set;

public class PojoConverter extends AbstractPojoConverter {

    private Set<Class<?>> pojoClasses = new HashSet<Class<?>>();
    private HashSet<Package> pojoPackages = new HashSet<Package>();

    public PojoConverter(Mapper mapper, PojoReflectionProvider pojoReflectionProvider, ReflectionProvider reflectionProvider) {
        super(mapper, pojoReflectionProvider, reflectionProvider);
    }

    public boolean canConvert(Class type) {
        // Package membership is tested against the class's own package only, so registering a
        // package does not cover its subpackages, while a class registered directly is accepted
        // whatever its package.
        return pojoPackages.contains(type.getPackage()) || pojoClasses.contains(type);
    }

    public void registerPojoClass(Class<?> type) {
        pojoClasses.add(type);
    }

    public void registerPojoPackage(Package thePackage) {
        pojoPackages.add(thePackage);
    }

    public void marshal(final Object original, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        super.marshal(original, writer, context);
    }

    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        return super.unmarshal(reader, context);
    }
}
