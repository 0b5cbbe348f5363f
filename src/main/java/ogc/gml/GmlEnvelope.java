package ogc.gml;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import org.xml.sax.Attributes;

/**
 * Envelope element holding exactly two Location children: index 0 is the minimum corner, index 1
 * the maximum.
 */
public class GmlEnvelope extends GmlAbstractGeometry
{
  /* serial version id */
  private static final long serialVersionUID = -3482807233113510316L;

  /**
   * Creates and initiates an empty <code>Envelope</code>.
   */
  private GmlEnvelope()
  {
    super("Envelope");
  }
  
  /**
   * Returns null unless the element is a GML Envelope or Box; the name Box is normalized to
   * Envelope.
   */
  public static GmlEnvelope transform(GmlGeometry envelope) throws Exception
  {
    Document doc = envelope.getDocument();
    Namespace gml = doc.getGmlNamespace();
    GmlEnvelope instance = null;
    if( (envelope.getLocalName().equals("Envelope") || envelope.getLocalName().equals("Box")) 
        && envelope.getNamespace().equals(gml))
    {
      instance = new GmlEnvelope(gml.getUri(), "Envelope", null, doc);

      // Attributes and children are moved, not copied: each is removed from the source before
      // being added to the new envelope.
      Object[] attr = envelope.getAttributes();
      if(attr != null)
        for(int i=0; i<attr.length; i++)
        {
          envelope.removeAttribute((Attribute) attr[i]);
          instance.addAttribute((Attribute) attr[i]);
        }
     
      Object[] child = envelope.getChildArray();
      if(child != null)
      {
        for(int i=0; i<child.length; i++)
        {
          envelope.removeChild((Element) child[i]);
          instance.addChild((Element) child[i]);
        }
      }
    }
    
    return instance;
  }
  
  /**
   * Creates a new element representing the bounding cube, describe by the lower and the 
   * upper corner.
   * @param upperCorner The maximum point of the bounding cube.
   * @param lowerCorner The minimum point of the bounding cube.
   * @param doc The parent document.
   * @return A GmlEnvelope depicting the bounding cube of the corresponding object having
   *         the geometrical extend described by the given points.
   */
  public static GmlEnvelope create(Point3d upperCorner, Point3d lowerCorner, Document doc)
      throws URISyntaxException
  {
    Namespace gml = doc.getGmlNamespace();
    
    GmlEnvelope envelope = new GmlEnvelope(gml.getUri(), "Envelope", null, doc);
    // Row 0 holds the lower corner and row 1 the upper, matching the child order getMinPoint() and
    // getMaxPoint() expect.
    double[][] loc = new double[2][3];
    loc[0][0] = lowerCorner.x;
    loc[0][1] = lowerCorner.y;
    loc[0][2] = lowerCorner.z;
    loc[1][0] = upperCorner.x;
    loc[1][1] = upperCorner.y;
    loc[1][2] = upperCorner.z;
    
    try
    {
    	// A Location failure is only printed, so the envelope returned may have fewer than two
    	// corners.
    	Location location = new Location(envelope, loc[0], (byte) 3);
    	envelope.addChild(location);
    	location = new Location(envelope, loc[1], (byte) 3);
    	envelope.addChild(location);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return envelope;
  }
  
  /**
   * Creates a new envelope describing the bounding cube of the given feature.
   * @param feature The feature to create the envelope for.
   * @return A new GmlEnvelope object is returned, which contains the bounding cube 
   *         extent for the given feature argument. The gml child element boundedBy
   *         of this feature is extended by the Envelope property.
   * @throws URISyntaxException
   */
  public static GmlEnvelope createFor(GmlFeature feature) throws URISyntaxException
  {
    Document doc = feature.getDocument();
    Namespace gml = doc.getGmlNamespace();
    
    LinkedList<Element> ll = new LinkedList<Element>();
    feature.getChildren("boundedBy", gml, ll);
    GmlProperty property = new GmlProperty(gml.getUri(), "boundedBy", null, doc);

    // An empty boundedBy is reused as the property; a filled one returns its first Envelope
    // without computing anything.
    if(!ll.isEmpty())
    {
      NodeElement e = (NodeElement) ll.getFirst();
      if(!e.hasChildren())
      {
        property = (GmlProperty) ll.getFirst();
      }
      else
      {
        // get the first contained envelope as property of this feature
        LinkedList<Element> env = new LinkedList<Element>();
        e.getChildren("Envelope", feature.getDocument().getGmlNamespace(), env);
        if(!env.isEmpty() && env.getFirst() != null)
          return (GmlEnvelope) env.getFirst();
      }
    }
    // When boundedBy exists but holds no Envelope, a new boundedBy is still added, giving the
    // feature a second one.
    GmlEnvelope envelope = new GmlEnvelope(gml.getUri(), "Envelope", null, doc);
    Point3d[] array = feature.getRealWorldBoundingCube();
    // No bounding cube means no envelope, and nothing has been attached to the feature yet at this
    // point.
    if (array == null)
      return null;
    double[][] loc = new double[2][3];
    loc[0][0] = array[0].x;
    loc[0][1] = array[0].y;
    loc[0][2] = array[0].z;
    loc[1][0] = array[1].x;
    loc[1][1] = array[1].y;
    loc[1][2] = array[1].z;
    try
    {
    	feature.addChild(property);
    	property.addChild(envelope);
    	Location location = new Location(envelope, loc[0], (byte) 3);
    	envelope.addChild(location);
    	location = new Location(envelope, loc[1], (byte) 3);
    	envelope.addChild(location);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return envelope;
  }
  
  /**
   * Reads out the minimum point of the bounding cube.
   * @return The point coordinate with the lowest values.
   */
  public Point3d getMinPoint()
  {
  	// Relies on the min corner being the first child; a partly built envelope throws here.
  	return ((Location) getChildArray()[0]).getPoints3d()[0];
  }
  
  /**
   * Reads out the maximum point of the bounding cube.
   * @return The point coordinate with the highest values.
   */
  public Point3d getMaxPoint()
  {
  	return ((Location) getChildArray()[1]).getPoints3d()[0];
  }
  
  /**
   * Calculates an updated Gml element for the process of a document manipulation
   * to keep the envelope in sync with the actual geometric BoundingBox objects.
   * @param feature The feature whose envelope is refreshed.
   * @return A GmlEnvelope representing the current bounding box of the given feature.
   * @throws URISyntaxException An appropriate URI exception is thrown in case the
   *         namespace URI of the new elements is invalid.
   */
  public static GmlEnvelope refreshEnvelope(GmlFeature feature) throws URISyntaxException
  {
  	Document doc = feature.getDocument();
    Namespace gml = doc.getGmlNamespace();
    
    // As in createFor(), no bounding cube means no envelope; the existing boundedBy elements are
    // kept.
    Point3d[] array = feature.getRealWorldBoundingCube();
    if (array == null)
      return null;

    // remove all existing boundedBy elements and replace them with the new envelope
    LinkedList<Element> ll = new LinkedList<Element>();
    // Every boundedBy is dropped, not only the first, so exactly one remains afterwards.
    feature.getChildren("boundedBy", gml, ll);
    if(!ll.isEmpty())
    {
      Iterator<Element> iter = ll.iterator();
      while(iter.hasNext())
        feature.removeChild(iter.next());
    }
    
    GmlEnvelope envelope = new GmlEnvelope(gml.getUri(), "Envelope", null, doc);
    GmlProperty property = new GmlProperty(gml.getUri(), "boundedBy", null, doc);

    double[][] loc = new double[2][3];
    loc[0][0] = array[0].x;
    loc[0][1] = array[0].y;
    loc[0][2] = array[0].z;
    loc[1][0] = array[1].x;
    loc[1][1] = array[1].y;
    loc[1][2] = array[1].z;
    try
    {
    	feature.addChild(property);
    	property.addChild(envelope);
    	Location location = new Location(envelope, loc[0], (byte) 3);
    	envelope.addChild(location);
    	location = new Location(envelope, loc[1], (byte) 3);
    	envelope.addChild(location);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return envelope;
  }
  
  /**
   * Creates and initiates a new Envelope element with the given parameters.
   * 
   * Creates an element with the specified URI, and local name, and with
   * the specified attributes. A resolving entity can be set in order to
   * handle a resolveAllExternalEntities method call.
   * 
   * @param uri the namespace resolver of this element
   * @param localName the name of the element
   * @param attributes list of attributes
   * @param doc parent document resolving external entities.
   */
  private GmlEnvelope(String uri, String localName, Attributes attributes, Document doc)
    throws URISyntaxException
  {
    super(uri, localName, attributes, doc);
  }

	/* 
	 * @see ogc.gml.GmlAbstractGeometry#reversePointOrder()
	 */
	public void reversePointOrder()
	{
		// Just Do Nothing...
	}
  
  
}
