package com.thoughtworks.xstream;

import com.thoughtworks.xstream.core.util.FastField;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * implementation of a mapper that adds support for property aliasing.
 */
public class PropertyAliasingMapper extends MapperWrapper {

    /**
     * Both maps are keyed by declaring class and name, so an alias applies to the class it was
     * registered on and to its subclasses.
     */
    protected final Map<FastField, String> propertyToAliasMap = new HashMap<FastField, String>();
    protected final Map<FastField, String> aliasToPropertyMap = new HashMap<FastField, String>();
    protected final Set<FastField> propertiesToOmit = new HashSet<FastField>();

    public PropertyAliasingMapper(Mapper wrapped) {
        super(wrapped);
    }

    /**
     * Set a property alias to handle renames of properties in pojos.
     *
     * @param alias        The name to be serialized in the XML for the field
     * @param theClass     The parent class that has the property
     * @param propertyName The name of the property to alias
     */
    public void addPropertyAlias(String alias, Class<?> theClass, String propertyName) {
        propertyToAliasMap.put(key(theClass, propertyName), alias);
        // The reverse entry is keyed by the alias, so reading XML can map the alias back to the
        // property name.
        aliasToPropertyMap.put(key(theClass, alias), propertyName);
    }

    /**
     * Omit a property of a pojo from serialization.
     *
     * @param definedIn     The parent class that has the property
     * @param fieldName The name of the property to omit
     */
    public void addOmittedProperty(Class definedIn, String fieldName) {
        // Omission matches the exact declaring class only; it is not inherited by subclasses.
        propertiesToOmit.add(key(definedIn, fieldName));
    }

    private FastField key(Class<?> definedIn, String name) {
        return new FastField(definedIn, name);
    }

    public String serializedMember(Class type, String memberName) {
        String alias = getMember(type, memberName, propertyToAliasMap);
        if (alias != null) {
            return alias;
        } else {
            return super.serializedMember(type, memberName);
        }
    }

    public String realMember(Class type, String serialized) {
        String real = getMember(type, serialized, aliasToPropertyMap);
        if (real != null) {
            return real;
        } else {
            return super.realMember(type, serialized);
        }
    }

    // climb the type hierarchy until we find the member.
    private String getMember(Class<?> type, String name, Map<FastField, String> map) {
        String member = null;
        Class<?> declaringType = type;
        // Stops before Object, so aliases registered on Object itself are never found; an
        // interface reaches a null superclass, which makes key() get a null class.
        while (member == null && declaringType != Object.class) {
            member = map.get(key(declaringType, name));
            declaringType = declaringType.getSuperclass();
        }
        return member;
    }


    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
        // Anything not omitted here is left to the wrapped mapper, so XStream's own omissions hold.
        return !propertiesToOmit.contains(key(definedIn, fieldName)) && super.shouldSerializeMember(definedIn, fieldName);
    }
}
