/*
 * Collects features for a partial GML export through an ExportDialog. Any click, once a viewer and
 * frame exist, creates the dialog if needed and shows it. A right click then picks all shapes
 * under the cursor, falling back to the closest shape by bounds, and adds the owner features of
 * every GmlShape3d whose first intersection is within 0.005 of the nearest hit, then repacks the
 * dialog.
 */
package solbelor.plugin.picking;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.picking.partial.ExportDialog;
import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.media.j3d.Shape3D;

public class PartialExportOperator extends AbstractPickingOperator {


	private static final long serialVersionUID = 8124988533668432514L;

	private ExportDialog dialog;

	/**
	 * Needs the frame, so it runs lazily in mouseClicked or right away in clone.
	 */
	public void initialize(){
		this.dialog = new ExportDialog(this, this.getFrame());
	}

	public Object clone() {
		PartialExportOperator peo = new PartialExportOperator();
		peo.initialize();
		peo.activateOnStartUp(this.isActiveOnStartUp());
		return peo;
	}

	public String getDescription() {
		return "export a selection of features and their children as a new gml file within a feature collection";
	}

	public String toString() {
		return "PartialExportOperator";
	}

	public void mouseClicked(MouseEvent me) {

		int buttonId = me.getButton();

		// Without a viewer or frame nothing is created or shown.
		if(this.getViewer()==null || this.getFrame()==null){
			return;
		}

		if(dialog==null){
			this.initialize();
		}

		if(!dialog.isVisible()){
			dialog.setVisible(true);
		}

		// Left and middle clicks only bring the dialog up; only the right button picks.
		if(buttonId!=MouseEvent.BUTTON3)
			return;

		pickcanvas.setShapeLocation(me);

		if(pickcanvas.getBranchGroup()==null)
			return;
		if(!pickcanvas.getBranchGroup().isLive())
			return;

		PickResult[] results = pickcanvas.pickAllSorted();

		// nothing hit exactly: fall back to bounds picking
		if(results==null||results.length<1){
			pickcanvas.setMode(PickTool.BOUNDS);
			// A one-element array holding null is turned back into null just below.
			results = new PickResult[] { pickcanvas.pickClosest() };
			if (results[0] == null)
				results = null;
			pickcanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
		}

		double distance = 0;
		double last_distance = 0;

		if(results!= null && results.length>0){
			if(results[0].numIntersections()>0)
				distance = results[0].getIntersection(0).getDistance();

			for(int i = 0;i<results.length;i++){

				Shape3D s3d = (Shape3D) results[i].getObject();

				// A result without intersections reuses the previous result's distance.
				if(results[i].numIntersections()>0)
					last_distance = results[i].getIntersection(0).getDistance();

				// The absolute difference is tested and the loop never breaks, so every result is
				// checked. Example: nearest at 5.000, others at 5.004 and 5.300; only the 5.004
				// shape's owners are added.
				if(s3d instanceof GmlShape3d
						&&(Math.abs(last_distance-distance)<0.005)
				  )
					dialog.addOwnerFeatures( ((GmlShape3d)s3d).getVisualizable());

			}

			if(dialog!=null)
				dialog.pack();

			return;
		}
		return;
	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}

	public void mousePressed(MouseEvent arg0) {
	}

	public void mouseReleased(MouseEvent arg0) {
	}

	public void keyPressed(KeyEvent arg0) {
	}

	public void keyReleased(KeyEvent arg0) {
	}

	public void keyTyped(KeyEvent arg0) {
	}
}
