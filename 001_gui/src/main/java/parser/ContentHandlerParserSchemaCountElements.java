package parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Counts the named element and complexType declarations of a schema, the ones that
 * ContentHandlerParserSchema turns into vertices.
 */
public class ContentHandlerParserSchemaCountElements extends DefaultHandler {
	String doc;
	int nbElements;

	public ContentHandlerParserSchemaCountElements(String filename) {
		doc = filename;
		nbElements = 0;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) {
		if ((localName.equals("element") || localName.equals("complexType")) && atts.getValue("name") != null) {
			nbElements++;
		}
	}

	public int getNbElements() {
		return nbElements;
	}
}
