/*
 * Checks each extension through the XStream built by Example.newXStream: property-based writing
 * and reading, a property alias and an omitted property, proxy names, subtype replacement, foreign
 * collections and maps, the compare wrapper's printout, and the handling of read-only properties
 * and unknown elements. JUnit creates a new test object per test method, so the field gives each
 * test its own XStream. Calls like omitField or ignoreUnknownElements therefore do not leak into
 * other tests. The expected XML relies on XStream's indented output with "\n" line breaks and two
 * spaces per level.
 */
package com.thoughtworks.xstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thoughtworks.xstream.converters.ConversionException;

import example.Example;
import example.Example.Address;
import example.Example.ForeignList;
import example.Example.ForeignMap;
import example.Example.HomeAddress;
import example.Example.Person;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class ExtensionsTest {

    private final XStream xstream = Example.newXStream();

    /**
     * Fills the given instance, so the same helper serves plain Person objects and the proxy
     * subclass.
     */
    private Person person(Person person) {
        person.setName("Ada");
        person.setPassword("secret");
        return person;
    }

    @Test
    public void beanIsWrittenByItsPropertiesAndReadBack() {
        Person person = person(new Person());
        Address address = new Address();
        address.setCity("London");
        person.setAddress(address);
        String xml = xstream.toXML(person);
        // The address element is nested one level under person, so its city sits at four spaces.
        assertTrue(xml, xml.contains("<address>\n    <city>London</city>"));
        Person back = (Person) xstream.fromXML(xml);
        assertEquals("Ada", back.getName());
        assertEquals("London", back.getAddress().getCity());
    }

    @Test
    public void propertyAliasAndOmittedProperty() {
        String xml = xstream.toXML(person(new Person()));
        assertTrue(xml, xml.contains("<fullName>Ada</fullName>"));
        assertFalse(xml, xml.contains("password"));
        Person back = (Person) xstream.fromXML(xml);
        assertEquals("Ada", back.getName());
        assertNull(back.getPassword());
    }

    @Test
    public void omissionOfTheWrappedMapperStillHolds() {
        // omitField goes to the default mapper inside the chain. The wrapping mappers must still
        // honour it.
        xstream.omitField(Person.class, "name");
        assertFalse(xstream.toXML(person(new Person())).contains("Ada"));
    }

    @Test
    public void proxyIsWrittenAsItsAncestor() {
        String xml = xstream.toXML(person(new Example.Person$$Proxy$$1()));
        assertTrue(xml, xml.startsWith("<person>"));
        // The proxy is read back as plain Person because it was written under Person's name.
        assertSame(Person.class, xstream.fromXML(xml).getClass());
    }

    @Test
    public void subtypeIsWrittenAndReadAsItsReplacement() {
        HomeAddress address = new HomeAddress();
        address.setCity("Paris");
        address.setFloor("3");
        String xml = xstream.toXML(address);
        // The whole output is compared. This shows both that floor is dropped and that no class
        // attribute is added for HomeAddress.
        assertEquals("<address>\n  <city>Paris</city>\n</address>", xml);
        Address back = (Address) xstream.fromXML(xml);
        assertSame(Address.class, back.getClass());
        assertEquals("Paris", back.getCity());
    }

    @Test
    public void foreignListAndMapAreConvertedAsPlainOnes() {
        Person person = person(new Person());
        ForeignList<String> tags = new ForeignList<String>();
        tags.add("math");
        person.setTags(tags);
        ForeignMap<String, String> notes = new ForeignMap<String, String>();
        notes.put("born", "1815");
        person.setNotes(notes);
        String xml = xstream.toXML(person);
        assertTrue(xml, xml.contains("<tags>\n    <string>math</string>\n  </tags>"));
        // No class attribute anywhere shows the foreign types are written under their replacement
        // names.
        assertFalse(xml, xml.contains("class="));
        Person back = (Person) xstream.fromXML(xml);
        assertEquals(ArrayList.class, back.getTags().getClass());
        assertEquals(tags, back.getTags());
        assertEquals(HashMap.class, back.getNotes().getClass());
        assertEquals("1815", back.getNotes().get("born"));
    }

    @Test
    public void compareWrapperPrintsDisagreementsAndAnswersWithTheFirst() {
        // Results come from the first mapper. Disagreements with the default XStream's mapper are
        // printed to System.out, which is captured here and restored in finally.
        TwoMapperCompareWrapper compare = new TwoMapperCompareWrapper(xstream.getMapper(), new XStream().getMapper());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The name is fullName in the first mapper and name in the second. This disagreement
            // gives one printed line.
            assertEquals("fullName", compare.serializedMember(Person.class, "name"));
            // Omission differs, false against true. This gives the second line.
            assertFalse(compare.shouldSerializeMember(Person.class, "password"));
            // Both mappers agree on city, so nothing is printed and the total stays at two lines.
            assertEquals("city", compare.serializedMember(Address.class, "city"));
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("= fullName name"));
        assertTrue(text, text.contains("shouldSerializeMember: " + Person.class + " password = false true"));
        assertEquals(text, 2, text.split("\n").length);
    }

    @Test
    public void readOnlyPropertyIsWrittenButNotRestored() {
        String xml = xstream.toXML(person(new Person()));
        // "Ada" has 3 characters, so nameLength is written as 3.
        assertTrue(xml, xml.contains("<nameLength>3</nameLength>"));
        // Restoring would call a setter that does not exist and fail.
        assertEquals(3, ((Person) xstream.fromXML(xml)).getNameLength());
    }

    @Test
    public void unknownElementFailsOnReadUnlessIgnored() {
        // shoeSize matches no Person property, so reading fails unless unknown elements are
        // ignored.
        String xml = "<person><fullName>Ada</fullName><shoeSize>9</shoeSize></person>";
        try {
            xstream.fromXML(xml);
            fail("unknown element read");
        } catch (ConversionException e) {
            // The failure names the offending element.
            assertTrue(e.getMessage(), e.getMessage().contains("shoeSize"));
        }
        // After this call the same XML reads and the unknown element is skipped.
        xstream.ignoreUnknownElements();
        assertEquals("Ada", ((Person) xstream.fromXML(xml)).getName());
    }
}
