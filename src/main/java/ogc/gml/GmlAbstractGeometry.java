/*
 * Abstract geometry layer over Gml. Its string-based constructors that take attributes also set up
 * the shared static Location.unifier from the element's srsName, but only while the unifier is
 * still null. The first geometry parsed with a usable srsName therefore fixes the reference system
 * for all later ones. Errors while building the unifier are printed and leave it null.
 */
package ogc.gml;

import igg.ogc.gml.ReferenceSystemUnifier;

import java.net.URISyntaxException;

import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.xml.sax.Attributes;

public abstract class GmlAbstractGeometry extends Gml {
	private static final long serialVersionUID = 5818846629057404583L;

	public GmlAbstractGeometry(Namespace namespace, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(namespace, localName, attributes, doc);
	}

	public GmlAbstractGeometry(Namespace namespace, String localName,
			Document doc) throws URISyntaxException {
		super(namespace, localName, doc);
	}

	public GmlAbstractGeometry(Namespace namespace, String localName)
			throws URISyntaxException {
		super(namespace, localName);
	}

	public GmlAbstractGeometry() {
		super();
	}

	public GmlAbstractGeometry(String prefix, String uri, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(prefix, uri, localName, attributes, doc);
		
		// Only the srsName attribute in the empty namespace is read.
		if(attributes != null && Location.unifier == null && attributes.getValue("", "srsName") != null)
			try {
				Location.unifier = new ReferenceSystemUnifier(attributes.getValue("", "srsName"));
			} catch (NoSuchAuthorityCodeException e) {
				e.printStackTrace();
			} catch (FactoryException e) {
				e.printStackTrace();
			}
	}

	public GmlAbstractGeometry(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
	}

	public GmlAbstractGeometry(String uri, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
		
		if(attributes != null && Location.unifier == null) {
			
			// This variant also requires the trimmed srsName to be longer than 8 characters before
			// it tries to build the unifier.
			if(attributes.getValue("", "srsName") != null && attributes.getValue("", "srsName").trim().length() > 8)
				try {
					Location.unifier = new ReferenceSystemUnifier(attributes.getValue("", "srsName"));
				} catch (NoSuchAuthorityCodeException e) {
					e.printStackTrace();
				} catch (FactoryException e) {
					e.printStackTrace();
				}
			}
	}

	public GmlAbstractGeometry(String localName) {
		super(localName);
	}
	
	/**
	 * Subclasses reverse the order of their own coordinate points.
	 */
	public abstract void reversePointOrder();

}
