/*
 * Reads XML files with one shared JDOM builder and reports which schema they declare.
 * getInputSchema returns the value of an inputSchema attribute on the root element, and
 * getGmlSchema returns the base name of the schema in a schemaLocation attribute, taken from the
 * root for plain XML or from a descendant for .xsl/.xslt stylesheets. Both return "unknown" when
 * parsing fails or no matching attribute is found. Each call overwrites the doc and file fields,
 * so they only hold the last file read.
 */
package calsazo.xslt.gui;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Schemadetection {
	/**
	 * Built once per instance and reused by both public methods; external entities and external
	 * DTDs are not loaded.
	 */
	SAXBuilder builder = createBuilder();
	Document doc;
	File file;
///public methods	
	public String getInputSchema(String filename) {
		file = new File(filename);
		String output = "unknown";
		try {
			// If parsing fails, "unknown" is returned.
			doc = builder.build(file);
		} catch (JDOMException e) {
			e.printStackTrace();
			return output;
		} catch (IOException e) {
			e.printStackTrace();
			return output;
		} 
		Element root = doc.getRootElement();
		List<?> attrList = root.getAttributes();
		for (Object attr : attrList) {
			Attribute attribute = (Attribute) attr;
			// Matching is by local name only, so with several attributes of that name in different
			// namespaces the last one in attribute order wins.
			if (attribute.getName().equals("inputSchema")) {
				output = attribute.getValue();
			}
		}
		return output;
	}

	public String getGmlSchema(String filename) {	
		file = new File(filename);
		String output = "unknown";
		try {
			doc = builder.build(file);
		} catch (JDOMException e) {
			e.printStackTrace();
			return output;
		} catch (IOException e) {
			e.printStackTrace();
			return output;
		} 
		Element root = doc.getRootElement();
		// The extension check is case-insensitive, so "A.XSL" also searches descendants instead of
		// the root.
		if(filename.toLowerCase().endsWith(".xslt") || filename.toLowerCase().endsWith(".xsl")) {
			root = getSchemaRoot(root);		
		} 
		// "noSchema" is the name of the placeholder element getSchemaRoot returns when no
		// descendant carries schemaLocation.
		if (root.getName().equals("noSchema")) {
			return output;
		}
		List<?> attrList = root.getAttributes();
		for (Object attr : attrList) {
			Attribute attribute = (Attribute) attr;
			if (attribute.getName().equals("schemaLocation")) {
				output = extractSchema(attribute.getValue());
			}
		}
		return output;
	}
///private methods
	private static SAXBuilder createBuilder() {
		SAXBuilder b = new SAXBuilder();
		b.setFeature("http://xml.org/sax/features/external-general-entities", false);
		b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return b;
	}

	private String extractSchema(String input) {
		String output = input;
		// Example: "ns dir/base.xsd" loses ".xsd" to give "ns dir/base", then the part after the
		// last space gives "dir/base", then the part after the last slash gives "base".
		if(input.endsWith(".xsd")) {
			output = input.substring(0,input.length()-4);
		}
		output = output.substring(output.lastIndexOf(" ")+1, output.length());
		output = output.substring(output.lastIndexOf("/")+1, output.length());
		return output;  //"http://www.citygml.org/citygml/1/0/0/cityGMLBase.xsd" --> "cityGMLBase"
	}
	
	private Element getSchemaRoot(Element root) {
		// Placeholder returned when nothing matches; getGmlSchema recognises it by its name.
		Element output = new Element("noSchema");
		// getDescendants walks the whole tree in document order, and each later match overwrites
		// output, so the last element with a schemaLocation attribute is chosen.
		Iterator<?> iter = root.getDescendants();
		while( iter.hasNext() ) {
			Object obj = iter.next();
			if( obj instanceof Element ) {
				Element child = (Element) obj;
				if(child.getAttributes().size()>0) {	
					List<?> attrList = child.getAttributes();
					for (Object attr : attrList) {
						Attribute attribute = (Attribute) attr;
						if (attribute.getName().equals("schemaLocation")) output = child;
					}
				}
			}
		}
		return output;
	}
}
