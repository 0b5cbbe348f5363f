package ogc.gml;

import solbelor.SolbelorViewer;
import solbelor.registry.Registerable;

import igg.aristoteles.registry.Registry;
import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.awt.Frame;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.vecmath.Point3d;

import ogc.gml.citygml.CitygmlAbstractSurfaceData;
import ogc.gml.citygml.CitygmlAbstractTextureParameterization;
import ogc.gml.update.AppearanceModelRegistry;
import ogc.gml.update.ModelElement;
import ogc.gml.update.ModelRegistry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import tool.kdTree.PseudoOctree;

/**
 * A GML document holding at most one root node element, plus its id registry, namespaces, model
 * registries and spatial index; CityGML surface data and texture parameterizations live in the
 * viewer's registries, not in this one.
 */
public class Document implements Parent, Serializable
{
	private static final long serialVersionUID = -593203907520222069L;

	//debug features
	public static boolean DEBUG = false;
	
	/**
	 * The document encoding
	 */
	private String encoding;
	/**
	 * Document coordinates origin
	 */
	private Point3d origin;
	/**
	 * Document path like : file:/home/....
	 */
	private URI baseURI;
	/**
	 * Document dedicated registry 
	 * Stores all ID URIs
	 */
	private Registry<URI, Gml> registry;
	/**
	 * Document associated model
	 */
	private ModelRegistry model;
	/**
	 * Document associated appearance model
	 */
	private AppearanceModelRegistry appearanceModel;
	/**
	 * first gml child
	 */
	private NodeElement root;
	/**
	 * Associated namespaces
	 */
	private NamespaceArrayList namespaces;
	/**
	 * Parent frame
	 */
	private Frame owner;
	
	/**
	 * Document's feature geospatial index
	 */
	private PseudoOctree octree;
	
	/**
	 * Document's texture catalogue
	 */
	private ExtendedImageCatalogue tc;
	
	/**
	 * Document's viewer
	 */
	private SolbelorViewer viewer;

	/**
	 * Public constructor of an empty document
	 */
	public Document()
	{
		// Every constructor leaves the registry non-null, encoding "UTF-8" and baseURI null; local
		// id lookups need baseURI set first or they throw NullPointerException.
		this.registry = new Registry<URI, Gml>();
		this.model = null;
		this.namespaces = new NamespaceArrayList();
		this.baseURI = null;
		this.root = null;
		this.octree = new PseudoOctree();
		this.origin = null;
		this.encoding = "UTF-8";
	}
	
	/**
	 * Public constructor of an empty document
	 */
	public Document(Registry<URI, Gml> gmlRegistry)
	{
		this.registry = gmlRegistry;
		// A null registry argument is replaced by a fresh empty one, so the registry field is
		// never null.
		if (gmlRegistry == null) this.registry = new Registry<URI, Gml>();
		this.model = null;
		this.namespaces = new NamespaceArrayList();
		this.baseURI = null;
		this.root = null;
		this.octree = new PseudoOctree();
		this.origin = null;
		this.encoding = "UTF-8";
	}
	
	/**
	 * Public constructor of an empty document
	 */
	public Document(ModelRegistry model)
	{
		this.registry = new Registry<URI, Gml>();
		this.namespaces = new NamespaceArrayList();
		this.baseURI = null;
		this.root = null;
		this.octree = new PseudoOctree();
		this.model = model;
		this.appearanceModel = null;
		this.origin = null;
		this.encoding = "UTF-8";
	}
	
	/**
	 * Public constructor of an empty document
	 */
	public Document(ModelRegistry model, AppearanceModelRegistry amr)
	{
		this.registry = new Registry<URI, Gml>();
		this.namespaces = new NamespaceArrayList();
		this.baseURI = null;
		this.root = null;
		this.octree = new PseudoOctree();
		this.model = model;
		this.appearanceModel = amr;
		this.origin = null;
		this.encoding = "UTF-8";
	}
	
	/**
	 * Realizes document encoded links
	 */
	public void realizeLinks()
	{
		// Only links below the root are realized; an empty or childless document is a no-op.
		if ( this.root == null || !this.root.hasChildren() ) return;
		Iterator<Element> child = this.root.getChildren();
		while (child.hasNext())
		{
			Element element = child.next();
			if (element instanceof NodeElement) realizeLinks((NodeElement) element);
		}
	}
	
	
	/**
	 * Public constructor of an empty document
	 */
	public Document(ModelRegistry model, Registry<URI, Gml> gmlRegistry)
	{
		this.registry = gmlRegistry;
		if (gmlRegistry == null) this.registry = new Registry<URI, Gml>();
		this.namespaces = new NamespaceArrayList();
		this.baseURI = null;
		this.root = null;
		this.octree = new PseudoOctree();
		this.model = model;
		this.appearanceModel = null;
		this.origin = null;
		this.encoding = "UTF-8";
	}
	
	/**
	 * Public constructor of an empty document
	 */
	public Document(ModelRegistry model, Registry<URI, Gml> gmlRegistry, AppearanceModelRegistry amr)
	{
		
		this.registry = gmlRegistry;
		if (gmlRegistry == null) this.registry = new Registry<URI, Gml>();
		this.namespaces = new NamespaceArrayList();
		this.baseURI = null;
		this.root = null;
		this.octree = new PseudoOctree();
		this.model = model;
		this.appearanceModel = amr;
		this.origin = null;
		this.encoding = "UTF-8";
	}
	
	/**
	 * Recursively realizes encoded links (recursively dives into xml hierarchy
	 * searching and realizing href encoded links (links of key = href in model
	 * and referencing a xlink:href)
	 * @param ne
	 */
	private void realizeLinks(NodeElement ne)
	{
		// A link property is realized and not descended into, so its children are never visited; a
		// failure is printed and the walk goes on with the siblings.
		if (ne instanceof GmlProperty && ((GmlProperty) ne).isLink())
		{
			try
			{
				((GmlProperty)ne).realizeLink();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if (ne == null || !ne.hasChildren() ) return;
			Iterator<Element> child = ne.getChildren();
			while (child.hasNext())
			{
				Element element = child.next();
				if (element instanceof NodeElement) realizeLinks((NodeElement) element);
			}
		}
	}
	
	/**
	 * registers an element
	 * @param element
	 * @return true if registration succeeded
	 */
	public boolean registerElement(Registerable element)
	{
		URI key;
		try
		{
			// A key that cannot be built is reported and the element is not registered.
			key = element.getKeyURI();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			return (false);
		}
		
		//not null
		if (key == null) return (false);
		
		//insert id
		if (element instanceof Gml)
		{
			// Gml elements go to this document's registry; the two CityGML kinds go to the
			// viewer's registries, which requires setViewer to have been called first or this
			// throws NullPointerException.
			return (this.registry.bind(key, (Gml) element));
		}
		else if (element instanceof CitygmlAbstractSurfaceData)
		{
			return (this.viewer.getSurfaceDataregistry().bind(key, (CitygmlAbstractSurfaceData)element));
		}
		else if (element instanceof CitygmlAbstractTextureParameterization)
		{
			return (this.viewer.getTextureParameterizationRegistry().bind(key, (CitygmlAbstractTextureParameterization)element));
		}
		else
		{
			return (false);
		}
		
	}
	
	/**
	 * Registers an element, inserting a gml:id if it has none
	 * @param element
	 * @return the element's gml:id
	 */
	public String forceRegisterElement(Gml element)
	{
		//insert ID if none
		if (element.getGmlID()==null) element.addAttribute(getGmlNamespace(),"id", UUID.randomUUID().toString());

		//insert id
		registerElement(element);

		//retourne le nouvel id !
		return (element.getGmlID());
	}
	
	/**
	 * get a new unique id within this document..
	 * @return a unique id
	 */
	public String getUniqueId()
	{
		// A random UUID string; uniqueness against ids already in the document is not checked.
		return (UUID.randomUUID().toString());
	}
	
	/**
	 * retrieves a registrated element
	 * @param href
	 * @return corresponding element
	 */
	public Gml getRegistratedElement(String href)
	{
		try
		{
			URI key = null;
			String gmlid = href;
			// Only a colon after the first character counts as a scheme, so ":abc" is treated as a
			// local id. A scheme other than file, http, https or urn leaves key null.
			if (gmlid.indexOf(":")>0)
			{
				String schema = gmlid.substring(0,gmlid.indexOf(":")).trim();
				//case : a file location
				if (schema.equalsIgnoreCase("file")) key = (new URL(gmlid)).toURI();
				//case : a http location (absolute path)
				if ((schema.equalsIgnoreCase("http")||schema.equalsIgnoreCase("https"))) key = (new URL(gmlid)).toURI();
				//case : a URN location (then this is the key)
				if (schema.equalsIgnoreCase("urn")) key = new URI(gmlid);
			}
			else
			{
				//case : a reference local to this document
				URL file = this.baseURI.toURL();
				// A bare id is made a fragment of the base URI, e.g. "b1" with base
				// file:/data/city.gml gives file:/data/city.gml#b1.
				if (!gmlid.startsWith("#")) gmlid = "#"+gmlid ;
				URL complete = new URL(file, gmlid);
				key = complete.toURI();
			}
			return this.registry.lookup(key);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Recherche un element enregistré.
	 * Si CityGML les registres de TextureParameterization ou surfaceData
	 * sont dûments consultés
	 * Enfin le registre de base est également consulté
	 * @param key
	 * @return
	 */
	public Registerable getRegistratedElement(URI key)
	{
		Registerable found = null;
		
		//ICityGML ?
		//First from surface data
		if (this.viewer != null) found = (Registerable) this.viewer.getSurfaceDataregistry().lookup(key);
		if (found == null && this.viewer != null) found = (Registerable) this.viewer.getTextureParameterizationRegistry().lookup(key);
		
		//then from generic registry
		if (found == null) found = (Registerable) this.registry.lookup(key);
		
		//found !
		return found;
	}
	
	/**
	 * Returns the registry cardinality
	 * @return
	 */
	public int getRegistryCount()
	{
		return (this.registry.size());
	}
	
	/**
	 * a method to remove/de-register an element from the current document
	 * @param element
	 * @return
	 */
	public boolean deregisterElement(Gml element)
	{
		try
		{
			URI key = null;
			String gmlid = element.getGmlID();
			if (gmlid == null) return true; //no id ?
			// Key derivation mirrors getRegistratedElement(String), so an element is unbound under
			// the same key it is looked up by; an element without id counts as removed.
			if (gmlid.indexOf(":") > 0 )
			{
				String schema = gmlid.substring(0, gmlid.indexOf(":")).trim();
				// case : a file location
				if ( schema.equalsIgnoreCase("file") )
					key = ( new URL( gmlid ) ).toURI();
				// case : a http location (absolute path)
				if ( ( schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https") ) )
					key = ( new URL( gmlid ) ).toURI();
				// case : a URN location (then this is the key)
				if (schema.equalsIgnoreCase("urn")) key = new URI( gmlid );
			}
			else
			{
				//case : a reference local to this document
				URL file = this.baseURI.toURL();
				// Unlike the lookup path, "#" is always prepended here.
				URL complete = new URL(file, "#" + gmlid);
				key = complete.toURI();
			}
			if(this.registry.unbind(key)!=null) return (true);
			else return (false);
		}
		catch ( MalformedURLException e )
		{
			e.printStackTrace();
		}
		catch ( URISyntaxException e )
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Adds a new child to this document, throws an exception if root already registrated
	 * @param child
	 * @throws Exception
	 */
	public void addChild(Element child) throws Exception
	{
		//case : first node element becomes the root
		if (this.root==null && child instanceof NodeElement) this.root = (NodeElement)child;
		//case : annotation elements are ignored
		else if (child instanceof AnnotationElement) {
		}
		else throw new Exception("Document.addChild() : only one root child allowed within documents !");
	}
	
	/**
	 * Sets document's root (only node elements are accepted)
	 * @param root
	 * @throws Exception
	 */
	public void setRoot(Element root) throws Exception
	{
		// A non-node element is ignored without error. The old root is detached before the new one
		// is attached to this document.
		if (root instanceof NodeElement)
		{
			if (this.root!= null) this.root.setParent(null);
			this.root = (NodeElement) root;
			this.root.setParent(this);
		}
	}
	
	/**
	 * Returns document's root
	 * @return root
	 */
	public Element getRoot()
	{
		return (this.root);
	}

	/**
	 * On the current document model, getModelElement a ModelElement object
	 * @param localName
	 * @return the ModelElement if found, null if there is no model
	 */
	public ModelElement getNodeElementDefinition(String localName)
	{
		if (this.model==null) return (null);
		return (this.model.getModelElement(localName));
	}
	
	/**
	 * On the current document model (model must exist), add a ModelElement object
	 * @param define
	 * @return true on success
	 */
	public boolean addNodeElementDefinition(ModelElement define)
	{
		// Requires a model; with a null model this throws NullPointerException.
		return this.model.addElementTag (define.getElementName(), define);
	}
	
	/**
	 * Adds a namespace to a specified URI
	 * @param prefix
	 * @param uri
	 */
	public boolean addNamespace(String prefix, String uri)
	{
		return( this.namespaces.createNamespace(prefix, uri));
	}
	
	/**
	 * Registers the namespace, or returns the one already registered with its prefix
	 * @param ns
	 */
	public Namespace registerNamespace(Namespace ns)
	{
		Namespace registrated;
		
		// The first namespace registered for a prefix wins; a later one with the same prefix but
		// another URI is not stored.
		if ((registrated=this.namespaces.getNamespace(ns.getPrefix())) != null) return (registrated);
		
		this.namespaces.add(ns);
		
		return (ns);
	}
	
	/**
	 * retrieves a namespace given its prefix
	 * @return
	 */
	public Namespace getNamespace(String prefix)
	{
		return( this.namespaces.getNamespace(prefix));
	}
	
	/**
	 * Returns all the namespaces
	 */
	public Iterator<Namespace> getNamespaces() {
		if (this.namespaces==null) return null;
		return this.namespaces.iterator();
	}
	
	/**
	 * Returns a namespace given its uri
	 * @param uri
	 * @return
	 */
	public Namespace getNamespaceByURI(String uri)
	{
		return( this.namespaces.getNamespaceByURI(uri));
	}
	
	/**
	 * Returns the corresponding prefix or null
	 * @param uri
	 * @return
	 */
	public String getPrefix(String uri)
	{
		return( this.namespaces.getPrefix(uri));
	}
	
	/**
	 * Returns the gml prefix
	 * @return
	 */
	public String getGmlPrefix()
	{
		String prefix = this.namespaces.getPrefix("http://www.opengis.net/gml");
		// The pre-3.2 GML URI is preferred when both are declared.
		if (prefix == null) prefix = this.namespaces.getPrefix("http://www.opengis.net/gml/3.2");
		return (prefix);
	}
	
	/**
	 * Returns the gml namespace
	 * @return
	 */
	public Namespace getGmlNamespace()
	{
		return (this.namespaces.getNamespace(getGmlPrefix()));
	}

	/**
	 * Adds multiple children to this document
	 * (must be only one namely)
	 * @param children
	 * @throws Exception
	 */
	public void addChildren(Collection<Element> children) throws Exception
	{
		if (children == null || children.isEmpty()) return;
		// Only zero or one child is accepted, matching the single-root rule.
		if (children.size()>1) throw new Exception("Document.addChildren() : only one root child allowed within documents !");
		addChild(children.iterator().next());
	}

	/**
	 * Returns the children (0 if none, or 1 if root)
	 */
	public int countChildren()
	{
		if (this.root==null) return(0);
		else
		{
			return 1;
		}
	}

	/**
	 * Should always be a valid URI (and comply to the following model file:c:/...
	 * @return
	 */
	public URI getBaseURI() {
		return this.baseURI;
	}
	
	/**
	 * Returns the last path segment of the base URI, or null if none
	 * @return
	 */
	public String getFilename() {
		if (this.baseURI==null) return null;
		String baseURI = this.baseURI.toString();
		// Everything after the last "/", e.g. file:/data/city.gml gives "city.gml".
		return baseURI.substring(baseURI.lastIndexOf("/")+1);
	}
	
	/**
	 * Returns the base URI
	 * @return the directory URI
	 * @throws URISyntaxException
	 */
	public URI getDirectoryURI() throws URISyntaxException {
		// Returns the full base URI, file name included, not its parent directory.
		return this.baseURI;
	}

	public void setBaseURI(String uri) throws URISyntaxException {
		this.baseURI = new URI(uri);
	}
	
	/**
	 * Sets the base URI for this Document
	 * @param uri
	 */
	public void setBaseURI(URI uri)
	{
		this.baseURI = uri;
	}
	
	/**
	 * Remove the first child having specified ID
	 */
	public boolean removeChildById(String id) {
		if (this.root==null) return false;
		// A root without an "id" attribute is not removed.
		String _id = this.root.getAttributeValue("id");
		if (_id != null && _id.equals(id)) {
			// The root is deregistered before it is dropped, so the registry does not keep
			// resolving its id.
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}

	/**
	 * Remove the first child
	 */
	public boolean removeChild(Element root) {
		// As in the other removers, a missing root returns false.
		if (this.root==null) return false;
		if (this.root.equals(root)) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}
	
	/**
	 * Remove the first child of specified local name
	 */
	public boolean removeFirstChild(String localName) {
		if (this.root==null) return false;
		if (this.root.getLocalName().equals(localName)) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}
	
	/**
	 * Remove the first child of specified namespace
	 */
	public boolean removeFirstChild(Namespace ns) {
		if (this.root==null) return false;
		if (ns!=null&&ns.equals(this.root.getNamespace())) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}
	
	/**
	 * Remove the first child of specified local name and namespace
	 */
	public boolean removeFirstChild(String localName, Namespace ns) {
		if (this.root==null) return false;
		if (ns!=null&&ns.equals(this.root.getNamespace())&&this.root.getLocalName().equals(localName)) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}
	
	/**
	 * Remove the root if bearing localname by local name
	 */
	public boolean removeChildren(String localName) {
		if (this.root==null) return false;
		if (this.root.getLocalName().equals(localName)) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}

	/**
	 * Remove the root if bearing localname by namespace
	 */
	public boolean removeChildren(Namespace ns) {
		if (this.root==null) return false;
		if (ns!=null&&ns.equals(this.root.getNamespace())) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}
	
	/**
	 * Remove the root if bearing localname by namespace and localname
	 */
	public boolean removeChildren(String localName, Namespace ns) {
		if (this.root==null) return false;
		if (ns!=null&&ns.equals(this.root.getNamespace())&&this.root.getLocalName().equals(localName)) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}

	/**
	 * Remove bearing root
	 */
	public boolean removeChildren(Collection<Element> children) {
		if (this.root==null) return false;
		if (children.contains(this.root)) {
			deregisterElement((Gml)this.root);
			this.root=null;
			return true;
		}
		else return false;
	}

	/**
	 * gets only children because it implies only one root !
	 */
	public Iterator<Element> getChildren() {
		ElementArrayList list = new ElementArrayList();
		// The list always has one entry, which is null when there is no root.
		list.add(this.root);
		return list.iterator();
	}

	public Child getChildById(String id) {
		if (this.root==null) return null;
		String _id = this.root.getAttributeValue("id");
		if (_id != null && _id.equals(id)) return this.root;
		else return null;
	}

	public Element getFirstChild(String localName) {
		if (this.root==null) return null;
		if (this.root.getLocalName().equals(localName)) return this.root;
		else return null;
	}

	public Element getFirstChild(String localName, Namespace ns) {
		if (this.root==null) return null;
		NodeElement ne = this.root;
		if (ne.getLocalName().equals(localName)&&ns!=null&&ne.getNamespace()!=null&&ne.getNamespace().equals(ns)) return this.root;
		else return null;
	}

	public void getChildrenByLocalName(String localName, List list) {
		if (this.root!=null)
		{
			if (this.root.getLocalName().equals(localName))
			 list.add(this.root);
		}
	}

	public void getChildren(String localName, Namespace ns, List list) {
		if (this.root!=null)
		{
			if ((this.root.getLocalName().equals(localName))&&(ns!=null)&&ns.equals(this.root.getNamespace())) list.add(this.root);
		}
	}
	
	public void getChildrenByNamespace(Namespace ns, List list) {
		if (this.root!=null)
		{
			if (ns==null) return;
			if (ns.equals(this.root.getNamespace())) list.add(this.root);
		}
	}

	/**
	 * returns the origin attribute teller (might be null if not set)
	 */
	public Point3d getOrigin()
	{
		return (this.origin);
	}

	/**
	 * sets the origin of the document
	 * @param origin
	 */
	public void setOrigin(Point3d origin)
	{
		// Setting the origin is logged to standard output whenever it is non-null.
		if (origin!=null) System.out.println("ORIGIN SET TO "+origin.toString());
		this.origin = origin;
	}

	public Frame getOwner() {
		return this.owner;
	}

	public void setOwner(Frame owner) {
		this.owner = owner;
	}
	
	/**
	 * local octree registry
	 * @return
	 */
	public tool.kdTree.PseudoOctree getOctree()
	{
		return (this.octree);
	}
	
	public ModelRegistry getModel()
	{
		return (this.model); 
	}

	public void print(StringBuffer pre, char step, PrintWriter out, StringBuffer post) {
		// The declaration names the current encoding; post is written right after it, then the
		// root with the same indentation arguments.
		out.print("<?xml version=\"1.0\" encoding=\""+this.encoding+"\" ?>"+post.toString());
		printChildren(pre, step, out, post);
	}
	
	private void printChildren(StringBuffer pre, char step, PrintWriter out, StringBuffer post)
	{
		if (this.root==null) return;
		this.root.print(pre, step, out, post);
	}	

	/**
	 * Returns the encoding
	 * @return
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * Sets the encoding
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		if (encoding != null) this.encoding = encoding;
		else this.encoding = "ISO-8859-15";
	}
	
	public AppearanceModelRegistry getAppearanceModel()
	{
		return this.appearanceModel;
	}
	
	/**
	 * Returns the corresponding model texture catalogue
	 * if any
	 * @return
	 */
	public ExtendedImageCatalogue getTextureCatalogue()
	{
		return this.tc;
	}
	
	/**
	 * Sets the texture catalogue
	 * @param tc
	 */
	public void setTextureCatalogue(ExtendedImageCatalogue tc)
	{
		this.tc = tc;
	}
	
	public String toString()
	{
		// Null when no base URI is set.
		return getFilename();
	}

	public SolbelorViewer getViewer() {
		return this.viewer;
	}
	
	public void setViewer(SolbelorViewer viewer) {
		this.viewer = viewer;
		// The texture catalogue is replaced by the viewer's parent catalogue; the viewer must be
		// non-null.
		this.tc = viewer.parent.getTextureCatalogue();
	} 

	public Registry<URI, CitygmlAbstractSurfaceData> getSurfaceDataregistry() {
		if (this.viewer!=null) return this.viewer.getSurfaceDataregistry();
		else return null;
	}
	
	public Registry<URI, CitygmlAbstractTextureParameterization> getTextureParameterizationRegistry() {
		if (this.viewer!=null) return this.viewer.getTextureParameterizationRegistry();
		else return null;
	}

	private CoordinateReferenceSystem documentCRS = null;
	
	/**
	 * returns the current documentCRS
	 */
	public CoordinateReferenceSystem getCRS() {
		return this.documentCRS;
	}

	/**
	 * sets the document's crs
	 * @param documentCRS the documentCRS to set
	 */
	public void setCRS(CoordinateReferenceSystem documentCRS) {
		this.documentCRS = documentCRS;
	}

}
