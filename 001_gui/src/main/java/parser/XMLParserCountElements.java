/*
 * Counts the start tags of an XML file in one SAX pass, reading the total from
 * ContentHandlerParserSchemaCountElements once parsing ends.
 */
package parser;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLParserCountElements {
	
	String filename;
	int nbElements;
	
	public XMLParserCountElements(String filename) {
		this.filename = filename;
		nbElements = 0;
	}
	
	public int startParsingSchema() {			
		try {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ContentHandlerParserSchemaCountElements chp = new ContentHandlerParserSchemaCountElements(filename);
			parser.setContentHandler(chp);
			parser.parse(filename);
			
			
			// The handler is read back from the parser only after parse returns normally.
			nbElements = ((ContentHandlerParserSchemaCountElements)parser.getContentHandler()).getNbElements();
		} catch (Exception e) {
			// Failures are printed and swallowed, so the method returns 0 when the reader cannot
			// be built or parsing stops early.
			System.out.println("XMLReader exception: "+e.toString());
			e.printStackTrace();
		}
				
			return nbElements;
	}


	/**
	 * A new instance per call, so counts never carry over.
	 */
	public static int countElements(String filename) {
		return new XMLParserCountElements(filename).startParsingSchema();
	}

}
