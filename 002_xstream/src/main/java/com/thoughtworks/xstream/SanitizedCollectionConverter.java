package com.thoughtworks.xstream;

import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * an implementation of a converter for a list of strings or other objects.
 */
public class SanitizedCollectionConverter extends CollectionConverter {

    /**
     * Each converter owns its own collection; register types through getSuperClassCollection().
     */
    SuperClassCollection superClassCollection = new SuperClassCollection();

    public SanitizedCollectionConverter(Mapper mapper) {
        super(mapper);
    }

    public boolean canConvert(Class type) {
        // Only types assignable to a registered supertype are accepted, replacing
        // CollectionConverter's own type check.
        return superClassCollection.contains(type);
    }

    public SuperClassCollection getSuperClassCollection() {
        return superClassCollection;
    }
}
