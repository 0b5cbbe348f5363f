package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.media.j3d.Node;
import javax.vecmath.Point3f;

import org.xml.sax.Attributes;

import tool.kdTree.PseudoOctree;

public class GmlMultiPoint 
extends GmlGeometry 
implements Compilable, Visualizable
{

	
	private static final long serialVersionUID = 3147230864747118741L;
	
	
	/**
	 * Point list storage.
	 */
	private Point3fArrayList pal;
	
	
	/**
	 * The srs dimension of the geometry representation.
	 */
	private byte             srsDimension;
	
	
	/**
	 * The srs name.
	 */
	private String           srsName;


	/**
	 * The graphical representation of the shape for a 3D scene.
	 */
	private Node           shape3d;
	
	
	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlMultiPoint(Namespace namespace, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(namespace, localName, attributes, doc);
		
	}//Constructor
	

	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlMultiPoint(Namespace namespace, String localName, Document doc)
			throws URISyntaxException {
		super(namespace, localName, doc);
		
	}//Constructor


	/**
	 * Constructor.
	 * 
	 * @param namespace
	 * @param localName
	 * @throws URISyntaxException
	 */
	public GmlMultiPoint(Namespace namespace, String localName)
			throws URISyntaxException {
		super(namespace, localName);
		
	}//Constructor
	
	
	/**
	 * Gets the srs dimension.
	 * 
	 * @return byte
	 */
	@Override
	public byte getSrsDimension(){
		return this.srsDimension;
	}//getSrsDimension
	
	
	/**
	 * Sets the srsDimension.
	 * 
	 * @param srsDimension
	 */
	public void setSrsDimension(byte srsDimension){
		this.srsDimension = srsDimension;
	}
	
	
	/**
	 * Gets the srsName.
	 * 
	 * @return String srsName
	 */
	@Override
	public String getSrsName(){
		return this.srsName;
	}//getSrsName
	
	
	/**
	 * Sets the srsName.
	 * 
	 * @param srsName
	 */
	public void setSrsName(String srsName){
		this.srsName = srsName;
	}//setSrsName
	

	/**
	 * Constructor.
	 * 
	 * @param uri
	 * @param localName
	 * @param attributes
	 * @param doc
	 * @throws URISyntaxException
	 */
	public GmlMultiPoint(String uri, String localName, Attributes attributes,
			Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
		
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
	public GmlMultiPoint(String prefix, String uri, String localName,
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
	public GmlMultiPoint(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
		
	}//Constructor
	

	/**
	 * Constructor.
	 * 
	 * @param localName
	 */
	public GmlMultiPoint(String localName) {
		super(localName);
		
	}//Constructor
	

	/**
	 * Constructor.
	 */
	public GmlMultiPoint() {
		super();
		
	}//Constructor

	
	/**
	 * Walks the children once, and only GmlProperty children are inspected. Each property whose
	 * first child's first child is a Location has that Location's points appended and is then
	 * removed. Because of that removal, a second call finds nothing left to move. Properties
	 * holding anything else stay in place.
	 */
	@Override
	public void compile(
	) 
	throws Exception 
	{
		if ( hasChildren() == false )
			return;
		
		GmlProperty         property;
		Iterator<Element>   iter;
		Gml                 g;
		PseudoOctree          unifier = null;
		
		// The list is created only when absent and is otherwise reused, so a repeated compile
		// appends to the points already held.
		if ( this.pal == null )
			this.pal = new Point3fArrayList();		
		// Without a document no octree is looked up, and the converted points are stored as they
		// are.
		if ( getDocument() != null )
		{
			unifier = getDocument().getOctree();
		}
		
		Object child = null;
		iter = getChildren();
		while ( iter.hasNext() )
		{
			child = iter.next();
			if ( child instanceof GmlProperty )
			{
				property = (GmlProperty) child;
				// A linked property is resolved first. If resolution fails, the points gathered so
				// far are kept as one new Location child, the list is dropped and compiling stops,
				// so isCompiled then reports false.
				if ( property.isLink() )
				{
					Gml link;
					link = property.realizeLink();
					if ( link == null )
					{
						if ( this.pal != null && this.pal.isEmpty() == false )
							addChild( new Location(this,this.pal.toArray(),getDocument().getOrigin() ) );
						this.pal = null;
						return;
					}
				}
				
				// Takes the property's first child and then that element's first child; only a
				// Location found at that depth is collected.
				child = property.getChildren().next();
				g     = (Gml)child;
				child = g.getChildren().next();
				if ( child instanceof Location )
				{
					addLocation( (Location)child,unifier );
					// Removal goes through the iterator that is still walking the children, so
					// each collected point then exists only in the list.
					iter.remove();
				}
			}
		} // while
		
	}// compile
	

	/**
	 * Converts a Location's points relative to the document origin and appends them to the list,
	 * updating srsDimension and srsName as it goes.
	 */
	private void addLocation(
			Location location, 
			PseudoOctree unifier
	){
		// The first Location seen while srsDimension is still below 1 fixes the dimension; later
		// Locations do not change it.
		if( this.srsDimension < 1         ) this.srsDimension = location.getDimension();
		// The first srs name is adopted. A different name on a later Location is only reported on
		// standard error, and its points are still added.
		if( this.srsName      == null     ) this.srsName = location.getSrsName();
		else if ( this.srsName.equals( location.getSrsName() ) == false) System.err.println( new StringBuilder("incompatible srs detected : [").append(this.srsName).append("][").append( location.getSrsName() ).append("]").toString() );
		
		Point3f[] array = location.getPoints3f(getDocument().getOrigin() );
		if( array != null )
		{
			// When the document has an octree, each point is stored as the value returned by its
			// insert call rather than as the converted point itself.
			for(int i = 0; i < array.length; i++)
			{				if( unifier != null )
					this.pal.add( unifier.insert( array[i] ) );
				else
					this.pal.add(array[i]);
			} // for all points
		}
	}// addLocation
	

	/**
	 * Returns null when not compiled. Otherwise builds one pointMember property per stored point,
	 * in list order, each holding a Point element with a one-point Location, all in the document's
	 * GML namespace. For a list of 3 points the array has length 3, and both the list and the
	 * children are left untouched.
	 */
	public GmlProperty[] getDecompiledPoints() throws Exception
	{
		if ( isCompiled() == false )
			return null;
		
		Iterator<Point3f> iter;
		GmlProperty[]     pa;
		int               index;
		
		pa = new GmlProperty[pal.getSize()];
		index = 0;
		iter     = this.pal.iterator();
		while ( iter.hasNext() )
		{
			pa[index] = new GmlProperty("pointMember");
			pa[index].setNamespace( getDocument().getGmlNamespace() );
			
			GmlPoint  point = new GmlPoint("Point");
			point.setNamespace( getDocument().getGmlNamespace() );
			pa[index].addChild(point);
			
			Location location = new Location(this,iter.next(),getDocument().getOrigin() );
			point.addChild(location);
			
			index++;
		}
		
		return pa;
	}
	
	
	/**
	 * Appends the rebuilt members as children and drops the list, so isCompiled turns false and a
	 * later compile can collect the points again.
	 */
	@Override
	public void decompile() throws Exception{
		if ( isCompiled() == false )
			return;
		
		GmlProperty[] gp = getDecompiledPoints();
		for ( int i=0; i<gp.length; i++ )
			addChild(gp[i]);
		this.pal = null;
	}// decompile

	
	/**
	 * An empty list counts as not compiled, so a multi-point with no collected points is treated
	 * the same as one never compiled.
	 */
	@Override
	public boolean isCompiled(){
		if ( ( this.pal != null ) 
			 && ( this.pal.isEmpty() == false )
		   )
			return true;
		else
			return false;		
	}// isCompiled
	
	
	/**
	 * Gives the same answer as isCompiled: true only when the list holds at least one point.
	 */
	public boolean isValid()
	{
		if ( isCompiled() )
		{
			if ( this.pal.getSize() > 0 )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	
	/**
	 * When compiled, writes the start tag with the element's own attributes, then the rebuilt
	 * pointMember elements, then the end tag; existing children are not written in that branch.
	 * When the element is not compiled, or building the members throws, the superclass prints it
	 * normally.
	 */
	@Override
	public void print(
			StringBuffer pre, 
			char step, 
			PrintWriter out, 
			StringBuffer post
	){
		GmlProperty[] toRemove = (GmlProperty[])null;
		try {
			toRemove = getDecompiledPoints();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ( toRemove != null )
		{
			//print start tag
			out.print( new StringBuilder(pre.toString() ).append("<").toString() );
			out.print ( getQualifiedName() );
			super.printAttributes( out );
			out.print(new StringBuilder(">").append( post.toString() ).toString() );
			
			//print toRemove
			for ( int i=0; i<toRemove.length ; i++ )
				toRemove[i].print(pre,step,out,post);
			
			//print end tag
			out.print( new StringBuilder(pre.toString() ).append("</").toString() );
			out.print ( getQualifiedName() );
			out.print( new StringBuilder(">").append( post.toString() ).toString() );
			
			out.flush();
		}
		else
			super.print(pre, step, out, post);
	}//print
	

	@Override
	public int countPoint3f(){
		if ( this.pal != null )
			return this.pal.getSize();
		else
			return 0;
	}// countPoint3f
	

	/**
	 * Compiles on demand. If that leaves no list, for example with no children or with an
	 * unresolved link, an empty array is returned instead of null.
	 */
	@Override
	public Point3f[] getGeometry() throws Exception {
		if ( isCompiled() == false )
			compile();
		if ( this.pal == null )
			return new Point3f[0];
		return this.pal.toArray();
	}
	
	
	/**
	 * Does not compile. It returns null when this srs name differs from the world's; when this has
	 * no srs name but the world has one, the equals test against null fails and null is returned
	 * as well. Only a compiled multi-point yields a shape, and that node is kept for getJ3DNode
	 * and isVisible.
	 */
	@Override
	public Node visualize(GmlScene3d scene) throws Exception {
		if ( this.srsName == null )
		{
			if ( scene.getWorld().getSrsName() == null )
			{
				
			} // no conflict
			else if ( scene.getWorld().getSrsName().equals( this.srsName ) == false )
			{
				System.err.println( new StringBuilder("incompatible srs detected : [").append(this.srsName).append("][").append( scene.getWorld().getSrsName() ).append("]").toString() );
				return null;
			}// srs name conflict
		}// srs null
		else if ( this.srsName.equals( scene.getWorld().getSrsName() ) == false )
		{
			System.err.println( new StringBuilder("incompatible srs detected : [").append(this.srsName).append("][").append( scene.getWorld().getSrsName() ).append("]").toString() );
			return null;
		}// srs name conflict
		
		if ( isValid() == false )
		{
			return null;
		}
		
		if ( this.pal == null )
		{
			return null;
		}
		
		this.shape3d = new GmlShape3d( this.pal.toArray(), 
				                   (short)2, 
				                   scene,
				                   this
				                 );
		return this.shape3d;
	}// visualize
	
	
	/**
	 * Called on this object by the inherited reversePointOrder; it does nothing, so the compiled
	 * list keeps its order.
	 */
	@Override
	public void reverseShapesPointOrder(){
		
	}

	
	@Override
	public Node getJ3DNode() throws Exception{
		return this.shape3d;
	}


	/**
	 * Reports only whether visualize or setJ3DNode left a node; it does not look at the point
	 * list.
	 */
	@Override
	public boolean isVisible(){
		if ( this.shape3d == null )
			return false;
		else
			return true;
	}// isVisible


	/**
	 * Replaces the stored node, which also changes what isVisible reports; passing null makes it
	 * report false.
	 */
	@Override
	public void setJ3DNode(Node replaceBy) throws Exception {
		this.shape3d = replaceBy;
	}


}
