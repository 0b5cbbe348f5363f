package ogc.gml.util.sax.core;

import ogc.gml.Document;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

/**
 * The top handler of a parse into a {@link Document}: it learns the namespaces and the encoding,
 * creates the handler of the root element and hands the reader to it; when the root element
 * ends the reader comes back here, and at the end the document's root is set.
 */
public class DocumentContentHandler extends DefaultHandler2
{
	private XMLReader reader;

	private Document doc;

	private Locator locator;

	private NodeContentHandler rootHandler;

	public DocumentContentHandler(XMLReader reader, Document doc)
	{
		this.reader = reader;
		this.doc = doc;
	}

	public Document getDoc()
	{
		return this.doc;
	}

	public void setDocumentLocator(Locator locator)
	{
		this.locator = locator;
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// SAX reports a declaration before the start of its element, so the root's declarations
		// reach the document before the root handler exists.
		this.doc.addNamespace(prefix, uri);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// The encoding is known only once parsing runs. The root element is the first start this
		// handler sees, because the reader is handed over right after it.
		if (this.locator instanceof Locator2 && ((Locator2) this.locator).getEncoding() != null)
			this.doc.setEncoding(((Locator2) this.locator).getEncoding());
		this.rootHandler = new NodeContentHandler(this, this.reader, this.doc.getModel(), this.locator);
		// The prefix comes from the qualified name: "core:CityModel" gives "core", and an
		// unprefixed name gives "".
		int colon = qName.indexOf(':');
		try {
			this.rootHandler.createElement(this.doc, colon < 0 ? "" : qName.substring(0, colon), uri, localName, atts);
		} catch (Exception e) {
			throw new SAXException(e.getMessage(), e);
		}
		// A reader that doesn't know this property throws, which fails the parse.
		this.reader.setProperty("http://xml.org/sax/properties/lexical-handler", this.rootHandler);
		this.reader.setContentHandler(this.rootHandler);
	}

	public void endDocument() throws SAXException
	{
		// An empty document, or a root that was never created, leaves the document's root unset.
		if (this.rootHandler == null || this.rootHandler.getElement() == null) return;
		try {
			this.doc.setRoot(this.rootHandler.getElement());
		} catch (Exception e) {
			throw new SAXException(e.getMessage(), e);
		}
	}
}
