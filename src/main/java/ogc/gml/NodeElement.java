package ogc.gml;

import solbelor.portrayal.j3d.Portrayal;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

import ogc.gml.update.ModelElement;

import org.xml.sax.Attributes;

/**
 * A NodeElement is a generic XML Element representing one entity tag within
 * an XML document.
 */
public abstract class NodeElement extends Element implements Parent
{
	/**
	 * Auto-generated UID for this class
	 */
	private static final long serialVersionUID = 9038513209199236463L;
		
	private String localName;               // The local name of this element
	private ElementArrayList children;      // The children this element might have
	private AttributeArrayList attributes;  // The attributes this element might have
	private Namespace namespace;             // The namespace of this element
	private Document document; 				// The document this element belongs to
	
	public NodeElement()
	{
		super(null);
	}
	
	public NodeElement(String localName)
	{
		super(null);
		this.localName = localName;
		this.namespace = null;
	}
	
	public NodeElement(String prefix, String uri, String localName)
	{
		super(null);
		this.localName = localName;
		this.namespace = new Namespace(prefix, uri);
	}
	
	public NodeElement(String prefix, String uri, String localName, Attributes a, Document document) throws URISyntaxException {
		super(null);
		this.localName = localName;
		setDocumentOnly(document);
		if(document != null)
			this.namespace = document.getNamespace(prefix);
		else
			this.namespace = new Namespace(prefix, uri);
		storeAttributes(a);
	}
	
	public NodeElement(Namespace n, String localName, Attributes a, Document document) throws URISyntaxException {
		super(null);
		this.localName = localName;
		setDocumentOnly(document);
		this.namespace = n;
		if(this.namespace != null)
			this.namespace = this.document.registerNamespace(this.namespace);
		storeAttributes(a);
	}
	
	public NodeElement(Namespace n, String localName, Document document) throws URISyntaxException {
		super(null);
		this.localName = localName;
		setDocumentOnly(document);
		this.namespace = n;
		if(this.namespace != null)
			this.namespace = this.document.registerNamespace(this.namespace);
	}
	
	public NodeElement(Namespace n, String localName) throws URISyntaxException {
		super(null);
		this.localName = localName;
		this.namespace = n;
	}
	
	public NodeElement(Parent parent) throws Exception
	{
		super(parent);
		parent.addChild(this);
	}
	
	public NodeElement(Parent parent, String prefix, String uri, String localName) throws Exception
	{
		super(parent);
		this.localName = localName;
		this.namespace = new Namespace(prefix, uri);
		parent.addChild(this);
	}
	
	public NodeElement(Parent parent, String prefix, String uri, String localName, Attributes a, Document document) throws Exception {
		super(parent);
		this.localName = localName;
		setDocumentOnly(document);
		// With a document the uri argument is ignored and the namespace is looked up by prefix
		// alone, so an unregistered prefix yields whatever getNamespace returns for it; only
		// without a document is a new Namespace built from prefix and uri.
		if(document != null)
			this.namespace = document.getNamespace(prefix);
		else
			this.namespace = new Namespace(prefix, uri);
		storeAttributes(a);
		parent.addChild(this);
	}
	
	public NodeElement(Parent parent, Namespace n, String localName, Attributes a, Document document) throws Exception {
		super(parent);
		this.localName = localName;
		setDocumentOnly(document);
		this.namespace = n;
		if(this.namespace != null)
			this.namespace = this.document.registerNamespace(this.namespace);
		storeAttributes(a);
		parent.addChild(this);
	}
	
	public NodeElement(Parent parent, Namespace n, String localName, Document document) throws Exception {
		super(parent);
		this.localName = localName;
		setDocumentOnly(document);
		this.namespace = n;
		if(this.namespace != null)
			this.namespace = this.document.registerNamespace(this.namespace);
		parent.addChild(this);
	}
	
	public NodeElement(Parent parent, Namespace n, String localName) throws Exception {
		super(parent);
		this.localName = localName;
		this.namespace = n;
		parent.addChild(this);
	}
	
	public NodeElement(Parent parent, String localName) throws Exception
	{
		super(parent);
		this.localName = localName;
		this.namespace = null;
		parent.addChild(this);
	}
	
	private void storeAttributes(Attributes a) throws URISyntaxException
	{
		if(a == null)
			return;
		int length = a.getLength();
		if(length == 0)
			return;
		
		// Initialize attribute list
		if(this.attributes == null)
			this.attributes = new AttributeArrayList();
		
		Namespace ns = null;
		String localName, uri, value;

		// Iterate through SAX2 attributes and process them
		for(int i = 0; i< length; i++) {
			// Store namespace of this attributes (if known)
			uri = a.getURI(i);
			// Attributes are resolved against the owning document when one is set; an unknown URI
			// falls back to the namespace registered under the empty prefix. Without a document
			// the attribute is stored without a namespace.
			ns = (this.getDocument() != null) ? this.getDocument().getNamespaceByURI(uri) : null;
			// Store 'real' attributes name without namespace prefixes etc.
			localName = a.getLocalName(i);
			// If namespace is unknown, fall back to the default namespace
			if(ns == null && this.getDocument() != null) ns = this.getDocument().getNamespace("");
			// Get content of this attribute
			value = a.getValue(i);
			this.attributes.add(new Attribute(ns, localName, value));
    	}
	}
	
	public void setDocument(Document document)
	{
		// Returning early on the same document stops the recursion below from revisiting subtrees
		// already moved, and avoids re-registering namespaces each time a node is re-parented
		// within one document.
		if(this.document == document) return;
		else this.document = document;
		// Re-registering maps this element's namespace onto the instance held by the new document;
		// a null document here with a non-null namespace throws.
		if(this.namespace != null)
			this.namespace = document.registerNamespace(this.namespace);
		if(this.children != null && ! this.children.isEmpty())
		{
			Object child;
			Iterator<Element> iter = this.children.iterator();
			while(iter.hasNext())
			{
				if((child = iter.next()) instanceof NodeElement)
				{
					((NodeElement)child).setDocument(document);
				}
			}
		}
	}
	
	protected void setDocumentOnly(Document document)
	{
		this.document = document;
	}
	
	public Document getDocument()
	{
		return this.document;
	}
	
	public void setParent(Parent parent)
	{
		super.setParent(parent);
		// A node attached directly under the Document takes that document; one attached under
		// another element inherits the parent's document, which then propagates to all descendants
		// through setDocument.
		if(parent instanceof Document)
		{
			this.setDocument((Document) parent);
		}
		if(parent instanceof NodeElement)
		{
			this.setDocument(((NodeElement)parent).getDocument());
		}
	}
	
	public void detach()
	{
		this.getParentElement().removeChild(this);
	}
	
	public void addChild(Element child) throws Exception
	{
		try
		{
			if(this.children == null)
				this.children = new ElementArrayList();
			this.children.add(child);
			// A child that already has a parent is appended to this list but keeps its old parent
			// reference, so it can appear under two parents; addChildren below skips such children
			// instead.
			if(!child.hasParent()) child.setParent(this);
		}
		catch(Exception e)
		{
			System.out.print("");
		}
	}
	
	public void replaceChild(Child child, Child replacement) throws Exception
	{
		try
		{
			if(this.children == null)
				this.children = new ElementArrayList();
			// If child is absent, indexOf gives -1 and set throws; the exception is swallowed
			// below, so the call silently leaves the list unchanged.
			this.children.set(this.children.indexOf(child), (Element) replacement);
			if(!replacement.hasParent()) replacement.setParent(this);
		}
		catch(Exception e)
		{
			System.out.print("");
		}
	}
	
	/**
	 * Extension to the <code>Parent</code> interface for subclasses inheriting
	 * from this abstract class: Sometimes, children elements will be queried
	 * for their position within their hierarchy. However, the <code>Parent</code>
	 * interface doesn't provide any method to support that.
	 * 
	 * @param child This parents particular (and already inserted) child
	 * @return The index of the child
	 */
	public int getIndexOfChild(Child child)
	{
		// Throws NullPointerException when no child was ever added, because children is created
		// lazily.
		return children.getIndexOf(child);
	}
	
	/**
	 * Extension to the <code>Parent</code> interface for subclasses inheriting
	 * from this abstract class:  Sometimes, child elements might be introduced at
	 * a particular position within an existing hierarchy. However, the <code>Parent</code>
	 * interface doesn't provide any method to support that.
	 * 
	 * @param child This parents particular (but yet unknown and under the 'command'
	 *     of the parent) child to be inserted
	 * @param index The requested position for the child in question
	 */
	public int insertChildAt(Child child, int index)
	{
		int state = -1;
		try
		{
			if(this.children == null)
				this.children = new ElementArrayList();
			// The returned state comes from insertObject; -1 is returned when the insertion threw,
			// since the exception is swallowed.
			state = this.children.insertObject(index, child);
			if(!child.hasParent()) child.setParent(this);
		}
		catch(Exception e)
		{
			System.out.print("");
		}
		return state;
	}

	public void addChildren(Collection<Element> value) throws Exception
	{
		if(this.children == null)
			this.children = new ElementArrayList();
		Element child;
		Iterator<Element> iter = value.iterator();
		while(iter.hasNext())
		{
			// Children that already have a parent are neither adopted nor added, unlike addChild
			// which adds them regardless.
			if(!(child = iter.next()).hasParent())
			{
				child.setParent((Parent)this);
				this.children.add(child);
			}
		}
	}
	
	public String getAttributeValue(final String name)
	{
		if(this.attributes == null)
			return null;
		Attribute selected = this.attributes.getAttribute(name);
		if(selected != null) return selected.getValue();
		else return null;
	}
	
	/**
	 * Retrieve the typed value of an attribute
	 * 
	 * @param name The attribute name
	 * @return The (typed) attribute value
	 */
	public Object getTypedAttributeValue(final String name)
	{
		if(this.attributes == null)
			return null;
		Attribute selected = this.attributes.getAttribute(name);
		if(selected != null) return selected.getTypedValue();
		else return null;
	}
	
	public Attribute getAttribute(final String name)
	{
		if(this.attributes == null)
			return null;
		Attribute selected = this.attributes.getAttribute(name);
		if(selected != null) return selected;
		else return null;
	}
	
	public Object[] getAttributes()
	{
		if(this.attributes == null || this.attributes.isEmpty())
			return null;
		Iterator<Attribute> iter = this.attributes.iterator();
		Object next;
		ArrayList<Object> al = new ArrayList<Object>();
		while(iter.hasNext())
		{
			// The instanceof filter copies the attributes into a fresh array, so callers can
			// modify the result without touching this element; an element with no attributes
			// yields null, not an empty array.
			if((next = iter.next()) instanceof Attribute)
				al.add(next);
		}
		if(al.isEmpty()) return null;
		else return al.toArray();
	}
	
	public String getAttributeValue(final Namespace ns, final String localName)
	{
		if(this.attributes == null)
			return null;
		Attribute selected = this.attributes.getAttribute(ns, localName);
		if(selected != null) return selected.getValue();
		else return null;
	}
	
	/**
	 * Retrieve the typed value of an attribute
	 * 
	 * @param ns The namespace of the attribute
	 * @param localName The attribute name
	 * @return The (typed) attribute value
	 */
	public Object getTypedAttributeValue(final Namespace ns, final String localName)
	{
		if(this.attributes == null)
			return null;
		Attribute selected = this.attributes.getAttribute(ns, localName);
		if(selected != null) return selected.getTypedValue();
		else return null;
	}
	
	public boolean addAttribute(Attribute attribute)
	{
		if(this.attributes == null)
			this.attributes = new AttributeArrayList();
		// Duplicates are judged by the list's contains, so adding an equal attribute twice returns
		// false and keeps the first.
		if(!this.attributes.contains(attribute)) { this.attributes.add(attribute); return true; }
		else return false;
	}
	
	public boolean addAttribute(Namespace ns, String localName, String content)
	{
		if(this.attributes == null)
			this.attributes = new AttributeArrayList();
		Attribute attr = new Attribute(ns, localName, content);
		if(!this.attributes.contains(attr)) { this.attributes.add(attr); return true; }
		else return false;
	}
	
	/**
	 * Retrieve the attribute of specified localName and namespace
	 * 
	 * @param ns The namespace of the attribute
	 * @param localName The localname of the attribute
	 * @return The requested attribute or null if not available
	 */
	public Attribute getAttribute(Namespace ns, String localName)
	{
		if(this.attributes == null)
			return null;
		else return this.attributes.getAttribute(ns, localName);
	}
	
	/**
	 * Retrieve an attribute according to its position in xml serial
	 * 
	 * @param position The position index, must be a value greater or equal to 0
	 * @return The requested attribute or null if not available
	 */
	public Attribute getAttribute(int position)
	{
		if(this.attributes == null)
			return null;
		else return this.attributes.get(position);
	}
	
	/**
	 * If the attribute in question is part of this elements attributes collection,
	 * remove it. Otherwise don't change anything
	 * 
	 * @param ns The namespace of the attribute to be removed
	 * @param localName The local name of the attribute to be removed
	 * @return The removed attribute or null for not removed
	 */
	public Attribute removeAttribute(Namespace ns, String localName)
	{
		if(this.attributes == null)
			return null;
		// Returns the attribute found by name even though removal is delegated, or null when it is
		// not present.
		return removeAttribute(getAttribute(ns, localName));
	}
	
	public Attribute removeAttribute(Attribute attribute)
	{
		if(attribute != null && this.attributes != null)
			this.attributes.remove(attribute);
		// The argument is returned whether or not it was actually in the list.
		return attribute;
	}
	
	public int countChildren()
	{
		if(this.children == null) return 0;
		else return this.children.getSize();
	}
	
	public boolean hasChildren()
	{
		if(this.children != null && !this.children.isEmpty())
			return true;
		else return false;
	}
	
	public int countAttributes()
	{
		if(this.attributes == null) return 0;
		else return this.attributes.getSize();
	}
	
	public boolean removeChildById(final String id)
	{
		if(this.children == null)
			return false;
		Object child;
		String _id;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			// Only the first child whose unqualified "id" attribute matches is removed; later
			// duplicates stay.
			if((child = iter.next()) instanceof NodeElement &&
				(_id = ((NodeElement) child).getAttributeValue("id")) != null &&
				_id.equals(id))
			{
				iter.remove();
				return true;
			}
		}
		return false;
	}
	
	public boolean removeChild(Element other)
	{
		if(this.children == null)
			return false;
		boolean flag = this.children.remove(other);
		return flag;
	}
	
	public boolean removeFirstChild(final String localName)
	{
		if(this.children == null)
			return false;
		Iterator<Element> iter = this.children.iterator();
		Object child;
		while(iter.hasNext())
		{
			if((child = iter.next()) instanceof NodeElement &&
					((NodeElement)child).getLocalName().equals(localName))
			{
				iter.remove();
				return true;
			}
		}
		return false;
	}
	
	public boolean removeFirstChild(final Namespace ns)
	{
		if(this.children == null)
			return false;
		Iterator<Element> iter = this.children.iterator();
		Object child;
		while(iter.hasNext())
		{
			// getNamespace can be null for nodes built without a namespace, in which case this
			// comparison throws; the same holds for every namespace match below.
			if((child = iter.next()) instanceof NodeElement &&
					((NodeElement)child).getNamespace().equals(ns))
			{
				iter.remove();
				return true;
			}
		}
		return false;
	}
	
	public boolean removeFirstChild(final String localName, final Namespace ns)
	{
		if(this.children == null)
			return false;
		Iterator<Element> iter = this.children.iterator();
		Object child;
		while(iter.hasNext())
		{
			if((child = iter.next()) instanceof NodeElement &&
					((NodeElement)child).getLocalName().equals(localName) &&
					((NodeElement)child).getNamespace().equals(ns))
			{
				iter.remove();
				return true;
			}
		}
		return false;
	}
	
	public boolean removeChildren(final String localName)
	{
		if(this.children == null)
			return false;
		Iterator<Element> iter = this.children.iterator();
		Object child;
		boolean state = false;
		while(iter.hasNext())
		{
			if((child = iter.next()) instanceof NodeElement &&
					((NodeElement)child).getLocalName().equals(localName))
			{
				iter.remove();
				state = true;
			}
		}
		return state;
	}
	
	public boolean removeChildren(final Namespace ns)
	{
		if(this.children == null)
			return false;
		Iterator<Element> iter = this.children.iterator();
		Object child;
		boolean state = false;
		while(iter.hasNext())
		{
			if((child = iter.next()) instanceof NodeElement &&
					((NodeElement)child).getNamespace().equals(ns))
			{
				iter.remove();
				state = true;
			}
		}
		return state;
	}
	
	public boolean removeChildren(final String localName, final Namespace ns)
	{
		if(this.children == null)
			return false;
		Iterator<Element> iter = this.children.iterator();
		Object child;
		boolean state = false;
		while(iter.hasNext())
		{
			if((child = iter.next()) instanceof NodeElement &&
					((NodeElement)child).getLocalName().equals(localName) &&
					((NodeElement)child).getNamespace().equals(ns))
			{
				iter.remove();
				state = true;
			}
		}
		return state;
	}
	
	public boolean removeChildren(Collection<Element> children)
	{
		if(this.children == null)
			return false;
		boolean flag = this.children.removeAll(children);
		return flag;
	}
	
	public Iterator<Element> getChildren()
	{
		// Returns null rather than an empty iterator when no child was ever added, so callers must
		// check.
		if(this.children == null)
			return null;
		else return this.children.iterator();
	}
	
	public Portrayal getPortrayal()
	{
		if(this.children == null)
			return null;
		else
		{	
			Object element;
			Iterator iter = this.children.iterator();
			Portrayal p = null;
			while(iter != null && iter.hasNext())
			{
				// A PortrayalElement child takes precedence; the catalogue is consulted by local
				// name only for GmlFeature nodes whose document, viewer, world and catalogue are
				// all present.
				if((element = iter.next()) instanceof PortrayalElement)
				{
					p = ((PortrayalElement)element).getContent();
					return p;
				}
			}
			// if no Portrayal contained, check if it is contained in Portrayal Catalogue
			if( (this instanceof GmlFeature) && (this.getDocument() != null) && (this.getDocument().getViewer()!=null) &&
				(this.getDocument().getViewer().getWorld()!=null) && (this.getDocument().getViewer().getWorld().getPortrayalCatalogue()!=null)
				)
				p = this.getDocument().getViewer().getWorld().getPortrayalCatalogue().getPortrayal(this.getLocalName());
			return p;
		}
	}
		
	public Child getChildById(final String id)
	{
		if(this.children == null)
			return null;
		Object child;
		String _id;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			if((child = iter.next()) instanceof NodeElement &&
				(_id = ((NodeElement) child).getAttributeValue("id")) != null &&
				_id.equals(id))
			{
				return (Child)child;
			}
		}
		return null;
	}
	
	public Element getFirstChild(final String localName)
	{
		if(this.children == null || localName == null)
			return null;
		Element e;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			if((e = iter.next()) instanceof NodeElement &&
					((NodeElement)e).getLocalName().equals(localName))
			{
				return e;
			}
		}
		return null;
	}
	
	public Element getFirstChild(final String localName, final Namespace ns)
	{
		if(this.children == null || localName == null)
			return null;
		Element e;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			if((e = iter.next()) instanceof NodeElement &&
					((NodeElement)e).getLocalName().equals(localName) &&
					((NodeElement)e).getNamespace().equals(ns))
			{
				return e;
			}
		}
		return null;
	}
	
	public void getChildrenByLocalName(final String localName, final List<Element> list)
	{
		if(this.children == null || list == null)
			return;
		Element e;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			if((e = iter.next()) instanceof NodeElement &&
					((NodeElement)e).getLocalName().equals(localName))
			{
				list.add(e);
			}
		}
	}
	
	public void getChildren(final String localName, final Namespace ns, final List<Element> list)
	{
		if(this.children == null || list == null)
			return;
		Element e;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			if((e = iter.next()) instanceof NodeElement &&
					((NodeElement)e).getLocalName().equals(localName) &&
					((NodeElement)e).getNamespace().equals(ns))
			{
				list.add(e);
			}
		}
	}
	
	public Object[] getChildArray()
	{
		if(this.children == null)
			return null;
		return this.children.toArray();
	}
	
	public void getChildrenByNamespace(final Namespace ns, final List<Element> list)
	{
		if(this.children == null || list == null)
			return;
		Element e;
		Iterator<Element> iter = this.children.iterator();
		while(iter.hasNext())
		{
			if((e = iter.next()) instanceof NodeElement &&
					((NodeElement)e).getNamespace().equals(ns))
			{
				list.add(e);
			}
		}
	}
	
	public String getLocalName()
	{
		return this.localName;
	}
	
	public void setLocalName(String localName)
	{
		this.localName = localName;
	}
	
	public String getQualifiedName()
	{
		String prefix =
			(this.namespace != null &&
			this.namespace.getPrefix().length() > 0)?
			this.namespace.getPrefix() + ":" : "";
		return prefix + this.localName;
	}
	
	public Namespace getNamespace()
	{
		return this.namespace;
	}
	
	public void setNamespace(Namespace ns)
	{
		this.namespace = ns;
	}
	
	public ModelElement getModel()
	{
		if(document == null) return null;
		else return document.getNodeElementDefinition(localName);
	}
	
	public void print(StringBuffer pre, final char step, PrintWriter out, StringBuffer post)
	{
		// flush pending output before printing a direct child of the document root
		if(this.getParentElement() != null && this.getParentElement() instanceof Child){
			// The parent is cast to NodeElement whenever it is a Child, so a Child parent that is
			// not a NodeElement throws ClassCastException here.
			if(((NodeElement) this.getParentElement()).getDocument() != null){
				try{
					if(((NodeElement) this.getParentElement()).getDocument().getRoot() == (NodeElement) this.getParentElement()){
						out.flush();
					}
				}catch(Exception e){e.printStackTrace();}
			}
		}
		out.print(pre.toString() + "<");
		out.print(this.getQualifiedName());
		printAttributes(out);
		// Elements without children are printed in the self-closing form, so text content must be
		// held by child elements to be printed.
		if(this.children != null && this.children.size() > 0)
		{
			out.print(">" + post.toString());
			printChildren(pre, step, out, post);
			out.print(pre.toString() + "</");
			out.print(this.getQualifiedName());
			out.print(">" + post.toString());
		}
		else out.print("/>" + post.toString());
		out.flush();
	}
	
	protected void printAttributes(PrintWriter out)
	{
		// the root element carries the namespace declarations of the document
		if(document != null){
			try{
				if(document.getRoot() == this){
					Iterator<Namespace> ns = document.getNamespaces();
					String namespace;
					while(ns.hasNext()){
						namespace = ns.next().toString();
						out.print(" " + namespace);
					}
				}
			}catch(Exception e){e.printStackTrace();}
		}
		if(this.attributes == null) return;
		Iterator<Attribute> iter = this.attributes.iterator();
		Attribute attr;
		while(iter.hasNext())
		{
			attr = iter.next();
			// Attribute values are printed with markup characters escaped.
			out.print(" " + attr.getQualifiedName() + 
				"=\"" + escapeAttributeValue(attr.getValue()) + "\"");
		}
	}
	
	private static String escapeAttributeValue(String value)
	{
		if(value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void printChildren(StringBuffer pre, final char step, PrintWriter out, StringBuffer post)
	{
		if(this.children == null || this.children.size() < 1) return;
		// pre grows by one step character per nesting level and is trimmed back after the
		// children, so the same buffer can be shared for the whole tree; an exception inside would
		// leave it one character longer.
		pre.append(step);
		Iterator<Element> iter = this.children.iterator();
		if(iter != null) while(iter.hasNext())
			iter.next().print(pre, step, out, post);
		pre.setLength(pre.length() - 1);
	}
	
	private void printTree(NodeElement node, String s)
	{
		System.out.println(s + node.getLocalName());
		s = s + "    ";
		int i = 0;
		Object obj;
		Iterator<Element> iter = node.getChildren();
		if(iter != null) while(iter.hasNext())
		{
			if((obj = iter.next()) instanceof NodeElement)
			{
				printTree((NodeElement)obj, s);
			}
			// i is counted but never read.
			i++;
		}
	}
	
	public void printTree()
	{
		printTree(this, "");
	}
	
	/**
	 * Searches child nodes (branch child content) breadth first.
	 * @param localname
	 * @return Returns the first NodeElement with localname found. NULL: None found.
	 */
	public NodeElement searchNodeBreadthFirst(final String localname) {
		NodeElement tmpNE;
		// Only descendants are searched, never this node itself; with children A(B,C) and D, the
		// visiting order is A, D, B, C.
		Queue<NodeElement> queue = new ConcurrentLinkedQueue<NodeElement>();
		
		if (hasChildren()) {
			for (Object tmpOb : getChildArray()) {
				if (tmpOb instanceof NodeElement) {
					queue.offer((NodeElement)tmpOb);
				}
			}
		}
		
		while(!queue.isEmpty()) { // ..until children are processed/empty. 
			tmpNE = queue.poll();
			// Throws if a descendant has a null local name; a null localname argument throws as
			// well.
			if(tmpNE.getLocalName().contentEquals(localname)) {
				return tmpNE;
			}
			if(tmpNE.hasChildren()) {
				for(Object tmpO : tmpNE.getChildArray()) {
					if(tmpO instanceof NodeElement) {
						queue.offer((NodeElement)tmpO);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Searches child nodes (branch child content) depth first.
	 * @param localname
	 * @return Returns the first NodeElement with localname found. NULL: None found.
	 */
	public NodeElement searchNodeDepthFirst(final String localname) {
		NodeElement tmpNE;
		Stack<NodeElement> stack = new Stack<NodeElement>();
		
		if (hasChildren()) {
			for (Object tmpOb : getChildArray()) {
				if (tmpOb instanceof NodeElement) {
					// Children are popped in reverse order, so the last-added match at a level is
					// found first rather than the first in document order.
					stack.push((NodeElement)tmpOb);
				}
			}
		}
		
		while(!stack.isEmpty()) { // ..until stack is empty.
			tmpNE = stack.pop();
			if(tmpNE.getLocalName().contentEquals(localname)) {
				return tmpNE;
			}
			if(tmpNE.hasChildren()) {
				for(Object tmpO : tmpNE.getChildArray()) {
					if(tmpO instanceof NodeElement) {
						stack.push((NodeElement)tmpO);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Collect all nodes with given local node name.
	 * @param localname
	 * @return List of NodeElements with localname found. Empty: None.
	 */
	public List<NodeElement> collectAllNodesWithLocalname(final String localname) {
		// Matches are collected in breadth-first order and exclude this node; the list is empty,
		// never null, when nothing matches.
		List<NodeElement> foundNodes = new LinkedList<NodeElement>();
		
		NodeElement tmpNE;
		Queue<NodeElement> queue = new ConcurrentLinkedQueue<NodeElement>();
		
		if (hasChildren()) {
			for (Object tmpOb : getChildArray()) {
				if (tmpOb instanceof NodeElement) {
					queue.offer((NodeElement)tmpOb);
				}
			}
		}
		
		while(!queue.isEmpty()) { // ..until children are processed/empty. 
			tmpNE = queue.poll();
			if(tmpNE.getLocalName().contentEquals(localname)) {
				foundNodes.add(tmpNE);
			}
			if(tmpNE.hasChildren()) {
				for(Object tmpO : tmpNE.getChildArray()) {
					if(tmpO instanceof NodeElement) {
						queue.offer((NodeElement)tmpO);
					}
				}
			}
		}
		return foundNodes;
	}
	
	/**
	 * Get child node of this node which has given local node name and provides Data() with DataLeaf set to true.
	 * @param localname
	 * @return <b>null</b>: No suitable node found. <b>else</b>: This nodes Data.getValue().
	 */
	public String getChildValueByLocalName(String localname) {
		if(this.children == null) return null;
		
		for(Object childOb : getChildArray()) {
			if(childOb instanceof NodeElement) {
				if(((NodeElement)childOb).getLocalName().equals(localname)) {
					// Only a Data child that is a data leaf qualifies; a same-named non-leaf child
					// is skipped and the search continues to later siblings.
					if(childOb instanceof Data) {
						if(((Data)childOb).isDataLeaf()) {
							return ((Data)childOb).getValue();
						}
					}
				}
			}
		}
		return null;
	}
}
