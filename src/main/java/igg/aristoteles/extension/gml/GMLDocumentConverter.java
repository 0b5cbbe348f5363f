package igg.aristoteles.extension.gml;

import ogc.gml.Document;

import solbelor.Solbelor;
import solbelor.SolbelorViewer;
import solbelor.portrayal.GmlScene3d;

/**
 * Turns a read GML document into a scene of the viewer: shapes in the 3D canvas, features in the
 * scene tree and an entry in the scenes menu with the document's CityGML appearance themes.
 */
public class GMLDocumentConverter
{
	private Solbelor solbelor;

	public GMLDocumentConverter(Solbelor solbelor)
	{
		this.solbelor = solbelor;
	}

	/**
	 * Shows the document as a new scene; the first document shown sets the viewer's origin.
	 */
	public void showDocument(Document doc) throws Exception
	{
		SolbelorViewer viewer = this.solbelor.getViewer();
		// The document gets the viewer before its origin is read and before the scene is built
		// from it.
		doc.setViewer(viewer);
		// Later documents keep the origin the first one set, so all scenes share it.
		if (viewer.getOrigin() == null) viewer.setOrigin(doc.getOrigin());
		GmlScene3d scene = new GmlScene3d(viewer.getWorld());
		// The appearance themes are gathered before the scene takes the document.
		scene.getAppCatalogue().processDocument(doc);
		scene.setGml(doc);
		viewer.addScene(scene);
	}
}
