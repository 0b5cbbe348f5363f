package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import java.net.URISyntaxException;
import java.util.Iterator;

import javax.media.j3d.Node;
import javax.vecmath.Point3f;

import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.Attributes;

import tool.kdTree.PseudoOctree;

public class GmlCurve extends GmlGeometry implements Visualizable, Compilable {
	private static final long serialVersionUID = 2748518088877423843L;

	/**
	 * Taken from the first segment that reports a non-null name during compile; it stays null
	 * otherwise.
	 */
	private String srsName;

	/**
	 * Last shape built by visualize or set through setJ3DNode; isVisible only checks that it
	 * exists.
	 */
	private Node shape3d;

	/**
	 * Compiled points; null means the curve is not compiled.
	 */
	private Point3fArrayList pal = null;

	public GmlCurve(String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
	}

	public GmlCurve(String prefix, String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException {
		super(prefix, uri, localName, attributes, doc);
	}

	public GmlCurve(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
	}

	public GmlCurve(String localName) {
		super(localName);
	}

	public GmlCurve() {
		super();
	}

    /* (non-Javadoc)
     * @see Visualizable#visualize()
     */
	public Node visualize(GmlScene3d scene) throws Exception {

		if(!this.isCompiled())
			this.compile();

		if(!this.isCompiled())
			return null;

		// A line needs at least two points, so a single point or a missing first point yields no
		// shape.
		if(pal.size() <= 1 || pal.get(0) == null) {
			if(Document.DEBUG)
				System.out.println("can't create  CURVE SHAPE3D");
			return null;
		}

		shape3d = new GmlShape3d(pal.toArray(), GmlShape3d.LINE, scene, this);
		if(Document.DEBUG)
	    	System.out.println("CREATED CURVE SHAPE3D");
		return shape3d;
	}

	/* (non-Javadoc)
	 * @see Compilable#getGeometry()
	 */
	public Point3f[] getGeometry() throws Exception {

		if(!this.isCompiled())
			this.compile();

		if(!this.isCompiled())
			return null;

		Point3f[] geometry = pal.toArray();

		// An orientation of "-" reverses the returned points, so A, B, C comes back as C, B, A.
		if(this.getAttribute("orientation") != null && "-".equals(this.getAttribute("orientation").getValue()))
			ArrayUtils.reverse(geometry);

		return geometry;
	}

	public String getSrsName() { return srsName; }

	public GmlCurve(Namespace namespace, String localName, Attributes attributes, Document doc) throws URISyntaxException {
		super(namespace, localName, attributes, doc);
	}

	public GmlCurve(Namespace namespace, String localName, Document doc) throws URISyntaxException {
		super(namespace, localName, doc);
	}

	public GmlCurve(Namespace namespace, String localName) throws URISyntaxException {
		super(namespace, localName);
	}

	/**
	* @throws Exception
	*/
	public Node getJ3DNode() throws Exception { return shape3d; }

	public boolean isVisible() {
		if(this.shape3d != null)
			return true;

		return false;
	}

	public void reverseShapesPointOrder() {
		if(shape3d != null && shape3d instanceof GmlShape3d)
			((GmlShape3d)shape3d).reverseShapesPointOrder();
	}

    /* (non-Javadoc)
     * @see Compilable#compile()
     */
	public void compile() throws Exception {
        Iterator<Element> iter = this.getChildren();
        int i;


        // The previous point list is replaced up front; if a segment below fails, the list is
        // cleared again so the curve does not count as compiled.
        pal = new Point3fArrayList();

        Point3f[] array;

        Object check;

        PseudoOctree unifier = null;
        if(this.getDocument() != null)
        	unifier = this.getDocument().getOctree();

        while(iter != null && iter.hasNext()) {

        	check = iter.next();

        	// own location
        	if(check instanceof Location) {
        		// Location points go through the octree when one exists, and the list stores
        		// whatever insert returns for each coordinate.
        		array = ((Location)check).getPoints3f(this.getDocument().getOrigin());
                for(i = 0; array != null && i < array.length; i++)
                	if(unifier != null)
                		pal.add(unifier.insert(array[i]));
                	else
                		pal.add(array[i]);
        	}

        	// curve-segments
	        else if(check instanceof NodeElement) {
	        	NodeElement property = (NodeElement) check;
	        	if(property instanceof GmlProperty) {
	        		Iterator<Element> refs = property.getChildren();

	        		while(refs != null && refs.hasNext()) {
	        			NodeElement object = (NodeElement)refs.next();

	        			if(object instanceof Compilable) {

	        				if(!((Compilable)object).isCompiled()) {

	        					((Compilable)object).compile();

	        					// A segment that still does not compile aborts the whole curve
	        					// with pal null, so isCompiled reports false.
	        					if(!((Compilable)object).isCompiled()) {
	        						pal = null;
	        						return;
	        					}
	        				}

	        				array = ((Compilable)object).getGeometry();
		        			// Segment points are appended in order, with no octree pass and no
		        			// merging of shared ends. For example, segments A-B and B-C give A, B,
		        			// B, C.
		        			for(i = 0; array != null && i < array.length; i++)
								pal.add(array[i]);

		        			if(srsName == null)
		        				srsName = ((Compilable)object).getSrsName();
							continue;
	        			}
	        		}

	        	}
	        }
        }
	}

    /* (non-Javadoc)
     * @see Compilable#decompile()
     */
	public void decompile() throws Exception {
		pal = null;
		 Iterator<Element> iter = this.getChildren();

        Object check;

        while(iter != null && iter.hasNext()) {

        	check = iter.next();

	        // curve-segments
	        if(check instanceof NodeElement) {
	        	NodeElement property = (NodeElement) check;

	        	if(property instanceof Data)
	        		continue;

	        	Iterator<Element> refs = property.getChildren();

	        	if(property.getLocalName().equals("segments"))
		        	while(refs != null && refs.hasNext()) {
		        		NodeElement object = (NodeElement)refs.next();

		        		if(object instanceof GmlCurveSegment)
		        			((GmlCurveSegment)object).decompile();
		        	}
	        }
        }
	}

    /* (non-Javadoc)
     * @see Compilable#isCompiled()
     */
	public boolean isCompiled() {
		if(pal != null)
			return true;
		return false;
	}

	/**
	 * Number of compiled points, or 0 before compiling.
	 */
	public int countPoint3f() {
		if(pal == null)
			return 0;
		return pal.getSize();
	}

    /* (non-Javadoc)
     * @see Compilable#getSrsDimension()
     */
	public byte getSrsDimension() { return 3; }

	/**
	 * Replaces the stored shape, which changes what getJ3DNode and isVisible report.
	 */
	public void setJ3DNode(Node replaceBy) throws Exception {
		shape3d = replaceBy;
	}
}
