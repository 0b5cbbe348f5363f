package ogc.gml;

import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.j3d.GmlShape3d;
import solbelor.portrayal.j3d.Portrayal;

import igg.ogc.gml.ImplicitGeometry;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.xml.sax.Attributes;

/**
 * <p>All gml:Feature elements inside a gml document contain this class.</p>
 *  
 */
public class GmlFeature extends Gml
{
  private static final long serialVersionUID = 7599477122486208968L;

  /**
   * Creates an element with the specified uri, and local name, and with
   * the specified attributes. A resolving entity can be set in order to
   * handle a resolveAllExternalEntities method call.
   * 
   * @param uri the namespace resolver of this element
   * @param localName the name of the element
   * @param attributes list of attributes
   * @param doc parent document resolving external entities.
   */
  public GmlFeature(String uri, String localName, Attributes attributes, Document doc)
    throws URISyntaxException
  {
    super(uri, localName, attributes, doc);
  }

  /**
   * Empty Constructor for dummy.
   */
  public GmlFeature()
  {
    super();
  }

  /**
   * Creates an element with the specified prefix, URI, and local name,
   * and with the given attributes and resolving entity for resolveAllExternalEntities().
   * Given the uri as a prefix, the URISyntaxException is thrown if the relating
   * URI does not exists.
   */
  public GmlFeature(String prefix, String uri, String localName, Attributes atts, Document doc)
    throws URISyntaxException
  {
    super(prefix, uri, localName, atts, doc);
  }

  /**
   * Creates an empty Element with the specified prefix, URI, and local name.
   */
  public GmlFeature(String prefix, String uri, String localName)
  {
    super(prefix, uri, localName);
  }

  /**
   * Creates an empty Element with the specified local name only in the
   * default (gml) namespace.
   */
  public GmlFeature(String localName)
  {
    super(localName);
  }

  /** 
   * @return Returns the data elements contained by this feature as
   *         an array .
   */
  public Data[] getDataElements()
  {
    // Only direct children are inspected; Data nested deeper is not returned.
    Iterator iter = getChildren();
    ArrayList al = new ArrayList();
    Object next;
    while(iter.hasNext())
    {
      next = iter.next();
      if(next instanceof Data)
        al.add(next);
    }
    
    // Returns null, not an empty array, when there is no Data child.
    if(al.isEmpty())
      return null;
    else
      return (Data[]) al.toArray(new Data[al.size()]);
  }

  /**
   * Searches for all child objects, which can be added to the 3d scene as
   * a result of the portraying process. 
   * @return Returns a list of all scene objects, created for this gml object.
   */
  public LinkedList<Node> collectSceneObjects()
  {
    LinkedList<Node> collection = new LinkedList<Node>();
    collectSceneObjects(getChildren(), collection);
    return collection;    
  }

  /**
   * Seek for all child objects, which can be added to the 3d scene as
   * a result of the portraying process. All found objects are added to
   * the given linkedList as an return argument.
   * @param Holds all scene objects after this methods execution.
   */
  public void collectSceneObjects(LinkedList<Node> collection)
  {
    collectSceneObjects(getChildren(), collection);
  }
  
  /**
   * Searches for all child objects, which can be added to the 3d scene as
   * a result of the portraying process. 
   * @param children The iterator enumerate to check for scene objects.
   * @param The collection to add all found objects to.
   */
  private void collectSceneObjects(Iterator children, LinkedList collection)
  {
    Object child;
    Object shape3d;
    while(children != null && children.hasNext())
    {
      child = children.next();
      // ImplicitGeometry is tested before Visualizable, so its node is added without the duplicate
      // check.
      if(child instanceof ImplicitGeometry)
      {
        try
        {
          collection.add(((ImplicitGeometry) child).getJ3DNode());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if(child instanceof Visualizable)
      {
        try
        {
          shape3d = ((Visualizable) child).getJ3DNode();
          // A Visualizable without a node is searched through its children instead, except for a
          // GmlPoint, which is skipped.
          if(shape3d == null)
          {
            if(child instanceof GmlPoint)
              continue;
            
            if(((Gml) child).hasChildren())
              collectSceneObjects(((Gml) child).getChildren(), collection);
            
            continue;
          }
          
          if(!collection.contains(shape3d))
            collection.add(shape3d);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if(child instanceof Gml)
      {
        if(((Gml) child).hasChildren())
          collectSceneObjects(((Gml) child).getChildren(), collection);
      }

      // Not an else branch: a property is visited here as well as in the Gml branch above if it is
      // both types, and may be walked twice.
      if(child instanceof GmlProperty)
      {
        // A link with no children is resolved first so the referenced content can be collected
        // below.
        if(((GmlProperty) child).isLink() && !((GmlProperty) child).hasChildren())
        {
          try
          {
            ((GmlProperty) child).realizeLink();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
           if(((GmlProperty) child).hasChildren())
             collectSceneObjects(((GmlProperty) child).getChildren(), collection);
      }
    }
  }

  /**
   * Searches for all child objects, which can be added to the 3d scene as
   * a result of the portraying process. 
   * @return Returns a list of all scene objects, created for this gml object.
   */
  public LinkedList<Node> collectUnlinkedSceneObjects()
  {
    LinkedList<Node> collection = new LinkedList<Node>();
    collectUnlinkedSceneObjects(getChildren(), collection);
    return collection;    
  }

  /**
   * Seek for all child objects, which can be added to the 3d scene as
   * a result of the portraying process. All found objects are added to
   * the given linkedList as an return argument.
   * @param Holds all scene objects after this methods execution.
   */
  public void collectUnlinkedSceneObjects(LinkedList<Node> collection)
  {
    collectUnlinkedSceneObjects(getChildren(), collection);
  }
  
  /**
   * Searches for all child objects, which can be added to the 3d scene as
   * a result of the portraying process. 
   * @param children The iterator enumerate to check for scene objects.
   * @param The collection to add all found objects to.
   */
  private void collectUnlinkedSceneObjects(Iterator children, LinkedList collection)
  {
    Object child;
    Object shape3d;
    while(children != null && children.hasNext())
    {
      child = children.next();
      if(child instanceof Visualizable)
      {
        try
        {
          shape3d = ((Visualizable) child).getJ3DNode();
          if(shape3d == null)
          {
            if(child instanceof GmlPoint)
              continue;
            
            if(((Gml) child).hasChildren())
              collectUnlinkedSceneObjects(((Gml) child).getChildren(), collection);
            
            continue;
          }
          
          // A node reached twice is added only once.
          if(!collection.contains(shape3d))
            collection.add(shape3d);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if(child instanceof Gml)
      {
        if(((Gml) child).hasChildren())
          collectUnlinkedSceneObjects(((Gml) child).getChildren(), collection);
      }
      
      // Linked properties are never followed, which is what keeps this walk to unlinked objects.
      if(child instanceof GmlProperty && !((GmlProperty) child).isLink())
      {
        if(((GmlProperty) child).hasChildren())
          collectUnlinkedSceneObjects(((GmlProperty) child).getChildren(), collection);
      }
    }
  }
  
  /**
   * Collects all child features, present in this gml features structure.
   * @param children All children have to visit to find child features.
   * @param collection The collected features showed in this collection.
   */
  public void collectChildFeatures(Iterator children, LinkedList collection)
  {
    Object child;
    while(children != null && children.hasNext())
    {
      child = children.next();
      // A found feature is not searched further; its own subfeatures are not collected.
      if(child instanceof GmlFeature)
      {
        try
        {
          collection.add(child);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if(child instanceof GmlProperty)
      {
        collectChildFeatures(((GmlProperty) child).getChildren(), collection);
      }
    }
  }
  
  /**
   * Forces the default appearance for all the graphics of this Feature 
   * and its subfeatures respectively, according to the default settings for
   * feature objects.
   * Use this method to reset the appearance, when the current settings
   * had been altered for some specific purposes. The default appearance
   * will automatically adapted to the own feature type.
   */
  public void forceIndividualAppearance()
  {
    Portrayal portrayal = getPortrayal();
    forceAppearance(this, portrayal);
  }

  /**
   * @return The boundig cube of this gml feature.
   */
  public double[] getBoundingCube()
  {
    float[] bc = getBCube();
    if (bc == null)
      return null;
    // Widens the six floats to doubles; the order min x, y, z then max x, y, z is relied on by
    // getRealWorldBoundingCube().
    return new double[] { bc[0], bc[1], bc[2], bc[3], bc[4], bc[5] };
  }
  
  /**
   * Calculated the real world bounding cube coordinates.
   * @return An array of GmlPoints revealing the minimum 
   *         and maximum coordinates of this features 
   *         bounding cube.<p>Array element 0 describes
   *         the minimum point and element 1 the maximum.
   */
  public Point3d[] getRealWorldBoundingCube()
  {
  	double[] cube = getBoundingCube();
    if (cube == null)
      return null;
    // Local cube values are shifted by the document origin; with origin (1000,2000,0) local min
    // (1,2,3) becomes (1001,2002,3).
    Point3d origin = getDocument().getOrigin();
    Point3d[] corner = new Point3d[2];
    corner[0] = new Point3d();
    corner[1] = new Point3d();
    corner[0].x = cube[0]+origin.x;
    corner[0].y = cube[1]+origin.y;
    corner[0].z = cube[2]+origin.z;
    corner[1].x = cube[3]+origin.x;
    corner[1].y = cube[4]+origin.y;
    corner[1].z = cube[5]+origin.z;
    
    return corner;
  }

  /**
   *  Seeks all nested Object, holding position definitions.
   * @param children 
   * @param collection 
   */
  public void collectPointObjects(Iterator children, LinkedList collection)
  {
    Object child;
    while(children != null && children.hasNext())
    {
      child = children.next();
      if(child instanceof Compilable)
      {
        try
        {
          Point3f[] points = ((Compilable) child).getGeometry();
          // A Compilable without geometry is searched through its children, so nested geometry is
          // still found.
          if(points == null)
          {
            collectPointObjects(((Gml) child).getChildren(), collection);
            continue;
          }
          
          for(int i=0; i<points.length; i++)
          {
            // The duplicate check is empty, so shared points appear once per use.
            if(!collection.contains(points[i])) { }
            collection.add(points[i]);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if(child instanceof GmlGrid)
      {
    	Point3f[] boundingCubeCorners = ((GmlGrid)child).getBoundingCubeCorners();
    	for (Point3f cubeCorner : boundingCubeCorners)
		  collection.add(cubeCorner);
      }
      else if(child instanceof Gml)
        collectPointObjects(((Gml) child).getChildren(), collection);
        
      if(child instanceof GmlProperty)
        collectPointObjects(((GmlProperty) child).getChildren(), collection);
    }
  }

  /**
   * Recursively changes the appearance for all child objects, which have defined
   * its portrayal for themselves.
   * @param ne The element to check for its children.
   * @param appearance The appearance to apply for all suitable objects.
   */
  private void forceAppearance(NodeElement ne, Portrayal appearance)
  {
    // A property has no portrayal of its own, so it passes the inherited appearance on unchanged.
    if(!(ne instanceof GmlProperty))
    {
      // get the individual appearance for the feature
      Portrayal portrayal = null;
      portrayal = ne.getPortrayal();
      // The nearest ancestor with a portrayal decides the appearance, starting from the feature's
      // own.
      if(portrayal != null)
        appearance = portrayal;
    }
    
    Iterator<Element> children = ne.getChildren();
    if(children == null)
      return;
    
    Element child;
    while(children.hasNext()) 
    {
      child = children.next();
      if(child != null)
      {
        // Invisible visualizable children are skipped and their subtrees are not searched.
        if(child instanceof Visualizable && ((Visualizable) child).isVisible())
        {
          try
          {
            Node node = ((Visualizable) child).getJ3DNode();
            if(node instanceof GmlShape3d)
            {
              ((GmlShape3d) node).setAppearance(appearance);
            }
            else if(node instanceof BranchGroup)
            {
              forceAppearance(appearance, (BranchGroup) node);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else if(child instanceof Gml || child instanceof GmlProperty)
        {
          forceAppearance((NodeElement) child, appearance);
        }
      }
    }
  }
  
  /**
   * Changes the appearance for all child objects, which can be find for this
   * GmlFeature and all its subfeatures.
   * Only the last most access graphical object will be forced the specified new
   * appearance for all vertices.
   * @param pc The portrayal catalogue, holding the necessary information to get
   *        the default appearance for the actual gml feature it is holding the
   *        primary single geometry object of.
   */
  public void forceAppearance(PortrayalCatalogue pc)
  {
    LinkedList<Node> shapes = new LinkedList<Node>();
    collectSceneObjects(getChildren(), shapes);
    Iterator<Node> iter = shapes.iterator();
    Node current;
    // The catalogue is keyed by this feature's local name; the same appearance goes to all shapes,
    // nested features included.
    Portrayal appearance = pc.getPortrayal(getLocalName());
    while(iter.hasNext())
    {
      current = iter.next();
      if(current instanceof Shape3D)
      {
        ((Shape3D) current).setAppearance(appearance);
      }
      // Only BranchGroup is walked here, whereas forceAppearance(Portrayal) walks any Group.
      if(current instanceof BranchGroup)
      {
        forceAppearance(appearance, (BranchGroup) current);
      }
    }
  }

  public void forceAppearance(Portrayal appearance)
  {
    LinkedList<Node> shapes = new LinkedList<Node>();
    collectSceneObjects(getChildren(), shapes);
    Iterator<Node> iter = shapes.iterator();
    Node current;
    while(iter.hasNext())
    {
      current = iter.next();
      if(current instanceof Shape3D)
      {
        ((Shape3D) current).setAppearance(appearance);
      }
      else if(current instanceof Group)
        forceAppearance(appearance, (Group) current);
    }
  }
  
  /**
   * Walks the scene graph depth first and sets the appearance on every Shape3D at any depth.
   */
  private void forceAppearance(Portrayal appearance, Group target)
  {
    Enumeration<Node> walker = target.getAllChildren();
    Node node;
    while(walker.hasMoreElements())
    {
      node = walker.nextElement();
      if(node instanceof Shape3D)
      {
        ((Shape3D) node).setAppearance(appearance);
      }
      else if(node instanceof Group)
        forceAppearance(appearance, (Group) node);
    }
  }
  
  /**
   * Recursively changes the appearance for all child objects, which can be find for this
   * GmlFeature and all its subfeatures.
   * Only the last most access graphical object will be forced the specified new
   * appearance for all vertices.
   * @param pc The portrayal catalogue, holding the necessary information to get
   *        the default appearance for the actual gml feature it is holding the
   *        primary single geometry object of.
   */
  public void forceLastAppearance(PortrayalCatalogue pc)
  {
    LinkedList<Node> shapes = new LinkedList<Node>();
    collectSceneObjects(getChildren(), shapes);
    Iterator<Node> iter = shapes.iterator();
    Node node;
    Portrayal appearance = pc.getPortrayal(getLocalName());
    while(iter.hasNext())
    {
      node = iter.next();
      if(node instanceof Shape3D)
      {
        ((Shape3D) node).setAppearance(appearance);
      }
      if(node instanceof BranchGroup)
      {
        forceAppearance(appearance, (BranchGroup) node);
      }
    }
    shapes = null;
    
    LinkedList<Element> features = new LinkedList<Element>();
    // Each direct subfeature then repeats this with its own name, so deeper features end with
    // their own portrayal.
    collectChildFeatures(getChildren(), features);
    Iterator<Element> feature = features.iterator();
    while(feature.hasNext())
    {
      ((GmlFeature) feature.next()).forceLastAppearance(pc);
    }
  }
  
  /*
   * @see ogc.gml.Gml#toString()
   */
  public String toString()
  {
    return getQualifiedName();
  }

  /**
   * Creates an element with the specified namespace and local name,
   * and with the given attributes and resolving entity for
   * resolveAllExternalEntities().
   */
  public GmlFeature(Namespace namespace, String localName, Attributes attributes, Document doc)
    throws URISyntaxException
  {
    super(namespace, localName, attributes, doc);
  }

  /**
   * Creates an element with the specified namespace and local name,
   * and with the given resolving entity for resolveAllExternalEntities().
   */
  public GmlFeature(Namespace namespace, String localName, Document doc)
    throws URISyntaxException
  {
    super(namespace, localName, doc);
  }

  /**
   * Creates an empty Element with the specified namespace and local name.
   */
  public GmlFeature(Namespace namespace, String localName)
    throws URISyntaxException
  {
    super(namespace, localName);
  }

}
