package solbelor.navigation;

import solbelor.plugin.NavigationUnitInterface;

import com.sun.j3d.exp.swing.JCanvas3D;
import com.sun.j3d.utils.behaviors.vp.ViewPlatformBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * The NavigationManagment manages all installed navigation units. It also stores
 * the home situation, i.e. the transform3d to use on NavigationUnit.goHome().
 * <p>
 * Activate a navigation unit with <code>activateNavigationUnit()</code>
 * 
 */
public class NavigationManagment {
	
	/** the Logger for this Class */
	private static final Logger log = Logger.getLogger(NavigationManagment.class.getPackage().getName());
	
	/* gobal transform, used as home base for navigationUnits */
	private Transform3D home;
	
	/* the viewingPlatform Solbelor is displayed in */
	private ViewingPlatform platform;
	
	/* the canvas Solbelor is displayed on */
	private JCanvas3D canvas;
	
	/* deposits all availabel NavigationUnits with identifing keys */
	private Map<String, NavigationUnitInterface> navigationUnits;
	
	/* the active NavigationUnit */
	private NavigationUnitInterface active;
	
	/**
	 * creates a new managment for navigation units. Sets up a map for NavigationUnits and activates
	 * them when asked to.
	 * 
	 * @param canvas
	 * @param universe 
	 */
	public NavigationManagment(JCanvas3D canvas, SimpleUniverse universe){
		
		// register the Solbelor-canvas
		this.canvas = canvas;
		// get the according viewingPlatform from the universe.
		this.platform = universe.getViewingPlatform();

		// no active behavior at the moment
		active = null;
		
		// Algorithms and Navigation Units
		navigationUnits = new HashMap<String, NavigationUnitInterface>();
		
		// Identity transform; the first unit ever activated receives it as its home, since no
		// previous unit exists to take one from.
		home = new Transform3D();
	}
	
	/**
	 * Switches input to the unit registered under id (its canonical class name). An unknown id
	 * logs a warning and leaves the current unit and its listeners untouched. Each unit must also
	 * be a ViewPlatformBehavior, or the cast below throws ClassCastException.
	 */
	public void activateNavigationUnit(String id){
		
		NavigationUnitInterface activationCandidate = navigationUnits.get(id);
		if (activationCandidate != null){
			
			// remove all except kamera - transformation
			if(active != null){
				// Listeners come off before the new unit's go on. Reactivating the same unit
				// therefore never leaves it registered twice on the canvas.
				canvas.removeKeyListener(active);
				canvas.removeMouseListener(active);
				canvas.removeMouseMotionListener(active);
				canvas.removeMouseWheelListener(active);
				
				// all listener removed. Hence the navigationuntil has done all the work,
				// save transformation, so it wont jump around
				home = active.getNUIHomeTransform();
				
				// The outgoing unit's home transform has already been read into home. The incoming
				// unit is then set to it so the view does not jump.
				log.info("NavigationUnit deactivated: " + active.getSimpleName());
				log.finest(canvas.getKeyListeners().length + " Key-Listener \r\n" +
						canvas.getMouseListeners().length + " Mouse-Listener \r\n" +
						canvas.getMouseMotionListeners().length + " MouseMotion-Listener \r\n" +
						canvas.getMouseWheelListeners().length + " MouseWheel-Listener \r\n");
			}
			
			// register behavior
			this.active = activationCandidate;
			
			// let platform get controlled by keys
			platform.setViewPlatformBehavior((ViewPlatformBehavior) active);
			
			// reset the navicontrols to the active home transformation.
			active.setNUIHomeTransform(home);
				
			// start Naviagtion unit (recalculate transformations)
			active.activate();
			
			// add all except camerainteractor listener
			
			// we need the focus
			canvas.requestFocus();
			
			// Registered after requestFocus and after activate(), so no input reaches the unit
			// before it has recalculated its transforms.
			canvas.addKeyListener(active);
			canvas.addMouseListener(active);
			canvas.addMouseMotionListener(active);
			canvas.addMouseWheelListener(active);
			
			active.integrateTransforms();
			
			log.info("NavigationUnit activated: " + active.getSimpleName());
			log.finest(canvas.getKeyListeners().length + " Key-Listener \r\n" +
					canvas.getMouseListeners().length + " Mouse-Listener \r\n" +
					canvas.getMouseMotionListeners().length + " MouseMotion-Listener \r\n" +
					canvas.getMouseWheelListeners().length + " MouseWheel-Listener \r\n");
		}else{
			log.warning("Couldn't activate NavigationUnit. There is none with ID " + id);
		}
	}
	
	/**
	 * Non-Behavior entries are skipped. The last accepted unit in iteration order is activated. If
	 * the collection is empty or holds no Behavior, the active unit stays as it was.
	 */
	public void addNavigationUnits(Collection<NavigationUnitInterface> nul){
		String id = null;
		for(NavigationUnitInterface nui: nul){
			if(nui instanceof Behavior){
				addNavigationUnit(nui);
				id = nui.getClass().getCanonicalName();
			}
		}
		if(id != null)
			activateNavigationUnit(id);
	}
	
	/**
	 * Keyed by canonical class name, so a second unit of the same class replaces the first. Units
	 * that are not a Behavior are ignored without a log entry.
	 */
	public void addNavigationUnit(NavigationUnitInterface nu){

		if(!(nu instanceof Behavior)) return;
		
		String naviId = nu.getClass().getCanonicalName();
		
		navigationUnits.put(naviId, nu);
		nu.setViewer(canvas.getOffscreenCanvas3D(), platform);
	}
	
	/**
	 * Returns the map's live key view, in HashMap order; later additions show up in it.
	 */
	public Set<String> navigationKeys(){
		return navigationUnits.keySet();
	}
	
	public int getNavigationCount(){
		return navigationUnits.size();
	}
	
	/**
	 * Returns the stored instance itself, so changes by the caller alter the manager's home.
	 */
	public Transform3D getHomeTranformation(){
		return home;
	}
	
	public void setHomeTranformation(Transform3D home){
		this.home = home;
	}
	
	public NavigationUnitInterface getActive(){
		return active;
	}
	
	/**
	 * Copies the platform's current view transform into the caller-supplied target.
	 */
	public void getTargetTransformation(Transform3D target){
		platform.getViewPlatformTransform().getTransform(target);
	}
	
	/**
	 * A key that is not registered throws NullPointerException.
	 */
	public String getSimpleNameOf(String key){
		return navigationUnits.get(key).getSimpleName();
	}

	/**
	 * Home is the sphere centre moved along +z by twice the radius. For example, centre (1,2,3)
	 * and radius 5 give (1,2,13). The local home shadows the field, so only the active unit
	 * receives it. With no active unit nothing happens.
	 */
	public void setHomePoint(BoundingSphere bounds) {
		
		Transform3D home = new Transform3D();
		Point3d center = new Point3d();
		bounds.getCenter(center);
		Vector3f translation = new Vector3f((float) center.x,
				(float) center.y,
				(float) (center.z + (2.0 * bounds.getRadius())));
		
		home.setTranslation(translation);
		
		if(active != null){
			active.setNUIHomeTransform(home);
			active.goHome();
		}
	}

	public void goHome() {
		if(active != null)
			active.goHome();
	}

	/**
	 * Non-Behavior units are only logged. The active unit is then re-activated, which re-registers
	 * its listeners and carries its home over.
	 */
	public void setSchedulingBounds(Bounds bounds) {
		for (NavigationUnitInterface nui : navigationUnits.values()){
			if(nui instanceof Behavior){
				((Behavior) nui).setSchedulingBounds(bounds);
			}else{
				log.warning("Couldn't set scheduling bounds, because " + nui.getSimpleName() + " is not instanceof Behavior.");
			}
		}
		
		// reactivate currently used navigation-unit
		if(active != null)
			activateNavigationUnit(active.getClass().getCanonicalName());
	}
	
	/**
	 * Only units registered at this moment get the listener; units added later do not.
	 */
	public void addNavigationListener(NavigationListener navigationListener){
		for (NavigationUnitInterface nui : navigationUnits.values())
			nui.addNavigationListener(navigationListener);
		log.fine(navigationListener.getClass().getCanonicalName() + " registered as NavigationListener.");
	}
}
