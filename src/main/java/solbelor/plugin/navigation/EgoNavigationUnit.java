package solbelor.plugin.navigation;

import solbelor.Solbelor;
import solbelor.navigation.NavigationListener;
import solbelor.navigation.NavigationManagment;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.NavigationUnitInterface;

import com.sun.j3d.utils.behaviors.vp.ViewPlatformAWTBehavior;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3f;

/**
 * Ego-shooter style navigation.
 * <p>
 * Translates along 3 axes, rotates around 2 (Up and around z).<br />
 * It may go home but it has no memory.
 * 
 */
public class EgoNavigationUnit extends ViewPlatformAWTBehavior implements NavigationUnitInterface, GUIMenuItem {
	
	/**
	 * Level ALL is set once per class load and applies to the whole package logger, not only this
	 * class.
	 */
	public static final Logger log = Logger.getLogger(EgoNavigationUnit.class.getPackage().getName());
	static {
		log.setLevel(Level.ALL);	
	}
	
	private double[] scales;

	private Set<Integer> pressedKeys;

	private Collection<NavigationListener> listener;

	private Vector3f platformVect;

	private Point location;

	private double sightAngle;

	private double xAxisAngle;

	private double zAxisAngle;

	private Solbelor solbelor;

	private SelectionAction selectionAction;

	/**
	 * The constructor calls initialize and enables the behavior.
	 */
	public EgoNavigationUnit() {
		// scales must exist before any key or mouse event, because every handler reads it.
		intitialize();
		setEnable(true);
		pressedKeys = new HashSet<Integer>();
		selectionAction = new SelectionAction();
	}

	@Override
	public Object clone() {
		// The clone starts fresh from the constructor. No angle, position, scale or listener is
		// copied.
		return new EgoNavigationUnit();
	}

	/**
	 * Initialises the scale factors for moving and turning.
	 */
	private void intitialize() {
		scales = new double[] {
				1, //move z
				1, //move x
				1, //move y
				1, //turn x
				1, //turn z
				1 //turn y
		};
	}

	@Override
	public void setViewer(Canvas3D canvas, ViewingPlatform vp) {
		// Only the given canvas is kept, replacing any earlier array.
		this.canvases = new Canvas3D[1];
		this.canvases[0] = canvas;
		super.setViewingPlatform(vp);
		// resetView reads targetTG, which setViewingPlatform prepares. Calling it before that line
		// would fail.
		this.resetView();
	}

	@Override
	public void setNUIHomeTransform(Transform3D homeTransform) {
		log.finest("setNUIHomeTransform");
		super.setHomeTransform(homeTransform);
	}

	@Override
	public Transform3D getNUIHomeTransform() {
		Transform3D t3d = new Transform3D();
		super.getHomeTransform(t3d);
		return t3d;
	}

	private void resetView() {
		log.finest("resetView()");
		if (targetTransform == null)
			targetTransform = new Transform3D();

		targetTG.getTransform(targetTransform);
		// Transform3D.get fills the 4x4 matrix row by row, so indices 3, 7 and 11 are the
		// translation column.
		double[] value = new double[16];

		targetTransform.get(value);
		//+sign means move north -sign means move south
		platformVect = new Vector3f((float)value[3], (float)value[7], (float)value[11]);

		// The rotation is sightAngle about z, then xAxisAngle about x, then zAxisAngle about z, in
		// degrees as integrateTransforms reads them.
		//tilting to the side if rotated x or y axis to plant it would show the tilt angle
		double z = Math.atan2(value[8], value[9]);
		zAxisAngle = Math.toDegrees(z);
		if (zAxisAngle < 0)
			zAxisAngle += 360;

		//where my head points to angle to x axis
		xAxisAngle = Math.toDegrees(Math.atan2(Math.sqrt(Math.pow(value[8], 2) + Math.pow(value[9], 2)), value[10]));

		//what side my face points to, once the tilt around z is turned back
		sightAngle = Math.toDegrees(Math.atan2(Math.cos(z) * value[4] - Math.sin(z) * value[5], Math.cos(z) * value[0] - Math.sin(z) * value[1]));
		if (sightAngle < 0)
			sightAngle += 360;
	}

	@Override
	public void activate() {
		log.finest("activate()");
		integrateTransforms();
	}

	public Object getDescription() {
		return "navigate like the player in any common 3D ego shooter";
	}

	public String getSimpleName() {
		return "ego";
	}

	public boolean[] getDegreesOfFreedom() {
		boolean[] degreesOfFreedom = new boolean[6];
		//translation x axis 
		degreesOfFreedom[0] = true;
		//translation y axis
		degreesOfFreedom[1] = true;
		//translation z axis
		degreesOfFreedom[2] = true;
		//rotation x axis
		degreesOfFreedom[3] = true;
		//rotation y axis
		degreesOfFreedom[4] = true;
		//rotation z axis is not supported
		return degreesOfFreedom;
	}

	public double[] getScales() {
		return scales;
	}

	public void setScales(double[] scales) {
		this.scales = scales;
	}

	/**
	 * AWT events are not processed here; keys and mouse are handled by the listener methods.
	 * 
	 * @param awtEvents 
	 */
	protected void processAWTEvents(AWTEvent[] awtEvents) {
	}

	public void integrateTransforms() {
		Transform3D current = new Transform3D();
		targetTG.getTransform(current);
		//someone changed the viewpoint
		if (!targetTransform.equals(current))
			resetView();

		Transform3D tVect = new Transform3D();
		Transform3D tXRot = new Transform3D();
		Transform3D tYRot = new Transform3D();
		Transform3D tZRot = new Transform3D();

		// The stored angles are read as degrees here, while rotate changes them in degrees.
		tXRot.set(new AxisAngle4d(0, 0, 1, Math.toRadians(sightAngle)));
		tYRot.set(new AxisAngle4d(1, 0, 0, Math.toRadians(xAxisAngle)));
		tZRot.set(new AxisAngle4d(0, 0, 1, Math.toRadians(zAxisAngle)));
		tVect.set(platformVect);

		// first rotate z global
		// rotate x global
		// then translate 
		tVect.mul(tXRot); // reset sightAngle ie would jump - not accumulate
		tVect.mul(tYRot);
		tVect.mul(tZRot);
		
		targetTransform = tVect;
		
		if (targetTransform == null) {
			log.warning("Can't apply transform: no targetTransform");
			return;
		}
		if (vp == null) {
			log.warning("Can't apply transform: no ViewPlatform");
			return;
		}
		if (vp.getViewPlatformTransform() == null) {
			log.warning("Can't apply transform: no ViewPlatformTransform");
			return;
		}
		// The target group and the view platform transform get the same matrix, which keeps them
		// in step.
		targetTG.setTransform(targetTransform);
		vp.getViewPlatformTransform().setTransform(targetTransform);
	}

	public void keyReleased(KeyEvent e) {
		pressedKeys.remove(e.getKeyCode());
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		pressedKeys.add(e.getKeyCode());
		// Every key still held is applied again on each press event. Holding W and A together
		// moves forward and sideways on each repeat.
		for (Integer key : pressedKeys) {
			switch (key) {
				case KeyEvent.VK_W:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_8:
					// Axis index 0 moves forward and back, 1 moves sideways, 2 moves up and down.
					// The step length is the matching scale.
					move((float)scales[0], 0);
					break;
				case KeyEvent.VK_S:
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_2:
					move(-(float)scales[0], 0);
					break;
				case KeyEvent.VK_A:
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_4:
					move((float)scales[1], 1);
					break;
				case KeyEvent.VK_D:
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_6:
					move(-(float)scales[1], 1);
					break;
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_3:
				case KeyEvent.VK_L:
					move((float)scales[2], 2);
					break;
				case KeyEvent.VK_PAGE_UP:
				case KeyEvent.VK_9:
				case KeyEvent.VK_O:
					move(-(float)scales[2], 2);
					break;
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
		Point point = e.getPoint();

		if (location != null) {
			double deltaX = point.getX() - location.getX();
			// A horizontal drag turns the view. With scales[3] = 1, dragging 10 pixels right
			// lowers sightAngle by 10 degrees.
			rotate((float)(-deltaX) * (float)scales[3], 0);
		}
		if (location != null) {
			double deltaY = point.getY() - location.getY();
			rotate((float)(-deltaY) * (float)scales[4], 1);
		}
		// location is null after a release, so the first drag event only records the point and
		// causes no rotation.
		location = point;
	}

	public void mouseReleased(MouseEvent e) {
		location = null;
	}

	/**
	 * Moves forward, backward, left, right, up and down.
	 * 
	 * @param amt 
	 * @param axisIndex 
	 */
	public void move(float amt, int axisIndex) {
		Transform3D tVect = new Transform3D();
		Transform3D tXRot = new Transform3D();
		Transform3D tYRot = new Transform3D();
		Transform3D tZRot = new Transform3D();

		// Only sightAngle is taken from the state. The fixed 90-degree turns ignore pitch, so
		// moves stay level whatever the view tilt.
		tXRot.set(new AxisAngle4d(0, 0, 1, Math.toRadians(sightAngle)));
		tYRot.set(new AxisAngle4d(1, 0, 0, Math.toRadians(90)));
		tZRot.set(new AxisAngle4d(0, 0, 1, Math.toRadians(90)));

		tVect.mul(tXRot);
		tVect.mul(tYRot);
		tVect.mul(tZRot);

		// An axisIndex outside 0 to 2 leaves tv null.
		Vector3f tv = null;
		//calculate index to increase
		switch (axisIndex) {
			case 0:
				tv = new Vector3f(0, 0, -amt);
				break;
			case 1:
				tv = new Vector3f(0, amt, 0);
				break;
			case 2:
				tv = new Vector3f(-amt, 0, 0);
				break;
		}

		//transform moving direction
		tVect.transform(tv);
		//apply direction
		platformVect.add(tv);

		integrateTransforms();

		// translation event
		fireNavigationEvent(0);
	}

	/**
	 * Rotates around the given axis by angle degrees.
	 * 
	 * @param angle 
	 * @param axisIndex 
	 */
	public void rotate(float angle, int axisIndex) {
		switch (axisIndex) {
			case 0:
				sightAngle += angle;
				// One wrap keeps the angle in [0, 360) only when the step is smaller than 360 in
				// size. Example: 350 + 20 gives 10.
				if (sightAngle >= 360.0)
					sightAngle -= 360.0;
				if (sightAngle < 0.0)
					sightAngle += 360.0;
				break;
			case 1:
				xAxisAngle += angle;
				if (xAxisAngle >= 360.0)
					xAxisAngle -= 360.0;
				if (xAxisAngle < 0.0)
					xAxisAngle += 360.0;
				break;
			case 2:
				zAxisAngle += angle;
				if (zAxisAngle >= 360.0) 
					zAxisAngle -= 360.0;
				if (zAxisAngle < 0.0)
					zAxisAngle += 360.0;
				break;
		}

		integrateTransforms();

		// rotation event
		fireNavigationEvent(1);
	}

	@Override
	public void goHome() {
		log.finest("goHome()");
		
		// The superclass applies the home transform, and resetView reads it back as the unit's own
		// pose, so the next move or rotate starts from home rather than from the old view.
		super.goHome();
		resetView();
		
		// report translation, rotation and zoom
		fireNavigationEvent(-1);
	}

	public void addNavigationListener(NavigationListener navigationListener) {
		if (listener == null)
			listener = new LinkedList<NavigationListener>();
		listener.add(navigationListener);
	}

	/**
	 * typ 0 reports translation, 1 rotation, 2 zoom. Any other value, as goHome passes with -1,
	 * reports all three.
	 */
	public void fireNavigationEvent(int typ) {
		if (listener != null)
			for (NavigationListener navigationListener : listener)
				switch (typ) {
					case 0:
						navigationListener.reportTranslation(this);
						break;
					case 1:
						navigationListener.reportRotation(this);
						break;
					case 2:
						navigationListener.reportZoom(this);
						break;
					default:
						navigationListener.reportTranslation(this);
						navigationListener.reportRotation(this);
						navigationListener.reportZoom(this);
				}
	}

	@Override
	public Action getAction() {
		return selectionAction;
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public String getId() {
		return "configuration.navigation.mode.ego";
	}

	@Override
	public String getGroupId() {
		return "navigation.mode";
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}
	
	@Override
	public void setLocale(Locale locale) {
		// nothing to do here
	}

	/**
     * The grouped "on" action. 
     */
    private class SelectionAction extends AbstractAction {

    	private static final long serialVersionUID = 6467312496896055736L;
    	
    	private NavigationManagment navigationManager;

    	public void actionPerformed(ActionEvent event) {
    		// The manager is looked up once and cached. A failed lookup is retried on the next
    		// action.
    		if (navigationManager == null) {
	    		if (solbelor != null) {
	    			if (solbelor.getViewer() != null) {
	    				if (solbelor.getViewer().getNavigationManagment() != null) {
	    					navigationManager = solbelor.getViewer().getNavigationManagment();
	    				} else log.warning("Activating Ego-Navigation failed. getNavigationManagment == null.");
	    			} else log.warning("Activating Ego-Navigation failed. SolbelorViewer == null.");
	    		} else log.warning("Activating Ego-Navigation failed. Solbelor == null.");
    		}
    		
			// The canonical name of the runtime class identifies this unit to the navigation
			// manager, so a subclass activates under its own name.
			String naviType = EgoNavigationUnit.this.getClass().getCanonicalName();
    		if ((navigationManager != null) && (naviType != null)) {
	    		navigationManager.activateNavigationUnit(naviType);
				log.info("Ego-Navigation selected.");
    		}
    		else {
    			log.warning("Activating Ego-Navigation failed.");
    		}
    	}
    }
}
