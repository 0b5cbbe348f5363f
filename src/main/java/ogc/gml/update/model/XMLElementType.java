package ogc.gml.update.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.TreeMap;

import org.jdom.Element;

public class XMLElementType implements Comparable<XMLElementType> 
{
	private URI key;
	
	/**
	 * The full qualified URI of namespace an element 
	 */
	private URI namespace;
	
	/**
	 * name of the element (e.g. name of a tag of a xml element)
	 */
	private String name;
	
	/**
	 * a int value referring to the type constants of GMLTypeCheck
	 */
	private int gmlType;

	/**
	 * Sorted by key URI, so XML output lists children in URI order, not document order.
	 */
	private TreeMap<URI, XMLElementType> children;
	private XMLElementTypeRegistry registry;

	private String contentType;
	
	private boolean fixed;
	
	/*
	 * Common initialisation for all constructors
	 */
	private XMLElementType(XMLElementTypeRegistry registry)
	{
		this.registry = registry;
		this.children = new TreeMap<URI, XMLElementType>();
		fixed = false;
	}
	
	/**
	 * Creates a new XML Element Type
	 * @param registry
	 * @param namespace
	 * @param name
	 * @param gmlType
	 */
	public XMLElementType(XMLElementTypeRegistry registry, URI namespace, String name, int gmlType)
	{
		this(registry);
		this.namespace = namespace;
		this.name = name;
		this.gmlType = gmlType;
		
		if(namespace != null)
			this.key = URI.create(this.namespace.toASCIIString()+"#"+name);
		else
			this.key = URI.create(name);

		// Register a global, non local element of the model 
		if(!(GMLTypeCheck.isData(gmlType) || GMLTypeCheck.isProperty(gmlType)))
			this.registry.bind(this.key, this);
	}	
	
	public XMLElementType(XMLElementTypeRegistry registry, Element elementType) throws NumberFormatException, URISyntaxException {
		this(registry, 
				elementType.getAttributeValue("namespace") == null ? null : new URI(elementType.getAttributeValue("namespace")), 
				elementType.getAttributeValue("name"), 
				Integer.parseInt(elementType.getAttributeValue("gmlType")));
		
		this.contentType = elementType.getAttributeValue("contentType");
		
		for(Object e : elementType.getChildren()) {
			XMLElementType child;
			
			// A child with an href reuses an already registered type, so the referenced type must
			// appear earlier in the file or lookup finds nothing.
			if(((Element)e).getAttributeValue("href") == null) {
				child = new XMLElementType(this.registry, (Element)e);
			}else {
				child = this.registry.lookup(URI.create(((Element)e).getAttributeValue("href")));
			}
			this.children.put(child.getKey(), child);
		}

		// Set last, so a type only counts as fixed once all its children have been read.
		this.fixed = true;
	}
	
	public URI getKey() {
		return this.key;
	}
	
	/**
	 * An overload taking XMLElementType, not Object, so collections using equals(Object) still
	 * compare by identity.
	 */
	public boolean equals(XMLElementType o) {
		if(this.compareTo(o) == 0)
			return true;
		else
			return false;
	}
	
	@Override
	public int compareTo(XMLElementType o) {
		// Orders by namespace first, then name; a type without namespace sorts before any with
		// one.
		if(namespace != null && o.namespace != null) {
			int v = this.namespace.compareTo(o.namespace);
			if(v != 0)
				return v;
		}
		if(namespace != null && o.namespace == null) {
			return 1;
		}else if(namespace == null && o.namespace != null) {
			return -1;
		}
		
		return this.name.compareTo(o.name);
	}
	
	@Override
	public String toString() {
		return this.key.toASCIIString();
	}
	
	/**
	 * Returns a xml representation of this type
	 * @return Xml element
	 */
	public Element toXML() {
		Element root = new Element("ElementType");
		
		root.setAttribute("name", name);
		if(namespace != null)
			root.setAttribute("namespace", namespace.toASCIIString());
		root.setAttribute("gmlType", String.valueOf(gmlType));
		
		// Only data and property children are written; others are reached through the registry and
		// written as top-level entries.
		for(XMLElementType child : this.children.values()) {
			if(GMLTypeCheck.isData(child.gmlType)) {
				root.addContent(child.getDataXML());
			}else if(GMLTypeCheck.isProperty(child.gmlType)){
				root.addContent(child.getPropertyXML());
			}
		}
			
		return root;
	}

	/**
	 * xml representation of a data element including its nested data elements
	 * @return
	 */
	private Element getDataXML() {
		Element root = new Element("ElementType");
		
		root.setAttribute("name", name);
		if(namespace != null)
			root.setAttribute("namespace", namespace.toASCIIString());
		root.setAttribute("gmlType", String.valueOf(gmlType));
		root.setAttribute("contentType", this.contentType);
				
		for(XMLElementType child : this.children.values()) {
			root.addContent(child.getDataXML());
		}
		
		return root;
	}
	
	/**
	 * xml representation of a property with references to its children
	 * @return
	 */
	private Element getPropertyXML() {
		Element root = new Element("ElementType");
		
		root.setAttribute("name", name);
		if(namespace != null)
			root.setAttribute("namespace", namespace.toASCIIString());
		root.setAttribute("gmlType", String.valueOf(gmlType));
				
		for(XMLElementType child : this.children.values()) {
			root.addContent(child.getReferingXML());
		}
		
		return root;
	}
	
	/**
	 * xml reference (href) to this type
	 * @return
	 */
	private Element getReferingXML() {
		Element root = new Element("ElementType");

		// The href uses the same namespace#name form as the key, which the loader resolves with
		// lookup.
		root.setAttribute("href", this.key.toASCIIString());
		
		return root;
	}
	
	public int getGmlType() {
		return gmlType;
	}

	public void setGmlType(int gmlType) {
		this.gmlType = gmlType;
	}

	public String getContentType()
	{
		return this.contentType;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public boolean isFixed() {
		return fixed;
	}

}
