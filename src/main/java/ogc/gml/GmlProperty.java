package ogc.gml;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

/**
 * Property element that either wraps child geometries or refers to another registered element
 * through its href attribute.
 */
public class GmlProperty 
extends NodeElement{

	
	/**
	 * Serial Version UID.<br>
	 */
	private static final long serialVersionUID = 1117135546092251065L;


	/**
	 * Constructor.
	 * base interface construction
	 * 
	 * @param namespace
	 * @param localName
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlProperty(
			Namespace namespace,
			String localName,      
			Document doc
	) 
	throws URISyntaxException
	{
		super(namespace,localName,doc);
	}	
		
	
	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @throws URISyntaxException
	 */
	public GmlProperty(Namespace namespace,String localName)
	throws URISyntaxException
	{super(namespace,localName);}


	/**
	 * Constructor.
	 */
	public GmlProperty(){
		super();
	}

	
	/**
	 * Constructor.
	 * using org.xml.sax.Attributes
	 * 
	 * @param uri
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlProperty(
			String uri,
			String localName,
			Attributes attributes,
			Document doc
	) 
	throws URISyntaxException
	{
		// The prefix is looked up from the document by uri; a uri that is not registered fails
		// here before the element exists.
		super(doc.getNamespaceByURI(uri).getPrefix(),
				uri,
				localName,
				attributes,
				doc
		);
		
	}// Constructor( uri,localName,attributes )
	
	
	/**
	 * Constructor.
	 * using org.xml.sax.Attributes
	 * 
	 * @param namespace
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlProperty(
			Namespace namespace,
			String localName,
			Attributes attributes,
			Document doc
	) 
	throws URISyntaxException
	{
		super(namespace.getPrefix(),
				namespace.getUri(),
				localName,
				attributes,
				doc
		);
		
	}// Constructor( namespace,localName,attributes )
	
	
	/**
	 * Constructor.
	 * using org.xml.sax.Attributes
	 * 
	 * @param prefix
	 * @param uri
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlProperty(
			String prefix,
			String uri,
			String localName,
			Attributes attributes,
			Document doc
	) 
	throws URISyntaxException
	{
		super(prefix,
				uri,
				localName,
				attributes,
				doc
		);
		
	}// Constructor( prefix, uri,localName,attributes )
	
	
	/**
	 * Constructor.
	 * 
	 * @param prefix
	 * @param uri
	 * @param localName
	 */
	public GmlProperty(String prefix,String uri,String localName){
		super(prefix,uri,localName);
	}
	
		
	/**
	 * Construction by information from the specified document.<br>
	 * 
	 * @param localName
	 * @param uri
	 */	
	public GmlProperty(				
			String uri,
	        String localName,
	        Document doc
	 ){
		// Sets namespace and document without the normal propagation that setDocument would
		// trigger.
		super(localName);
		setNamespace(doc.getNamespaceByURI(uri));
		setDocumentOnly(doc);
	}// Constructor( uris )
	
	
	/**
	 * Constructor.
	 * 
	 * @param localName
	 */
	public GmlProperty(String localName)
	{super(localName);}
	
	
	/**
	 * If this property is a link return the URI.
	 * 
	 * @return String
	 */
	public String getLink(){
		return getAttributeValue( "href" );
	}// getLink
	

	/**
	 * Indicates if this property is a link.
	 * 
	 * @return boolean
	 */
	public boolean isLink(){
		if ( getAttributeValue( "href" ) != null )
			return true;
		else
			return false;
	}// isLink
	
	
	/**
	 * If linked, returns the gml object
	 * this points to, otherwise <code>null</code>.
	 * 
	 * @return Gml
	 */
	public Gml getLinked(){
		String href;
		if ( (href = getLink() ) != null )
			return getDocument().getRegistratedElement( href );
		else
			return null;
	}// getLinked
	
	
	/**
	 * Tries to realize a link.
	 * If node hasn't children than the linked gml
	 * object is assigned to this. Returns the realized link. 
	 * 
	 * @return Gml
	 */
	public Gml realizeLink() throws Exception{
		Gml child;
		child = getDocument().getRegistratedElement( getLink() );
		if ( child != null )
		{
			if ( countChildren() < 1 )
				child.associateLinkingObject(this);
			return child;
		}
		else
		{
			System.err.println( new StringBuilder( "couldn't realizeLink(" ).append( getLink() ).append( ")" ).toString() );
		}// else link failed
		
		return null;
	}// realizeLink()


	/**
	 * Detach a link from this property and
	 * returns the detached object 
	 * which previously was linked.
	 * 
	 * @return Gml detached from this
	 */
	public Gml detachLink(
	){
		// Removes the linked object from the children; it returns null when the property is not a
		// link.
		if ( isLink() )
		{
			String href = getLink();
			Gml obj = getDocument().getRegistratedElement(href);
			super.removeChild(obj);
			return obj;
		}
		return null;		
	}// detachLink
	
	
	/**
	 * A link only records the document and does not push it into the linked element, which belongs
	 * elsewhere in the tree.
	 */
	@Override
	public void setDocument(
			Document document
	)
	{
		if ( isLink() == false )
			super.setDocument(document);
		else
			setDocumentOnly(document);
	}// setDocument
	
	
	/**
	 * Integrate this property with the other.<br>
	 * If the other property is a link its attributes are copied,
	 * otherwise its child elements are added to this.
	 * 
	 * @param other
	 */
	public void integrate(
			GmlProperty  other
	){
		if ( other.isLink() )
		{
			int count = other.countAttributes();
			for( int i=0; i<count; i++ )
				this.addAttribute( other.getAttribute(i) );
			return;
		}
		
		Iterator<Element> oiter = other.getChildren();
		while ( oiter.hasNext() )
		{
			try {
				addChild( oiter.next() );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}// while
		
	}// integrate
	
	
	@Override
	public void print(
			StringBuffer pre, 
			char step, 
			PrintWriter out, 
			StringBuffer post 
	){
		
		if ( isLink() == false )
		{			
			super.print(pre,step,out,post);
		}
		else
		{
			// The output is flushed before writing a link whose parent is the document root.
			if ( getParentElement() != null && ( (NodeElement)getParentElement() ).getDocument() != null )
				try {
					if ( (NodeElement)getParentElement() == ( (NodeElement)getParentElement() ).getDocument().getRoot() )
						out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			out.print( new StringBuilder( pre.toString() ).append( "<" ).toString() );
			out.print( getQualifiedName() );
			printAttributes( out );
			// a link is written as an empty element
			out.print( new StringBuilder( "/>" ).append( post.toString() ).toString() );
		}
				
	}// print( PrintStream )
	
	
	/**
	 * Traverses the xml structure to find the gml feature
	 * parent elements. These are added to the specified list.
	 * If no GmlFeature is present in the list they are added.
	 * 
	 * @param featureList
	 */
	public void getOwnerFeatures(
	         LinkedList<GmlFeature> featureList
	){
		if ( getParentElement() instanceof GmlFeature )
		{
			if ( featureList.contains( ( (GmlFeature)getParentElement() ) )
				 == false
			   )
				featureList.add( ( (GmlFeature)getParentElement() ) );
		}
		else if ( hasParent() == true )
		{
			( (Gml)getParentElement() ).getOwnerFeatures( featureList );
		}
	}// getOwnerFeatures
	
	
	/**
	 * Direction of rotation around first point of shape. Used for 
	 * clockwise or anti clockwise rotation of the polygon.<br>
	 * 
	 * @param clockwise
	 */
	public void setClockwise(boolean clockwise){
		if ( hasChildren() )
		{
			Iterator<Element> iter = getChildren();
			while( iter.hasNext() )
			{
				Element child = iter.next();
				if ( child instanceof GmlGeometry )
				{
					( (GmlGeometry)child ).setClockwise(clockwise);
				}
			}// while	
		}
		else
			return;		
	}
	
	
	@Override
	public String toString(){		
		// With children this gives "name>firstChildName"; otherwise just the qualified name.
		if ( hasChildren() )
		{
			return new StringBuilder(String.valueOf(getQualifiedName())).append( ">" ).append( ( (NodeElement)getChildren().next() ).getQualifiedName() ).toString();
		}
		
		return super.getQualifiedName();
	}

	
}
