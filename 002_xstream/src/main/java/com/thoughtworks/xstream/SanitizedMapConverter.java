package com.thoughtworks.xstream;

import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * an implementation of a converter for a map of strings or other objects.
 */
public class SanitizedMapConverter extends MapConverter {

    /**
     * Each converter owns its own collection; register types through getSuperClassCollection().
     */
    SuperClassCollection superClassCollection = new SuperClassCollection();

    public SanitizedMapConverter(Mapper mapper) {
        super(mapper);
    }

    public boolean canConvert(Class type) {
        // Only types assignable to a registered supertype are accepted, replacing MapConverter's
        // own type check.
        return superClassCollection.contains(type);
    }

    public SuperClassCollection getSuperClassCollection() {
        return superClassCollection;
    }
}
