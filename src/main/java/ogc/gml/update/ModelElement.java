/*
 * Holds one node of the inferred element-type model: a trimmed tag name, an integer type whose
 * meaning is decided by ModelRegistry's static predicates, and children keyed by name in insertion
 * order. The type can be changed until the node is fixed. Children may be entered as null
 * placeholders by name and resolved later against a ModelRegistry in validateChildren.
 * checkForData revises the types of children and grandchildren depending on whether their own
 * children are data, and toXML writes the tree as JDOM elements carrying a type attribute.
 */
package ogc.gml.update;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ModelElement implements Serializable {

	private static final long serialVersionUID = 1508521236302140333L;
	/**
	 * Keyed by trimmed child name, so adding a second child with the same name replaces the first;
	 * values may be null after addInvalidChild until validateChildren resolves them.
	 */
	private LinkedHashMap<String,ModelElement> children;
	private int elementType;
	private String elementName;
	/**
	 * Set only by the three-argument constructor; otherwise null.
	 */
	private String uri;
	private boolean fixed;
	
	public ModelElement(String elementName, int elementType){
		this.elementName = elementName.trim();
		this.elementType = elementType;
		this.children = new LinkedHashMap<String,ModelElement>();
		this.fixed = false;
	}
	
	public ModelElement(String uri, String elementName, int elementType){
		this.elementName = elementName.trim();
		this.elementType = elementType;
		this.children = new LinkedHashMap<String,ModelElement>();
		this.uri = uri;
		this.fixed = false;
	}
	
	public int getType() {
		return elementType;
	}
	
	public String getElementName() {
		return elementName;
	}
	
	/**
	 * Ignored once the element is fixed, so a fixed type keeps the value it had.
	 */
	public void setType(int elementType) {
		if(this.fixed==false)
			this.elementType = elementType;
	}
	
	public void addChild(ModelElement child){
		if(child == null){
			System.err.println("null Child detected! ["+this.elementName+"]");
			return;
		}
		children.put(child.getElementName(), child);
	}
	
	public ModelElement getChild(String childName){
		return children.get(childName);
	}
	
	/**
	 * The uri argument is not used; lookup is by name alone.
	 */
	public ModelElement getChild(String uri, String childName) {
		return children.get(childName);
	}
	
	public boolean hasChildren(){
		return ( children != null && !children.isEmpty() );
	}
	
	/**
	 * Selects children that have children of their own and a data type, in insertion order.
	 */
	public Iterator getDataNodeChildName(){
		Iterator iter = children.entrySet().iterator();
		LinkedList l = new LinkedList();
		while (iter.hasNext()){
			ModelElement selected = (ModelElement)((Map.Entry)iter.next()).getValue(); 
			if (selected.children.size() > 0 && selected.isData())
				l.add(selected.getElementName());
		}
		return l.iterator();
	}
	
	public Iterator getNonDataNodeChildName(){
		Iterator iter = children.entrySet().iterator();
		LinkedList l = new LinkedList();
		while (iter.hasNext()){
			ModelElement selected = (ModelElement)((Map.Entry)iter.next()).getValue();
			if (selected.children.size() > 0 && !selected.isData())
				l.add(selected.getElementName());
		}
		return l.iterator();
	}
	
	/**
	 * Selects every child without children of its own, whatever its type.
	 */
	public Iterator getDataLeafChildNames() {
		Iterator iter = children.entrySet().iterator();
		LinkedList l = new LinkedList();
		while (iter.hasNext()) {
			ModelElement selected = (ModelElement)((Map.Entry)iter.next()).getValue();				
			if (selected.children == null || selected.children.isEmpty())
				l.add(selected.getElementName());
		}
		return l.iterator();
	}
	
	public void addInvalidChild(String childName){
		children.put(childName, null);
	}
	
	public boolean isChild(String elementName){
		return children.containsKey(elementName);
	}
	
	/**
	 * Appends to the document root and writes all children in full, unlike toXML(Element), which
	 * writes non-data children as bare named elements.
	 */
	public void toXML(Document doc){		
		Element element = new Element(this.elementName);
		doc.getRootElement().addContent(element);
		element.setAttribute("type", String.valueOf(this.elementType));
		
		Iterator<String> key = children.keySet().iterator();
		while(key.hasNext()){
			ModelElement child = children.get(key.next());
			child.toXML(element);
		}
	}
	
	public void toXML(Element object){
		Element element = new Element(this.elementName);
		object.addContent(element);
		element.setAttribute("type", String.valueOf(this.elementType));
		if (children.isEmpty())	return;		 
		
		Iterator<String> key = children.keySet().iterator();
		while(key.hasNext()){
			Object keyObject = key.next();
			ModelElement selected = children.get(keyObject);
			if(selected == null)
				System.out.println(keyObject);
			// Non-data children are written with their name only, with no type attribute and no
			// subtree.
			if (!selected.isData())
				element.addContent(new Element((String)keyObject));
			else {
				selected.toXML(element);				
			}
		}
	}
	
	public String toString(){
		Element element = new Element(this.elementName);
		element.setAttribute("type", String.valueOf(this.elementType));
		// Builds the same structure as toXML(Element) on a detached element; a childless element
		// gives its name followed by [empty].
		if (children.isEmpty()) return this.elementName+" [empty] ";		 
		
		Iterator<String> key = children.keySet().iterator();
		while(key.hasNext()){
			Object keyObject = key.next();
			ModelElement selected = children.get(keyObject);
			if (!selected.isData())
				element.addContent(new Element((String)keyObject));
			else 
				selected.toXML(element);
		}
		return element.toString();
	}
	
	public void validateChildren(ModelRegistry registry){
		Iterator<String> key = children.keySet().iterator();		
		while(key.hasNext()){
			String keyObject = key.next();
			// A null placeholder is replaced by the registry's element of the same name; put on an
			// existing key leaves insertion order and the running key iterator intact.
			if (children.get(keyObject) == null) children.put(keyObject, registry.getModelElement(keyObject));
			// Descends only while this element's type is not property, location or data, so
			// resolution stops below such elements.
			if (!ModelRegistry.isProperty(elementType) && 
					!ModelRegistry.isLocation(elementType) &&
					!ModelRegistry.isData(elementType)){
				//recursion
				children.get(keyObject).validateChildren(registry);
			}
				
		}
	}
	
	public boolean isProperty(){ 
		return ModelRegistry.isProperty(this.elementType);
	}

	public boolean isData(){
		return ModelRegistry.isData(this.elementType);
	}
	
	public boolean checkForData(LinkedList<ModelElement> rejectedDataChanges){
		Iterator<?> children = this.children.entrySet().iterator();
		boolean data = true;
		while (children.hasNext()){
			ModelElement child = (ModelElement)((Map.Entry)children.next()).getValue();		
			// A child that is data already, or whose children are all data, becomes type 99 unless
			// fixed.
			if (child.checkPropertySwitch()) { if(!child.isFixed()) child.setType(99); }
			else {				
				LinkedList<ModelElement> wrongChanged = null;
				if (!(wrongChanged = child.containedData()).isEmpty()){
					// Data-typed grandchildren are reset to the child's type rounded down to a
					// multiple of ten, minus 40; e.g. a child of type 73 resets them to 30, one of
					// type 64 to 20.
					int reSetType = child.getType()/10 * 10 - 40;
					Iterator<ModelElement> reChange = wrongChanged.iterator();
					while(reChange.hasNext()){
						ModelElement obj = reChange.next();
						obj.setType(reSetType);
						// Each unfixed grandchild is added to the caller's rejectedDataChanges
						// list at most once.
						if(rejectedDataChanges.contains(obj) == false && obj.isFixed() == false)
							rejectedDataChanges.add(obj);
					}
				}
				//else keep data status
			}
			// The result is true only if every child is data after these changes; an element with
			// no children yields true.
			if (!child.isData()) data = false;
		}
		return data;
	}

	/**
	 * True when this element is already data, false when it has no children, otherwise true only
	 * if all its children are data.
	 */
	private boolean checkPropertySwitch(){
		Iterator<Map.Entry<String, ModelElement>> children = this.children.entrySet().iterator();
		boolean data = true;
		//if already tagged as data then keep data state
		if (this.isData())
			return true;
		//else check for contained data
		if (this.children.isEmpty())
			return false;		
		
		while (children.hasNext()){
			ModelElement child = children.next().getValue();
			if (!child.isData()) data = false;
		}
		return data;
	}
	
	/**
	 * Returns the data-typed children in insertion order.
	 */
	private LinkedList<ModelElement> containedData(){
		Iterator children = this.children.entrySet().iterator();
		LinkedList dl = new LinkedList();
		while (children.hasNext()){
			ModelElement child = (ModelElement)((Map.Entry)children.next()).getValue();
			if (child.isData()) dl.add(child);			
		}
		return dl;
	}

	public boolean isLocation() {
		return ModelRegistry.isLocation(this.elementType);
	}
	
	public boolean isFeatureOrFeatureProperty(){
		return ModelRegistry.isFeatureOrFeatureProperty(this.elementType);
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	
	protected String getUri(){
		return uri;
	}
	
}
