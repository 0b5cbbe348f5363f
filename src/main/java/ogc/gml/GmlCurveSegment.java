package ogc.gml;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.vecmath.Point3f;

import org.xml.sax.Attributes;

import tool.kdTree.PseudoOctree;

public class GmlCurveSegment extends GmlAbstractGeometry implements Compilable
{
  private static final long serialVersionUID = 6114188772543263889L;

  private Point3fArrayList points;

  /**
   * Zero until the first Location is read; addLocation() takes the dimension of the first Location
   * only.
   */
  private byte srsDimension;

  private String srsName;

  /**
   * Create a GML element of local name only located in the GML namespace.
   * 
   * @param localName the local name of the element
   */
  public GmlCurveSegment(String localName)
  {
    super(localName);
  }

  /**
   * Creates an element with the specified namespace URI and local name, and
   * with the given attributes and resolving entity for resolveAllExternalEntities().
   */
  public GmlCurveSegment(String uri, String localName, Attributes atts, Document doc)
    throws URISyntaxException
  {
    super(uri, localName, atts, doc);
  }

  /**
   * Creates an empty Element with the specified prefix, URI, and local name.
   */
  public GmlCurveSegment(String prefix, String uri, String localName)
  {
    super(prefix, uri, localName);
  }

  /**
   * Creates an element with the specified prefix, URI, and local name,
   * and with the given attributes and resolving entity for
   * resolveAllExternalEntities().
   */
  public GmlCurveSegment(
    String prefix, String uri, String localName, Attributes atts, Document doc)
      throws URISyntaxException
  {
    super(prefix, uri, localName, atts, doc);
  }

  /**
   * Creates an empty Element with the specified namespace and local name.
   */
  public GmlCurveSegment(Namespace namepsace, String localName)
    throws URISyntaxException
  {
    super(namepsace, localName);
  }

  /**
   * Creates an element with the specified namespace and local name,
   * and with the given resolving entity for
   * resolveAllExternalEntities().
   */
  public GmlCurveSegment(Namespace namespace, String localName, Document doc)
    throws URISyntaxException
  {
    super(namespace, localName, doc);
  }

  /**
   * Creates an element with the specified namespace and local name,
   * and with the given attributes and resolving entity for
   * resolveAllExternalEntities().
   */
  public GmlCurveSegment(
    Namespace namespace, String localName, Attributes atts, Document doc)
    throws URISyntaxException
  {
    super(namespace, localName, atts, doc);
  }

  /**
   * Empty constructor.
   */
  public GmlCurveSegment()
  {
    super();
  }
  
  /* 
   * @see ogc.gml.NodeElement#compile()
   */
  public void compile() throws Exception
  {
    if(Document.DEBUG)
      System.out.println("Handle Positions of Line String Segment [" + getLocalName() + "]");

    // A segment with no children leaves points untouched, so an earlier null stays null and
    // getGeometry() then returns null.
    if(!hasChildren())
      return;

    PseudoOctree unifier = null;
    if(this.points == null)
      this.points = new Point3fArrayList();
    // With a document, points are passed through its octree so equal coordinates are shared;
    // without one they are stored as given.
    if(getDocument() != null)
      unifier = getDocument().getOctree();
    
    Object child = null;
    Iterator iter = getChildren();
    while(iter.hasNext()) 
    {
      child = iter.next();
      if(child instanceof Location)
      {
        addLocation((Location) child, unifier);
        // Each consumed Location is removed from the children, so after compile() the coordinates
        // live only in points.
        iter.remove();
      }
      else if(child instanceof GmlProperty)
      {
        if(((GmlProperty) child).isLink())
        {
          NodeElement ref = ((GmlProperty) child).realizeLink();
          // An unresolvable link stops compilation: points gathered so far go back in as a new
          // Location child and the point list is dropped.
          if(ref == null)
          {
              if(this.points != null && this.points.isEmpty() == false)
                addChild(new Location(this, this.points.toArray(), getDocument().getOrigin()));
              this.points = null; // invalidate geometry
            return;
          }
        }
        
          // Only the first child of the property and the first child of that element are
          // inspected; any other children are ignored.
          Gml point = (Gml) (((GmlProperty) child).getChildren().next());
          Object obj = point.getChildren().next();
          
          if(obj instanceof Location)
          {
            addLocation((Location) obj, unifier);
            // Removes the property child itself, not the inner Location, since iter walks this
            // element's children.
            iter.remove();
          }
      }
    }
    
    // Reads points without a null check, so debug output needs points to be non-null here.
    if(Document.DEBUG)
    {
      Iterator<Point3f> p = points.iterator();
      while(p.hasNext())
        System.out.println("Point = " + p.next().toString());
    }
  }

  private void addLocation(Location location, PseudoOctree unifier)
  {
    // Only the first Location sets srsDimension, unless a caller set it earlier through
    // setSrsDimension().
    if(this.srsDimension < 1)
    	this.srsDimension = location.getDimension();
    // The first srsName wins; a later different name is only reported and its points are still
    // added.
    if(this.srsName == null)
      this.srsName = location.getSrsName();
    else if(!this.srsName.equals(location.getSrsName()))
    	System.err.println("incompatible srs detected : ["+this.srsName+"]["+location.getSrsName()+"] (CurveSegment)");

    // Coordinates are taken relative to the document origin, so getDocument() must be non-null
    // here.
    Point3f[] array = location.getPoints3f(getDocument().getOrigin());
    if(array != null)
    {
      for(int i=0; i<array.length; i++)
      {
        if(unifier != null)
          this.points.add(unifier.insert(array[i]));
        else
          this.points.add(array[i]);
      }
    }
  }

  /* 
   * @see ogc.gml.NodeElement#isCompiled()
   */
  public boolean isCompiled()
  {
    if(this.points == null || this.points.isEmpty())
      return false;
      
    return true;
  }

  /* 
   * @see ogc.gml.Compilable#getGeometry()
   */
  public Point3f[] getGeometry() throws Exception
  {
    // Compiles lazily; a compile that leaves points null or empty makes this return null or an
    // empty array.
    if(!isCompiled())
      compile();
    
    if(this.points == null)
      return null;
    else
      return this.points.toArray();
  }

  /* 
   * @see ogc.gml.Compilable#decompile()
   */
  public void decompile() throws Exception
  {
    if(!isCompiled())
      return;
    
    addChild(new Location(this, this.points.toArray(), getDocument().getOrigin()));
    this.points = null; // free the points
  }
  
  /**
   * Resembles the decompile method, but rather than adding the location to
   * the data structure, to keep this object as it is, a newly created
   * location is returned.
   * @return The resulting Location of this compilable object.
   * @throws Exception An Exception is thrown, when the decompilation fails.
   */
  public Location getDecompiledLocations() throws Exception
  {
    // Returns null when not compiled, which print() uses to fall back to the superclass output.
    if(!isCompiled())
      return null;
    
    Location created = new Location(this, this.points.toArray(), getDocument().getOrigin());
    return created;
  }

  /* 
   * @see ogc.gml.NodeElement#print(java.lang.StringBuffer, char, java.io.PrintWriter, java.lang.StringBuffer)
   */
  public void print(StringBuffer pre, char step, PrintWriter out, StringBuffer post)
  {
    // Prints the compiled points as one Location without adding it as a child, so the element
    // keeps its compiled state.
    Location toRemove = null;
    try
    {
      toRemove = getDecompiledLocations();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    if(toRemove != null)
    {
      out.print(pre.toString() + "<");
      out.print(getQualifiedName());
      // attributes
      super.printAttributes(out);
      // attributes end
      out.print(">" + post.toString());
      
      toRemove.print(pre, step, out, post);
      
      out.print(pre.toString() + "</");
      out.print(getQualifiedName());
      out.print(">" + post.toString());
      out.flush();
    }
    else
    {
      super.print(pre, step, out, post);
    }
  }

  /* 
   * @see ogc.gml.Compilable#countPoint3f()
   */
  public int countPoint3f()
  {
    if(this.points != null)
      return this.points.getSize();
    else
      return 0;
  }

  /**
   * @return Returns the srsDimension.
   */
  public byte getSrsDimension()
  {
    return this.srsDimension;
  }

  /**
   * @param srsDimension The srsDimension to set.
   */
  public void setSrsDimension(byte srsDimension)
  {
    this.srsDimension = srsDimension;
  }

  /**
   * @return Returns the srsName.
   */
  public String getSrsName()
  {
    return this.srsName;
  }

  /**
   * @param srsName The srsName to set.
   */
  public void setSrsName(String srsName)
  {
    this.srsName = srsName;
  }

  /**
   * @see ogc.gml.GmlAbstractGeometry#reversePointOrder()
   */
  public void reversePointOrder()
  {
    // Has no effect unless compiled, so coordinates held in Location children keep their order.
    if(isCompiled())
      this.points.reverseOrder();
  }

}
