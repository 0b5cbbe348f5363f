/*
 * Picks a model file for a GML data file by namespace. The constructor reads every .xml file
 * directly inside a root directory and maps the defaultns attribute of each RegistryRoot document
 * to that file. getFittingModel parses a data file with SAX, looks up its default namespace in
 * that map, and falls back to the model kept for the GML namespace.
 */
package ogc.gml.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import ogc.gml.Namespace;
import ogc.gml.util.sax.NamespaceDocumentHandler;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XML4JDOMAdapter;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GmlModelCheck {

	/**
	 * When two files declare the same namespace, the file listed later wins, and listFiles gives
	 * no fixed order.
	 */
	private HashMap<String, File> modelMap;

	public GmlModelCheck(File rootDirectory) {
		modelMap = new HashMap<String, File>();
		File[] files = rootDirectory.getAbsoluteFile().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getAbsolutePath().toLowerCase().endsWith(".xml")) {
				String ns = getDefaultModelNamespace(files[i]);
				if (ns != null && ns.length() > 0)
					modelMap.put(ns, files[i]);
			}
		}
	}

	/**
	 * Returns null when the root is not RegistryRoot or has no defaultns, and also when reading
	 * fails; failures are printed, not thrown.
	 */
	public String getDefaultModelNamespace(File model) {
		String ns = null;
		try {
			// read DOM
			XML4JDOMAdapter reader = new XML4JDOMAdapter();
			Document modelDoc;
			modelDoc = reader.getDocument(model.toURI().toURL()
					.openStream(), false);

			// transform DOM to JDOM document and process data
			DOMBuilder db = new DOMBuilder();
			org.jdom.Document doc = db.build(modelDoc);
			Element root = doc.getRootElement();

			if (root.getName().equals("RegistryRoot")) {
				ns = root.getAttributeValue("defaultns");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return ns;
	}

	public String getDefaultNamespace(File datafile) throws Exception{
		String uri = "http://www.opengis.net/gml";
		XMLReader xml = XMLReaderFactory.createXMLReader();
		disableFeature(xml, "http://xml.org/sax/features/external-general-entities");
		disableFeature(xml, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(xml, "http://apache.org/xml/features/nonvalidating/load-external-dtd");

		NamespaceDocumentHandler ndr = new NamespaceDocumentHandler(xml);
		
		xml.parse(new InputSource(datafile.toURI().toURL().openStream()));

		// The handler fills nal during parse; the empty prefix is the default namespace, so a file
		// without one keeps the GML URI.
		Namespace ns = ndr.nal.getNamespace("");
		if (ns != null)
			uri = ns.getUri();
		return uri;
	}

	private static void disableFeature(XMLReader xml, String feature) {
		try {
			xml.setFeature(feature, false);
		} catch (SAXException e) {
			// feature not available for this reader
		}
	}

	public File getFittingModel(File datafile) throws Exception {
		File fit = modelMap.get(getDefaultNamespace(datafile));
		// Can still return null when the GML namespace has no model either.
		if (fit == null)
			fit = modelMap.get("http://www.opengis.net/gml");
		return fit;

	}
}
