/*
 * Loads and saves XMLElementType definitions as XML. Loading reads the root "dns" attribute and
 * builds one XMLElementType per root child; each constructor binds itself into this registry
 * unless its type is data or property, so an href child is looked up among types already bound
 * when it is read. Saving writes every registered value through toXML under a new root carrying
 * the same attribute.
 */
package ogc.gml.update.model;

import igg.aristoteles.registry.Registry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLElementTypeRegistry extends Registry<URI, XMLElementType> {
	
	private URI dns;
	
	public void loadFormXML(URL url) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	
		Document doc = builder.build(url);

		this.dns = URI.create(doc.getRootElement().getAttributeValue("dns"));
		
		// A malformed entry is printed and skipped, so the remaining entries still load.
		for(Object e : doc.getRootElement().getChildren()) {
			try {
				new XMLElementType(this, (Element)e);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public void saveToXML(URL url) throws JDOMException, IOException {
		Element root = new Element("ElementTypeRegistry");
		Document doc = new Document(root);
		
		root.setAttribute("dns", this.dns.toASCIIString());
		
		for(XMLElementType e : this.values()) {
			root.addContent(e.toXML());
		}
	
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		String path;
		// Going through toURI decodes escapes such as %20 in the path; getFile is used when the
		// URL is not a valid URI.
		try {
			path = url.toURI().getPath();
		} catch (URISyntaxException e) {
			path = url.getFile();
		}
		// The stream is closed even if output throws.
		try (FileOutputStream stream = new FileOutputStream(path)) {
			outputter.output(doc, stream);
		}
	}
}
