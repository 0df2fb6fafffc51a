/*
 * Runs a SAX pass over a schema file, with ContentHandlerParserSchema filling a Graph with element
 * vertices and structural edges. The graph is either given by the caller, letting several parses
 * share one graph, or created fresh; getAllElements reads it after startParsingSchema has run.
 */
package parser;

import graphStructure.ElementVertex;
import graphStructure.Graph;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLParser {
	
	String filename;
	
	Graph gr;
	
	public XMLParser(String filename, Graph gr) {
		this.filename=filename;
		this.gr = gr;
	}
	
	public XMLParser(String filename) {
		this.filename = filename;
		gr = new Graph();
	}
	
	public void startParsingSchema() throws SAXException, IOException {
			
			XMLReader parser;
			parser = XMLReaderFactory.createXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			
			ContentHandlerParserSchema chp = new ContentHandlerParserSchema(filename,gr);
			parser.setContentHandler(chp);
			// The file name serves as the system identifier; parse and I/O failures reach the
			// caller.
			parser.parse(filename);
	}
	
	public List<ElementVertex> getAllElements() {
		return gr.getAllElementVertex();
	}

}
