package ogc.gml.citygml;

import solbelor.registry.Registerable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlGrid;
import ogc.gml.GmlProperty;
import ogc.gml.GmlSurface;
import ogc.gml.NodeElement;
import ogc.gml.Visualizable;

/**
 * Base class of Citygml X3DMaterials and Textures.
 * 
 */
public abstract class CitygmlAbstractSurfaceData
	implements Registerable
{
	/** owning document. */
	protected Document doc;
	
	/**
	 * point to front or back side of a surface. If isFront is 
	 * false this surface data only applies to back side.
	 */
	protected boolean isFront = true;

	/** this material's absolute id. */
	protected URI gmlID;
	
	/** appearance catalogue. */
	protected AppearanceCatalogue appCatalogue;

	/** this material's id. */
	private String id;

	/** empty constructor. */
	public CitygmlAbstractSurfaceData() {
		// do nothing
	}

  /** constructinator.
   *  @param surfaceDataNode the surface data xml node.
   *  @param app The appearance catalogue.
   */
	public CitygmlAbstractSurfaceData(NodeElement surfaceDataNode, AppearanceCatalogue app) {
		// The document and id are set before getKeyURI is called, because getKeyURI reads both the
		// id and the document's base URI.
		this.appCatalogue = app;
		this.doc = surfaceDataNode.getDocument();
		String isFrontContent = surfaceDataNode.getChildValueByLocalName("isFront");
		// only an explicit "false" marks back side; a missing or other value means front side
		if (!(isFrontContent==null) && isFrontContent.equalsIgnoreCase("false") ) {
			this.isFront = false;
		}
		this.id = surfaceDataNode.getAttributeValue("id");
		// Surface data is registered only when it has a document. A missing id attribute is
		// replaced by a document-unique id, so getKeyURI never sees a null id here.
		if ( doc!=null ) {
			if ( id==null ) id = doc.getUniqueId();
			try {
				// getKeyURI caches its result in gmlID, so this assignment and any later call
				// return the same URI.
				this.gmlID = this.getKeyURI();
				doc.registerElement(this);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** apply this surface data to corresponding geometries. */
	public abstract void apply();
	
	/** realize links. */
	public void realizeLinks() {
	}
	
	/**
	 * generate key URI.
	 * @return a URI identifying this surface data
	 */
	@Override
	public URI getKeyURI() throws URISyntaxException {
		// The URI is computed on first call and cached afterwards. It stays null for a scheme
		// other than file, http, https or urn (for example "abc:x"), and also when a URL fails to
		// parse. Example: id "wall1" with base "file:/data/city.gml" becomes
		// "file:/data/city.gml#wall1".
		if ( this.gmlID == null ) {
			String gmlid = id;
			// Only a colon after the first character counts as a scheme. An id with no colon, or
			// one starting with ":", is resolved as a fragment of the base instead.
			if (gmlid.indexOf(":") > 0) {
				String schema = gmlid.substring(0, gmlid.indexOf(":")).trim();
				if ( schema.equalsIgnoreCase("file") ) {
					try {
						gmlID = new URL(gmlid).toURI();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				if ( schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https")) {
					try {
						gmlID = new URL(gmlid).toURI();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				if ( schema.equalsIgnoreCase("urn") ) {
					gmlID = new URI(gmlid);
				}
			} else {
				URL file = null;
				if ( this.doc.getBaseURI() != null ) {
					try {
						file = new URL(this.doc.getBaseURI().toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					// Without a base URI, ids are resolved against "default.xml" in the working
					// directory.
					try {
						file = new File("default.xml").getAbsoluteFile().toURI().toURL();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				// The '#' makes the id replace only the fragment of the base URL, so the base path
				// is kept.
				if ( !gmlid.startsWith("#") ) gmlid = "#" + gmlid;
				try {
					if (file != null) {
						URL complete = new URL(file, gmlid);
						gmlID = complete.toURI();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		return gmlID;
	}

	/**
	 * collect all Shape3D instances that are representing a GML-model. All Shapes which make up the gml feature will be
	 * stored in the returned list. 
	 * @param node some gml node which may contain j3d shapes in its subgraph.
	 * @return a collection with all shapes that represent a gml-feature.
	 */
	public List<Shape3D> collectShapes(Gml node) {
		// A new list is built on each call. Shapes appear in depth-first traversal order.
		List<Shape3D> geometryShapes = new LinkedList<Shape3D>();
		this.collectShapes(node, geometryShapes);
		return geometryShapes;
	}

	/** collect shapes for a given gml node.
	 *  @param node gml node
	 *  @param geometryShapes all found j3d shapes returned here as list
	 */
	private void collectShapes(NodeElement node, List<Shape3D> geometryShapes) {
		// A visualizable element contributes its own J3D shape, or every shape below its J3D
		// group. If getJ3DNode throws, that element is skipped and the traversal carries on.
		if ( node instanceof Visualizable ) {
			try {
				Node n = ((Visualizable)node).getJ3DNode();
				if ( n instanceof Shape3D ) {
					geometryShapes.add( (Shape3D) n );
				} 
				if ( n instanceof Group ) {
					this.collectShapes((Group)n, geometryShapes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ( node instanceof GmlProperty ) {
			// A link property with no children is resolved first, so the hasChildren check below
			// sees the linked content.
			if ( ((GmlProperty)node).isLink() && !((GmlProperty)node).hasChildren() ) {
				try {
					((GmlProperty)node).realizeLink();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ( node.hasChildren() ) {
				// call for all elements 
				for(Iterator<Element> elements = ((GmlProperty)node).getChildren(); elements.hasNext();) {
					Element element = elements.next();
					if (element instanceof NodeElement) {
						this.collectShapes((NodeElement) element, geometryShapes);
					}
				}
				return;
			}
		} else if ( node instanceof Gml ) {
			if ( node.hasChildren() ) {
				// call for all elements 
				for(Iterator<Element> elements = ((Gml)node).getChildren(); elements.hasNext();) {
					Element element = elements.next();
					if (element instanceof NodeElement) {
						this.collectShapes((NodeElement) element, geometryShapes);
					}
				}
				return;
			}
		}
	}

	/** collect shapes for a given group.
	 *  @param group j3d group
	 *  @param geometryShapes all found j3d shapes returned here as list
	 */
	private void collectShapes(Group group, List<Shape3D> geometryShapes) {
		// A null enumeration is treated as a group without children.
		for ( Enumeration<?> children = group.getAllChildren(); children != null && children.hasMoreElements(); ) {
			Node child = (Node) children.nextElement();
			if  ( child instanceof Shape3D ) {
				geometryShapes.add( (Shape3D) child );
			} 
			if ( child instanceof Group ) {
				this.collectShapes((Group)child, geometryShapes);
			}
		}
	}

	/** parses an rgb-color.
	 * @param input color as triple (delimited by blanks).
	 * @return a parsed color-triple (or null if problems occur).
	 */
	public static Color3f parseColor(String input) {
		Color3f color = null;
		if ( input != null ) {
			StringTokenizer st = new StringTokenizer(input);
			// At least three tokens are needed and extra tokens are ignored. Any component outside
			// [0,1] gives null. Example: "1 0.5 0" parses, but "1 2 0" returns null. A non-numeric
			// token throws NumberFormatException.
			if ( st.countTokens() >= 3 ) {
				float[] values = new float[3];
				for ( int i=0; i<3; i++ ) {
					values[i] = Float.parseFloat(st.nextToken());
					if  ( values[i] < 0 || values[i] > 1 ) return null;
				}
				color = new Color3f(values);
			}
		}
		return color;
	}

	/** parses an rgba-color.
	 * @param input color as quadruple (delimited by blanks).
	 * @return a parsed color-quadruple (or null if problems occur).
	 */
	public static Color4f parseColorAndOpacity(String input) {
		Color4f colorAndOpacity = null;
		if ( input != null ) {
			StringTokenizer st = new StringTokenizer(input);
			// This is the same rule as parseColor, with four components where the last is opacity.
			if ( st.countTokens() >= 4 ) {
				float[] values = new float[4];
				for ( int i=0; i<4; i++ ) {
					values[i] = Float.parseFloat(st.nextToken());
					if  ( values[i] < 0 || values[i] > 1 ) return null;
				}
				colorAndOpacity = new Color4f(values);
			}
		}
		return colorAndOpacity;
	}

	/**
	 * Every whitespace-separated token is parsed. A null input returns null and a blank input
	 * returns an empty array.
	 */
	public static double[] parseDoubles(String input) {
		double[] values = (double[]) null;
		if ( input != null ) {
			StringTokenizer st = new StringTokenizer(input);
			values = new double[st.countTokens()];
			int i = 0;
			while ( st.hasMoreTokens() ) {
				values[i++] = Double.parseDouble(st.nextToken());
			}
		}
		return values;
	}

	public static float[] parseFloats(String input) {
		float[] values = (float[]) null;
		if ( input != null ) {
			StringTokenizer st = new StringTokenizer(input);
			values = new float[st.countTokens()];
			int i = 0;
			while ( st.hasMoreTokens() ) {
				values[i++] = Float.parseFloat(st.nextToken());
			}
		}
		return values;
	}

	public URI getGmlID() {
		return gmlID;
	}

	public boolean isFront() {
		return isFront;
	}
	
	/**
	 * Only surfaces, grids and MultiSurface geometries receive the appearance. Any other target,
	 * or a missing one, returns without rebinding the catalogue. The appearance's user data points
	 * back to this surface data.
	 */
	protected void attachJ3DAppearanceToFeature(Appearance app, String targetURI) {
		try {
			app.setUserData(this);
			Gml target = doc.getRegistratedElement(targetURI);
			if ( target != null ) {
				System.out.println("type[" + target.getClass().getSimpleName() +"]");
			} else {
				System.err.println("CitygmlSurfaceData: target "+targetURI+" doesn't exist.");
				return;
			}
			if ( target instanceof GmlSurface || target instanceof GmlGrid || 
					target instanceof GmlGeometry && target.getLocalName().equalsIgnoreCase("MultiSurface") ) {
				List<Shape3D> shapes = collectShapes(target);
				System.out.println("#shapes["+shapes.size()+"]");
				for ( Shape3D shape : shapes ) {
					// An existing appearance is deep-cloned and only the components this kind of
					// surface data owns are replaced. A material therefore keeps an earlier
					// texture and vice versa, and appearances shared with other shapes stay
					// unchanged.
					if  ( shape.getAppearance() != null ) {
						Appearance applied = shape.getAppearance();
						Appearance merged = (Appearance) applied.cloneNodeComponent(true);
						if ( this instanceof CitygmlX3DMaterial ) {
							merged.setMaterial(app.getMaterial());
							merged.setColoringAttributes(app.getColoringAttributes());
						}
						if ( this instanceof CitygmlAbstractTexture ) {
							merged.setTransparencyAttributes(app.getTransparencyAttributes());
							merged.setTexCoordGeneration(app.getTexCoordGeneration());
							merged.setTextureAttributes(app.getTextureAttributes());
							merged.setTexture(app.getTexture());
						}
						shape.setAppearance(merged);
					} else {
						// Shapes without an appearance all share the same instance.
						shape.setAppearance(app);
					}
					System.out.print(".");
				}
				System.out.println(" done.");
			} else {
				return;
			}
			// This surface data becomes the active one for the target only after its shapes were
			// updated.
			appCatalogue.rebindActiveSurfaceData(target.getKeyURI(), this);
			System.out.print("CitygmlSurfaceData: ");
			if (gmlID != null ) System.out.print("#"+gmlID.getFragment());
			else System.out.print("no <gml:id>");
			System.out.println(" is the active surface data for #"+target.getKeyURI().getFragment());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("CitygmlSurfaceData: Problems attaching Appearance to this target: " + targetURI);
		}
	}
} // _____ E O F _____
