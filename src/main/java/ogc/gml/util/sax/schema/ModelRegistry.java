/*
 * Holds the schema graph as a map from tag name to ModelElement and builds it from a JDOM
 * document. readModel turns each child of the root into a fixed top-level element and files its
 * typed children as property, data or location nodes. validate then replaces the property
 * placeholders with the top-level elements of the same name, so those elements are shared between
 * parents. checkForData folds elements into DATA and drops them from the map until a pass changes
 * nothing. The static predicates classify the integer type codes, and print writes the map out as
 * XML.
 */
package ogc.gml.util.sax.schema;

import java.io.IOException;
import java.io.OutputStream;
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
 * Contains the graphmodel.
 * It can be initialised by an xml file
 *  
 */
public class ModelRegistry	 implements Serializable {

	private static final long	      serialVersionUID	= -8275589547784752246L;
	/**
	 * Top-level elements by name; elements switched to DATA, and property or data elements retyped
	 * by changeElementType, are removed from it.
	 */
	private LinkedHashMap<String, ModelElement>	      tags;
	/**
	 * Set by every successful addElementTag, including those made while the constructor reads the
	 * model, so a freshly built non-empty registry already reports true; detecting later additions
	 * needs setExtended(false) first.
	 */
	private boolean                   extended;

	/**
	 * The tens digit groups related kinds, and most property codes are their base code plus 40
	 * (SURFACE 22, SURFACEPROPERTY 62), which ModelElement.checkForData uses to map back; POINT 90
	 * and POINTPROPERTY 80 do not follow this.
	 */
	public final static int           DOCUMENT	        = 0;
	public final static int           FEATURE           = 10;
	public final static int           GEOMETRY          = 20;
	public final static int           GRID              = 21;
	public final static int           SURFACE           = 22;
	public final static int           CURVE             = 23;
	public final static int           MULTIPOINT        = 24;
	public final static int           RING              = 30;
	public final static int           GRIDENVELOPE       = 31;
	public final static int           SURFACEPATCH       = 32;
	public final static int           CURVESEGMENT       = 33;
	public final static int           FEATUREPROPERTY   = 50;
	public final static int           GEOMETRYPROPERTY  = 60;
	public final static int           GRIDPROPERTY       = 61;
	public final static int           SURFACEPROPERTY   = 62;
	public final static int           CURVEPROPERTY     = 63;
	public final static int           MULTIPOINTPROPERTY = 64;
	public final static int           RINGPROPERTY		= 70;
	public final static int           GRIDENVELOPEPROPERTY = 71;
	public final static int           PATCHPROPERTY       = 72;
	public final static int           SEGMENTPROPERTY     = 73;
	public final static int           POINTPROPERTY       = 80;
	public final static int           POINT               = 90;
	public final static int           LOCATION          = 98;
	public final static int           DATA              = 99;
	
	
	
	/**
	 * Read from the root's defaultns attribute by readModel and written back by print.
	 */
	private Namespace defaultns = null;


	/**
	 * Constructs a ModelRegistry from an xml document
	 * @param model document containing the model
	 */

	public ModelRegistry(Document model)
	{
		this.extended = false;
		this.tags = new LinkedHashMap<String, ModelElement>();
		// Reading also validates, so placeholders are resolved once the constructor returns.
		this.readModel(model);
	}



	/**
	 * Resolves the children of all registered elements.
	 */
	public void validate()
	{	
		Iterator<String> key = this.tags.keySet().iterator();
		Object keyObject;

		while (key.hasNext())
		{
			keyObject = key.next();

			ModelElement me = (ModelElement) this.tags.get(keyObject);
			// Each element resolves its placeholder children against this registry; a name with no
			// registered element resolves to null.
			me.validateChildren(this);
		}
		
	}


	/**
	 * Sets the tag key to element in the models tags.
	 * If a key is set multiple time, the first entry stays
	 * @param key The key of the element
	 * @param element The ModelElement
	 * @return false if the key was already set
	 */

	public boolean addElementTag(Object key, ModelElement element)
	{
		// The first registration of a name wins and a repeat returns false; the key must be a
		// String because of the cast below.
		if (this.tags.containsKey(key))
			return false;
		this.tags.put((String)key, element);
		this.extended = true;
		return true;
	}


	/**
	 * Changes the type of a contained ModelElement.
	 * Property and data elements are removed from the tags.
	 * Returns false if the element is unknown or fixed
	 */

	public boolean changeElementType(String key, int type)
	{
		ModelElement element;

		if ((element = (ModelElement) this.tags.get(key)) == null)
			return false;

		if (element.isFixed())
			return false;
		else
		{
			element.setType(type);

			// Property and data elements stop being top-level tags, but parents that already hold
			// the element keep it.
			if (isProperty(type) || isData(type))
			{
				this.tags.remove(key);

			}
		}

		return true;
	}




	/**
	 * for every ModelElement, modifies the content to data if to many datanodes found
	 */
	public void checkForData()
	{
		ModelElement selected;
		Iterator iter;
		boolean switched = false;
		boolean terminate = true;
		LinkedList mistakes = new LinkedList();

		// Each pass that switches an element also removes it, so the map shrinks on every repeated
		// pass and the loop ends once a full pass switches nothing.
		while (true)
		{
			terminate = true;
			for (iter = this.tags.entrySet().iterator(); iter.hasNext(); )
			{
				selected = (ModelElement) ((Map.Entry) iter.next()).getValue();

				switched = selected.checkForData(mistakes);

				// An element whose plain children are all DATA, or that has none, becomes DATA
				// unless fixed.
				if (switched && !selected.isFixed())
				{
					selected.setType(ModelRegistry.DATA);
					iter.remove();
					terminate = false;
				}
			}

			if (terminate)
			{
				if (!mistakes.isEmpty())
				{
					// Elements moved back from DATA are put into the map under their names,
					// replacing any entry with that name, and each name is printed to standard
					// output.
					for (iter = mistakes.iterator(); iter.hasNext(); )
					{
						selected = (ModelElement) iter.next();
						this.tags.put(selected.getElementName(), selected);

						System.out.println(selected.getElementName());
					}
					mistakes.clear();
				}

				break;
			}

		}

	}
	
	
	

	/**
	 * returns type for a tag. 
	 * Can be one of the type constants of this class
	 * @param key the tag
	 * @return the type, or -1 if the tag is unknown
	 */
	public int getType(Object key)

	{

		ModelElement element = (ModelElement) this.tags.get(key);

		if (element != null)
			return element.getType();

		return -1;

	}
	
	/**
	 * Finds a similar element to the given element. 
	 * Similar means same type. 
	 * @param me a model element
	 * @return an iterator of similar model elements
	 */
	public Iterator<ModelElement> getSimilarModelElements(ModelElement me)
	{
		LinkedList<ModelElement> ll = new LinkedList<ModelElement>();
		Iterator<ModelElement> iter = tags.values().iterator();
		ModelElement current;
		
		// A null argument yields an empty iterator instead of an exception.
		while (iter != null && iter.hasNext() && me != null){
			current = iter.next();
			if (current.getType() == me.getType())
				ll.add(current);
		}
		
		return ll.iterator();
	}


	public void readModel(Document doc){
		ModelElement me;
		Document root = doc;
		  
		Iterator<Element> children;
		Iterator<Element> root_ =  root.getRootElement().getChildren().iterator();
		
		// The root's defaultns attribute becomes a namespace with an empty prefix.
		defaultns =new Namespace("",doc.getRootElement().getAttributeValue("defaultns")); //lookup for namespace.
		
		
		while(root_.hasNext()){	
			
			Element ele = root_.next();
			
			// Each child of the root needs a numeric type attribute, else Integer.parseInt throws
			// NumberFormatException; top-level entries are fixed so no later retyping applies, and
			// a repeated name keeps the first entry.
			me = new ModelElement(ele.getName(), Integer.parseInt(ele.getAttributeValue("type")));
			me.setFixed(true);
			this.addElementTag(me.getElementName(),me);
			
			if(!(ele.getChildren() == null)){
			children = ele.getChildren().iterator(); //makes the sorting of types.
			
			while(children.hasNext())
			{
				Element childEle = children.next();
					// Children are routed by their type attribute: property codes go to
					// readProperty, 99 to readData and 98 to readLocation; any other code is
					// skipped.
					if(ModelRegistry.isProperty(Integer.parseInt(childEle.getAttributeValue("type"))))
							readProperty(childEle, me);
					if(ModelRegistry.isData(Integer.parseInt(childEle.getAttributeValue("type"))))
						readData(childEle, me);
					if(ModelRegistry.isLocation(Integer.parseInt(childEle.getAttributeValue("type"))))
						readLocation(childEle, me);
					
			}
			}
		}
		
		// Runs after every top-level element is registered, because placeholders are looked up by
		// name in the finished map.
		validate();
	}
	
	public static boolean isProperty(int elementType)
	{
		// True for the eleven property codes 50, 60 to 64, 70 to 73 and 80.
		if (elementType == FEATUREPROPERTY || elementType == GEOMETRYPROPERTY || elementType == SURFACEPROPERTY ||
				elementType == CURVEPROPERTY || elementType == GRIDPROPERTY || elementType == GRIDENVELOPEPROPERTY 
				 ||elementType == PATCHPROPERTY || elementType == SEGMENTPROPERTY || elementType == RINGPROPERTY
				 || elementType == MULTIPOINTPROPERTY || elementType == POINTPROPERTY)
			return true;
		else
			return false;
	}
	
	public static boolean isFeatureOrFeatureProperty(int elementType)
	{
		if (elementType == FEATURE || elementType == FEATUREPROPERTY)
			return true;
		else
			return false;
	}
	
	public static boolean isData(int elementType)
	{
		if (elementType == DATA)
			return true;
		else
			return false;
	}
	
	public static boolean isLocation(int elementType)
	{
		if (elementType == LOCATION)
			return true;
		else
			return false;
	}
	
	private void readData(Element child, ModelElement me) {
		// Every descendant becomes a fixed DATA node, read recursively, whatever its type
		// attribute says.
		ModelElement mEle = new ModelElement(child.getName(), ModelRegistry.DATA);
		me.addChild(mEle);
		mEle.setFixed(true);
		
		if(!(child.getChildren() == null)){
			Iterator<Element> children = child.getChildren().iterator();
			
			while(children.hasNext()){
				readData(children.next(),mEle);
			}
		}
	}
	
	
	private void readLocation(Element child, ModelElement me) {
		// The location node is fixed, and all its descendants are read as DATA.
		ModelElement mEle = new ModelElement(child.getName(), ModelRegistry.LOCATION);
		me.addChild(mEle);
		mEle.setFixed(true);
		
		if(!(child.getChildren() == null)){
			Iterator<Element> children = child.getChildren().iterator();
			
			while(children.hasNext()){
				readData(children.next(),mEle);
			}
		}
		
	}
	
	
	private void readProperty(Element child, ModelElement me) {
		// The property keeps its declared code; each child element is stored only by name as a
		// placeholder that validate replaces with the top-level element of that name, and content
		// below those children is ignored.
		ModelElement mEle = new ModelElement(child.getName(),Integer.parseInt(child.getAttributeValue("type")));
		me.addChild(mEle);
		mEle.setFixed(true);
		
		if(!(child.getChildren() == null)){
		Iterator<Element> children =  child.getChildren().iterator();
			while(children.hasNext()){
				 mEle.addInvalidChild(children.next().getName());
				}
		}
		
	}
	
	
	
	//MISCELLANEOUS
	
	public ModelElement getModelElement(Object key)
	{
		return (ModelElement)this.tags.get(key);
	}



	public boolean wasExtened()
	{
		return this.extended;
	}

	public void setExtended(boolean state)
	{
		this.extended = state;
	}
	
	
	////////OUTPUT METHODS//////////////
	
	
	public void print(OutputStream stream) throws IOException{
		
		Iterator<String> iter;
		Object obj = null;	
		Document doc = new Document();
		Element root;
		
		doc.setRootElement(root = new Element("RegistryRoot"));
		// The root name and defaultns attribute match what readModel reads from its input.
		root.setAttribute("defaultns",this.defaultns.getUri());
		iter = this.tags.keySet().iterator();
		while(iter.hasNext()){
			obj = tags.get(iter.next());
			// Each top-level element goes through toXML(Document), which expands its direct
			// children and their DATA descendants.
			if(obj instanceof ModelElement) ((ModelElement) obj).toXML(doc);
		}
		
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		out.output(doc, stream);
	}
	
	
	
	
/// accessor methods
	public void setDefaultNS(String prefix, String uri){
		this.defaultns = new Namespace(prefix,uri);
	}
	
	public void setDefaultNS(Namespace namespace){
		this.defaultns = namespace;
	}
	
	public Namespace getDefaultNS(){
		return this.defaultns;
	}
	
}
