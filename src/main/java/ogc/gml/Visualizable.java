package ogc.gml;

import solbelor.portrayal.GmlScene3d;

import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Node;

/**
 * This interface defines the view interface of XML/GML structures.
 */
public interface Visualizable {
  
  /**
   * Creates a visual representation of the local element in a 3D scene. An element that is not a 
   * visual component may return {@code null}.
   * @param scene {@link GmlScene3d} scene to hold or associate the created view object
   * @return {@link Node} object in the building sub-scene graph or {@code null} if none is created
   */
  public Node visualize( GmlScene3d scene ) throws Exception;
  
  /**
   * Returns the root object of the local Java3D representation of the current {@code Element}.
   * @return root {@link Node} of the local Java3D representation of this element or {@code null} if 
   * none exists
   */
  public Node getJ3DNode() throws Exception;
  
  /**
   * Sets the root object of the local scene representation of this element.
   * @param j3dObj root {@link Node} of the local Java3D representation of this element
   */
  public void setJ3DNode( Node j3dObj ) throws Exception;
  
  /**
   * Returns the owner document of the current element instance.
   * @return {@link Document} object of the document containing the current element instance
   */
  public Document getDocument();
  
  /**
   * Tests a visualizable {@code Element} object for its visibility.
   * @return {@code true} if the element is visible at all, {@code false} if not
   */
  public boolean isVisible( );
  
  /**
   * Collects the features owning the current element.
   * @param feats {@link LinkedList} list to add the found features to
   */
  public void getOwnerFeatures( LinkedList<GmlFeature> feats );
  
  /**
   * Tests whether the current {@code Element} is linked via an {@code xlink:href} reference.
   * @return {@code true} if the element is linked, {@code false} if not
   */
  public boolean isLinked();
  
  /**
   * Returns the objects owned by the current {@code Element}.
   * @return {@link Iterator} list of children of the current element
   */
  public Iterator<Element> getChildren();
  
  /**
   * Tests whether this element has a parent.
   * @return {@code true} if this element has a parent {@link Element}, {@code false} if not
   */
  public boolean hasParent();
  
  /**
   * Returns the {@link Parent} element of the current element.
   * @return {@link Parent} element if there exists one, a {@code null} object if not
   */
  public Parent getParentElement();
  
  /**
   * Returns the xlink-resolved objects of the current {@code Element}.
   * @return {@link Iterator} list of referenced objects of the current element
   */
  public Iterator<Element> getLinkingObjects();
  
  /**
   * Tests whether the current element has children.
   * @return {@code true} if there are children existing, {@code false} if not
   */
  public boolean hasChildren();
  
  /**
   * Reverses the order of points in the shape components of the current element.
   */
  public void reverseShapesPointOrder();
  
}
