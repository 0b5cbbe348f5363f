/*
 * Makes a left-clicked shape the center of orbit navigation. The closest pick gives a Shape3D
 * whose bounding box yields a center and the box's diagonal length. If the active navigation is an
 * OrbitNavigationUnit, its home view is moved to that center, pushed back along +z by twice the
 * diagonal, the view jumps there and the rotation center is set to the box center. Right clicks
 * pick but change nothing.
 */
package solbelor.plugin.picking;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.navigation.OrbitNavigationUnit;

import com.sun.j3d.utils.behaviors.vp.ViewPlatformBehavior;
import com.sun.j3d.utils.picking.PickResult;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class OrbitCenterPickingOperator extends AbstractPickingOperator{

	/**
	 * Last picked shape; set on each hit even when the button is not the left one.
	 */
	private Shape3D branch;

	public OrbitCenterPickingOperator(){
		this.activateOnStartUp(true);
	}

	@Override
	public void keyPressed(KeyEvent arg0) {
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		int buttonId = me.getButton();
		if(buttonId==MouseEvent.BUTTON2){
			return;
		}
		pickcanvas.setShapeLocation(me);

		if(pickcanvas.getBranchGroup()==null)
			return;
		if(!pickcanvas.getBranchGroup().isLive())
			return;

		PickResult results = pickcanvas.pickClosest();

		if(results!=null){

			// The hit may carry no Shape3D node, which the left-click branch checks for.
			branch = (Shape3D) results.getNode(PickResult.SHAPE3D);

            if(buttonId==MouseEvent.BUTTON1){


            	if(branch == null)
            		return;

            	// The cast requires the shape's bounds to be a BoundingBox.
            	BoundingBox bounds = (BoundingBox) branch.getBounds();
            	Point3d lower = new Point3d();
            	Point3d upper = new Point3d();

            	Point3d center = new Point3d();

            	bounds.getLower(lower);
            	bounds.getUpper(upper);


            	// Midpoint of the box. Example: lower (0,0,0) and upper (4,2,4) give center
            	// (2,1,2).
            	center.x = (lower.x+upper.x)/2d;
            	center.y = (lower.y+upper.y)/2d;
            	center.z = (lower.z+upper.z)/2d;

            	// Full diagonal length, not half: for the box above, sqrt(16+4+16) = 6.
            	double radius = Math.sqrt(Math.pow(upper.x-lower.x,2)+Math.pow(upper.y-lower.y,2)+Math.pow(upper.z-lower.z,2));

            	// The active unit is taken as a ViewPlatformBehavior; only an OrbitNavigationUnit
            	// is changed.
            	ViewPlatformBehavior vpb = (ViewPlatformBehavior) this.getViewerNavigationManagment().getActive();

                if(vpb instanceof OrbitNavigationUnit){

                	// place the home view in front of the picked shape and orbit around its center
                	Transform3D home = new Transform3D();
                	// Continuing the example, the home position is (2,1,2+12) = (2,1,14), looking
                	// along -z toward the center.
                	Vector3f translation = new Vector3f((float)center.x, (float)center.y, (float)(center.z+radius*2d));
                	// The home transform is set before goHome so the jump uses the new position.
                	home.setTranslation(translation);

                	((OrbitNavigationUnit)vpb).setNUIHomeTransform(home);
                	((OrbitNavigationUnit)vpb).goHome();
					((OrbitNavigationUnit)vpb).setRotationCenter(center);
                }
            }
			return;
		}

	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public Object clone() {
		OrbitCenterPickingOperator spo = new OrbitCenterPickingOperator();
        spo.activateOnStartUp(this.isActiveOnStartUp());
        return spo;
	}

	public String getDescription() {
		return "select a center feature for orbit control";
	}

	@Override
	public String toString() {
		return "OrbitCenterPickingOperator";
	}
}
