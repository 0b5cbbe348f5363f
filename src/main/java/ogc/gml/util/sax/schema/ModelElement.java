/*
 * Represents one node of a schema graph: an element name, an integer type code from ModelRegistry,
 * and its children. Children are kept in two insertion-ordered maps, one keyed by name for
 * children without a uri and one keyed by uri and then name for namespaced children. ModelRegistry
 * builds these nodes and may first insert a child as a name with a null value; validateChildren
 * later replaces those placeholders with the registered elements of the same name. checkForData
 * and its helpers move types toward DATA, and the fixed flag makes setType ignore every type
 * change. The toXML methods and toString render the plain children map, and the toXML2 methods
 * render the namespace map.
 */
package ogc.gml.util.sax.schema;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * a internal reprsentation of an element used in the xml model
 * It contains an hash used to retrieve its childs a unique ID 
 * and a elementType
 *
 */
public class ModelElement implements Serializable
{

	private static final long		 serialVersionUID	= 1508521236302140333L;
	/**
	 * Children without a uri, keyed by element name; a null value is a placeholder added by
	 * addInvalidChild that validateChildren resolves.
	 */
	private LinkedHashMap<Object, ModelElement>  children;
	/**
	 * Namespaced children, mapped from uri to (element name to child); each inner map is created
	 * on first use by addChild or addInvalidChild.
	 */
	private LinkedHashMap<String, LinkedHashMap<String,ModelElement>> namespace;
	/**
	 * Type code from the ModelRegistry constants, for example 10 for FEATURE or 99 for DATA.
	 */
	private int		 elementType;
	private String		 elementName;
	private String uri;
	/**
	 * When true, setType ignores every call, so entries read from a model document keep their
	 * declared type.
	 */
	private boolean          fixed;

	/**
	 * Constructs the model element
	 * @param elementName name of the element
	 * @param elementType int containing information about the elements content
	 */

	public ModelElement(String elementName, int elementType)
	{
		// The name is stored in trimmed form; a null name throws NullPointerException here.
		this.elementName = elementName.trim();
		this.elementType = elementType;
		this.children = new LinkedHashMap<Object, ModelElement>();
		this.namespace = new LinkedHashMap<String, LinkedHashMap<String,ModelElement>>();
		this.fixed = false;
	}
	/**
	 * A non-null uri makes addChild on a parent file this node in the namespace map instead of the
	 * plain children map.
	 */
	public ModelElement(String uri, String elementName, int elementType)
	{
		this.elementName = elementName.trim();
		this.elementType = elementType;
		this.children = new LinkedHashMap<Object, ModelElement>();
		this.namespace = new LinkedHashMap<String, LinkedHashMap<String,ModelElement>>();
		this.uri = uri;
		this.fixed = false;
	}
	
	public int getType()
	{
		return this.elementType;
	}


	public String getElementName()
	{
		return this.elementName;
	}
	
	
	/**
	 * sets the elements type
	 * @param elementType int containing information about the elements content
	 */
	public void setType(int elementType)
	{
		// Fixed elements are left unchanged without any signal; the retyping loop in checkForData
		// relies on this.
		if (!this.fixed)
			this.elementType = elementType;
	}



	/**
	 * adds a child to this element
	 * @param child the child to add
	 */
	public void addChild(ModelElement child)
	{
		// A null child is reported on standard error and dropped, not stored.
		if(child == null){
			System.err.println("null Child detected! [" + elementName + "]");
			return;
		 }
		
		// children with a uri are stored per namespace
		if(child.getUri() == null)
					this.children.put(child.getElementName(), child);
		else{
			// Reuses or creates the inner map for the child's uri; a second child with the same
			// uri and name replaces the first.
			LinkedHashMap<String, ModelElement> children = this.namespace.get(child.uri);
			
			if(children == null){
				children = new LinkedHashMap<String,ModelElement>();
				this.namespace.put(child.uri, children);
			}
			
			children.put(child.getElementName(), child);
		}
	}



	/**
	 * Looks only in the plain map, so namespaced children are not found; returns null both for
	 * unknown names and for unresolved placeholders.
	 */
	public ModelElement getChild(String childName)
	{
		return (ModelElement) this.children.get(childName);
	}

	public ModelElement getChild(String uri, String childName){
		LinkedHashMap<String, ModelElement> children = this.namespace.get(uri);
		
		if(children == null) 
				return null;
		else
				return (ModelElement) children.get(childName);
	}


	/**
	 * Returns an iterator containing the names
	 * of all children of this modelElement that have children themselves
	 */
	public Iterator<String> getNodeChildName()
	{
		// Only the plain map is scanned, and a child counts when its own plain map is non-empty,
		// so children with only namespaced children are left out.
		Iterator<Map.Entry<Object, ModelElement>> iter = this.children.entrySet().iterator();
		ModelElement selected;
		LinkedList<String> l = new LinkedList<String>();

		while (iter.hasNext())
		{
			selected = (ModelElement) ((Map.Entry) iter.next()).getValue();

			if (selected.children.size() > 0)
				l.add(selected.getElementName());
		}

		return l.iterator();
	}
	
	public boolean hasChildren(){
		// Counts both maps, so an element with only namespaced children reports true.
		return !this.children.isEmpty() || (namespace != null && !namespace.isEmpty());
	}



	/**
	 * Returns an iterator containing the names
	 * of all childs of this modelElement that are data and have children themselves
	 */
	public Iterator getDataNodeChildName()
	{
		Iterator iter = this.children.entrySet().iterator();
		ModelElement selected;
		LinkedList l = new LinkedList();

		while (iter.hasNext())
		{
			selected = (ModelElement) ((Map.Entry) iter.next()).getValue();

			// Keeps children that have plain children of their own and whose type is DATA, in
			// insertion order.
			if (selected.children.size() > 0 && selected.isData())
				l.add(selected.getElementName());
		}

		return l.iterator();
	}
	

	
	public Iterator getDataLeafChildNames()
	{
		Iterator iter = this.children.entrySet().iterator();
		ModelElement selected;
		LinkedList l = new LinkedList();

		while (iter.hasNext())
		{
			selected = (ModelElement) ((Map.Entry) iter.next()).getValue();

			// The type is not checked: every plain child with no plain children of its own is
			// listed, whatever its type.
			if (selected.children == null || selected.children.isEmpty())
				l.add(selected.getElementName());
		}

		return l.iterator();
	}


	/**
	 * Adds a placeholder child that is resolved later by validateChildren
	 */
	public void addInvalidChild(String childName)
	{
		// Until validateChildren runs, getChild returns null for this name while isChild returns
		// true.
		this.children.put(childName, null);
	}
	public void addInvalidChild(String uri, String childName){
		LinkedHashMap<String, ModelElement> children = this.namespace.get(uri);
		
		if(children == null){
				children = new LinkedHashMap<String, ModelElement>();
				this.namespace.put(uri, children);
		}
		
		 children.put(childName, null);
	}



	public boolean isChild(String elementName)
	{
		return this.children.containsKey(elementName);
	}
	
	public boolean isChild(String uri, String elementName){
		LinkedHashMap<String, ModelElement> children = this.namespace.get(uri);
		
		if(children == null) return false;
		
		return children.containsKey(elementName);
	}


	public void toXML(Document doc)
	{
		Element element = new Element(this.elementName);
		doc.getRootElement().addContent(element);
		Iterator<Object> key;
		ModelElement child = null;
		// Every direct child is written with its type attribute whatever its type; below that
		// level toXML(Element) expands only DATA children.
		element.setAttribute("type", String.valueOf(this.elementType));
		key = this.children.keySet().iterator();

		while (key.hasNext())
		{
			child = (ModelElement) this.children.get(key.next());
				child.toXML(element);
		}
		
	}

	public void toXML(Element parentElement)
	{
		Element element = new Element(this.elementName);
		parentElement.addContent(element);
		Iterator<Object> key;
		Object keyObject;
		ModelElement selected;
		element.setAttribute("type", String.valueOf(this.elementType));

		// Leaf elements end here with only the type attribute.
		if (children.isEmpty()) return;

		key = this.children.keySet().iterator();

		while (key.hasNext())
		{	
			selected = this.children.get((keyObject = key.next()));
			if(selected == null) System.out.println(keyObject);
			// Non-data children become bare elements named by their key, and only DATA children
			// are expanded, so registry elements shared between parents are not rendered again
			// inside each parent.
			if (!selected.isData())
			{
				element.addContent(new Element((String) keyObject));
			}
			
			else
			{
				selected.toXML(element);
			}
		}
	}
	
	public void toXML2(Document doc){
		
		Element element = new Element(this.elementName);
		doc.getRootElement().addContent(element);
		element.setAttribute("type", String.valueOf(this.elementType));
		// String.valueOf turns a missing uri into the text null.
		element.setAttribute("uri",String.valueOf(this.uri));
		
		// Each uri becomes an ns element holding that uri's children; the plain children map is
		// not written here.
		for(Map.Entry<String,LinkedHashMap<String,ModelElement>> entry : namespace.entrySet()){
			Element nse = new Element("ns");
			nse.setAttribute("uri", (String)entry.getKey());
			
			 for(Map.Entry<String,ModelElement> kids : entry.getValue().entrySet()){ 
				 kids.getValue().toXML2(nse);
			 }
			element.addContent(nse);
		}
		
	}



	public void toXML2(Element object){
	
		Element element = new Element(this.elementName);
		object.addContent(element);
		element.setAttribute("type", String.valueOf(this.elementType));
		element.setAttribute("uri",String.valueOf(this.uri));
		
		for(Map.Entry<String,LinkedHashMap<String,ModelElement>> entry : namespace.entrySet()){
				Element nse = new Element("ns");
				nse.setAttribute("uri", (String)entry.getKey());
	
		  for(Map.Entry<String,ModelElement> kids : entry.getValue().entrySet()){
				// As in toXML(Element), only DATA children are expanded and others become empty
				// elements named by their key.
				if (!kids.getValue().isData())
				{
					nse.addContent(new Element(kids.getKey()));
				}
		
				else
				{
					kids.getValue().toXML2(nse);
				}
		  }
		  
		 element.addContent(nse);
		}
	}



	@Override
	public String toString()
	{
		Element element = new Element(this.elementName);
		Iterator<Object> key;
		Object keyObject;
		ModelElement selected;

		element.setAttribute("type", String.valueOf(this.elementType));

		// Childless elements print as the name followed by [empty] instead of XML.
		if (children.isEmpty()) return this.elementName + " [empty] ";

		key = this.children.keySet().iterator();

		while (key.hasNext())
		{	
			selected = this.children.get((keyObject = key.next()));

			// Same layout as toXML(Element), but the element is built detached and pretty-printed
			// into a string.
			if (!selected.isData())
			{
				element.addContent(new Element((String) keyObject));
			}
			
			else
			{
				selected.toXML(element);
			}
			
		}
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		StringWriter s = new StringWriter();

		try{
			out.output(element, s);
		}
		catch (IOException e){
			e.printStackTrace();
		}

		return s.toString();
	}


	public void validateChildren(ModelRegistry registry)
	{
		// Replacing the value of an existing key does not change the LinkedHashMap's structure, so
		// this iterator stays valid while placeholders are filled.
		Iterator key = this.children.keySet().iterator();

		while (key.hasNext())
		{
			Object keyObject = key.next();

			if (this.children.get(keyObject) == null)
			{
				this.children.put(keyObject, registry.getModelElement(keyObject));
			}

			// Recursion depends on this element's type, not the child's: property, location and
			// data elements resolve their own placeholders but do not descend, so a feature
			// resolves its property children and each of those resolves its targets.
			if (!ModelRegistry.isProperty(this.elementType) && !(ModelRegistry.isLocation(this.elementType))
			                && !(ModelRegistry.isData(this.elementType)))
			{
				this.children.get(keyObject).validateChildren(registry);
			}
		}
	}



	public boolean isProperty()
	{
		return (ModelRegistry.isProperty(this.elementType));
	}
	public boolean isData()
	{
		return (ModelRegistry.isData(this.elementType));
	}


	/**
	 * returns true if all children are data nodes
	 */

	public boolean checkForData(LinkedList<ModelElement> rejectedDataChanges)
	{
		// With no plain children the flag stays true, so a childless element reports that all its
		// children are data.
		Iterator<Map.Entry<Object, ModelElement>> children = this.children.entrySet().iterator();
		ModelElement child;
		LinkedList<ModelElement> wrongChanged;
		Iterator<ModelElement> reChange;
		ModelElement obj;
		int reSetType;
		boolean data = true;

		while (children.hasNext())
		{
			child = (ModelElement) (children.next()).getValue();

			// A child that is DATA, or whose plain children are all DATA, is switched to DATA
			// unless fixed.
			if (child.checkPropertySwitch())
			{
				if (!child.isFixed())
					child.setType(ModelRegistry.DATA);
			}

			else
			{
				// Otherwise the child has mixed children, so its DATA children are moved back to a
				// structural type derived from the child's code.
				if (!(wrongChanged = child.containedData()).isEmpty())
				{
					// Drops the unit digit and subtracts 40: a child coded 62 gives 60 - 40 = 20
					// (GEOMETRY), one coded 50 gives 10 (FEATURE).
					reSetType = child.getType() / 10 * 10 - 40;

					for (reChange = wrongChanged.iterator(); reChange.hasNext(); )
					{
						obj = reChange.next();
						obj.setType(reSetType);

						// Only non-fixed elements are collected, each once, so
						// ModelRegistry.checkForData can register them under their names again.
						if (!rejectedDataChanges.contains(obj) && !obj.isFixed())
						{
							rejectedDataChanges.add(obj);
						}
					}
				}
			}
			// Checked after any switch above, so a child just turned into DATA counts as data.
			if (!child.isData())
				data = false;
		}
		return data;
	}


	private boolean checkPropertySwitch()
	{
		Iterator<Map.Entry<Object, ModelElement>> children = this.children.entrySet().iterator();
		ModelElement child;
		boolean data = true;

		// Returns true for DATA elements, false for childless non-data ones, and otherwise true
		// only when every plain child is DATA; only one level is inspected.
		if (isData()){return true;}
		if (this.children.isEmpty()){return false;}

		while (children.hasNext())
		{
			child = (ModelElement) (children.next()).getValue();

			if (!child.isData())
				data = false;
		}
		return data;
	}


	private LinkedList<ModelElement> containedData()
	{
		Iterator children = this.children.entrySet().iterator();
		ModelElement child;
		LinkedList dl = new LinkedList();

		while (children.hasNext())
		{
			child = (ModelElement) (((Map.Entry) children.next())).getValue();

			// Collects the plain children whose type is DATA, in insertion order.
			if (child.isData())
			{
				dl.add(child);
			}
		}
		return dl;
	}

	public boolean isLocation()
	{
		return ModelRegistry.isLocation(this.elementType);
	}


	public boolean isFeatureOrFeatureProperty()
	{
		return ModelRegistry.isFeatureOrFeatureProperty(this.elementType);
	}





	public boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(boolean fixed)
	{
		// Not guarded itself, so an element can be unfixed and then retyped.
		this.fixed = fixed;
	}
	
	
	//namespace support
	
	protected String getUri(){
		// Read by addChild on the parent to choose the map; null selects the plain children map.
		return this.uri;
	}
}
