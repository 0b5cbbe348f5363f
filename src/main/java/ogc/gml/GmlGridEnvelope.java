/*
 * A GML geometry element that adds no state of its own; each constructor only passes its arguments
 * on to GmlAbstractGeometry.
 */
package ogc.gml;

import java.net.URISyntaxException;

import org.xml.sax.Attributes;

public class GmlGridEnvelope 
extends GmlAbstractGeometry{

	
	private static final long serialVersionUID = 5871695839608342210L;

	
	public GmlGridEnvelope(Namespace namespace, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(namespace, localName, attributes, doc);
	}

	public GmlGridEnvelope(Namespace namespace, String localName, Document doc)
			throws URISyntaxException {
		super(namespace, localName, doc);
	}

	public GmlGridEnvelope(Namespace namespace, String localName)
			throws URISyntaxException {
		super(namespace, localName);
	}

	public GmlGridEnvelope() {
		super();
	}

	/**
	 * Left empty, so when a GmlGeometry walks its properties and calls reversePointOrder on each
	 * child geometry, an envelope stays exactly as it was.
	 */
	@Override
	public void reversePointOrder() {

	}

	public GmlGridEnvelope(String prefix, String uri, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(prefix, uri, localName, attributes, doc);
	}

	public GmlGridEnvelope(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
	}

	public GmlGridEnvelope(String uri, String localName, Attributes attributes,
			Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
	}

	public GmlGridEnvelope(String localName) {
		super(localName);
	}

	

}
