package igg.ogc.gml;

import javax.media.j3d.Node;

import ogc.gml.GmlAbstractGeometry;

import solbelor.portrayal.VisualScene3d;

/**
 * A geometry drawn by a prepared Java 3D node, which the feature holding it adds to its scene
 * instead of building shapes; picked shapes carry it as user data.
 */
public abstract class ImplicitGeometry extends GmlAbstractGeometry
{
	private static final long serialVersionUID = -1730561265466317432L;

	/**
	 * @return the node that draws this geometry
	 */
	public abstract Node getJ3DNode() throws Exception;

	/**
	 * @return the scene the node is shown in
	 */
	public abstract VisualScene3d getScene();
}
