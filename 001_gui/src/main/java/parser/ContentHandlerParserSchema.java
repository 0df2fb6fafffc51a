/*
 * Builds a graph from an XML Schema as SAX events arrive: each element or complexType tag carrying
 * a name becomes an ElementVertex whose path joins its ancestors' names with slashes. The vertex
 * is linked to the current parent by a StructuralEdge, or made an entry point when there is no
 * parent, and then becomes the parent for nested tags. A stack holds one flag per open tag,
 * telling endElement whether to climb back a level. Words from annotation or documentation text
 * become context descriptors of the current label, and names met in ref attributes are placed
 * under the path where the reference occurred.
 */
package parser;

import graphStructure.ElementVertex;
import graphStructure.Graph;
import graphStructure.StructuralEdge;

import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ContentHandlerParserSchema implements ContentHandler {	
	
	String doc;
	String path;
	Graph graph;
	/**
	 * One flag per open tag, true when its start tag extended path; startElement pushes and
	 * endElement pops, so the two stay matched.
	 */
	Stack<Boolean> pileUpdatePath;
	int nbElements;
	int nbLabelled;
	boolean inContextMode;
	HashMap<String,String> refs;
	/**
	 * For each referenced name, the label that was current just before its definition opened;
	 * endElement resumes from that label.
	 */
	HashMap<String,ElementVertex> pathBeforeRefs;
	
	ElementVertex currentParent;
	ElementVertex currentLabel;
	
	
	public ContentHandlerParserSchema (String document, Graph gr) {
		doc = document;
		path="";
		nbElements = 0;
		pileUpdatePath = new Stack<Boolean>();
		nbLabelled = 0;
		inContextMode = false;
		graph = gr;
		pathBeforeRefs = new HashMap<String,ElementVertex>();
		refs = new HashMap<String,String>();
		currentParent = null;

	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
		System.out.println("I parsed "+nbElements+" elements ["+nbLabelled+" labelled] in "+doc);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}
	

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) {
		String name = "";
		String type = "";
		// Counts every start tag, not only named declarations.
		nbElements++;
		boolean updatePath = false;
		
			if (localName.equals("element") || localName.equals("complexType")) {
				for (int i=0;i<atts.getLength();i++) {
					String attName= atts.getQName(i);
					String attValue = atts.getValue(i);
					
					if (attName.toLowerCase().equals("name")) {
						name=attValue;
					} else if (attName.toLowerCase().equals("type")) {
						type=attValue;
					} else if (attName.toLowerCase().equals("ref")) {
						// Remembers where the reference appeared so the later definition is placed
						// under that path.
						refs.put(attValue, path);
					}
				}
				if (!(name.equals(""))) {	
					// deal with refs
					if (refs.containsKey(name)) {
						pathBeforeRefs.put(name, currentLabel);						
						// Example: ref="addr" read at path "/order" makes a later name="addr" get
						// path "/order/addr".
						path=refs.get(name)+"/"+name;
					} else 	path=path+"/"+name;
					updatePath=true;
					nbLabelled++;
					
						System.out.println(path);	
						
						currentLabel = new ElementVertex(name, doc, path);
						if (!type.equals("")) {
							currentLabel.setType(type);
						}
						// Builds the structural edges on the fly 
						// (does not work on complex structures in which an element has several sons with the same name)
						if (currentParent==null) {
							graph.addEntryPoint(currentLabel);
						} else {
							new StructuralEdge(currentParent, currentLabel);
							graph.addElementVertex(currentLabel);
							currentParent.setLeafNode(false);
						}
						
					currentParent=currentLabel;	
						
					
				}
			} else if (localName.equals("annotation") || localName.equals("documentation")) {
				inContextMode=true;
			}
		// Pushed for every tag, including ones that changed nothing, so each pop in endElement
		// pairs with this push.
		pileUpdatePath.push(updatePath);
	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		boolean updatePath = pileUpdatePath.pop();
		if (localName.equals("annotation") || localName.equals("documentation")) {
			inContextMode=false;
		} else if (!(pileUpdatePath.empty()) && updatePath) {
			// Reached only when the tag extended path and the stack is still non-empty after the
			// pop, so closing the outermost tag leaves path and parent unchanged; lastLabel is the
			// final segment, "/a/b" giving "b".
			String lastLabel = path.substring(path.lastIndexOf("/")+1,path.length());
			if (pathBeforeRefs.containsKey(lastLabel)) {
				currentLabel = pathBeforeRefs.get(lastLabel);
				currentParent = currentLabel.parent;
				path = currentLabel.path;
			} else if (currentParent!=null) {
				currentParent = currentParent.parent; 
				int indexLastSlash= path.lastIndexOf("/");
				// Drops the last segment: "/a/b" becomes "/a"; a path with no slash stays as it
				// is.
				if (indexLastSlash!=-1) path=path.substring(0, indexLastSlash);
			}
		}
	}

	@Override
	public void characters(char[] text, int start, int end) throws SAXException {
		if (inContextMode && currentLabel!=null) {
			// Text is split on single spaces, and words of one or two characters are skipped.
			String[] keywords = new String(text, start, end).split(" ");
			for (int i=0; i<keywords.length; i++)
				if (keywords[i].length()>2) { // remove determinants
					currentLabel.addContextDescriptor(keywords[i]);
				}
		}

	}

	public Graph getGraph() {
		return graph;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		
	}

}
