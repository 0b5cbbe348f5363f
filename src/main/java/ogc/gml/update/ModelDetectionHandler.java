/*
 * Infers an element-type model from a SAX parse by stacking handlers: each startElement looks up
 * or creates a ModelElement for the tag, builds a new handler for it and installs that handler on
 * the XMLReader, and the matching endElement hands control back to the parent handler. The type of
 * a new element is derived from its parent's numeric type, and the element is registered in the
 * shared ModelRegistry when the parent is a property or data element. At element end the type is
 * revised from the types of the children seen under it. Text content in a non-data, non-location
 * element marks it as mixed and fixes its type, and at document end the registry is asked to check
 * for data.
 */
package ogc.gml.update;

import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class ModelDetectionHandler implements ContentHandler {
	
	private ModelRegistry registry;
	private XMLReader parser;
	/**
	 * Model element of the XML element this handler is parsing; null for the root handler built by
	 * the two-argument constructor.
	 */
	private ModelElement current;
	private ModelDetectionHandler parent;
	/**
	 * Model elements of the direct child tags started under current, one entry per occurrence, so
	 * repeated tags are counted more than once when endElement tallies types.
	 */
	private LinkedList<ModelElement> children;
	private Locator locator;
	
	public ModelDetectionHandler(XMLReader parser, ModelRegistry registry){
		this.locator = null;
		this.registry = registry;
		registry.setExtended(false);
		this.parser = parser;
		current = null;
		parent = null;
		this.children = new LinkedList<ModelElement>();
	}
	public ModelDetectionHandler(XMLReader parser, ModelRegistry registry, ModelElement current,
			ModelDetectionHandler parent){
		this.registry = registry;
		this.parser = parser;
		this.current = current;
		this.parent = parent;
		this.children = new LinkedList<ModelElement>();
		// The locator is copied when the child handler is built, so setDocumentLocator must have
		// reached the root handler before the first element starts.
		this.locator = parent.locator;
	}
	
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}
	public void startDocument() throws SAXException {
		registry.setDefaultNS(null);
	}
	public void endDocument() throws SAXException {
		registry.checkForData();
	}
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Only the default namespace (empty prefix) is recorded; prefixed mappings are ignored.
		if (prefix.equals("")) registry.setDefaultNS(prefix, uri);
	}
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// startDocument clears the default namespace, so the first element fills it from its own
		// qName prefix and URI; e.g. qName gml:Point gives prefix gml.
		if (registry.getDefaultNS() == null){
			String prefix = "";
			if (qName.lastIndexOf(":") > 0) prefix = qName.substring(0, qName.lastIndexOf(":"));
			registry.setDefaultNS(prefix, uri);
		}
		if (localName != null)
			localName = localName.trim();
		ModelElement next;
		if (this.current == null) {
			// The top-level element is looked up by name and, if unknown, created as type 10 and
			// registered.
			next = registry.getModelElement(localName);
			if (next == null) {
				next = new ModelElement(localName, 10);
				registry.addElementTag(localName, next);
				System.out.println("registry.addElementTag( "+localName+","+next+");");
			}
		} else {
			// A child already attached to current is reused; otherwise the registry's element of
			// that name is attached if there is one.
			next = current.getChild(localName);
			if (next == null) {
				next = registry.getModelElement(localName);
				if (next != null) current.addChild(next);
			}
			if (next == null) {
				//derive the type of the new element from the type of its parent
				switch (current.getType()) {
				case 10 :
					next = new ModelElement(localName, 50); break;
				case 20 :
					next = new ModelElement(localName, 60); break;
				case 21 :
					next = new ModelElement(localName, 61); break;
				case 22 :
					next = new ModelElement(localName, 62); break;
				case 23 :
					next = new ModelElement(localName, 63); break;
				case 24 :
					next = new ModelElement(localName, 64); break;
				case 30 :
					next = new ModelElement(localName, 70); break;
				case 31 :
					next = new ModelElement(localName, 71); break;
				case 32 :
					next = new ModelElement(localName, 72); break;
				case 33 :
					next = new ModelElement(localName, 73); break;
				case 50 :
					next = new ModelElement(localName, 10); break;
				case 60 :
					next = new ModelElement(localName, 20); break;
				case 61 :
					next = new ModelElement(localName, 21); break;
				case 62 :
					next = new ModelElement(localName, 22); break;
				case 63 :
					next = new ModelElement(localName, 23); break;
				case 64 :
					next = new ModelElement(localName, 24); break;
				case 70 :
					next = new ModelElement(localName, 30); break;
				case 71 :
					next = new ModelElement(localName, 31); break;
				case 72 :
					next = new ModelElement(localName, 32); break;
				case 73 :
					next = new ModelElement(localName, 33); break;
				case 80 :
					next = new ModelElement(localName, 90); break;
				case 90 :
					next = new ModelElement(localName, 98); break;
				case 98 :
					next = new ModelElement(localName, 99); break;
				case 99 :
					next = new ModelElement(localName, 99); break;
				default :
					System.err.println("impossible tag type detected !");
					System.exit(0);
				}
				current.addChild(next);
				if (current.isProperty() || current.isData())
					registry.addElementTag(localName, next);
			}
		}
		
		// The child handler receives all events until its matching endElement reinstalls this
		// handler.
		ModelDetectionHandler mdh = new ModelDetectionHandler(parser, registry, next, this);
		parser.setContentHandler(mdh); 
		children.add(next);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName != null)
			localName = localName.trim();
		// With no current element there is nothing to retype; control simply returns to the parent
		// handler.
		if (current == null) {
			parser.setContentHandler(parent);
			return;
		}
		if (localName.equals(current.getElementName().trim())) {
			if(children.isEmpty()==false){
				// Child types index this array, so they must stay below 100; the scan below stops
				// at index 90, so children typed 98 or 99 do not influence the result.
				short[] typeCounter = new short[100];
				for(int i = 0; i < typeCounter.length; i++)
					typeCounter[i] = 0;
				Iterator<ModelElement> iter = children.iterator();
				while(iter.hasNext())
					typeCounter[iter.next().getType()]++;
				//determine the child type that decides the type of the current element
				short maxIndex = 0;
				boolean multiType = false;
				for(int i=0; i< typeCounter.length- 9;i++){
					if(typeCounter[i]>0){
						if(maxIndex > 0)
							multiType = true;
						maxIndex = (short) i;
					}
				}
				// maxIndex ends as the highest counted child type, forced to 20 when a nonzero
				// type is followed by another; e.g. children 21 and 21 give 61, children 21 and 22
				// give 60, a single 90 child gives 80. Other values leave the type unchanged, and
				// setType does nothing on fixed elements.
				if(multiType == true)
					maxIndex = 20;
				switch (maxIndex) {
				case 20:current.setType(60);break;
				case 21:current.setType(61);break;
				case 22:current.setType(62);break;
				case 23:current.setType(63);break;
				case 24:current.setType(64);break;
				case 30:current.setType(70);break;
				case 31:current.setType(71);break;
				case 32:current.setType(72);break;
				case 33:current.setType(73);break;
				case 90:current.setType(80);break;
				}
			}
			parser.setContentHandler(parent);
		} else {
			// A closing tag that differs from current's name is reported to the parser's error
			// handler as a fatal error at the stored locator's position.
			parser.getErrorHandler().fatalError(new SAXParseException("not wellformed ! ["+localName+"]" , locator));
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (current == null) return;
		// Data and location elements may hold text; any other element should only hold whitespace
		// between its child tags.
		if (!current.isData() && !current.isLocation()){
			//if current is not a data node, then check if this is whitespace charactersblock between child tags
			if (new String(ch, start, length).trim().length() > 0){
				//mixed content detected, fix the element type
				current.setType(99);
				registry.changeElementType(current.getElementName(), 99);
				// Fixing after setType(99) lets that call apply while blocking later retyping,
				// such as the one in endElement.
				current.setFixed(true);
			}
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {		
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}
	
}
