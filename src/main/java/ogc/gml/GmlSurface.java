package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import delaunay.DelaunayTriangulation;
import delaunay.Pnt;
import delaunay.Simplex;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.vecmath.Point3f;

import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.Attributes;

public class GmlSurface extends GmlGeometry implements Visualizable {

	private static final long serialVersionUID = -4959404962503273482L;

	private static boolean debug = true;

	/**
	 * store a local instance of NormalGeneratorClass
	 * 
	 */
	public static NormalGenerator ng = new NormalGenerator();

	/**
	 * store a local instance of Stripifier Class
	 * 
	 */
	public static Stripifier st = new Stripifier();

	/**
	 * Feld für die erzeugte Polygongeometrie
	 */
	private Node shape3d;

	// ###########################################
	// Variablen für die TriangulationMethode

	/**
	 * Contains the coordinates of the control points of a gml:Tin.
	 */
	private Point3f[] controlPoints = null;

	/**
	 * Contains all break lines of a gml:Tin.
	 */
	private LinkedList<Point3f[]> breakLines = null;

	/**
	 * Contains all stop lines of a gml:Tin.
	 */
	private LinkedList<Point3f[]> stopLines = null;

	/**
	 * Contains the transformed coordinates of the control points of a gml:Tin.
	 */
	private Pnt[] controlPoints2d = null;

	/**
	 * Contains the transformed coordinates of all break lines of a gml:Tin.
	 */
	private LinkedList<Pnt[]> breakLines2d = null;

	/**
	 * Contains the transformed coordinates of all stop lines of a gml:Tin.
	 */
	private LinkedList<Pnt[]> stopLines2d = null;

	// ###########################################
	// Konstruktoren

	public GmlSurface(Namespace namespace, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(namespace, localName, attributes, doc);
	}

	public GmlSurface(Namespace namespace, String localName, Document doc)
			throws URISyntaxException {
		super(namespace, localName, doc);
	}

	public GmlSurface(Namespace namespace, String localName)
			throws URISyntaxException {
		super(namespace, localName);
	}

	public GmlSurface(String uri, String localName, Attributes attributes,
			Document doc) throws URISyntaxException {
		super(uri, localName, attributes, doc);
	}

	public GmlSurface(String prefix, String uri, String localName,
			Attributes attributes, Document doc) throws URISyntaxException {
		super(prefix, uri, localName, attributes, doc);
	}

	public GmlSurface(String prefix, String uri, String localName) {
		super(prefix, uri, localName);
	}

	public GmlSurface(String localName) {
		super(localName);
	}

	/**
	 * parameterless constructor
	 */
	public GmlSurface() {
		super();
	}

	// ###########################################
	// Preciser Getter

	public Point3f[] getExterior() throws Exception {

		Iterator iter = this.getChildren();
		boolean invertOrientation = false;

		if ((this.getAttribute("orientation") != null)
				&& (this.getAttribute("orientation").equals("-"))) {
			invertOrientation = true;
		}

		ArrayList list = new ArrayList();

		while ((iter != null) && (iter.hasNext())) {
			Object check = iter.next();
			if (check instanceof NodeElement) {
				NodeElement property = (NodeElement) check;
				if ((property instanceof Data) == false) {
					Iterator refs = property.getChildren();
					if ((property.getLocalName().equals("exterior"))
							|| (property.getLocalName()
									.equals("outerBoundaryIs"))) {
						while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();
							if (object instanceof GmlRing) {
								Point3f[] ring = ((GmlRing) object)
										.getGeometry();

								if (invertOrientation)
									ArrayUtils.reverse(ring);

								list.add(ring);
							}
						}
					}
					// ##################
					// gml3
					if ((property.getLocalName().equals("patches"))
						|| (property.getLocalName()
								.equals("trianglePatches")
						|| (property.getLocalName()
								.equals("polygonPatches")))) {
						while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();

							// gml2
							if (object instanceof GmlRing) {
								list.add(((GmlRing) object).getGeometry());
							}
							// gml3
							if (object instanceof GmlSurfacePatch) {
								Iterator<Element> patchChildren = ((GmlSurfacePatch) object)
										.getChildren();
								while (patchChildren.hasNext()) {
									Element patchChild = patchChildren.next();
									if ((patchChild instanceof GmlProperty)
											&& (((GmlProperty) patchChild)
													.getLocalName()
													.equals("exterior"))
											&& (((GmlProperty) patchChild)
													.hasChildren() == true)) {
										// exterior
										patchChild = ((GmlProperty) patchChild)
												.getChildren().next();
										if (patchChild != null
												&& (patchChild instanceof GmlRing)) {
											Point3f[] ring = ((GmlRing) patchChild).getGeometry();
											if (invertOrientation)
												ArrayUtils.reverse(ring);

											list.add(ring);
										}
									}
								}
							}
						}
					}
					// ##################
				}
			}
		}

		if (list.isEmpty()) {
			return null;
		}

		return (Point3f[]) list.get(0);
	}

	/**
	 * Returns the geometry of the surface as a list of patches. Each patch is a
	 * list of rings; its first ring is the exterior, the others are its interior
	 * rings. A gml2 polygon, if present, is the first patch.
	 * 
	 * @return the geometry of the surface, or null if nothing was read or a ring
	 *         could not be compiled
	 * @throws Exception
	 *             whenever the geometry could not have been parsed
	 */
	public ArrayList<ArrayList<Point3f[]>> getGeometry() throws Exception {
		
		Iterator<Element> iter = this.getChildren();

		ArrayList<Point3f[]> polygon = new ArrayList<Point3f[]>();
		ArrayList<Point3f[]> polygonHoles = new ArrayList<Point3f[]>();
		ArrayList<ArrayList<Point3f[]>> patchList = new ArrayList<ArrayList<Point3f[]>>();

		boolean invertOrientation = false;

		if ((this.getAttribute("orientation") != null)
				&& (this.getAttribute("orientation").equals("-"))) {
			invertOrientation = true;
		}

		// Surface
		while ((iter != null) && (iter.hasNext())) {
			Object check = iter.next();

			if (check instanceof NodeElement) {

				NodeElement property = (NodeElement) check;

				if ((property instanceof Data) == false) {

					Iterator<Element> refs = property.getChildren();
					// ##################
					// exterior
					if ((property.getLocalName().equals("exterior"))
							|| (property.getLocalName()
									.equals("outerBoundaryIs"))) {
				
						// only the first exterior ring is used
						while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();

							if (object instanceof GmlRing) {

								if (polygon.size() < 1) {
									Point3f[] ring = ((GmlRing) object)
											.getGeometry();
									if (ring!=null) {
										if (invertOrientation) {
											ArrayUtils.reverse(ring);
										}
										polygon.add(ring);
									}
								}
								
								if (((GmlRing) object).isCompiled()==false) {
									System.out.println(
											"(gml.Surface) uncompilable exterior gml.Ring detected! [" 
											+((GmlRing) object).getLocalName() +"]" 
											+((GmlRing) object).getXMLLine());
									
									return null;
								}
							}
						}// END - while exterior
					}

					// -----------------------

					// innerBoundaryIs
					if ((property.getLocalName().equals("interior"))
							|| (property.getLocalName().equals("innerBoundaryIs"))) {
							while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();

							if (object instanceof GmlRing) {

								Point3f[] ring = ((GmlRing) object)
										.getGeometry();
								if (ring != null) {
									if (invertOrientation) {
										ArrayUtils.reverse(ring);
									}
									polygonHoles.add(ring);
								}
								
								if (((GmlRing) object).isCompiled()==false) {
									System.out.println(
											"(gml.Surface) uncompilable interior gml.Ring detected! [" 
											+((GmlRing) object).getLocalName() + "]" 
											+((GmlRing) object).getXMLLine());
									
									return null;
								}
							}
						}// END - while interior
					}

					// -----------------------

					// #########################
					// gml3
					if ((property.getLocalName().equals("patches"))
							|| (property.getLocalName()
									.equals("trianglePatches")
							|| (property.getLocalName()
									.equals("polygonPatches")))) {
						
						while ((refs != null) && (refs.hasNext())) {
							
							// a single surface patch
							ArrayList<Point3f[]> currentPatch = new ArrayList<Point3f[]>();
							ArrayList<Point3f[]> currentPatchHoles = new ArrayList<Point3f[]>();
							
							NodeElement object = (NodeElement) refs.next();

							// gml3
							if (object instanceof GmlSurfacePatch) {
								Iterator<Element> patchChildren = ((GmlSurfacePatch) object).getChildren();
								while (patchChildren.hasNext())
								{
									Element patchChild = patchChildren.next();
									if (patchChild instanceof GmlProperty
											&& (((GmlProperty) patchChild)
													.getLocalName()
													.equals("exterior"))
											&& (((GmlProperty) patchChild)
													.hasChildren() == true)
									)
									{
										// exterior
										patchChild = ((GmlProperty) patchChild).getChildren().next();
										if (patchChild!=null && patchChild instanceof GmlRing)
										{	
											Point3f[] ring = ((GmlRing) patchChild).getGeometry();
											if (currentPatch.size()<1 && ring!=null)
											{
												if (invertOrientation) {
													ArrayUtils.reverse(ring);
												}
												// current patch exterior = 1st entry, interior = n+1 entry
												currentPatch.add(0, ring);
											}
											if (ring==null || ((GmlRing)patchChild).isCompiled()==false)
											{
												System.out.println(
														"(gml.Surface." +property.getLocalName() + 
														") uncompilable exterior gml.Ring detected! [" +
														((GmlRing) patchChild).getLocalName() + "]" +
														((GmlRing) patchChild).getXMLLine());
												return null;
											}
										}
									}
									if (patchChild instanceof GmlProperty
											&& (((GmlProperty) patchChild)
													.getLocalName()
													.equals("interior"))
											&& (((GmlProperty) patchChild)
													.hasChildren() == true))
									{
										patchChild = ((GmlProperty) patchChild).getChildren()
												.next();
										if (patchChild != null
												&& (patchChild instanceof GmlRing))
										{	
											Point3f[] ring = ((GmlRing) patchChild).getGeometry();
											if (ring != null) {
												
												if (invertOrientation) {
													ArrayUtils.reverse(ring);
												}
												
												currentPatchHoles.add(ring);
											}
											
											if (ring==null
												|| ((GmlRing) patchChild).isCompiled()==false)
											{
												System.out.println(
														"(gml.Surface." +property.getLocalName() + 
														") uncompilable interior gml.Ring detected! [" +
														((GmlRing) patchChild).getLocalName() + "] " +
														((GmlRing) patchChild).getXMLLine());
												return null;
											}
										}
									}
								}	// <-- while (patchChildren.hasNext())
									
							}	// <-- if (object instanceof GmlSurfacePatch)
							
							//# single surface patch done #
							if (currentPatch.isEmpty()==false)
							{
								// combine patch container
								if (currentPatchHoles.isEmpty()==false)
									currentPatch.addAll(currentPatchHoles);
									
								patchList.add(currentPatch);
							}
						}
					}
					// gml3 END
					// #########################
				}
			}
		}
		// END - while surface/exterior/interior
		
		if (polygon.isEmpty() == false) {
			
			// read interiors/holes
			if (polygonHoles.isEmpty()==false)
				polygon.addAll(polygonHoles);
			
			// combine gml2
			patchList.add(0, polygon);
		}
		
		if (patchList.isEmpty()==true)
			return null;
		
		return patchList;
	}

	/**
	 * Returns the interior of the surface. The interior is a list, where every element
	 * describes a ring that forms a hole within the surface.
	 * 
	 * @return the interior of the surface.
	 * @throws Exception whenever the interior could not have been parsed.
	 */
	public LinkedList<Point3f[]> getInterior() throws Exception {

		Iterator iter = this.getChildren();
		LinkedList<Point3f[]> list = new LinkedList<Point3f[]>();

		while ((iter != null) && (iter.hasNext())) {
			Object check = iter.next();
			if (check instanceof NodeElement) {
				NodeElement property = (NodeElement) check;
				if ((property instanceof Data) == false) {
					Iterator refs = property.getChildren();
					if ((property.getLocalName().equals("interior"))
							|| (property.getLocalName()
									.equals("innerBoundaryIs"))) {
						while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();
							if (object instanceof GmlRing) {
								list.add(((GmlRing) object).getGeometry());
							}
						}
					}
				}
			}
		}

		return list;
	}

	// ###########################################
	// allg. Visualisierungs-Methoden

	/**
	 * Creates a Tin if this element is a gml:Tin without
	 * gml:trianglePatches, otherwise a surface.
	 */
	@Override
	public javax.media.j3d.Node visualize(GmlScene3d scene) throws Exception {
		LinkedList<Element> children = new LinkedList<Element>();
		// test for gml3 trianglePatches
		this.getChildrenByLocalName("trianglePatches", children);
		if ((this.getLocalName().equals("Tin")) && (children.isEmpty() == true)) {
			return visualizeTin(scene);
		} else {
			return visualizeSurface(scene);
		}
	}

	/**
	 * Will read required information from the
	 * scene and invoke required calculations, needed for tin 2d-projection.
	 */
	private javax.media.j3d.Node visualizeTin(GmlScene3d scene) throws Exception {

		checkOrigin();
		readStopLines();
		readBreakLines();
		if (!readControlPoints() || controlPoints == null) {
			return null;
		}

		if (debug) {
			System.out.println("#######READ#############");
		}
		if (debug) {
			System.out.println("stopLines:");

			// This loop assumes stopLines is not null; readStopLines always sets it to a new list
			// before any early return.
			for (javax.vecmath.Point3f[] posarray : stopLines) {
				for (javax.vecmath.Point3f pos : posarray) {
					System.out.println(pos);
				}
			}

			System.out.println("####################");
		}

		generateTinGeometry();

		if (shape3d instanceof GmlShape3d)
		{
			GmlShape3d shape3dGML = (GmlShape3d) shape3d;
			shape3dGML.setScene(scene);
		}

		return shape3d;
	}

	/**
	 * Will read required information from the scene and invoke required
	 * calculations, needed to prepare generic cavity surface geometry
	 */
	private javax.media.j3d.Node visualizeSurface(GmlScene3d scene) throws Exception {

		Iterator<Element> iter = this.getChildren();

		ArrayList<Point3f[]> exteriorRings = new ArrayList<Point3f[]>();
		ArrayList<Point3f[]> interiorRings = new ArrayList<Point3f[]>();
		ArrayList<ArrayList<Point3f[]>> patches = new ArrayList<ArrayList<Point3f[]>>(); // gml3-triangle/polygonPatch

		while ((iter != null) && (iter.hasNext())) {
			Object check = iter.next();
			if (check instanceof NodeElement) {
				NodeElement property = (NodeElement) check;
				if ((property instanceof Data) == false) {

					// ##################
					// exterior
					if ((property.getLocalName().equals("exterior"))
							|| (property.getLocalName()
									.equals("outerBoundaryIs"))) {
						Iterator<Element> refs = property.getChildren();
						while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();

							// gml2
							if (object instanceof GmlRing
									&& hasValidSrsName((GmlRing) object, scene)) {
								exteriorRings.add(((GmlRing) object)
										.getGeometry());
								
								if (((GmlRing)object).isCompiled()==false)
								{
									// uncompilable
									return null;
								}
							}
						}
					}

					// ##################
					// interior
					if ((property.getLocalName().equals("interior"))
							|| (property.getLocalName()
									.equals("innerBoundaryIs"))) {
						Iterator<Element> refs = property.getChildren();
						while ((refs != null) && (refs.hasNext())) {
							NodeElement object = (NodeElement) refs.next();

							// gml2
							if (object instanceof GmlRing
									&& hasValidSrsName((GmlRing) object, scene)) {
								interiorRings.add(((GmlRing) object)
										.getGeometry());
								
								if (((GmlRing)object).isCompiled()==false)
								{
									// uncompilable
									return null;
								}
							}
						}
					}

					// #########################
					// gml3
					if ((property.getLocalName().equals("patches"))
							|| (property.getLocalName()
									.equals("trianglePatches")
							|| (property.getLocalName()
									.equals("polygonPatches")))) {
						Iterator<Element> refs = property.getChildren();
						while ((refs != null) && (refs.hasNext())) {
							// triangle
							// polygon
							ArrayList<Point3f[]> patch = new ArrayList<Point3f[]>();

							NodeElement object = (NodeElement) refs.next();

							// gml3
							// read multiple exterior or interior rings for a single surface patch
							if (object instanceof GmlSurfacePatch) {
								Iterator<Element> patchChildren = ((GmlSurfacePatch) object)
										.getChildren();
								while (patchChildren.hasNext()) {
									Element patchChild = patchChildren.next();
									if ((patchChild instanceof GmlProperty)
											&& (((GmlProperty) patchChild)
													.getLocalName()
													.equals("exterior"))
											&& (((GmlProperty) patchChild)
													.hasChildren() == true)) {
										// exterior
										patchChild = ((GmlProperty) patchChild)
												.getChildren().next();
										if (patchChild != null
												&& (patchChild instanceof GmlRing)) {
											patch.add(0,
													((GmlRing) patchChild).getGeometry());
										}
									}
									// patchChild may have been replaced by a ring above, so this
									// test only fires on a separate interior property.
									if ((patchChild instanceof GmlProperty)
											&& (((GmlProperty) patchChild)
													.getLocalName()
													.equals("interior"))
											&& (((GmlProperty) patchChild)
													.hasChildren() == true)) {
										// interior
										patchChild = ((GmlProperty) patchChild)
												.getChildren().next();
										if (patchChild != null
												&& (patchChild instanceof GmlRing)) {
											patch.add(((GmlRing) patchChild)
													.getGeometry());
										}
									}
								}

							}

							// single patch done
							if (patch.isEmpty() == false) {
								patches.add(patch);
							}
						}
					}
					// #########################

				}
			}
		}

		// all has been read
		// gml2
		if (exteriorRings != null && exteriorRings.size() == 1) {
			// Simple polygons have one exterior element and maybe a few interior
			// elements
			shape3d = new GmlShape3d(exteriorRings, interiorRings, scene, this);
			return shape3d;
		}
		// gml3
		else if (patches != null && patches.size()>0) {
			// There can be multiple outer and inner rings
			shape3d = new GmlShape3d(scene, this);
			((GmlShape3d) shape3d).setPolygonGeometry(patches);
			return shape3d;
		}
		return null;
	}

	/**
	 * transform 3dPoints to a 2dProjection
	 * 
	 * @param point
	 *            point to be transformed
	 * @return point transformed to 2D projection
	 */
	private Pnt getProjectedPoint(Point3f point)

	{
		Pnt pnt = new Pnt(point.x, point.y);
		return pnt;
	}

	/**
	 * creates a projection of the 3D shape to 2D plane.
	 */
	private void projectPoints() {
		/*
		 * The projected coordinates will get an index value for later
		 * reconstruction of coordinate-indices. Because the projection
		 * transformation is unambiguous the indices will stay the same.
		 */
		int coordinate_index = 0;

		// This throws a NullPointerException if readControlPoints failed, because controlPoints
		// stays null. The same happens for breakLines and stopLines if their read methods were
		// never run.
		controlPoints2d = new Pnt[this.controlPoints.length];

		for (Point3f p : this.controlPoints) {
			Pnt pnt = getProjectedPoint(p);
			pnt.setIndex(coordinate_index);
			controlPoints2d[coordinate_index++] = pnt;
		}

		breakLines2d = new LinkedList();

		for (Point3f[] breakline : this.breakLines) {
			Pnt[] breakline2d = new Pnt[breakline.length];
			int j = 0;
			for (Point3f breakpoint : breakline) {
				Pnt pnt = getProjectedPoint(breakpoint);
				pnt.setIndex(coordinate_index++);
				breakline2d[j++] = pnt;
			}
			breakLines2d.add(breakline2d);
		}

		stopLines2d = new LinkedList();

		for (Point3f[] stopline : this.stopLines) {
			Pnt[] stopline2d = new Pnt[stopline.length];
			int j = 0;
			for (Point3f stoppoint : stopline) {
				Pnt pnt = getProjectedPoint(stoppoint);
				pnt.setIndex(coordinate_index++);
				stopline2d[j++] = pnt;
			}
			stopLines2d.add(stopline2d);
		}

	}

	/**
	 * Tries to find a location within this surface. If the document has no
	 * origin yet, the first point found is set as origin.
	 */
	private void checkOrigin() {
		
		// checks gml:Geometry within gml:Surface
		Iterator<Element> iter = this.getChildren();
		Object child = null;
		
		// for Location(srsDimension/Origin) within this element
		String srsName = null;
		byte srsDimension = 0;

		// origin not set
		if (this.getDocument().getOrigin() == null) {

			while ((iter != null) && (iter.hasNext())
					&& (this.getDocument().getOrigin() == null)) {
				child = iter.next();
				if ((child != null && child instanceof Location)) {
					System.out.println("GmlSurface.checkOrigin()->setOrigin()");
					this.getDocument().setOrigin(((Location) child).getPoints3d()[0]);

					if (srsDimension < 1)
						srsDimension = ((Location) child).getDimension();

					if (srsName == null)
						srsName = ((Location) child).getSrsName();
					else if (srsName.equals(((Location) child).getSrsName()) == false) {
						System.err.println("incompatible srs detected : [" + srsName
								+ "][" + ((Location) child).getSrsName()
								+ "] (Ring)");
					}
				}
				if ((child != null && child instanceof GmlProperty)) {
					GmlProperty property = ((GmlProperty) child);
					if ((property != null && property.hasChildren())) {
						Object childObject = property.getChildren().next();
						if (childObject instanceof Gml) {
							Gml propertyChild = (Gml) childObject;
							if ((propertyChild != null && propertyChild instanceof GmlPoint)) {
								GmlPoint gp = ((GmlPoint) propertyChild);
								if ((gp != null && gp.hasChildren())) {
									// The first child of the point is assumed to be a Location;
									// anything else throws a ClassCastException here.
									Location location = (Location) gp.getChildren().next();
									this.getDocument().setOrigin(location.getPoints3d()[0]);

									if (srsDimension < 1)
										srsDimension = location.getDimension();

									if (srsName == null)
										srsName = location.getSrsName();
									else if (srsName.equals(location.getSrsName()) == false) {
										System.err.println("incompatible srs detected : ["
												+ srsName
												+ "]["
												+ location.getSrsName()
												+ "] (Ring)");
									}

								}
							}
						}
						if (childObject instanceof Location) {
							this.getDocument().setOrigin(((Location) childObject).getPoints3d()[0]);
							
							if (srsDimension < 1)
								srsDimension = ((Location) childObject).getDimension();

							if (srsName == null)
								srsName = ((Location) childObject).getSrsName();
							else if (srsName.equals(((Location) childObject).getSrsName()) == false) {
								System.err.println("incompatible srs detected : ["
										+ srsName
										+ "]["
										+ ((Location) childObject).getSrsName()
										+ "] (Ring)");
							}
						}
					}
				}
			} // a child element has been read
		} // origin tries to set
	}

	/**
	 * Reads the stop lines of a gml:Tin. All lines will be added to the
	 * LinkedList stopLines of the current Tin-Gml-Object.
	 */
	private boolean readStopLines() {

		stopLines = new LinkedList();
		LinkedList<Element> children = new LinkedList<Element>();

		// <gml:stopLines>
		this.getChildrenByLocalName("stopLines", children);

		// no <gml:stopLines> found ?
		if (children.isEmpty()) {
			System.out.println("Tin: No <gml:stopLines> found.");
			return false;
		}

		NodeElement element = (NodeElement) children.getFirst();
		children.clear();
		element.getChildrenByLocalName("LineStringSegment", children);

		// no <gml:LineStringSegment> found ?
		if (children.isEmpty()) {
			System.err
					.println("Tin: No <gml:LineStringSegment> found. No stopLines defined.");
			return false;
		}

		for (Element linesegment : children) {
			if (linesegment instanceof GmlCurveSegment) {
				try {
					stopLines.add(((GmlCurveSegment) linesegment).getGeometry());
				} catch (Exception e) {
					System.err.println("Tin: Exception while reading stopline.");
					e.printStackTrace(System.err);
					return false;
				}
			} else {
				System.err
						.println("Tin: empty stopline / stopline couldn't be read.");
				return false;
			}
		}

		children.clear();
		return true;
	}

	/**
	 * Reads the break lines of a gml:Tin. All lines will be added to the global
	 * LinkedList breakLines of the current Tin-Gml-Object.
	 */
	private boolean readBreakLines() throws Exception {

		breakLines = new LinkedList();
		LinkedList<Element> children = new LinkedList<Element>();

		// <gml:breaklines>
		this.getChildrenByLocalName("breakLines", children);

		// no <gml:breaklines> found ?
		if (children.isEmpty()) {
			System.out.println("Tin: No <gml:breakLines> found.");
			return false;
		}

		NodeElement element = (NodeElement) children.getFirst();
		children.clear();
		element.getChildrenByLocalName("LineStringSegment", children);

		// no <gml:LineStringSegment> found ?
		if (children.isEmpty()) {
			System.err
					.println("Tin: No <gml:LineStringSegment> found. No breakLines defined.");
			return false;
		}

		for (Element linesegment : children) {
			if (linesegment instanceof GmlCurveSegment) {
				try {
					breakLines.add(((GmlCurveSegment) linesegment).getGeometry());
				} catch (Exception e) {
					System.err.println("Tin: Exception while reading breakline.");
					e.printStackTrace(System.err);
					return false;
				}
			} else {
				System.err
						.println("Tin: empty breakline / breakline couldn't be read.");
				return false;
			}
		}

		children.clear();
		return true;
	}

	/**
	 * Reads the control points of a gml:Tin. The points will be stored in a
	 * Point3f array of the current Tin-Gml-Object.
	 */
	private boolean readControlPoints() {

		LinkedList<Element> children = new LinkedList<Element>();

		// <gml:controlPoints>
		this.getChildrenByLocalName("controlPoints", children);

		// <gml:controlPoints> not found ?
		if (children.isEmpty()) {
			System.err.println("Tin: <gml:controlPoints> not found.");
			return false;
		}

		NodeElement node = (NodeElement) children.getFirst();

		if (node instanceof GmlProperty) {
			try {
				Iterator<Element> iter = node.getChildren();
				if (iter.hasNext()) {
					Object child = iter.next();
					if (child instanceof Location) {
						controlPoints = ((Location) child)
								.getPoints3f(this.getDocument().getOrigin());
					} else {
						System.err
								.println("Tin: controlpoints couldn't be read. Use gml:posList to specify controlPoints.");
						return false;
					}
				}
			} catch (Exception e) {
				System.err
						.println("Tin: Exception while reading controlpoints.");
				e.printStackTrace(System.err);
				return false;
			}
		} else {
			System.err
					.println("Tin: empty controlpoints / controlpoints couldn't be read.");
			return false;
		}

		children.clear();
		return true;
	}

	/**
	 * Generates the combined geometry from control points, break and stop lines
	 * of the gml:Tin.
	 */
	private void generateTinGeometry() {

		if (debug)
			System.out.println("Tin: generateTinGeometry");

		GeometryArray result = null;

		// ####################################################################
		// create a triangulation from the 2D projection

		/*
		 * Large initial triangle enclosing all points.
		 */
		int infinity = 10000;
		
		Simplex initial_triangle =
				new Simplex(new Pnt[] { new Pnt(-infinity, -infinity),
						new Pnt(infinity, -infinity), new Pnt(0, infinity) });

		DelaunayTriangulation dt =
				new DelaunayTriangulation(initial_triangle);

		/*
		 * project coordinates
		 */
		this.projectPoints();

		/*
		 * Place control points
		 */
		for (Pnt controlpoint : controlPoints2d) {
			dt.delaunayPlace(controlpoint);
		}

		/*
		 * Place break lines
		 */

		for (Pnt[] breakline : breakLines2d)
			for (Pnt breakpoint : breakline) {
				dt.delaunayPlace(breakpoint);
			}

		/*
		 * Remove stop lines
		 */

		for (Pnt[] stopline : this.stopLines2d) {
			dt.removeStopLine(stopline);
		}

		// ####################################################################
		// transfer triangulation results to j3d shape3D geometry

		/*
		 * Collect indices from triangulation
		 */

		List<Integer> coordinate_index_list = new LinkedList();

		for (Simplex<Pnt> tri : dt.triangles()) {

			if (tri.dimension() < 2) {
				System.out.println(
						"Warning: Triangulation contains degenerate triangles.");
				continue;
			}

			if (tri.dimension() > 2) {
				System.out.println("Warning: Triangulation contains polygons with more than three " +
						"corners. This will lead to holes in the rendered surface.");
			}

			List<Pnt> vertex_list = tri.vertices();

			Pnt p1 = vertex_list.get(0);
			Pnt p2 = vertex_list.get(1);
			Pnt p3 = vertex_list.get(2);

			Pnt e = p2.subtract(p1);
			Pnt f = p3.subtract(p2);

			// g is the z coordinate in the cross product of e and f.
			// Thus sign(g) indicates if the triangle is defined counterclockwise
			// or clockwise.
			double g = (e.coord(0) * f.coord(1)) - (e.coord(1) * f.coord(0));

			int a;
			int b;
			int c;

			// Keep counterclockwise triangles, reverse the others
			if (g >= 0) {

				a = vertex_list.get(0).getIndex();
				b = vertex_list.get(1).getIndex();
				c = vertex_list.get(2).getIndex();

			} else {

				c = vertex_list.get(0).getIndex();
				b = vertex_list.get(1).getIndex();
				a = vertex_list.get(2).getIndex();
			}

			/*
			 * Don't add triangles that consist of one of the artificial
			 * boundary vertices
			 */
			if ((a < 0) || (b < 0) || (c < 0)) {
				continue;
			}

			coordinate_index_list.add(new Integer(a));
			coordinate_index_list.add(new Integer(b));
			coordinate_index_list.add(new Integer(c));
		}

		// Copy indices to array

		int number_of_coordinate_indices = coordinate_index_list.size();
		int[] coordinate_indices = new int[number_of_coordinate_indices];

		for (int i = 0; i < number_of_coordinate_indices; i++) {
			coordinate_indices[i] = coordinate_index_list.get(i).intValue();
		}

		/*
		 * Count number of coordinates
		 */

		int number_of_coordinates = 0;

		for (Pnt[] breakline : breakLines2d) {
			number_of_coordinates += breakline.length;
		}

		number_of_coordinates += controlPoints.length;

		/*
		 * Create geometry structure
		 */

		IndexedTriangleArray triangles = new IndexedTriangleArray(number_of_coordinates,
				GeometryArray.COORDINATES, number_of_coordinate_indices);

		int current_index = 0;

		/*
		 * Copy coordinates to geometry object
		 */

		triangles.setCoordinates(current_index, controlPoints);
		current_index += controlPoints.length;

		for (Point3f[] breakline : breakLines) {
			triangles.setCoordinates(current_index, breakline);
			current_index += breakline.length;
		}

		/*
		 * Now set indices
		 */

		triangles.setCoordinateIndices(0, coordinate_indices);

		/*
		 * Prepare everything for display in Java3D
		 */

		GeometryInfo gi = new GeometryInfo(triangles);
		ng.generateNormals(gi);
		st.stripify(gi);
		result = gi.getGeometryArray();

		if (result != null) {
			// ALLOW_REF_DATA_READ appears twice, and the second call changes nothing, since setting
			// a capability is idempotent.
			result.setCapability(GeometryArray.ALLOW_COUNT_READ);
			result.setCapability(GeometryArray.ALLOW_FORMAT_READ);
			result.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
			result.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			result.setCapability(GeometryArray.ALLOW_TEXCOORD_READ);
			result.setCapability(GeometryArray.ALLOW_COLOR_READ);
			result.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			result.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
			result.setCapability(128);
			result.setCapability(512);
			result.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
			result.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
			result.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
		}

		GmlShape3d shape3d = new GmlShape3d();
		shape3d.setGeometry(result);

		// link the shape back to this surface
		shape3d.setVisualizable(this);

		this.shape3d = shape3d;
	}

	//-----------
	// Helper
	//-----------

	/**
	 * checks for a valid SRS name check or realizes an common SRS name of this document root
	 * 
	 * @param compilable gml element to check valid srsName
	 * @param scene display scene to store valid SRS within scene
	 * @return true if valid (srs names equals or not not set)
	 */
	private boolean hasValidSrsName(Compilable compilable, GmlScene3d scene)
	{
		String srs = scene.getWorld().getSrsName();
		if (srs == null)
		{
			srs = compilable.getSrsName();
			scene.getWorld().setSrsName(srs);
		}
		else
			if (srs.equals(compilable.getSrsName())==false) {

				System.err.println("incompatible srs detected : [" + srs
						+ "][" + compilable.getSrsName()
						+ "] (Surface)");
				return false;
			}
		
		return true;
	}
	
	// ###########################################
	// spezielle j3d-methoden

	@Override
	public Node getJ3DNode() throws Exception {
		return this.shape3d;
	}

	@Override
	public boolean isVisible() {
		if (this.shape3d != null) {
			return true;
		}
		return false;
	}

	/**
	 * Invert the order of vertices for the current shape3D geometries.
	 */
	@Override
	public void reverseShapesPointOrder() {
		System.out.println("reverse Shape3d " + this.shape3d);
		if (this.isVisible() && this.shape3d instanceof GmlShape3d) {
			((GmlShape3d) this.shape3d).reverseShapesPointOrder();
		}
	}

	@Override
	public void setJ3DNode(Node replaceBy) throws Exception {
		this.shape3d = replaceBy;
	}

}
