/*
 * Builds a 3D shape for a surface patch from its boundary rings. visualize() scans the property
 * children and sorts the rings under exterior/outerBoundaryIs into list 0 and those under
 * interior/innerBoundaryIs into list 1. Each ring is compiled when needed and its point array
 * collected. Rings whose SRS name disagrees with the scene world's are skipped, and the first ring
 * checked sets the world's SRS when it has none.
 */
package ogc.gml;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class GmlSurfacePatch extends GmlGeometry
{

  private static final long serialVersionUID = -2373038227646882649L;

  public GmlSurfacePatch(Namespace namespace, String localName, Attributes attributes,
      Document doc) throws URISyntaxException {
    super(namespace, localName, attributes, doc);
  }

  public GmlSurfacePatch(Namespace namespace, String localName, Document doc) throws URISyntaxException {
    super(namespace, localName, doc);
  }

  public GmlSurfacePatch(Namespace namespace, String localName) throws URISyntaxException {
    super(namespace, localName);
  }

  public GmlSurfacePatch(String uri, String localName, Attributes attributes, Document doc) throws URISyntaxException {
    super(uri, localName, attributes, doc);
  }
  
  public GmlSurfacePatch(String prefix, String uri, String localName, Attributes attributes,
      Document doc) throws URISyntaxException {
    super(prefix, uri, localName, attributes, doc);
  }

  public GmlSurfacePatch(String prefix, String uri, String localName) {
    super(prefix, uri, localName);
  }
  
  public GmlSurfacePatch(String localName)
  {
    super(localName);
  }

  public GmlSurfacePatch() {
    super();
  }

  // collects exterior (index 0) and interior (index 1) ring geometries and builds a shape from them
  public GmlShape3d visualize(GmlScene3d scene) throws Exception
  {
    Iterator<Element> iter = getChildren();
    // Each entry holds one Point3f[] per ring: index 0 for exterior rings, index 1 for interior
    // rings.
    ArrayList[] list = new ArrayList[2];
    list[0] = new ArrayList<>();
    list[1] = new ArrayList<>();
    int listIndex = 0;
    while (iter != null && iter.hasNext())
    {
      Object check = iter.next();
      if (check instanceof NodeElement)
      {
        NodeElement property = (NodeElement) check;
        if (!(property instanceof Data))
        {
          Iterator<Element> refs = property.getChildren();
          // Reset for each property. Any other name leaves -1, which skips the inner loop, and
          // Data children never reach this point.
          listIndex = -1;
          if (property.getLocalName().equals("exterior") || property.getLocalName().equals("outerBoundaryIs"))
            listIndex = 0;
          if (property.getLocalName().equals("interior") || property.getLocalName().equals("innerBoundaryIs"))
            listIndex = 1;

          while (listIndex > -1 && refs != null && refs.hasNext())
          {
            NodeElement object = (NodeElement) refs.next();
            // A ring with a conflicting SRS is skipped silently, apart from the error line
            // hasValidSrsName prints.
            if (object instanceof GmlRing && hasValidSrsName((GmlRing) object, scene))
            {
              if (!((GmlRing) object).isCompiled())
              {
                ((GmlRing) object).compile();
                if (!((GmlRing) object).isCompiled())
                {
                  System.out.println("(gml.SurfacePatch[" + listIndex + "]) uncompilable gml.Ring detected! ["
                      + ((GmlRing) object).getLocalName() + "]");
                  // One ring that still has no points after compile() aborts the whole patch with
                  // null.
                  return null;
                }
              }
              list[listIndex].add(((GmlRing) object).getGeometry());
            }
          }
        }
      }
    }
    // Exactly one exterior ring is required. With zero or two exterior rings no shape is built.
    if (list[0].size() == 1 && list[0] != null)
    {
      GmlShape3d shape3d = new GmlShape3d(list[0], list[1], scene, this);
      return shape3d;
    }
    return null;
  }

  private boolean hasValidSrsName(Compilable compilable, GmlScene3d scene)
  {
    // World SRS null and ring "A" sets the world to "A" and returns true. A later ring "B" then
    // fails and is skipped. If the first ring's name is null, the world stays null and the next
    // ring sets it again.
    String srs = scene.getWorld().getSrsName();
    if (srs == null)
    {
      srs = compilable.getSrsName();
      scene.getWorld().setSrsName(srs);
    }
    else if (!srs.equals(compilable.getSrsName()))
    {
      System.err.println("incompatible srs detected : [" + srs + "][" + compilable.getSrsName() + "] (SurfacePatch)");
      return false;
    }
    return true;
  }

  @Override
  public void setClockwise(boolean clockwise)
  {
    // intentionally empty
  }

}
