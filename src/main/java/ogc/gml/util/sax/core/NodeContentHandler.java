/*
 * Builds the ogc.gml element tree from SAX events, with one handler per open XML element.
 * startElement creates a child handler, lets it pick a model and construct the matching element,
 * then points the reader at that child. The model comes from the enclosing handler's model, or
 * from the registry when the parent is not a NodeContentHandler. The child's endElement finishes
 * the element, attaches it to the enclosing element and hands the reader back to the enclosing
 * handler. Child handlers share the reader and locator and inherit their parent's prefix map,
 * srsName and srsDimension, so coordinate settings flow down the nesting, while text is collected
 * per handler and applied when the element ends.
 */
package ogc.gml.util.sax.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import ogc.gml.Data;
import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlCurve;
import ogc.gml.GmlCurveSegment;
import ogc.gml.GmlEnvelope;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlGrid;
import ogc.gml.GmlGridEnvelope;
import ogc.gml.GmlMultiPoint;
import ogc.gml.GmlPoint;
import ogc.gml.GmlProperty;
import ogc.gml.GmlRing;
import ogc.gml.GmlSurface;
import ogc.gml.GmlSurfacePatch;
import ogc.gml.Location;
import ogc.gml.NodeElement;
import ogc.gml.Parent;
import ogc.gml.PortrayalElement;
import ogc.gml.update.AppearanceModel;
import ogc.gml.update.ModelElement;
import ogc.gml.update.ModelRegistry;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class NodeContentHandler implements ContentHandler, LexicalHandler {

	/**
	 * Element built for this handler's XML element. It stays null when no model is found, for the
	 * document type and for unknown types, and it is replaced when an envelope is converted.
	 */
	private Element element;

	/**
	 * Text of this element only, since nested elements' text goes to their own handlers; null
	 * until non-whitespace text arrives.
	 */
	private StringBuffer content;

	/**
	 * Model of this element. Child handlers look up their own model as a child of it by local
	 * name, so a null here leaves the whole subtree without elements.
	 */
	private ModelElement model;

	/**
	 * Set only by the public constructor; nested handlers keep it null and never consult it.
	 */
	private ModelRegistry registry=null;

	/**
	 * Handler the reader is switched back to at endElement.
	 */
	private ContentHandler parent;

	private XMLReader reader;

	private Locator locator;

	/**
	 * Locator position when this handler was created inside the parent's startElement, or -1 when
	 * there is no locator.
	 */
	private int line;

	private int column;

	private HashMap<String, String> prefixMap;

	/**
	 * The prefix map is shared with the parent handler until this handler sees its first prefix
	 * mapping; this flag tells it to copy the map first.
	 */
	private boolean parentPrefixMap;

	private String srsName;

	/**
	 * -1 means unset; the value is inherited from the parent handler, and only values above 1
	 * reach a Location.
	 */
	private int srsDimension=-1;

	public static boolean debug=false;

	/**
	 * constructs a contenthandler that looks up models in the given registry
	 * 
	 * @param parent
	 * @param xmlReader
	 * @param model
	 * @param locator
	 */
	public NodeContentHandler(ContentHandler parent, XMLReader xmlReader,
			ModelRegistry model, Locator locator) {
		// The private constructor with a null parent leaves the locator, prefix map and srs fields
		// unset and line and column at -1; the fields are filled in afterwards, with parent kept
		// as any ContentHandler.
		this(null, xmlReader);
		this.registry = model;
		this.locator = locator;
		srsName = null;
		this.parent = parent;
	}

	/**
	 * constructs a new contenthandler
	 * 
	 * @param parent
	 * @param xmlReader
	 */
	private NodeContentHandler(NodeContentHandler parent, XMLReader xmlReader) {
		this.reader = xmlReader;
		this.parent = parent;
		parentPrefixMap = false;
		// Inheriting srsName and srsDimension makes coordinates below a geometry use that
		// geometry's settings unless they set their own.
		if (parent != null) {
			locator = parent.locator;
			prefixMap = parent.prefixMap;
			parentPrefixMap = true;
			srsName=parent.srsName;
			srsDimension=parent.srsDimension;
		}
		line = (locator != null) ? locator.getLineNumber() : -1;
		column = (locator != null) ? locator.getColumnNumber() : -1;
		registry=null;
	}

	/**
	 * creates an instance of an element according to its model type
	 * 
	 * @param prefix
	 * @param uri
	 * @param localname
	 * @param attributes
	 * @throws Exception
	 */
	protected void createElement(Document doc, String prefix, String uri,
			String localname, Attributes attributes) throws Exception {
		// The registry is read only when the parent is not a NodeContentHandler, which can happen
		// only for a handler made by the public constructor. The type code of the model then
		// selects the element class named in its case comment.
		if (debug)
			System.out.println(" createElement(" + prefix + ":" + localname
					+ "@" + uri);

		// Model lookup follows the nesting; a child name missing from the parent's model, or a
		// parent without a model, yields no model and no element.
		if (parent != null && parent instanceof NodeContentHandler)
			model = ((NodeContentHandler) parent).model == null ? null
					: ((NodeContentHandler) parent).model.getChild(localname);
		else
			model = registry.getModelElement(localname);

		// Returning here leaves element null, so endElement adds nothing to the parent and this
		// element's children get no model either.
		if (model == null) {
			System.out.println("no model found ");
			return;
		}

		switch (model.getType()) {
		case 99: // data
			element = new Data(prefix, uri, localname, attributes, doc);
			break;
		// The document type builds no element; element stays null.
		case 0: // document
			if (debug)
				System.out
						.println(" createElement(Document doc, String prefix, String uri, String localname, Attributes attributes) -> document found");
			break;
		case 10: // feature
			element = new GmlFeature(prefix, uri, localname, attributes, doc);
			break;
		case 20: // geometry
			element = new GmlGeometry(prefix, uri, localname, attributes, doc);
			break;
		case 21: // grid
			element = new GmlGrid(prefix, uri, localname, attributes, doc);
			break;
		case 31: // grid envelope
			element = new GmlGridEnvelope(prefix, uri, localname, attributes,
					doc);
			break;
		case 23: // curve
			element = new GmlCurve(prefix, uri, localname, attributes, doc);
			break;
		case 33: // curve segment
			element = new GmlCurveSegment(prefix, uri, localname, attributes,
					doc);
			break;
		case 24: // multi point
			element = new GmlMultiPoint(prefix, uri, localname, attributes, doc);
			break;
		case 90: // point
			element = new GmlPoint(prefix, uri, localname, attributes, doc);
			break;
		case 22: // surface
			element = new GmlSurface(prefix, uri, localname, attributes, doc);
			break;
		case 32: // surface patch
			element = new GmlSurfacePatch(prefix, uri, localname, attributes,
					doc);
			break;
		case 30: // ring
			element = new GmlRing(prefix, uri, localname, attributes, doc);
			break;
		case 98: // coordinate location
			// Requires the enclosing handler's element to be a Parent. The new Location is given
			// it as parent here and attached through addChild in endElement.
			element = new Location((Parent)((NodeContentHandler)parent).element, (byte)-1);
			// ts and cs default to a space and decimal to '.'. setDelimiter is called only if an
			// attribute differs, e.g. cs="," gives setDelimiter(' ', ',', '.').
			char ts=' ';
			char cs=' ';
			char decimal='.';
			boolean change=false;
			String value;
			if ((value = attributes.getValue("", "ts"))!=null){
				ts=value.charAt(0);
				if (ts!=' ') change=true;
			}
			
			if ((value = attributes.getValue("", "cs"))!=null){
				cs=value.charAt(0);
				if (cs!=' ') change=true;
			}
			
			if ((value = attributes.getValue("", "decimal"))!=null){
				decimal=value.charAt(0);
				if (decimal!='.') change=true;
			}
			
			if (change)
			((Location)element).setDelimiter(ts, cs, decimal);
			
			// A srsDimension that does not parse fails the whole parse. The value is also kept in
			// this handler, so endElement applies it again when it is above 1.
			String srsDimension= attributes.getValue("","srsDimension");
			if ( srsDimension!=null){
				try{
					this.srsDimension= Integer.parseInt(srsDimension.trim());
					((Location) element).setDimension((byte)this.srsDimension);
				}catch (Exception e){
					System.out.println(e);
					e.printStackTrace();
					SAXException saxe= new SAXException(e.getMessage(), e);
					throw saxe;
				}
			}
			break;

		case 50: // properties
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 70:
		case 71:
		case 72:
		case 73:
		case 80:
			element = new GmlProperty(prefix, uri, localname, attributes, doc);
			break;
		default:
			System.out.println("unkown TYPE :->:" + uri + "@" + prefix + ":"
					+ localname);
			break;
		}

		// Geometry elements record srsName and srsDimension on this handler, and child handlers
		// inherit them from here. Runs of colons collapse to one, so "urn:x::1" becomes "urn:x:1".
		if (element instanceof GmlAbstractGeometry) {
			String srsName=attributes.getValue("","srsName");
			if (srsName!=null)
				this.srsName=srsName.replaceAll(":+", ":");
			String srsDimension=attributes.getValue("","srsDimension");
			if (srsDimension!=null)
				this.srsDimension=Integer.parseInt(srsDimension.trim());
		}

		if (debug) {
			if (element != null)
				System.out.println("created this.element"
						+ element.getClass().getCanonicalName());
			else
				System.out.println("created this.element = null");
		}
	}

	/**
	 * creates an instance of an element within the document of the parent
	 * element
	 * 
	 * @param prefix
	 * @param uri
	 * @param localname
	 * @param attributes
	 * @throws Exception
	 */
	private void createElement(String prefix, String uri, String localname,
			Attributes attributes) throws Exception {
		// doc stays null when the parent's element is not a NodeElement, e.g. when the parent had
		// no model.
		Document doc = null;
		if (parent instanceof NodeContentHandler
				&& ((NodeContentHandler) parent).element instanceof NodeElement)
			doc = ((NodeElement) ((NodeContentHandler) parent).element)
					.getDocument();
		createElement(doc, prefix, uri, localname, attributes);
	}

	/*
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Chunks are appended, then the buffer is dropped while everything so far is whitespace: "
		// " followed by "1 2" leaves "1 2", while a newline arriving after text is kept.
		String cstr = new String(ch, start, length);
		if (content == null)
			content = new StringBuffer();
		content.append(cstr);

		if (content.toString().trim().length() < 1)
			content = null;
	}

	/*
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
	}

	/*
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (debug)
			System.out.println("finalize" + qName + "@" + uri);
		// A handler with no parent switches nothing back, so the reader stays on it.
		if (parent != null) {
			if (parent instanceof NodeContentHandler) {
				try {
					// appearance and envelope conversion of gml elements
					if (element instanceof Gml) {
						// Conversions run before the element is attached, so the parent receives
						// the converted element, e.g. a GmlEnvelope in place of an Envelope or
						// Box.
						tryPortrayalConversion();
						tryConvertEnvelope();
					}

					// add this element to parent
					if (((NodeContentHandler) parent).element instanceof NodeElement)
						((NodeElement) ((NodeContentHandler) parent).element)
								.addChild(element);

					// assign line & column and remove senseless elements
					if (element instanceof Gml) {
						((Gml) element).setXMLLocation(line, column);
						// Runs after addChild, because it rearranges the element's place inside
						// its parent property.
						tryRemoveSenselessElements();
					}
					else if (element instanceof Data) {
						if (content != null && content.toString().trim().length() > 0) {
							((Data) element).setValue(content.toString());
						}
					}
					else if (element instanceof Location) {
						// Location settings come from this handler's srs fields, which are set by
						// the Location's own attributes or inherited from the enclosing geometry;
						// the text is handed over last.
						if (srsName!=null)
							((Location) element).setSrsName(srsName);
						if (srsDimension>1)
							((Location) element).setDimension((byte) srsDimension);
						
						if (content != null)
							((Location) element).setData(content.toString());
					}
				} catch (Exception e) {
					// Any failure while finishing the element reaches the parser as a SAXException
					// with the cause attached.
					SAXException saxe=new SAXException(e.getMessage(), e);
					throw saxe;
				}

			} // if( parent needs to add children)
			// Later events, including the enclosing element's end, go to the parent handler again.
			reader.setContentHandler(parent);
		}// if (parent!=null)
		if (debug)
			System.out.println("done b " + qName);
	}

	/*
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/*
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Whitespace is kept only once text has started, matching characters().
		if (content != null)
			content.append(new String(ch, start, length));
	}

	/*
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
	 * java.lang.String)
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	/*
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/*
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
	}

	/*
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
	}

	/*
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
	 * java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// SAX reports mappings before the startElement of the element that declares them, so they
		// land in the enclosing handler, and the child created next shares this map. A map still
		// shared with the parent is copied first, so the parent's map does not change.
		if (parentPrefixMap && prefixMap != null) {
			HashMap<String, String> prefixMap = new HashMap<String, String>();
			prefixMap.putAll(this.prefixMap);
			this.prefixMap = prefixMap;
			parentPrefixMap = false;
		}
		if (prefixMap == null)
			prefixMap = new HashMap<String, String>();

		prefixMap.put(prefix, uri);
		// the document learns the namespaces declared on inner elements too
		if (element instanceof NodeElement && ((NodeElement) element).getDocument() != null)
			((NodeElement) element).getDocument().addNamespace(prefix, uri);
	}

	/*
	 * @see
	 * org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	public void comment(char[] data, int start, int length) throws SAXException {
	}

	/*
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	public void endCDATA() throws SAXException {
	}

	/*
	 * @see org.xml.sax.ext.LexicalHandler#endDTD()
	 */
	public void endDTD() throws SAXException {
	}

	/*
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	public void endEntity(String arg0) throws SAXException {
	}

	/*
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	public void startCDATA() throws SAXException {
	}

	/*
	 * @see
	 * org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	public void startDTD(String arg0, String arg1, String arg2)
			throws SAXException {
	}

	/*
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	public void startEntity(String arg0) throws SAXException {
	}

	/**
	 * returns the locator
	 * 
	 * @return
	 */
	protected Locator getLocator() {
		return locator;
	}

	/**
	 * returns current, after startElement generated, but not endElement
	 * finished element
	 * 
	 * @return
	 */
	protected Element getElement() {
		return element;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qualifiedName,
			Attributes atts) throws SAXException {

		// The new handler takes this one as parent and so inherits its locator, prefix map and srs
		// settings.
		NodeContentHandler handler = new NodeContentHandler(this, reader);

		// An unprefixed name has the empty prefix.
		int colon = qualifiedName.indexOf(':');
		// E.g. "gml:Point" gives "gml".
		String prefix = colon < 0 ? "" : qualifiedName.substring(0, colon);

		try {
			handler.createElement(prefix, uri, localName, atts);
		} catch (Exception spe) {
			SAXException saxe=new SAXException(spe.getMessage(), spe);
			throw saxe;
		}

		// The lexical handler is switched too; a reader without this property makes setProperty
		// throw, which fails the parse.
		reader.setProperty("http://xml.org/sax/properties/lexical-handler",
				handler);
		// From here on, the child handler receives this element's content and its endElement.
		reader.setContentHandler(handler);
	}

	/**
	 * do gml portrayal conversion
	 * 
	 * @throws Exception 
	 */
	private void tryPortrayalConversion() throws Exception {
		if (!(element instanceof Gml)) // only gml elements are converted
			return;
		Gml element=(Gml) this.element;
		Document doc=element.getDocument();

		if (doc.getAppearanceModel() == null)
			return;

		LinkedList<?> ll;

		// Candidates are the appearance models registered for this local name, and the first whose
		// property local name appears as a child wins.
		if ((ll = doc.getAppearanceModel().getModelElements(
				element.getLocalName())) != null	&& !ll.isEmpty()) {
			AppearanceModel am = null;
			try {
				// find the appearance model whose property is present
				Iterator<?> iter = ll.iterator();
				while (iter.hasNext()) {
					am=(AppearanceModel)iter.next();
					if (element.getFirstChild(am.getPropertyLocalName())!=null)
						break;
					am = null;
				} // while (iter.hasNext())

				if (am!=null) {
					PortrayalElement ae = new PortrayalElement(element, am);

					// The children named by the appearance root are removed before the validity
					// check, so they are gone even when the portrayal element is then rejected.
					element.removeChildren(ae.getAppearanceRootLocalName());

					if (ae.isValid()) {
						// Realizability is judged against the document's directory URI.
						// Unrealizable or invalid elements are only reported as warnings, so the
						// reader's error handler decides whether loading stops;
						// ErrorHandler.warning only logs and publishes.
						if (ae.isRealizable(doc.getDirectoryURI()))
							element.addChild(ae);
						else {
							reader.getErrorHandler().warning(
									new SAXParseException("unrealizable texture element detected: ["
											+ ae.getTextureURI(doc.getDirectoryURI()).toString() + "]", locator) );
							System.err.println("unrealizable texture element detected: ["
									+ ae.getTextureURI(doc.getDirectoryURI()) + "]");
						}
					}// if (ae.isValid())
					else {
						reader.getErrorHandler().warning(
								new SAXParseException(
										"invalid appearance element detected!", locator));
						System.err.println("invalid appearance element detected!");
					}
				} // if (am!=null)
				else {
					// Reached when no candidate's property is present among the children.
					reader.getErrorHandler().warning(
							new SAXParseException("appearance element without appearance property detected!", locator));
					System.err.println("appearance element without appearance property detected!");
				}

			} catch (Exception e) {
				// Any failure, including a SAXException thrown by the error handler's warning, is
				// rethrown wrapped.
				System.err
						.println("terminate loading by failiure");
				e.printStackTrace();
				
				SAXException saxe= new SAXException(e.getMessage(), e);
				throw  saxe;
			}
			am=null;
		}// if ((ll = element.getDocument().getAppearanceModel()...

	}

	/**
	 * convert Envelopes and Boxes to GmlEnvelope
	 * 
	 * @return true if convertion has been done successfully
	 * @throws Exception 
	 */
	private boolean tryConvertEnvelope() throws Exception {
		if (element instanceof GmlGeometry) {
			GmlGeometry gg = (GmlGeometry) element;
			String localName = gg.getLocalName();
			// Only GmlGeometry elements named Envelope or Box are converted; a null result keeps
			// the original element and reports false.
			if (localName.equals("Envelope") || localName.equals("Box")) {
				try {
					Gml test = GmlEnvelope.transform((GmlGeometry) element);
					if (test == null)
						return false;
					element = test;
					// On success, this handler's srsName is copied two handlers up. Handlers that
					// ancestor creates afterwards, and the geometries below them, then start from
					// the envelope's srsName.
					if (parent!=null 
							&& parent instanceof NodeContentHandler
							&& ((NodeContentHandler)parent).parent!=null
							&& ((NodeContentHandler)parent).parent instanceof NodeContentHandler)
						((NodeContentHandler)((NodeContentHandler)parent).parent).srsName=srsName;					return true;
				} catch (Exception e) {
					System.err.println("terminated loading by NodeContentHandler.tryConvertEnvelope()");
					e.printStackTrace();
					throw e;
				}
			}
		}
		return false;
	}

	/**
	 * remove senseless gml elements
	 * 
	 * @throws Exception 
	 */
	private void tryRemoveSenselessElements() throws Exception {
		if ( element instanceof GmlAbstractGeometry) {
			GmlAbstractGeometry gag = (GmlAbstractGeometry) element;
			String localName = gag.getLocalName();
			// Applies to GML-namespace OrientableSurface or CompositeSurface with no attributes
			// and exactly one child; the parent must be a GmlProperty, and so must that child.
			if ((localName.equals("OrientableSurface") || localName.equals("CompositeSurface"))
			&& gag.getNamespace().getUri().equals(
					gag.getDocument().getGmlNamespace().getUri())
					&& gag.countAttributes() == 0 && gag.countChildren() == 1) {

				GmlProperty gmlParent = (GmlProperty) gag.getParentElement();
				GmlProperty gp = (GmlProperty) gag.getChildren().next();
				// A plain property's geometry moves up into the outer property, turning property,
				// surface, property, geometry into property, geometry. A link property instead
				// passes its xlink href attribute to the outer property.
				if (!gp.isLink()) {
					Gml child;
					try{
						gmlParent.addChild(child= (Gml) gp.getChildren().next());
					} catch (Exception e) {
						System.err.println("terminated loading by NodeContentHandler.tryRemoveSenselessElements()");
						e.printStackTrace();
						throw e;
					}
					child.setParent(gmlParent);
				}
				else
					gmlParent.addAttribute(gp.getAttribute(gag.getDocument().getNamespace("xlink"),"href"));

				// The wrapper is removed either way, which is why this needs the element already
				// added to gmlParent.
				gmlParent.removeChild(element);
			}
		}
	}
}
