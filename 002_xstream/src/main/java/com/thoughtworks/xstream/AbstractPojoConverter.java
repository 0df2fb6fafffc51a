/*
 * Converts objects to and from XStream streams through bean properties instead of fields. marshal
 * has the PojoReflectionProvider visit the object's properties and writes one child node per
 * property that is non-null and allowed by the mapper. It adds a class attribute only when the
 * runtime type would otherwise read back differently. unmarshal creates the instance through the
 * plain ReflectionProvider, then walks the child nodes. Each node name is mapped back to a
 * property, its descriptor is resolved, the child is converted and the setter is called. Both
 * directions consult the same Mapper, so aliases, omissions, class names and local converters
 * apply the same way when writing and reading.
 */
package com.thoughtworks.xstream;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriterHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.beans.PropertyDescriptor;

/**
 * Converter that writes and reads a bean through its properties (getters and setters) rather than
 * its fields; subclasses decide which types it handles.
 */
public abstract class AbstractPojoConverter implements Converter {

    /**
     * Consulted for element names, omissions, class names and aliases, default implementations and
     * per-property converters.
     */
    protected final Mapper mapper;
    /**
     * Enumerates properties for writing, resolves property descriptors and invokes setters when
     * reading.
     */
    protected final PojoReflectionProvider pojoReflectionProvider;
    /**
     * Only used to create instances when reading.
     */
    protected final ReflectionProvider reflectionProvider;

    public AbstractPojoConverter(Mapper mapper, PojoReflectionProvider pojoReflectionProvider, ReflectionProvider reflectionProvider) {
        this.mapper = mapper;
        this.pojoReflectionProvider = pojoReflectionProvider;
        this.reflectionProvider = reflectionProvider;
    }

    /**
     * The original object is captured by the visitor. Element names are looked up against its
     * runtime class, while omission and local converters are looked up against the property's
     * declaring class.
     */
    public void marshal(final Object original, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        pojoReflectionProvider.visitSerializableProperties(original, new PojoReflectionProvider.Visitor() {
            public void visit(String propertyName, Class<?> propertyType, Class<?> definedIn, Object value, boolean writeable) {
                // A null value is left out, so its absence reads back as null; read-only
                // properties are written even though they are not restored.
                if (value == null || !mapper.shouldSerializeMember(definedIn, propertyName)) {
                    return;
                }
                // A property alias replaces the property name here, for example name is written as
                // fullName in the example setup.
                String name = mapper.serializedMember(original.getClass(), propertyName);
                ExtendedHierarchicalStreamWriterHelper.startNode(writer, name, value.getClass());
                Class<?> actualType = value.getClass();
                Class<?> defaultType = mapper.defaultImplementationOf(propertyType);
                String attributeName = mapper.aliasForSystemAttribute("class");
                // The attribute is written only when three things hold: the runtime type differs
                // from the declared type's default implementation, the mapper has a name for the
                // class attribute, and the two serialized names differ. For example, a ForeignList
                // in a List property maps to the same name as ArrayList, so no class attribute is
                // written.
                if (!actualType.equals(defaultType) && attributeName != null
                        && !mapper.serializedClass(actualType).equals(mapper.serializedClass(defaultType))) {
                    writer.addAttribute(attributeName, mapper.serializedClass(actualType));
                }
                // A converter registered for this one property takes precedence over the converter
                // chosen by the value's type.
                Converter converter = mapper.getLocalConverter(definedIn, propertyName);
                if (converter == null) {
                    context.convertAnother(value);
                } else {
                    context.convertAnother(value, converter);
                }
                // Closes the node opened by startNode above. Every written property is one
                // balanced child element.
                writer.endNode();
            }
        });
    }

    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        // The type comes from the context's required type and the instance from the reflection
        // provider. Member lookups then use the instance's actual class.
        final Object result = reflectionProvider.newInstance(context.getRequiredType());
        final Class<?> resultType = result.getClass();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            // Reverses property aliases, so element fullName maps back to property name.
            String propertyName = mapper.realMember(resultType, nodeName);
            PropertyDescriptor descriptor = null;
            try {
                // An unknown property makes the lookup throw. Elements the mapper ignores leave
                // the descriptor null and are skipped below. Any other element aborts reading with
                // the element name in the message.
                descriptor = pojoReflectionProvider.getPropertyDescriptor(resultType, propertyName);
            } catch (XStreamException e) {
                if (!mapper.isIgnoredElement(nodeName)) {
                    throw new ConversionException("No property " + propertyName + " for element " + nodeName + " in " + resultType.getName(), e);
                }
            }
            // A property without a setter is skipped even though marshal wrote it, so read-only
            // values are dropped on reading.
            if (descriptor != null && descriptor.getWriteMethod() != null) {
                // The class that declares the getter is preferred, falling back to the setter's
                // class. Omission and local converters are looked up against this class.
                Class<?> definedIn = (descriptor.getReadMethod() != null ? descriptor.getReadMethod() : descriptor.getWriteMethod()).getDeclaringClass();
                if (mapper.shouldSerializeMember(definedIn, propertyName)) {
                    String attributeName = mapper.aliasForSystemAttribute("class");
                    // Without a class attribute, the declared type's default implementation is
                    // used. For example, a List property reads back as the mapper's default for
                    // List.
                    String className = attributeName == null ? null : reader.getAttribute(attributeName);
                    Class<?> type = className != null ? mapper.realClass(className) : mapper.defaultImplementationOf(descriptor.getPropertyType());
                    Converter converter = mapper.getLocalConverter(definedIn, propertyName);
                    // The new object is passed as the parent, so nested values are converted in
                    // the context of this bean.
                    Object value = converter == null ? context.convertAnother(result, type) : context.convertAnother(result, type, converter);
                    pojoReflectionProvider.setProperty(result, propertyName, value);
                }
            }
            // Runs for every child, including skipped or ignored ones. Otherwise the reader would
            // stay inside the child and the loop would read the wrong level.
            reader.moveUp();
        }
        return result;
    }
}
