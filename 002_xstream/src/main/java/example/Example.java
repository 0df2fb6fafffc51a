/*
 * Builds an XStream whose mapper chain nests SanitizedProxyMapper around SanitizedClassMapper
 * around PropertyAliasingMapper around the default chain. Each of these mappers is then found by
 * type and configured, and a property-based converter and the sanitizing collection and map
 * converters are registered. main uses this setup to write and read a proxy Person with a
 * HomeAddress, a ForeignList and a ForeignMap, printing the object, the XML and the object read
 * back. It then asks a TwoMapperCompareWrapper three questions against a default XStream's mapper.
 * The tests use newXStream as well, so changes to it change their expected XML.
 */
package example;

import com.thoughtworks.xstream.PojoConverter;
import com.thoughtworks.xstream.PropertyAliasingMapper;
import com.thoughtworks.xstream.PureJavaPojoReflectionProvider;
import com.thoughtworks.xstream.SanitizedClassMapper;
import com.thoughtworks.xstream.SanitizedCollectionConverter;
import com.thoughtworks.xstream.SanitizedMapConverter;
import com.thoughtworks.xstream.SanitizedProxyMapper;
import com.thoughtworks.xstream.TwoMapperCompareWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the extensions on a small bean model: a bean written by its properties, a property alias
 * and an omitted property, a proxy written as its ancestor, a subtype replaced by its registered
 * class, foreign collections and maps written as plain ones, and two mapper setups compared.
 */
public class Example {

    public static class Address {
        private String city;
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public String toString() { return "Address[" + city + "]"; }
    }

    /** Replaced by Address when written: its own properties are dropped. */
    public static class HomeAddress extends Address {
        private String floor;
        public String getFloor() { return floor; }
        public void setFloor(String floor) { this.floor = floor; }
    }

    /**
     * Every property has a getter and setter except nameLength, which is derived from name.
     */
    public static class Person {
        private String name;
        private String password;
        private Address address;
        private List<String> tags;
        private Map<String, String> notes;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public Map<String, String> getNotes() { return notes; }
        public void setNotes(Map<String, String> notes) { this.notes = notes; }
        /** Read-only: written out, not restored. */
        public int getNameLength() { return name == null ? 0 : name.length(); }
        /**
         * Prints the runtime class of address, tags and notes. The read-back line then shows
         * whether they came back as Address, ArrayList and HashMap.
         */
        public String toString() {
            return getClass().getSimpleName() + "[name=" + name + ", password=" + password + ", address=" + address
                + (address == null ? "" : " (" + address.getClass().getSimpleName() + ")") + ", tags=" + tags
                + " (" + (tags == null ? null : tags.getClass().getSimpleName()) + "), notes=" + notes
                + " (" + (notes == null ? null : notes.getClass().getSimpleName()) + ")]";
        }
    }

    /** A generated subclass, as a bytecode proxy library would name it. */
    public static class Person$$Proxy$$1 extends Person {
    }

    /** A List and a Map of some other library, converted as plain ones. */
    public static class ForeignList<E> extends ArrayList<E> {
    }

    public static class ForeignMap<K, V> extends HashMap<K, V> {
    }

    public static XStream newXStream() {
        XStream xstream = new XStream() {
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                // Each mapper wraps the one passed to it, so the default chain sits innermost.
                return new SanitizedProxyMapper(new SanitizedClassMapper(new PropertyAliasingMapper(next)));
            }
        };
        // XStream's type permissions must allow these classes, or reading them back is refused.
        xstream.allowTypesByWildcard(new String[] {"example.**"});
        // These aliases become the element names for the two classes.
        xstream.alias("person", Person.class);
        xstream.alias("address", Address.class);
        // This mapper is the wrapped chain, so the converters built from it see the aliases and
        // omissions configured after this line.
        Mapper mapper = xstream.getMapper();

        PojoConverter pojoConverter = new PojoConverter(mapper, new PureJavaPojoReflectionProvider(), xstream.getReflectionProvider());
        // Registers every class in Person's package. Address is also registered on its own.
        pojoConverter.registerPojoPackage(Person.class.getPackage());
        pojoConverter.registerPojoClass(Address.class);
        xstream.registerConverter(pojoConverter);

        // Finds the instance that wrapMapper created inside the chain, so the alias and omission
        // are set on the mapper that is actually used.
        PropertyAliasingMapper aliasing = (PropertyAliasingMapper) mapper.lookupMapperOfType(PropertyAliasingMapper.class);
        aliasing.addPropertyAlias("fullName", Person.class, "name");
        // The password is neither written nor, as the tests show, restored.
        aliasing.addOmittedProperty(Person.class, "password");

        ((SanitizedProxyMapper) mapper.lookupMapperOfType(SanitizedProxyMapper.class)).addSuffix("$$Proxy$$");

        SanitizedClassMapper classMapper = (SanitizedClassMapper) mapper.lookupMapperOfType(SanitizedClassMapper.class);
        // Subclasses of Address, such as HomeAddress, are written under Address's name. Their
        // extra properties are then not written.
        classMapper.setSuperClass(Address.class);
        // Implementations of List and Map are written under the names of ArrayList and HashMap, so
        // they read back as those classes.
        classMapper.exchangeSuperClass(List.class, ArrayList.class);
        classMapper.exchangeSuperClass(Map.class, HashMap.class);

        // Registered after the bean converter, so they win for the foreign collections and maps.
        SanitizedCollectionConverter collectionConverter = new SanitizedCollectionConverter(mapper);
        // The superclass collection lists the types this converter accepts, here any List.
        collectionConverter.getSuperClassCollection().addSuperClass(List.class);
        xstream.registerConverter(collectionConverter);
        SanitizedMapConverter mapConverter = new SanitizedMapConverter(mapper);
        mapConverter.getSuperClassCollection().addSuperClass(Map.class);
        xstream.registerConverter(mapConverter);
        return xstream;
    }

    public static void main(String[] args) {
        XStream xstream = newXStream();

        // The class name contains the registered "$$Proxy$$" marker, so it is written as person.
        Person person = new Person$$Proxy$$1();
        person.setName("Ada Lovelace");
        person.setPassword("secret");
        HomeAddress address = new HomeAddress();
        address.setCity("London");
        address.setFloor("2");
        person.setAddress(address);
        ForeignList<String> tags = new ForeignList<String>();
        tags.add("math");
        tags.add("engines");
        person.setTags(tags);
        ForeignMap<String, String> notes = new ForeignMap<String, String>();
        notes.put("born", "1815");
        person.setNotes(notes);

        // The same configured instance both writes and reads, so the output shows the alias, the
        // omitted password and the replaced types.
        String xml = xstream.toXML(person);
        System.out.println("Written:  " + person);
        System.out.println(xml);
        System.out.println("Read back: " + xstream.fromXML(xml));

        System.out.println("Comparing two mapper setups (the second has no aliases):");
        // A default XStream has none of the aliases, omissions or replacements, so the two mappers
        // disagree on some answers.
        XStream plain = new XStream();
        TwoMapperCompareWrapper compare = new TwoMapperCompareWrapper(xstream.getMapper(), plain.getMapper());
        // The return values are discarded. These calls are made only for what the wrapper prints.
        compare.serializedClass(Person.class);
        compare.serializedMember(Person.class, "name");
        compare.shouldSerializeMember(Person.class, "password");
    }
}
