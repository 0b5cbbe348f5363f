package ogc.gml;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.xml.sax.Attributes;

import tool.kdTree.PseudoOctree;

public class GmlRing extends GmlAbstractGeometry implements Compilable
{
  private static final long serialVersionUID = 5598219668218399472L;
  /**
   * Compiled point list. Null or empty means not compiled, which is the test every other method
   * uses.
   */
  private Point3fArrayList  ring;
  // anything that is not created by "compile()" pruduces an export that
  // remarkly differs from the input (see "print()", "decompile()")
  private boolean           decompilable     = true;
  /**
   * Reset to 0 by compile(). Otherwise it changes only through the setter.
   */
  private byte              srsDimension     = 0;
  /**
   * Reset by compile(), then taken from the first nested curve that yields points.
   */
  private String            srsName;

  public GmlRing(Namespace namespace, String localName, Attributes attributes, Document doc) throws URISyntaxException
  {
    super(namespace, localName, attributes, doc);
  }

  public GmlRing(Namespace namespace, String localName, Document doc) throws URISyntaxException
  {
    super(namespace, localName, doc);
  }

  public GmlRing(Namespace namespace, String localName) throws URISyntaxException
  {
    super(namespace, localName);
  }

  public GmlRing(String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException
  {
    super(uri, localName, attributes, doc);
  }

  public GmlRing()
  {
    super();
  }

  public GmlRing(String prefix, String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException
  {
    super(prefix, uri, localName, attributes, doc);
  }

  public GmlRing(String prefix, String uri, String localName)
  {
    super(prefix, uri, localName);
  }

  public GmlRing(String localName)
  {
    super(localName);
  }

  @Override
  public boolean isCompiled()
  {
    if (ring == null || ring.isEmpty())
      return false;
    else
      return true;
  }

  public boolean isValid()
  {
    if (!isCompiled())
      return false;

    // Needs more than three points: a list of 4 passes, a list of 3 fails.
    if (ring.getSize() > 3)
      return true;
    else
      return false;
  }

  @Override
  public void decompile() throws Exception
  {
    if (!isCompiled())
      return;

    // Moves every point into a single new Location child. Nulling the list then makes isCompiled()
    // false, so the points now exist only in that child.
    addChild(new Location(this, ring.toArray(), getDocument().getOrigin()));
    ring = null;
  }

  public Location getDecompiledLocations() throws Exception
  {
    if (!isCompiled())
      return null;

    Location created = new Location(this, ring.toArray(), getDocument().getOrigin());
    return created;
  }

  @Override
  public void compile() throws Exception
  {
    // With no children there is nothing to collect, and any existing list is left as it is.
    if (!hasChildren())
      return;
    Iterator<Element> iter = getChildren();
    PseudoOctree unifier = null;
    // An existing list is appended to, not replaced, so compiling a ring that already has points
    // adds to them.
    if (ring == null)
      ring = new Point3fArrayList();
    // When an octree exists, each point is replaced by whatever its insert returns before being
    // stored.
    if (getDocument() != null)
      unifier = getDocument().getOctree();
    srsName = null;
    srsDimension = 0;
    Object child = null;
    // Without a document there is no origin, as with the octree lookup above.
    Point3d origin = null;
    if (getDocument() != null)
      origin = getDocument().getOrigin();
    iter = getChildren();
    while (iter != null && iter.hasNext())
    {
      child = iter.next();
      if (child != null && child instanceof Location)
      {
        Point3f[] array = ((Location) child).getPoints3f(origin);
        if (array != null)
          for (int i = 0; i < array.length; ++i)
          {
            if (unifier != null)
              ring.add(unifier.insert(array[i]));
            else
              ring.add(array[i]);
          }

        // The Location is dropped once its points are in the list, so the children and the list do
        // not hold the same points twice.
        iter.remove();
      }
      else if (child != null && child instanceof GmlProperty)
      {
        if (((GmlProperty) child).isLink())
        {
          Gml gml = null;
          // An unresolved link stops compilation. Points gathered so far go back into a Location
          // child, the list is nulled so the ring reads as not compiled, and later children stay
          // untouched.
          if ((gml = ((GmlProperty) child).realizeLink()) == null)
          {
            // unresolved link: keep the points collected so far as a location child
            if (ring != null && !ring.isEmpty())
              addChild(new Location(this, ring.toArray(), getDocument().getOrigin()));

            ring = null;
            return;
          }
          else
          {
            // Only links that resolve to a point add anything. Other resolved types contribute no
            // points.
            if (gml instanceof GmlPoint)
            {
              Iterator<Element> propertyChildren = ((GmlProperty) child).getChildren();

              while (propertyChildren != null && propertyChildren.hasNext())
              {
                NodeElement selected = (NodeElement) propertyChildren.next();

                if (selected != null && selected instanceof Compilable)
                {
                  Point3f[] p3farray = null;
                  // Points from a compilable child go through addPoint3f and so skip the octree.
                  if ((p3farray = ((Compilable) selected).getGeometry()) != null)
                  {
                    for (Point3f p3f : p3farray)
                      ring.addPoint3f(p3f);
                  }
                }
                else if (selected != null && selected instanceof GmlPoint)
                {
                  Object obj = selected.getChildren().next();

                  if (obj instanceof Location)
                  {
                    Point3f[] array = ((Location) obj).getPoints3f(getDocument().getOrigin());
                    if (array != null)
                      for (int i = 0; i < array.length; ++i)
                      {
                        if (unifier != null)
                          ring.add(unifier.insert(array[i]));
                        else
                          ring.add(array[i]);
                      }

                    iter.remove();
                  }
                }
              }
            }
          }
        }
        else
        {
          // An inline property may hold points or curves. Both kinds are checked for each child.
          Iterator<Element> propertyChildren = ((GmlProperty) child).getChildren();
          while (propertyChildren != null && propertyChildren.hasNext())
          {
            NodeElement selected = (NodeElement) propertyChildren.next();
            if (selected != null && selected instanceof GmlPoint)
            {
              Object obj = selected.getChildren().next();
              if (obj instanceof Location)
              {
                Point3f[] array = ((Location) obj).getPoints3f(getDocument().getOrigin());
                if (array != null)
                  for (int i = 0; i < array.length; ++i)
                  {
                    if (unifier != null)
                      ring.add(unifier.insert(array[i]));
                    else
                      ring.add(array[i]);
                  }
                iter.remove();
              }
            }
            if (selected != null && selected instanceof GmlCurve)
            {
              Point3f[] array = ((GmlCurve) selected).getGeometry();

              if (array != null)
              {
                // A missing origin is set to the zero point before the curve's points are stored.
                if (getDocument().getOrigin() == null)
                  getDocument().setOrigin(new Point3d());

                for (int i = 0; i < array.length; ++i)
                {
                  if (unifier != null)
                    ring.add(unifier.insert(array[i]));
                  else
                    ring.add(array[i]);
                }
                if (srsName == null)
                  srsName = ((GmlCurve) selected).getSrsName();

                // Points from a curve cannot be written back as one Location, so print() must use
                // the inherited output instead.
                decompilable = false;
              }
            }
          }
        }
      }
    }
  }

  @Override
  public Point3f[] getGeometry() throws Exception
  {
    // Compiles lazily. Returns null when compile() left no list, for example after an unresolved
    // link.
    if (!isCompiled())
      compile();

    if (ring == null)
      return null;

    return ring.toArray();
  }

  @Override
  public void print(StringBuffer pre, char step, PrintWriter out, StringBuffer post)
  {
    if (decompilable)
    {
      Location toRemove = null;
      try
      {
        toRemove = getDecompiledLocations();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // No list means the ring is not compiled and its Location children still hold the points, so
      // the inherited printer writes them.
      if (toRemove != null)
      {
        out.print(pre.toString() + "<");
        out.print(getQualifiedName());
        super.printAttributes(out);
        out.print(">" + post.toString());

        toRemove.print(pre, step, out, post);

        out.print(pre.toString() + "</");
        out.print(getQualifiedName());
        out.print(">" + post.toString());
        out.flush();
      }
      else
        super.print(pre, step, out, post);
    }
    else
      super.print(pre, step, out, post);
  }

  @Override
  public int countPoint3f()
  {
    // Returns 0 when not compiled, even if Location children hold points.
    if (ring != null)
      return ring.getSize();
    else
      return 0;
  }

  @Override
  public byte getSrsDimension()
  {
    return srsDimension;
  }

  public void setSrsDimension(byte srsDimension)
  {
    this.srsDimension = srsDimension;
  }

  @Override
  public String getSrsName()
  {
    return srsName;
  }

  public void setSrsName(String srsName)
  {
    this.srsName = srsName;
  }

  public void addPoint3f(Point3f point)
  {
    if (ring == null)
      ring = new Point3fArrayList();

    ring.addPoint3f(point);
  }

  @Override
  public void reversePointOrder()
  {
    // Only the compiled list is reversed. Points held in Location children keep their order.
    if (isCompiled())
    {
      ring.reverseOrder();
    }
  }
}
