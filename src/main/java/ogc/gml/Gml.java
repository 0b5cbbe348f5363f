/*
 * Base for GML elements in a parsed document tree. Constructors that receive a Document drop an
 * orientation attribute whose value is "+" and register the element with the document when it
 * carries an id. Besides its single tree parent, an element can be referenced by extra GmlProperty
 * objects kept in a linking list. Association adds the element as a child of each such property,
 * and detach, destroy, reParentise, getParents, getUseCount and getOwnerFeatures walk the parent
 * plus that list. getKeyURI turns the id into a cached URI, and getBCube derives a cached min/max
 * cube from child geometry, compiling compilable children on demand.
 */
package ogc.gml;

import solbelor.portrayal.j3d.Portrayal;
import solbelor.registry.Registerable;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.xml.sax.Attributes;

public abstract class Gml extends NodeElement implements Registerable {
	private static final long serialVersionUID = 7953071502916421443L;

	/**
	 * Properties that reference this element besides its tree parent. It stays null until the
	 * first association and is reset to null whenever it empties, so null and empty both mean
	 * unlinked.
	 */
	private ElementArrayList linking;

	/**
	 * Position of the defining XML tag; both values stay 0 until setXMLLocation is called.
	 */
	private int xml_line;
	private int xml_column;

	/**
	 * Cache for getKeyURI. Once set it is never reset, so a later change of the id attribute is
	 * not reflected.
	 */
	private URI uri;

	/**
	 * Cached result of getBCube: indices 0 to 2 hold min x, y, z and indices 3 to 5 hold max x, y,
	 * z. Null means not yet computed or nothing contributed.
	 */
	private float[] boundingCube;

	/**
	 * Set by getBCube when it meets a GmlEnvelope child and removes it.
	 */
	private boolean boundedBy = false;

    public Gml() {}

    /**
     * @see NodeElement#NodeElement(String,String,String,Attributes,Document)
    */
    public Gml(String prefix, String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException {
        super(prefix, uri, localName, attributes, doc);

        Attribute orient;
        // remove unused "+" orientation properties
        if((orient = this.getAttribute(doc.getNamespace(""), "orientation")) != null)
        	if(orient.getValue().equals("+") || Boolean.getBoolean(orient.getValue()))
        		this.removeAttribute(orient);

        // Registration comes after the superclass has stored the attributes, because getGmlID
        // reads the id attribute from them; elements without an id are not registered.
        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(String,String,String)
    */
    public Gml(String prefix, String uri, String localName) {
        super(prefix, uri, localName);
    }

    /**
     * @see NodeElement#NodeElement(String,String,Attributes,Document)
    */
    public Gml(String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException {
        super(doc.getNamespaceByURI(uri), localName, attributes, doc);

        Attribute orient;
        // remove unused "+" orientation properties
        if((orient = this.getAttribute(doc.getNamespace(""), "orientation")) != null)
        	if(orient.getValue().equals("+") || Boolean.getBoolean(orient.getValue()))
        		this.removeAttribute(orient);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(String)
    */
    public Gml(String localName) {
        super(localName);
    }

    /**
     * @see NodeElement#NodeElement(Namespace,String,Attributes,Document)
    */
    public Gml(Namespace namespace, String localName, Attributes attributes, Document doc)
    throws URISyntaxException {
        super(namespace, localName, attributes, doc);

        Attribute orient;
        // remove unused "+" orientation properties
        if((orient = this.getAttribute(doc.getNamespace(""), "orientation")) != null)
        	if(orient.getValue().equals("+") || Boolean.getBoolean(orient.getValue()))
        		this.removeAttribute(orient);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(Namespace,String,Document)
    */
    public Gml(Namespace namespace, String localName, Document doc) throws URISyntaxException {
        // No attribute list is passed here, so there is no orientation attribute to clean up
        // before registration.
        super(namespace, localName, doc);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(Parent)
    */
    public Gml(Parent parent) throws Exception {
        super(parent);
    }

    /**
     * @see NodeElement#NodeElement(Parent,String,String,String,Attributes,Document)
    */
    public Gml(Parent parent, String prefix, java.lang.String uri, String localName,
    Attributes attributes, Document doc) throws Exception {
        super(parent, prefix, uri, localName, attributes, doc);

        Attribute orient;
        // remove unused "+" orientation properties
        if((orient = this.getAttribute(doc.getNamespace(""), "orientation")) != null)
        	if(orient.getValue().equals("+") || Boolean.getBoolean(orient.getValue()))
        		this.removeAttribute(orient);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(Parent,String,String,String)
    */
    public Gml(Parent parent, String prefix, String uri, String localName) throws Exception {
        super(parent, prefix, uri, localName);
    }

    /**
     * @see NodeElement#NodeElement(Parent,String,String,Attributes,Document)
    */
    public Gml(Parent parent, String uri, String localName, Attributes attributes, Document doc) throws Exception {
        super(parent, doc.getNamespaceByURI(uri), localName, attributes, doc);

        Attribute orient;
        // remove unused "+" orientation properties
        if((orient = this.getAttribute(doc.getNamespace(""), "orientation")) != null)
        	if(orient.getValue().equals("+") || Boolean.getBoolean(orient.getValue()))
        		this.removeAttribute(orient);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(Parent,String)
    */
    public Gml(Parent parent, String localName) throws Exception {
        super(parent, localName);
    }

    /**
     * @see NodeElement#NodeElement(Parent,Namespace,String,Attributes,Document)
    */
    public Gml(Parent parent, Namespace namespace, String localName,
    Attributes attributes, Document doc) throws Exception {
        super(parent, namespace, localName, attributes, doc);

        Attribute orient;
        // remove unused "+" orientation properties
        if((orient = this.getAttribute(doc.getNamespace(""), "orientation")) != null)
        	if(orient.getValue().equals("+") || Boolean.getBoolean(orient.getValue()))
        		this.removeAttribute(orient);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(Parent,Namespace,String,Document)
    */
    public Gml(Parent parent, Namespace namespace, String localName, Document doc) throws Exception {
        super(parent, namespace, localName, doc);

        if(doc != null && this.getGmlID() != null)
        	doc.registerElement(this);
    }

    /**
     * @see NodeElement#NodeElement(Namespace,String)
    */
    public Gml(Namespace namespace, String localName) throws URISyntaxException {
        super(namespace, localName);
    }

    /**
     * @see NodeElement#NodeElement(Parent,Namespace,String)
    */
    public Gml(Parent parent, Namespace namespace, String localName) throws Exception {
        super(parent, namespace, localName);
    }

    /**
     * Prefers the id attribute in the document's GML namespace. Without a document, or without a
     * GML namespace, it falls back to an unqualified id attribute.
     */
    public String getGmlID() {
    	Namespace gmlNs = null;
    	if(this.getDocument() != null)
    		gmlNs = this.getDocument().getGmlNamespace();

    	if(gmlNs != null)
    		return this.getAttributeValue(gmlNs, "id");

        return this.getAttributeValue("id");
    }

    /**
     * <p>XLinks
     * @throws URISyntaxException
    */
    public URI getKeyURI() throws URISyntaxException {

    	// Computed once and then returned from the cache. If the id has an unhandled scheme, or a
    	// URL error was printed, the field stays null and the work is repeated on the next call.
    	if(uri == null && this.getGmlID() != null) {
    		String gmlid = this.getGmlID();

    		// A colon after the first character is read as a scheme prefix. An id with no colon,
    		// or with one only at index 0, goes to the relative branch below.
    		if(gmlid.indexOf(":") > 0) {
                String schema = gmlid.substring(0, gmlid.indexOf(":")).trim();

                // file, http and https ids are parsed as URLs and then converted. A malformed one
                // is only printed and leaves uri null, and a scheme other than these and urn also
                // leaves it null.
                if(schema.equalsIgnoreCase("file")) {
                	try { uri = new URL(gmlid).toURI(); } catch(MalformedURLException e) { e.printStackTrace(); }
                }
                if(schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https")) {
                	try { uri = new URL(gmlid).toURI(); } catch(MalformedURLException e) { e.printStackTrace(); }
                }

                // urn ids are parsed directly as a URI, so a syntax error propagates to the caller
                // as URISyntaxException.
                if(schema.equalsIgnoreCase("urn")) {
                	uri = new URI(gmlid);
                }

    		} else {
    			// A plain id becomes a fragment of the document's base URI, or of default.xml in
    			// the working directory when no base is known. For example, id road1 with base
    			// file:/data/city.gml gives file:/data/city.gml#road1.
    			URL file = null;
    		   	if(this.getDocument() != null && this.getDocument().getBaseURI() != null)
    		   		try { file = new URL(this.getDocument().getBaseURI().toString()); } catch (MalformedURLException e) { e.printStackTrace(); }
    		   	else
    				try { file = new File("default.xml").getAbsoluteFile().toURI().toURL(); } catch (MalformedURLException e) { e.printStackTrace(); }

    			// An id already written as #road1 is not prefixed a second time.
    			if(!gmlid.startsWith("#"))
                	gmlid = "#" + gmlid;
                try {
                	if(file != null){
	                	URL complete = new URL(file, gmlid);
	                	uri = complete.toURI();
                	}
                } catch(MalformedURLException e) { e.printStackTrace(); }
    		}
        }

        return uri;
    }

    /**
     * Returns null rather than an empty iterator when nothing links here, so callers must check
     * before iterating.
     */
    public Iterator<Element> getLinkingObjects() {
    	if(linking == null)
    		return null;

    	return linking.iterator();
    }

    public boolean isLinked() {
    	if(linking != null && !linking.isEmpty())
    		return true;

    	return false;
    }

    public Data getMetadata() {
    	// Returns the first direct child that is a Data element with local name metadata, or null
    	// if there is none.
    	Iterator<Element> iter = this.getChildren();

    	Element current;

    	while(iter.hasNext()) {
    		if((current = iter.next()) instanceof Data && ((NodeElement)current).getLocalName().equals("metadata"))
    			return (Data)current;
    	}

    	return null;
    }

    /**
     * @throws Exception
    */
    public void associateLinkingObject(GmlProperty gml) throws Exception {

    	// Linking is two-way: the property gains this element as a child, while the element
    	// records the property in linking. detachLinkingObject undoes both sides.
    	if(linking == null)
    		linking = new ElementArrayList();

    	linking.add(gml);

    	gml.addChild(this);
    }

    /**
     * Appends the content of each direct PortrayalElement child to the caller's list; deeper
     * descendants are not searched.
     */
    public void getPortrayals(LinkedList<Portrayal>ll) {
    	Iterator iter = this.getChildren();
    	while(iter != null && iter.hasNext()) {
    		Object child = iter.next();

    		if(child instanceof PortrayalElement)
    			ll.add(((PortrayalElement)child).getContent());
    	}
    }

    /**
     * @throws Exception
    */
    public boolean detachLinkingObject(GmlProperty gml) throws Exception {

    	// Returns false without touching the property when it was never linked here.
    	if(linking == null || !linking.remove(gml))
    		return false;

    	gml.removeChild(this);

    	// Reset to null so that isLinked, getUseCount and getLinkingObjects all see the unlinked
    	// state.
    	if(linking.isEmpty())
    		linking = null;

    	return true;
    }

    /**
     * When there is no tree parent, the first linking property becomes the parent and leaves the
     * list. For example, an element with two links and no parent ends with one parent and one
     * link. It does nothing while a parent exists.
     */
    public boolean reParentise() {
    	if(linking == null || linking.isEmpty() || this.hasParent())
    		return false;

    	this.setParent((Parent) linking.remove(0));

    	if(linking.isEmpty())
    		linking = null;

    	return true;
    }

    /**
     * Removes the element from its parent and from every linking property, then forgets the links.
     * Unlike destroy, it keeps the document registration.
     */
    public void detach() {
        Parent parent = this.getParentElement();
        if(parent != null) parent.removeChild(this);

        if(linking != null) {
    		Iterator<Element> iter = linking.iterator();

        	while(iter.hasNext()) {
        		Parent obj = (Parent) iter.next();
        		obj.removeChild(this);
        	}

        	linking = null;
        	return;
    	}
    }

    /**
     * Beyond unhooking the element, any owning GmlProperty, whether the tree parent or a linking
     * one, is itself detached. The element is then dropped from the document registry, and the
     * linking list is left as it is.
     */
    public void destroy() {
        Parent parent = this.getParentElement();

        if(parent instanceof GmlProperty)
        	((GmlProperty)parent).detach();

    	if(linking != null) {
    		Iterator<Element> iter = linking.iterator();

        	while(iter.hasNext()) {
        		parent = (Parent) iter.next();
        		parent.removeChild(this);
        		if(parent instanceof GmlProperty)
        			((GmlProperty)parent).detach();
        	}
    	}
    	this.getDocument().deregisterElement(this);
    }

    /**
     * Collects the parent at index 0, followed by the linking properties. Links are only counted
     * when the element also has a tree parent; with no parent the method returns null.
     */
    public NodeElement[] getParents() {

    	int size = 0;

    	if(this.hasParent()) {
    		size ++;
    		if(linking !=null && !linking.isEmpty())
    			size += linking.getSize();
    	}

    	if(size == 0)
    		return null;

    	NodeElement[] array = new NodeElement[size];
    	int pos;

    	if(this.hasParent()) {
    		array[0] = (NodeElement) this.getParentElement();
    		if(linking !=null && !linking.isEmpty()) {
    			Iterator<Element> iter = this.getLinkingObjects();
    			pos = 1;
    			while(iter.hasNext())
    				array[pos++] = (NodeElement)iter.next();
    		}
    	}

    	return array;
    }

    /**
     * Climbs through the owning properties to gather features. The tree parent is cast to
     * GmlProperty unless it is the Document itself, and every linking property is then asked as
     * well.
     */
    public void getOwnerFeatures(LinkedList<GmlFeature> featureList) {
    	if(!this.hasParent() || this.getParentElement() instanceof Document)
    		return;

    	((GmlProperty) this.getParentElement()).getOwnerFeatures(featureList);

    	if(this.isLinked()) {
    		Iterator<Element> iter = this.getLinkingObjects();
    		while(iter.hasNext()) {
    			Object link = iter.next();
    			((GmlProperty)link).getOwnerFeatures(featureList);
    		}
    	}
    }

    /**
     * Counts references as the parent plus one per link, so a parent and two links give 3. With no
     * links the result is 1 or 0 depending on the parent; with links present, the parent is
     * counted without being checked.
     */
    public int getUseCount() {

    	if(linking == null || linking.isEmpty()) {
    		if(this.getParentElement() != null)
    			return 1;
    		return 0;
    	}
    	return 1+linking.getSize();
    }

    /**
     * <p>Stores the XML document line and column value of the XML tag defining this
     * geographic object. Algorithms accessing the geographic object can use this information
     * to show the originating XML document tag when trying to report errors.
     * @param line
     * @param column
    */
    public void setXMLLocation(int line, int column) {
    	xml_line = line;
    	xml_column = column;
    }

    /**
     * <p>
     * @see #setXMLLocation
     * @return line value of XML tag
    */
	public int getXMLLine() {
		return xml_line;
	}

    /**
     * <p>
     * @see #setXMLLocation
     * @return column value of XML tag
    */
	public int getXMLColumn() {
		return xml_column;
	}

    /**
     * Produces the qualified name followed by the id in brackets, or else by the name attribute in
     * parentheses, for example gml:Point [p1] or gml:Point (tower).
     */
    public String toString() {
    	String value = this.getQualifiedName();

    	String id;

    	if((id = this.getGmlID()) != null)
    		value += " ["+id+"]";
    	else {
    		Attribute name;
    		if((name =this.getAttribute("name")) != null)
        		value += " ("+name.getValue()+")";
    	}

		return value;
    }

	/**
	 * <p>Access to the minimum bounding cube as float values: minimum x, y, z
	 * followed by maximum x, y, z. Returns null if no child contributes coordinates.
	*/
	public float[] getBCube() {

		// Only a computation that changed some slot is kept. If no child contributes, null is
		// returned and the walk runs again on the next call.
		if(boundingCube == null) {

			// Minimums start at the largest float and maximums at its negation, so the first
			// coordinate seen replaces every slot. Float.MIN_VALUE could not serve as the
			// maximum's start because it is positive.
			float[] boundingCube = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

	        Iterator<Element> children = this.getChildren();
	        Object child;

	        boolean updated = false;
	        if(children != null)
		        while(children.hasNext()) {

		        	child = children.next();
		        	// A property is looked through to its first child, so a property holding
		        	// several objects contributes only the first. A property whose first child is
		        	// again a property is skipped below.
		        	if(child instanceof GmlProperty && ((GmlProperty)child).hasChildren() && ((GmlProperty)child).hasChildren())
		        		child = ((GmlProperty)child).getChildren().next();

		        	// GML HybridPointProperty
		        	if(child instanceof GmlProperty)
		        		continue;
		        	// Gml BoundedBy
		        	else if(child instanceof GmlEnvelope) {
		        		// The envelope is taken out of the child list, so later walks do not see
		        		// it; it adds nothing to the cube.
		        		boundedBy = true;
		        		children.remove();
		        	}
		            // NSDI Shape
	        		else if(child instanceof Gml
	        				&& !(child instanceof Compilable)
	        				&& !(child instanceof GmlPoint)
	        				&& !(child instanceof GmlEnvelope)) {

	        			// Nested GML objects are merged by recursion, which also caches their own
	        			// cube. For example, a current min x of 5 and a child min x of 2 leaves 2.
	        			float[] bcube = ((Gml)child).getBCube();

	        			if(bcube != null) {

		        			for(int i = 0; i < 3; i++)
		        				if(boundingCube[i] > bcube[i]) {
		        					boundingCube[i] = bcube[i];
		        					updated = true;
		        				}

		        			for(int i = 3; i < 6; i++)
		        				if(boundingCube[i] < bcube[i]) {
		        					boundingCube[i] = bcube[i];
		        					updated = true;
		        				}
	        			}
	        		}
	        		// other Shape
		        	else if(child instanceof Compilable) {
		        		try {
		        			// Compilable children are compiled on demand before their geometry is
		        			// read. Any exception is printed and that child is skipped.
		        			if(!((Compilable)child).isCompiled())
		        				((Compilable)child).compile();
		        			Point3f[] points = ((Compilable)child).getGeometry();

		        			float[] coords = new float[3];
		        			if(points != null && points.length > 0)
		        				for(Point3f point:points) {
		        					point.get(coords);

		        					for(int i = 0; i < 3; i++)
		        						if(boundingCube[i] > coords[i]) {
		        							boundingCube[i] = coords[i];
		        							updated = true;
		        						}

		        					// Each point's x, y and z feed both the minimum slots 0 to 2
		        					// and, through i-3, the maximum slots 3 to 5.
		        					for(int i = 3; i < 6; i++)
		        						if(boundingCube[i] < coords[i-3]) {
		        							boundingCube[i] = coords[i-3];
		        							updated = true;
		        						}
		 	        			}
		        		} catch(Exception e) { e.printStackTrace(); }
		        	}

		        	else if(child instanceof GmlPoint) {
		        		
		        		try {
		        			
		                	Iterator<Element> pcs = ((GmlPoint)child).getChildren();
		                	while(pcs.hasNext()) {
		                		Object pc = pcs.next();
		                		
		                		if(pc instanceof Location) {
		     		        		
		                    		Point3d origin;
		                    		// When the document has no origin yet, the first point of this
		                    		// Location becomes the document origin. This getPoints3f call
		                    		// and later ones receive it as their origin.
		                    		if((origin = this.getDocument().getOrigin()) == null) {
		                    			System.out.println("Gml.getBCube()->setOrigin()");
		                    			((NodeElement)child).print(new StringBuffer(), '\t', new PrintWriter(System.out), new StringBuffer("\n"));
		                    			Point3d[] pts = ((Location)pc).getPoints3d();
		                    			this.getDocument().setOrigin(origin=pts[0]);
		            				}
		                    		System.out.println(("GmlPoint :: " + child));
		                    		Point3f[] points = ((Location)pc).getPoints3f(origin);

		                			float[] coords = new float[3];
		                			
		                			
		                			if(points != null && points.length > 0)
		                				for(Point3f point:points) {
		                					point.get(coords);

		                					for(int i = 0; i < 3; i++)
		                						if(boundingCube[i] > coords[i]) {
		                							boundingCube[i] = coords[i];
		                							updated = true;
		                						}

		                					for(int i = 3; i < 6; i++)
		                						if(boundingCube[i] < coords[i-3]) {
		                							boundingCube[i] = coords[i-3];
		                							updated = true;
		                						}
		         	        			}
		                		}
		                	}
		        		} catch(Exception e) { e.printStackTrace(); }
		        	}
		        } else
		        	return null;

	        // updated records whether any child changed a slot. Without it, the starting sentinel
	        // extremes would be cached as if they were a real cube.
	        if(updated)
	        	this.boundingCube = boundingCube;
	        else
	        	return null;

	        if(debug) {
	        	System.out.print("GML.getBCube() :: ");
	        	for(float value:this.boundingCube)
	        		System.out.print("["+value+"]");
	        	System.out.println();
	        }
        }
        return this.boundingCube;
	}

	/**
	 * Overrides the cached cube; passing null makes the next getBCube call recompute it.
	 */
	public void setBCube(float[] boundingCube) { this.boundingCube = boundingCube; }
}
