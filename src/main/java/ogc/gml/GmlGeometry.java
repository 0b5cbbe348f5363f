package ogc.gml;

import java.net.URISyntaxException;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Geometry whose point-bearing parts sit below GmlProperty children; operations here descend
 * through those properties rather than touching coordinates directly.
 */
public class GmlGeometry 
extends GmlAbstractGeometry{

	
	private static final long serialVersionUID = -2621640115520744099L;

	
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
	public GmlGeometry(Namespace namespace,String localName,Attributes attributes,Document doc)
	throws URISyntaxException
	{
		super(namespace,localName,attributes,doc);
	}

	
	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlGeometry(Namespace namespace,String localName,Document doc)
	throws URISyntaxException
	{super(namespace,localName,doc);}	
	
	
	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @throws URISyntaxException
	 */
	public GmlGeometry(Namespace namespace,String localName)
	throws URISyntaxException
	{super(namespace,localName);}
	
	
	/**
	 * Constructor.
	 * 
	 * @param uri
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlGeometry(String uri, String localName, Attributes attributes, Document doc)
	throws URISyntaxException
	{super(uri, localName, attributes, doc);}
	
	
	/**
	 * Constructor.
	 * 
	 * @param prefix
	 * @param uri
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlGeometry(String prefix, String uri, String localName, Attributes attributes, Document doc)
	throws URISyntaxException
	{super(prefix, uri, localName, attributes, doc);}	
	
	
	/**
	 * Constructor.
	 * 
	 * @param prefix
	 * @param uri
	 * @param localName
	 */
	public GmlGeometry(String prefix,String uri,String localName)
	{super(prefix,uri,localName);}

	
	/**
	 * Constructor.
	 * localName only constructor
	 * 
	 * @param localName
	 */
	public GmlGeometry(String localName)
	{super(localName);}

	
	/**
	 * Constructor.
	 */
	public GmlGeometry(){}


	/**
	 * Passes the winding direction down to every GmlProperty child, which forwards it to its
	 * GmlGeometry children; a geometry without children is left unchanged.
	 */
	public void setClockwise(boolean clockwise){
		if ( hasChildren() )
		{
			Iterator<Element> iter = getChildren();
			while( iter.hasNext() )
			{
				Object child = iter.next();
				if ( child instanceof GmlProperty )
				{
					( (GmlProperty)child ).setClockwise(clockwise);
				}
			}// while	
		}
		else
			return;		
	}
	
	/**
	 * Reverses each nested geometry first and then this geometry's own shapes, so the visual shape
	 * is reversed after its children.
	 */
	@Override
	public void reversePointOrder(){
		System.out.println( new StringBuilder("reverse ").append(getClass().getCanonicalName()).toString() );
		GmlAbstractGeometry      ge;
		Element        ne;
		Iterator<Element> iter;
		Element			agne;
		Iterator<Element> geo;
		iter = getChildren();
		while ( iter.hasNext() )
		{
			ne = iter.next();
			if ( ne instanceof GmlProperty )
			{
				geo = ( (GmlProperty)ne ).getChildren();
				while ( geo.hasNext() )
				{
					agne = geo.next();
					if ( agne instanceof GmlAbstractGeometry )
					{
						ge = (GmlAbstractGeometry)agne;
						ge.reversePointOrder();
						
						// This tests the iterator rather than the geometry, so the branch depends
						// on the iterator's runtime type and not on ge.
						if ( geo instanceof Visualizable )
						{
							( (Visualizable)ge ).reverseShapesPointOrder();
						}
					}
				}// while
			}
		}// while 	
		
		// Runs once after all children, only for subclasses that implement Visualizable.
		if ( this instanceof Visualizable )
		{
			( (Visualizable)this ).reverseShapesPointOrder();
		}
	}
	
	

}
