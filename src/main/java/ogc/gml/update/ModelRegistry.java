package ogc.gml.update;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import ogc.gml.Namespace;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class represents a model of a GML file
 */
public class ModelRegistry implements Serializable 
{	
	private static final long serialVersionUID = -8275589547784752246L;
	/**
	 * Keys are element names in insertion order, so validation and printing follow the order
	 * elements were registered.
	 */
	private LinkedHashMap<Object, ModelElement> tags;
	private Namespace defaultns = null;
	/**
	 * Set by any successful addElementTag, including the fixed elements loaded in the constructor,
	 * so a fresh registry already reports true until setExtended(false).
	 */
	private boolean extended = false;
	
	/**
	 * Document type
	 */
	public static final int DOCUMENT = 0;	
	
	/**
	 * Type of element: FEATURE
	 */
	public static final int FEATURE = 10;
	
	/**
	 * Type of element: GEOMETRY
	 */
	public static final int GEOMETRY = 20;
	
	/**
	 * Type of element: GRID
	 */
	public static final int GRID = 21;
	
	/**
	 * Type of element: SURFACE
	 */
	public static final int SURFACE = 22;
	
	/**
	 * Type of element: CURVE
	 */
	public static final int CURVE = 23;
	
	/**
	 * Type of element: MULTIPOINT
	 */
	public static final int MULTIPOINT = 24;

	/**
	 * Type of element: RING
	 */
	public static final int RING = 30;
	
	/**
	 * Type of element: GRID ENVELOPE
	 */
	public static final int GRIDENVELOPE = 31;
	
	/**
	 * Type of element: SURFACE PATCH
	 */
	public static final int SURFACEPATCH = 32;
	
	/**
	 * Type of element: CURVE SEGMENT
	 */
	public static final int CURVESEGMENT = 33;
	
	/**
	 * Type of element: FEATURE PROPERTY
	 */
	public static final int FEATUREPROPERTY = 50;
	
	/**
	 * Type of element: GEOMETRY PROPERTY
	 */
	public static final int GEOMETRYPROPERTY = 60;
	
	/**
	 * Type of element: GRID PROPERTY
	 */
	public static final int GRIDPROPERTY = 61;
	
	/**
	 * Type of element: SURFACE PROPERTY
	 */
	public static final int SURFACEPROPERTY = 62;
	
	/**
	 * Type of element: CURVE PROPERTY
	 */
	public static final int CURVEPROPERTY = 63;

	/**
	 * Type of element: MULTIPOINT PROPERTY
	 */
	public static final int MULTIPOINTPROPERTY = 64;
	
	/**
	 * Type of element: RING PROPERTY
	 */
	public static final int RINGPROPERTY = 70;
	
	/**
	 * Type of element: GRID ENVELOPE PROPERTY
	 */
	public static final int GRIDENVELOPEPROPERTY = 71;
	
	/**
	 * Type of element: SURFACE PATCH PROPERTY
	 */
	public static final int PATCHPROPERTY = 72;
	
	/**
	 * Type of element: CURVE SEGMENT PROPERTY
	 */
	public static final int SEGMENTPROPERTY = 73;
	
	/**
	 * Type of element: POINT PROPERTY
	 */
	public static final int POINTPROPERTY = 80;
	
	/**
	 * Type of element: POINT
	 */
	public static final int POINT = 90;
	
	/**
	 *  Type of element: LOCATION
	 */
	public static final int LOCATION = 98;
	
	/**
	 * Type of element: DATA ELEMENT
	 */
	public static final int DATA = 99;
			
	/**
	 * Returns an instance of {@link ModelRegistry}
	 * @param model A {@link Document} that represents the GML
	 */
	public ModelRegistry(Document model) 
	{
		this.tags = new LinkedHashMap<Object, ModelElement>();
		// Runs after the map exists because readModel registers into it and ends by validating
		// every element.
		readModel(model);
	}
	
	/**
	 * Validates the children of every model element in the registry
	 */
	public void validate() 
	{
		Iterator<Object> key = this.tags.keySet().iterator();
		while(key.hasNext()) 
		{
			Object keyObject = key.next();
			ModelElement me = tags.get(keyObject);
			// Each element is checked against the whole registry, so all top-level elements must
			// be registered before this runs.
			me.validateChildren(this);
		}
	}
	
	/**
	 * Returns true in case of successful adding of an element and false if the key exists 
	 * @param key
	 * @param element
	 * @return <code> true </code> if inserted
	 * <code> false </code> if not inserted
	 */
	public boolean addElementTag(Object key, ModelElement element) 
	{
		// An existing key keeps its element; a second element with the same name is ignored and
		// leaves extended unchanged.
		if(tags.containsKey(key))
			return false;
		else
		{
			this.tags.put(key, element);
			extended = true;
			return true;
		}
	}

	/**
	 * <p>Method changes the type of a registered, not fixed element</p>
	 * <p>Elements changed to a property or data type are removed from the tag registry</p>
	 * @param key
	 * @param type
	 * @return	<code> true </code>	if the selected element was found and changed
	 * <code> false </code> if the selected element was not found or is fixed
	 */
	public boolean changeElementType(String key, int type)
	{
		ModelElement element;
		// The lookup uses a String key, so elements registered under other key types are never
		// found here.
		if((element = this.tags.get(key)) == null)
			return false;
		else
		{
			// Fixed elements, such as everything read from a model document, never change type.
			if(element.isFixed())
				return false;
			
			element.setType(type);
			// Property and data elements live only as children of other elements, so they leave
			// the top-level map once retyped.
			if(isProperty(type) || isData(type))
			{
				this.tags.remove(key);
			}
			return true;
		}
	}
	/**
	 * <p>Method checks for data elements in the model</p>
	 * <p>Not fixed elements recognised as data are switched to the data type and removed from the tag list;
	 * elements reported as mistakes are added to the tag list again.</p>
	 */
	public void checkForData()
	{
		boolean switched = false;
		boolean terminate = true;
		LinkedList mistakes = new LinkedList();
		
		// Repeats full passes until one pass switches nothing, because removing one element may
		// let another be recognised as data on the next pass.
		do
		{
			terminate = true;			
			Iterator iter = tags.entrySet().iterator();
			
			while(iter.hasNext())
			{
				ModelElement selected = (ModelElement)((Map.Entry)iter.next()).getValue();
				// Each element may append entries to mistakes; those are reinserted only after the
				// last pass, keyed by element name, replacing any entry of the same name.
				switched = selected.checkForData(mistakes);
				if(switched)
				{
					if(!selected.isFixed())
					{
						selected.setType(ModelRegistry.DATA);
						
						// remove the element from the tag list
						iter.remove();
						terminate = false;
					}
				}	
			}
			
			// Both branches return, so the loop condition is reached only when a pass switched
			// something.
			if(terminate)
			{
				if(!mistakes.isEmpty())
				{
					iter = mistakes.iterator();
					while(iter.hasNext())
					{
						ModelElement selected = (ModelElement)iter.next();
						tags.put(selected.getElementName(), selected);
						System.out.println(selected.getElementName());
					}					
					mistakes.clear();
					return;
				}
				return;
			}
		}
		while(!terminate);
	}

	/**
	 * Returns the type of a tag
	 * @param key
	 * @return Type of tag
	 * <code> -1 </code> if the key is not contained in the registry
	 */
	public int getType(Object key) 
	{
		// Returns -1 for an unknown key, a value no type constant uses.
		ModelElement element = tags.get(key);
		if(element != null)
			return element.getType();
		else
			return -1;
	}

	/**
	 * Method delivers a list of {@link ModelElement} with similar {@link ModelElement#getType()}
	 * @param me
	 * @return An {@link Iterator} containing the similar model elements
	 */
	public Iterator<ModelElement> getSimilarModelElements(ModelElement me) 
	{
		LinkedList<ModelElement> ll = new LinkedList<ModelElement>();
		Iterator<ModelElement> iter = this.tags.values().iterator();
		// A null argument yields an empty iterator rather than failing.
		while(iter != null && iter.hasNext() && me != null) 
		{
			ModelElement current = iter.next();
			// Matching is by exact type code, so a property never matches its base type.
			if(current.getType() == me.getType()) 
			{
				ll.add(current);
			}
		}
		
		return ll.iterator();
	}

	/**
	 * Used for direct import of a model XML file
	 * @param doc A {@link Document} that represents a GML model 
	 */
	public void readModel(Document doc)
	{
		Iterator<?> root = doc.getRootElement().getChildren().iterator();
		// The root needs a defaultns attribute; without it the namespace URI is null and printing
		// later fails on getUri.
		this.defaultns = new Namespace("", doc.getRootElement().getAttributeValue("defaultns"));
		
		while(root.hasNext()) 
		{
			Element ele = (Element) root.next(); 
			// Every top-level child needs a numeric type attribute; a missing or non-numeric one
			// stops the whole load with an exception.
			ModelElement me = new ModelElement(ele.getName(), Integer.parseInt(ele.getAttributeValue("type")));
			// Elements from a model document are marked fixed so later type changes and data
			// detection leave them alone.
			me.setFixed(true);
			addElementTag(me.getElementName(), me);
			
			if(ele.getChildren() != null) 
			{
				Iterator<?> children = ele.getChildren().iterator();
				while(children.hasNext()) 
				{
					Element childEle = (Element)children.next();
					// A child whose type is none of property, data or location is skipped without
					// error.
					if(isProperty(Integer.parseInt(childEle.getAttributeValue("type"))))
						this.readProperty(childEle, me);
					if(isData(Integer.parseInt(childEle.getAttributeValue("type"))))
						this.readData(childEle, me);
					if(isLocation(Integer.parseInt(childEle.getAttributeValue("type"))))
						this.readLocation(childEle, me);
				}
			}
		}
		
		// Validation runs once all top-level elements exist, so children can refer to elements
		// defined later in the document.
		this.validate();
	}
	
	/**
	 * Method checks if the given element type is a property
	 * @param elementType
	 * @return	<code> true </code> if the param is a property
	 * <code> false </code> if the param isn't a property
	 */	
	public static boolean isProperty(int elementType) 
	{
		if(elementType == ModelRegistry.FEATUREPROPERTY ||
				elementType == ModelRegistry.GEOMETRYPROPERTY ||
				elementType == ModelRegistry.SURFACEPROPERTY ||
				elementType == ModelRegistry.CURVEPROPERTY ||
				elementType == ModelRegistry.GRIDPROPERTY ||
				elementType == ModelRegistry.GRIDENVELOPEPROPERTY ||
				elementType == ModelRegistry.PATCHPROPERTY ||
				elementType == ModelRegistry.SEGMENTPROPERTY ||
				elementType == ModelRegistry.RINGPROPERTY ||
				elementType == ModelRegistry.MULTIPOINTPROPERTY ||
				elementType == ModelRegistry.POINTPROPERTY)
			return true;
		else
			return false;
	}
	
	/**
	 * Method checks if the given element type is a feature or a feature property
	 * @param elementType
	 * @return	<code> true </code> if the param is a feature or a feature property
	 * <code> false </code> otherwise
	 */
	public static boolean isFeatureOrFeatureProperty(int elementType) 
	{
		if(elementType == FEATURE || elementType == FEATUREPROPERTY)
			return true;
		else
			return false;
	}
	
	/**
	 * Method checks if the given element type is a data element
	 * @param elementType
	 * @return	<code> true </code> if the param is a data element
	 * <code> false </code> if the param isn't a data element
	 */
	public static boolean isData(int elementType) 
	{
		if(elementType == DATA)
			return true;
		else
			return false;
	}
	
	/**
	 * Method checks if the given element type is a location
	 * @param elementType
	 * @return	<code> true </code> if the param is a location
	 * <code> false </code> if the param isn't a location
	 */
	public static boolean isLocation(int elementType) 
	{
		if(elementType == LOCATION)
			return true;
		else
			return false;
	}
	
	private void readData(Element child, ModelElement me) 
	{
		// Data children take the DATA type regardless of any type attribute they carry, and nest
		// to any depth.
		ModelElement mEle = new ModelElement(child.getName(), ModelRegistry.DATA);
		me.addChild(mEle);
		mEle.setFixed(true);
		
		if(child.getChildren() != null) 
		{
			Iterator<?> children = child.getChildren().iterator(); 
			while(children.hasNext()) 
			{
				Element ele = (Element) children.next(); 
				readData(ele, mEle);
			}
		}
	}
	
	private void readLocation(Element child, ModelElement me) 
	{
		ModelElement mEle = new ModelElement(child.getName(), ModelRegistry.LOCATION);
		me.addChild(mEle);
		mEle.setFixed(true);
		
		if(child.getChildren() != null) 
		{
			Iterator<?> children = child.getChildren().iterator();
			while(children.hasNext()) 
			{
				Element ele = (Element)children.next();
				// Children of a location are read as data, not as further locations.
				readData(ele, mEle);
			}
		}
	}
	
	private void readProperty(Element child, ModelElement me) 
	{
		ModelElement mEle = new ModelElement(child.getName(), Integer.parseInt(child.getAttributeValue("type")));
		me.addChild(mEle);
		mEle.setFixed(true);
		if(child.getChildren() != null) 
		{
			Iterator<?> children = child.getChildren().iterator();
			while(children.hasNext()) 
			{
				// Children of a property are recorded by name only as invalid children, not as
				// model elements.
				mEle.addInvalidChild(((Element)children.next()).getName());
			}
		}
	}

	/**
	 * Method delivers a single {@link ModelElement} identified by its name
	 * @param key The name of the {@link ModelElement} also known as the key
	 * @return The given model element
	 */
	public ModelElement getModelElement(Object key) 
	{
		return this.tags.get(key);
	}
		
	/**
	 * Method returns true if the model registry was extended
	 * @return <code> true </code> if the registry was extended
	 * <code>false</code> if the registry wasn't extended
	 */
	public boolean wasExtened() 
	{
		return this.extended;
	}
	
	/**
	 * <p>Set the registry status of extension </p>
	 * @param state
	 */
	public void setExtended(boolean state)
	{
		this.extended = state;
	}
	
	/**
	 * Method prints the xml structure of the model
	 * @param stream
	 * @throws IOException
	 */
	public void print(OutputStreamWriter stream) throws IOException
	{
		Document doc = new Document();
		Element root;
		doc.setRootElement(root = new Element("RegistryRoot"));
		// Requires a default namespace; a registry whose namespace was set to null fails here.
		root.setAttribute("defaultns", this.defaultns.getUri());
		Iterator<Object> iter = this.tags.keySet().iterator();
		while(iter.hasNext())
		{
			Object obj = this.tags.get(iter.next());
			if(obj instanceof ModelElement)
				((ModelElement)obj).toXML(doc);
		}
		
		// Both print overloads build the same document and differ only in the target stream type.
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		out.output(doc, stream);
	}
	
	/**
	 * Method prints the xml structure of the model
	 * @param stream
	 * @throws IOException
	 */
	public void print(OutputStream stream) throws IOException
	{
		Document doc = new Document();
		Element root;
		doc.setRootElement(root = new Element("RegistryRoot"));
		root.setAttribute("defaultns", this.defaultns.getUri());
		Iterator<Object> iter = this.tags.keySet().iterator();
		while(iter.hasNext())
		{
			Object obj = this.tags.get(iter.next());
			if(obj instanceof ModelElement)
				((ModelElement)obj).toXML(doc);
		}
		
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		out.output(doc, stream);
	}

	/**
	 * Sets the default name space for the model provided through the prefix and uri
	 * @param prefix Prefix of the default name space
	 * @param uri URI of the default name space
	 */
	public void setDefaultNS(String prefix, String uri)
	{
		this.defaultns = new Namespace(prefix, uri);
	}

	public void setDefaultNS(Namespace namespace)
	{
		this.defaultns = namespace;
	}
	
	/**
	 * Method returns the default name space of the gml
	 * @return Default name space
	 */
	public Namespace getDefaultNS() 
	{
		return this.defaultns;
	}
}
