/*
 * An orbit-style mouse navigation mode for a Java 3D view. It extends the library's OrbitBehavior
 * and remaps right and middle button events so that translate and zoom still trigger. After each
 * processed mouse, wheel or AWT event batch, and after goHome, it reports translation, rotation
 * and zoom together to the registered navigation listeners. As a menu item it offers a selection
 * action that, once setSolbelor has been called, finds the viewer's navigation manager and asks it
 * to activate this unit by its class name.
 */
package solbelor.plugin.navigation;

import solbelor.Solbelor;
import solbelor.navigation.NavigationListener;
import solbelor.navigation.NavigationManagment;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.NavigationUnitInterface;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

public class OrbitNavigationUnit extends OrbitBehavior implements
		NavigationUnitInterface, GUIMenuItem {
	public static final Logger log = Logger.getLogger(OrbitNavigationUnit.class
			.getPackage().getName());
	static {
		log.setLevel(Level.ALL);
	}
	/**
	 * Created on the first addNavigationListener call; while null, fireNavigationEvent does
	 * nothing. Listeners are kept in insertion order and duplicates are not filtered, so a
	 * listener added twice is notified twice.
	 */
	private Collection<NavigationListener> listener;
	private Solbelor solbelor;

	private SelectionAction selectionAction;

	/**
	 * Enables rotate, translate and zoom with proportional zoom; these are the defaults that clone
	 * also restores.
	 */
	public OrbitNavigationUnit() {
		super();
		this.setEnable(true);
		this.setRotateEnable(true);
		this.setTranslateEnable(true);
		this.setZoomEnable(true);
		this.setProportionalZoom(true);
		this.setListenerFlags(112);

		selectionAction = new SelectionAction();
	}

	@Override
	public Object clone() {
		// Returns a fresh unit with the constructor defaults. Scales, home transform, canvases,
		// listeners and the Solbelor reference are not carried over.
		return new OrbitNavigationUnit();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		// Listeners are notified before super applies the wheel step, so they see the view as it
		// was before this step.
		fireNavigationEvent(-1);
		super.mouseWheelMoved(mwe);
	}

	@Override
	public void setNUIHomeTransform(javax.media.j3d.Transform3D t1) {
		super.setHomeTransform(t1);
		// the origin moved into the home transform becomes the rotation center
		Point3d p3 = new Point3d();
		// Transforming the origin gives the translation part of t1, so a home transform that
		// translates by (0,0,10) sets the rotation center to (0,0,10).
		t1.transform(p3);
		super.setRotationCenter(p3);
	}

	public void activate() {
		return;

	}

	public void setViewer(javax.media.j3d.Canvas3D cv, ViewingPlatform vp) {
		// Replaces any earlier canvases with this single canvas.
		super.canvases = new Canvas3D[1];
		super.canvases[0] = cv;
		super.setViewingPlatform(vp);
	}

	@Override
	public javax.media.j3d.Transform3D getNUIHomeTransform() {
		javax.media.j3d.Transform3D t3d = new javax.media.j3d.Transform3D();
		// Each call copies the home transform into a new object, so callers can change the result
		// without touching the behavior.
		super.getHomeTransform(t3d);
		return t3d;
	}

	public Object getDescription() {
		return "moving on a orbit arround the selected home position";
	}

	@Override
	public String getSimpleName() {
		return "orbit";
	}

	public boolean[] getDegreesOfFreedom() {
		// Six flags, in the same order as getScales; the sixth is false, which matches the -1
		// placeholder there.
		boolean[] degrees = { true, true, true, true, true, false };
		boolean[] dof = degrees;
		return dof;
	}

	public double[] getScales() {
		double[] scales = { this.getTransXFactor(), this.getTransYFactor(),
				this.getZoomFactor(), this.getRotXFactor(), this.getRotYFactor(),
				-1 };
		return scales;

	}

	/**
	 * Only indices 0 to 4 are read, in getScales order: translate X, translate Y, zoom, rotate X,
	 * rotate Y. A sixth entry is ignored, and an array shorter than five throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setScales(double[] values) {
		this.setTransXFactor(values[0]);
		this.setTransYFactor(values[1]);
		this.setZoomFactor(values[2]);
		this.setRotXFactor(values[3]);
		this.setRotYFactor(values[4]);
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		// A drag is processed and integrated into the view transform right away, and only then are
		// listeners notified.
		super.processMouseEvent(buttonModifiers(me));
		this.integrateTransforms();
		fireNavigationEvent(-1);
	}

	@Override
	public void setEnable(boolean active) {
		super.setEnable(active);

	}

	@Override
	public void goHome() {
		super.goHome();
		fireNavigationEvent(-1);
	};
	
	 
	
	

	@Override
	protected void processMouseEvent(MouseEvent evt) {
		super.processMouseEvent(buttonModifiers(evt));
		fireNavigationEvent(-1);
	}

	/**
	 * OrbitBehavior tells translate and zoom by meta and alt down, which a right and a middle
	 * button event no longer report by themselves since Java 9.
	 */
	private static MouseEvent buttonModifiers(MouseEvent evt) {
		// Right maps to meta and middle to alt; for a right-button drag with no modifiers,
		// META_DOWN_MASK is added and every other field is copied unchanged. A left-button event
		// is returned as it is.
		int mask = SwingUtilities.isRightMouseButton(evt) ? InputEvent.META_DOWN_MASK
				: SwingUtilities.isMiddleMouseButton(evt) ? InputEvent.ALT_DOWN_MASK : 0;
		if (mask == 0)
			return evt;
		return new MouseEvent(evt.getComponent(), evt.getID(), evt.getWhen(), evt.getModifiersEx() | mask,
				evt.getX(), evt.getY(), evt.getClickCount(), evt.isPopupTrigger(), evt.getButton());
	}
	

	@Override
	public synchronized void integrateTransforms() {
		super.integrateTransforms();
	}

	
	
	public void addNavigationListener(NavigationListener l) {
		if (listener == null) {
			listener = new LinkedList<NavigationListener>();
		}
		listener.add(l);
	}

	// 0 = translation, 1 = rotation, 2 = zoom, anything else reports all
	public void fireNavigationEvent(int eventTyp) {
		if (listener != null) {
			Iterator<NavigationListener> e = listener.iterator();
			while (e.hasNext()) {
				NavigationListener navigationListener = e
						.next();
				// Every caller in this class passes -1, so in practice the default branch runs and
				// all three reports go out.
				switch (eventTyp) {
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
		}
	}

	@Override
	protected synchronized void processAWTEvents(final AWTEvent[] events) {
		// Listeners get one report per batch of AWT events, not one per event.
		super.processAWTEvents(events);
		this.fireNavigationEvent(-1);
	}

	@Override
	public void setLocale(Locale locale) {

	}

	public Action getAction() {
		return selectionAction;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "configuration.navigation.mode.orbit";
	}

	public String getGroupId() {
		return "navigation.mode";
	}

	public int getType() {
		return 4;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	private class SelectionAction extends AbstractAction {

		private static final long serialVersionUID = 6432675236917357961L;
		private NavigationManagment navigationManager;

		/**
		 * The manager is looked up once and then cached; if any link in the chain is missing, a
		 * warning names it and the next action tries again.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (navigationManager == null) {
				if (solbelor != null) {
					if (solbelor.getViewer() != null) {
						if (solbelor.getViewer().getNavigationManagment() != null) {
							navigationManager = solbelor.getViewer()
									.getNavigationManagment();
						} else {
							// These lookup warnings go to EgoNavigationUnit's logger, while the
							// final result is logged through this class's log.
							EgoNavigationUnit.log.warning("Activating Orbit-Navigation failed. getNavigationManagment == null.");
						}
					} else {
						EgoNavigationUnit.log.warning("Activating Orbit-Navigation failed. SolbelorViewer == null.");
					}
				} else {
					EgoNavigationUnit.log.warning("Activating Orbit-Navigation failed. Solbelor == null.");
				}
			}
			// Uses the runtime class, so a subclass asks the manager to activate it under its own
			// canonical name.
			String naviType = OrbitNavigationUnit.this.getClass().getCanonicalName();

			if (navigationManager != null && naviType != null) {
				navigationManager.activateNavigationUnit(naviType);
				log.info("Orbit-Navigation selected.");
			} else {
				log.warning("Activating Orbit-Navigation failed.");
			}

		}
	}
}
