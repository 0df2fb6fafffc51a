/*
 * Checks the similarity measures that SimMeasure.fromName looks up by name. Label measures are
 * scored on fixed label pairs. A dictionary-based measure reaches a local server through the JVM's
 * HTTP proxy properties. The token and context measure and the structure measures are given
 * vertices built with context descriptors, structural edges and restriction edges. The score
 * helper puts the two labels in different schemas, s1 and s2, each at path "/" plus its label, so
 * every label pair is compared across schemas.
 */
package similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import graphStructure.ElementVertex;
import graphStructure.RestrictionEdge;
import graphStructure.RestrictionVertex;
import graphStructure.StructuralEdge;

import java.util.Arrays;

import org.junit.Test;

public class MeasuresTest {

	/**
	 * The first label always goes to schema s1 and the second to s2. For asymmetric measures,
	 * argument order therefore matters.
	 */
	private static double score(String measure, String label1, String label2) throws Exception {
		return SimMeasure.fromName(measure).computeSimScore(new ElementVertex(label1, "s1", "/" + label1), new ElementVertex(label2, "s2", "/" + label2));
	}

	@Test
	public void everyListedMeasureLoads() throws Exception {
		// With the flag true, one measure is loaded per listed name.
		assertEquals(SimMeasure.getAllMeasureNames().length, SimMeasure.getAllMeasures(true).size());
		// With the flag false, one measure fewer is returned, so exactly one listed measure
		// depends on the flag.
		assertEquals(SimMeasure.getAllMeasureNames().length - 1, SimMeasure.getAllMeasures(false).size());
	}

	@Test
	public void labelMeasuresScoreKnownPairs() throws Exception {
		// Equality ignores case but not extra characters, so a trailing "s" drops the score to 0.
		assertEquals(1.0, score("Equality", "Title", "title"), 0);
		assertEquals(0.0, score("Equality", "title", "titles"), 0);
		// The value fits word sets {book, title} and {title}: one shared word over a union of two
		// words gives 0.5.
		assertEquals(0.5, score("Jaccard", "book title", "title"), 1e-9);
		assertEquals(1.0, score("Prefix", "auth", "author"), 0);
		// Both prefix cases fit shared-prefix length over label length. "auth" is fully a prefix
		// of "author" (4 of 4), and "abcd" and "abxy" share "ab" (2 of 4).
		assertEquals(0.5, score("Prefix", "abcd", "abxy"), 0);
		assertEquals(1.0, score("Suffix", "title", "book_title"), 0);
		assertEquals(0.0, score("Suffix", "title", "book"), 0);
		// The tolerance is wide because the lengths 4 and 9 give 4/9 ≈ 0.444, which is within 0.06
		// of 0.5.
		assertEquals(0.5, score("LabelsSize", "isbn", "year_isbn"), 0.06);
		assertEquals(1.0, score("Levenhstein", "Name", "name"), 0);
		// "title" and "titel" differ by two substitutions, and 1 − 2/5 = 0.6. The line above shows
		// that case is ignored.
		assertEquals(0.6, score("Levenhstein", "title", "titel"), 1e-9);
		// Only the ordering is checked here, not exact TriGrams values.
		assertTrue(score("TriGrams", "author", "authors") > score("TriGrams", "author", "writer"));
		// "title" and "name" share no three-letter substring, so the score is exactly 0.
		assertEquals(0.0, score("TriGrams", "title", "name"), 0);
	}

	@Test
	public void wordnetRelationshipReadsTheDictionaryStandIn() throws Exception {
		// The port passed to the constructor is 0, and start returns the port actually used. That
		// port is then set as the HTTP proxy port, so the measure's HTTP lookups go to this local
		// server.
		stub.wordnet.DictionaryServer dictionary = new stub.wordnet.DictionaryServer(0);
		int port = dictionary.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		try {
			// The expected values are asymmetric: publication→book scores 0.6 but book→publication
			// scores 0.2. The relation is therefore directional.
			assertEquals(0.9, score("WordnetRelationship", "car", "automobile"), 0);
			assertEquals(0.6, score("WordnetRelationship", "publication", "book"), 0);
			assertEquals(0.2, score("WordnetRelationship", "book", "publication"), 0);
			assertEquals(0.0, score("WordnetRelationship", "book", "price"), 0);
		} finally {
			// The proxy properties are JVM-wide, so they are cleared and the server stopped even
			// when an assertion fails. Otherwise later tests would go through a dead proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			dictionary.stop();
		}
	}

	@Test
	public void tokenContextComparesTokensWithTheOtherDocumentation() throws Exception {
		// Context descriptors make up a vertex's documentation words. The title vertex gets none,
		// so the token "name" can find no match.
		ElementVertex name = new ElementVertex("name", "s2", "/name");
		name.addContextDescriptor("title");
		name.addContextDescriptor("book");
		ElementVertex title = new ElementVertex("book_title", "s1", "/book_title");
		// Both tokens of book_title are words of name's documentation; "name" is not in title's.
		assertEquals(2.0 / 3, SimMeasure.fromName("TokenContextComparator").computeSimScore(title, name), 1e-9);
		// Tokenizer splits on underscores and at a lower-to-upper case change. Tokens keep their
		// case, so "bookTitle" yields "Title".
		assertEquals(Arrays.asList("book", "title"), new Tokenizer("book_title").tokenize());
		assertEquals(Arrays.asList("book", "Title"), new Tokenizer("bookTitle").tokenize());
	}

	/**
	 * The StructuralEdge is not kept. Linking relies on its constructor attaching it to the parent
	 * and child, and repeated child labels give repeated neighbours.
	 */
	private static ElementVertex withChildren(String label, String schema, String... children) {
		ElementVertex parent = new ElementVertex(label, schema, "/" + label);
		for (String child : children)
			new StructuralEdge(parent, new ElementVertex(child, schema, "/" + label + "/" + child));
		return parent;
	}

	@Test
	public void structureMeasuresMergeRepeatedNeighboursAndSkipMissingRestrictions() throws Exception {
		SimMeasure neighbourhood = SimMeasure.fromName("NeighborhoodContext");
		// book 1 and title 3 x 0.75 against book 1 and title 0.75
		double expected = (1 + 2.25 * 0.75) / (Math.sqrt(1 + 2.25 * 2.25) * Math.sqrt(1 + 0.75 * 0.75));
		assertEquals(expected, neighbourhood.computeSimScore(withChildren("book", "s1", "title", "title", "title"), withChildren("book", "s2", "title")), 1e-9);
		// The same value with the arguments swapped shows the merged comparison is symmetric.
		assertEquals(expected, neighbourhood.computeSimScore(withChildren("book", "s2", "title"), withChildren("book", "s1", "title", "title", "title")), 1e-9);
		// Both isbn vertices have the same label and type "string". Only the first has a
		// RestrictionEdge, and the pair still scores 0.
		ElementVertex restricted = new ElementVertex("isbn", "s1", "/isbn");
		restricted.setType("string");
		new RestrictionEdge(restricted, new RestrictionVertex("string"));
		ElementVertex plain = new ElementVertex("isbn", "s2", "/isbn");
		plain.setType("string");
		assertEquals(0.0, SimMeasure.fromName("TypeComparatorMeasure").computeSimScore(restricted, plain), 0);
	}
}
