/*
 * Left-click selection of features in the 3D view, with Ctrl held to extend it. keyPressed and
 * keyReleased track the last key code. A left click on empty space clears the selection management
 * and the collected feature list. A left click on a GmlShape3d, or on a node whose user data is an
 * ImplicitGeometry, fires a selection event on its scene. Without Ctrl a fresh list is started;
 * with Ctrl the features collected so far are added again to the selection management. Either way
 * the owner features of the clicked geometry are then appended to the list. Right-click hits
 * change nothing.
 */
package solbelor.plugin.picking;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import igg.ogc.gml.ImplicitGeometry;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Node;

import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlFeature;

public class SelectionPickingOperator extends AbstractPickingOperator{

	/**
	 * Holds only the most recent key; any release resets it to -1, so releasing another key while
	 * Ctrl is still held ends extending.
	 */
	private int pressedKey;
	private LinkedList<GmlFeature> selection;

	public SelectionPickingOperator(){
		super.activateOnStartUp(true);
	}

	public void mouseClicked(MouseEvent me) {

		int buttonId = me.getButton();
		if(buttonId==MouseEvent.BUTTON2){
			return;
		}
		pickcanvas.setShapeLocation(me);

		// Uses the picking mode's exact test first; the bounds pass below runs only when nothing
		// was hit.
		PickResult results = pickcanvas.pickClosest();


		// nothing hit exactly: fall back to bounds picking
		if(results==null){
			pickcanvas.setMode(PickTool.BOUNDS);
			results = pickcanvas.pickClosest();
			pickcanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
		}

		// Nothing hit by either pass: a left click clears everything; other buttons do nothing.
		if(results==null){
			if(buttonId==MouseEvent.BUTTON1){
				this.getSelectionManagement().clearSelections();
				selection = null;
			}
		} else {

			Node s3d = results.getNode(PickResult.SHAPE3D);

			if(!(s3d instanceof GmlShape3d)){
				// Non-GmlShape3d hits are handled only when their user data is an
				// ImplicitGeometry; the same user data is also read as a GmlAbstractGeometry for
				// the owner lookup.
				if(s3d.getUserData() instanceof ImplicitGeometry){

					VisualScene3d gs3d;

					gs3d = ((ImplicitGeometry)s3d.getUserData()).getScene();

					// ctrl pressed: feature added to selection
					if(this.pressedKey==KeyEvent.VK_CONTROL && buttonId==MouseEvent.BUTTON1){

						if(this.selection==null)
							this.selection = new LinkedList<GmlFeature>();

						// The event fires first, then the features gathered by earlier clicks are
						// added to the selection management again, one by one.
						gs3d.fireSelectionEvent(s3d.getUserData());
						if(!this.selection.isEmpty()){

							for (Iterator<GmlFeature> iter = this.selection.iterator(); iter.hasNext();)
								this.getSelectionManagement().addSceneObjects(iter.next());
						}

						((GmlAbstractGeometry)s3d.getUserData()).getOwnerFeatures(this.selection);

						return;

					} else {

						if(buttonId==MouseEvent.BUTTON1){

							// A plain left click drops features gathered earlier and starts a new
							// list.
							this.selection = new LinkedList<GmlFeature>();
							gs3d.fireSelectionEvent(s3d.getUserData());
							((GmlAbstractGeometry)s3d.getUserData()).getOwnerFeatures(this.selection);
							return;
						}
					}
				}
				return;
			}

			// Same Ctrl and plain-click handling as above, with the shape itself as the event
			// source and its visualizable giving the owner features.
			GmlShape3d gs3d = (GmlShape3d) s3d;

			// ctrl pressed: feature added to selection
			if(this.pressedKey==KeyEvent.VK_CONTROL && buttonId==MouseEvent.BUTTON1){

				if(this.selection==null)
					this.selection = new LinkedList<GmlFeature>();

				gs3d.getScene().fireSelectionEvent(gs3d);
				if(!this.selection.isEmpty()){

					for (Iterator<GmlFeature> iter = this.selection.iterator(); iter.hasNext();)
						this.getSelectionManagement().addSceneObjects(iter.next());
				}

				gs3d.getVisualizable().getOwnerFeatures(this.selection);

				return;

			} else {

				if(buttonId==MouseEvent.BUTTON1){

					this.selection = new LinkedList<GmlFeature>();
					gs3d.getScene().fireSelectionEvent(gs3d);
					gs3d.getVisualizable().getOwnerFeatures(this.selection);
					return;
				}
			}
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
        this.pressedKey = e.getKeyCode();
    }

    public void keyReleased(KeyEvent e) {
    	// -1 is not a key code used here, so no click counts as a Ctrl click until Ctrl is pressed
    	// again.
    	this.pressedKey = -1;
    }

    /**
     * Only the start-up flag is copied; key state and selection start empty.
     */
    public Object clone() {
    	SelectionPickingOperator spo = new SelectionPickingOperator();
        spo.activateOnStartUp(this.isActiveOnStartUp());
        return spo;
    }

    public String getDescription() {
    	return "Select or deselect one or more features";
    }

	public String toString() {
		return "SelectionPickingOperator";
	}
}
