/*
 * Shows a popup with feature information for the shapes under a right click. The click picks every
 * shape along the ray, sorted by distance, or, when nothing is hit exactly, the closest shape by
 * bounds. The first GmlShape3d found creates the popup; later GmlShape3d hits are added as layers
 * while their first intersection lies less than 0.005 beyond the nearest hit, and the loop stops
 * at the first one further away.
 */
package solbelor.plugin.picking;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.picking.info.FeatureSemanticPopup;
import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.media.j3d.Shape3D;

public class InfoPickingOperator extends AbstractPickingOperator {

    FeatureSemanticPopup pm;
    private Shape3D s3d;

	public InfoPickingOperator(){
		this.activateOnStartUp(true);
	}

    public void keyPressed(KeyEvent arg0) {
    }

    public void keyReleased(KeyEvent arg0) {
    }

    public void keyTyped(KeyEvent arg0) {
    }

    public void mouseClicked(MouseEvent me) {
    	int buttonId = me.getButton();
		// Middle clicks are ignored; left clicks pick but show nothing.
		if(buttonId==MouseEvent.BUTTON2){
			return;
		}
		pickcanvas.setShapeLocation(me);

		// Picking needs a scene graph that is attached and live.
		if(pickcanvas.getBranchGroup()==null)
			return;
		if(!pickcanvas.getBranchGroup().isLive())
			return;

		PickResult[] results = pickcanvas.pickAllSorted();

		// nothing hit exactly: fall back to bounds picking
		if(results==null||results.length<1){
			// The mode is set back to GEOMETRY_INTERSECT_INFO right after, so later exact picks
			// still return intersection distances.
			pickcanvas.setMode(PickTool.BOUNDS);
			results = new PickResult[]{pickcanvas.pickClosest()};
			// pickClosest can return null; a one-element array holding null is turned back into
			// null.
			if(results[0] == null){
				results = null;
			}
			pickcanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
		}

		double distance = 0;
		double last_distance = 0;

		if(results!=null && results.length>=1&&buttonId==MouseEvent.BUTTON3){

			pm=null;

			// Reference distance of the nearest hit; stays 0 when it has no intersection data, as
			// after the bounds fallback.
			if(results[0].numIntersections()>0){
				distance = results[0].getIntersection(0).getDistance();
            }

			for(int i = 0;i<results.length;i++){

				s3d = (Shape3D) results[i].getObject();

				// A result without intersections keeps the previous result's distance.
				if(results[i].numIntersections()>0){
					last_distance = results[i].getIntersection(0).getDistance();
				}

				if(s3d instanceof GmlShape3d){
					if(pm==null){
						pm = new FeatureSemanticPopup(this.getFrame(),"feature information", (GmlShape3d) s3d);
					} else {
						// Example: nearest hit at 10.000, next at 10.003 gives 0.003 and is added;
						// one at 10.010 gives 0.010 and ends the loop.
						if(last_distance-distance<0.005)
							pm.addLayer((GmlShape3d) s3d);
						else
							break;
					}
				}

			}

			if(pm!=null)
				pm.show(me.getComponent(), me.getXOnScreen(), me.getYOnScreen());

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

    /**
     * The copy shares no state; only the start-up flag is carried over.
     */
    public Object clone() {
    	InfoPickingOperator ipo = new InfoPickingOperator();
        ipo.activateOnStartUp(this.isActiveOnStartUp());
        return ipo;
    }

    public String getDescription() {
    	return "access the available semantic information of an object";
    }

    public String toString() {
    	return "InfoPickingOperator";
    }
}
