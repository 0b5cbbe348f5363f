package ogc.gml.util.sax;

import ogc.gml.NamespaceArrayList;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the namespaces a document declares. It installs itself as the reader's content
 * handler, so the caller only has to parse.
 */
public class NamespaceDocumentHandler extends DefaultHandler
{
	/**
	 * the namespaces declared, in document order
	 */
	public NamespaceArrayList nal = new NamespaceArrayList();

	public NamespaceDocumentHandler(XMLReader reader)
	{
		// This replaces the reader's content handler; only prefix mappings are kept and all other
		// events are dropped.
		reader.setContentHandler(this);
	}

	public void startPrefixMapping(String prefix, String uri)
	{
		// The reader reports declarations only when its namespaces feature is on.
		this.nal.createNamespace(prefix, uri);
	}
}
