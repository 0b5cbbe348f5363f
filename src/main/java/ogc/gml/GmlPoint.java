/*
 * Represents a single GML point whose coordinates sit in Location children, and turns them into a
 * scene node. visualize reads every Location child, checks its srs name against the scene's world
 * and converts its points relative to the document origin. It then builds a shape from them. The
 * resulting node is kept so that getJ3DNode and isVisible report it, and setJ3DNode can replace
 * it.
 */
package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import java.net.URISyntaxException;
import java.util.Iterator;

import javax.media.j3d.Node;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.xml.sax.Attributes;

public class GmlPoint 
extends GmlAbstractGeometry 
implements Visualizable
{

	
	private static final long serialVersionUID = -5082027655197143069L;
	
	
	/**
	 * The 3D scene graph node.
	 */
	private Node gs3d;


	/**
	 * Constructor.
	 */
	public GmlPoint() {
		super();
		
	}//Constructor
	
	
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
	public GmlPoint(String prefix, String uri, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(prefix, uri, localName, attributes, doc);
		
	}//Constructor

	
	/**
	 * Constructor.
	 * 
	 * @param prefix
	 * @param uri
	 * @param localName
	 */
	public GmlPoint(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
		
	}//Constructor
	

	/**
	 * Constructor.
	 * 
	 * @param uri
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlPoint(String uri, String localName, Attributes attributes,
			Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
		
	}//Constructor

	
	/**
	 * Constructor.
	 * 
	 * @param localName
	 */
	public GmlPoint(String localName) {
		super(localName);
		
	}//Constructor

	
	/**
	 * Returns null when there is no scene. Otherwise it gathers the points of all Location
	 * children into one list and skips null children and children of any other type.
	 */
	@Override
	public Node visualize(GmlScene3d scene) throws Exception {
		if ( scene == null )
			return null;
		
		Object                detectionObject;
		Point3f[]             viewerCoordinateArray;
		Point3d[]             detectionArray;
		Point3fArrayList      pal;
		Point3d               origin = getDocument().getOrigin();
		String                srs = scene.getWorld().getSrsName(); 
		int                   i;
		
		pal = new Point3fArrayList();
		Iterator<Element> iter = getChildren();
		
		while ( iter != null && iter.hasNext() )
		{
			detectionObject =  iter.next();
			
			if ( detectionObject != null
				 && detectionObject instanceof Location
			   )
			{
				// The first Location sets the world's srs name when the world has none, so later
				// geometries are checked against it. Any Location with a different name aborts the
				// whole call with null and leaves gs3d unchanged.
				if ( srs == null )
				{
					srs = ( (Location)detectionObject ).getSrsName();
					scene.getWorld().setSrsName(srs);
				}
				else if ( srs.equals( ( (Location)detectionObject ).getSrsName() ) == false )
				{
					System.err.println( new StringBuilder("incompatible srs detected : [").append(srs).append("][").append( ( (Location)detectionObject ).getSrsName() ).append("]").toString() );
					return null;
				}
				
				// With no document origin yet, the first point of the first Location that has
				// points becomes the whole document's origin. Every later conversion, here and in
				// GmlMultiPoint, is then relative to it.
				if ( origin == null )
				{
					detectionArray     = ( (Location)detectionObject ).getPoints3d();
					if ( detectionArray != null && detectionArray.length > 0 )
					{
						origin = detectionArray[0];
						System.out.println( "GmlPoint.visualize()->setOrigin()" );
						getDocument().setOrigin(origin);
					}
				}
				
				if ( origin != null )
				{
					// Points are stored relative to the origin. Null entries are skipped, and a
					// Location with no points adds nothing.
					viewerCoordinateArray = ( (Location)detectionObject ).getPoints3f( origin );
					for ( i=0; viewerCoordinateArray != null && i<viewerCoordinateArray.length; i++ )
					{
						if ( viewerCoordinateArray[i] != null )
						{
							pal.add( viewerCoordinateArray[i] );
						}
					}
				}// origin available
				
			}// location
			
		}// while 
		
		// An empty list, for example when no Location had points, clears the stored node and
		// returns null, so isVisible then reports false.
		if ( pal.getSize() > 0 )
		{
			this.gs3d = new GmlShape3d( pal.toArray(), 
					                   (short)2, 
					                   scene,
					                   this
					                 );
			return this.gs3d;
		}
		else
		{
			this.gs3d = null;
			return this.gs3d;
		}
		
	}// visualize
	

	@Override
	public Node getJ3DNode() throws Exception {
		return this.gs3d;
	}


	@Override
	public boolean isVisible() {
		if ( this.gs3d == null )
			return false;
		else
			return true;
	}// isVisible
	
	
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
	public GmlPoint(Namespace namespace,String localName,Attributes attributes,Document doc)
	throws URISyntaxException{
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
	public GmlPoint(Namespace namespace,String localName,Document doc)
	throws URISyntaxException
	{super(namespace,localName,doc);}
	
	
	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @throws URISyntaxException
	 */
	public GmlPoint(Namespace namespace,String localName)
	throws URISyntaxException
	{super(namespace,localName);}
	
	
	/**
	 * Left empty, so reversal leaves the Location children and the stored node unchanged.
	 */
	@Override
	public void reversePointOrder(){
		
	}


	@Override
	public void reverseShapesPointOrder(){
		
	}


	/**
	 * Replacing the node also changes what isVisible and getJ3DNode report; passing null makes the
	 * point count as not visible.
	 */
	@Override
	public void setJ3DNode(Node replaceBy) throws Exception {
		this.gs3d = replaceBy;
	}//setJ3DNode


}
