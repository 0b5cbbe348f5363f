/*
 * Drives a Java 3D view platform from keyboard, mouse-drag and mouse-wheel input, with eased,
 * momentum-like motion. The input handlers only record intent: key codes go into pressedKeys, drag
 * points become a mouse target, and wheel clicks queue repeated forward or back keys; each handler
 * calls activateWorkOne to start a 40 ms java.util.Timer. On every tick WorkOne.run eases the
 * mouse toward its target, turns queued keys into velocities, shifts the pose through move and
 * rotate, and writes it out with integrateTransforms; the timer cancels itself once nothing moves.
 * The pose is a position plus three angles in degrees, which resetView re-reads from the scene
 * graph whenever the transform was changed elsewhere. setViewer must run before any motion,
 * because it fills targetTransform and the pose.
 */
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
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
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
 * 
 * NavigationUnit for navigating like any player in common 3D ego shooter.
 * 
 * <B>nice to have:</B> more extented keyboard list static class import them
 */
public class SmoothNavigationUnit extends ViewPlatformAWTBehavior implements NavigationUnitInterface, MouseWheelListener, GUIMenuItem{
	public final static Logger log = Logger.getLogger(SmoothNavigationUnit.class.getPackage().getName());
	static { log.setLevel(Level.ALL); }
	
	/**
	 * Created on the first addNavigationListener call; until then, fireNavigationEvent reports to
	 * no one.
	 */
	private Collection<NavigationListener> listener;
    /**
     * Sensitivities read here: [2] is the vertical step per tick, [3] turns mouse x into
     * sightAngle degrees, and [4] turns mouse y into xAxisAngle degrees.
     */
    private double[] scales;
	/**
	 * Key codes being acted on; keyPressed adds a code only once, but mouseWheelMoved adds many
	 * duplicate W or S entries.
	 */
	private ArrayList<Integer> pressedKeys;
	
	// Coordinates info 
	private Vector3f platformVect; 
	/**
	 * Angles in degrees, kept in [0, 360) by rotate and resetView; integrateTransforms composes
	 * them as rotations about z, x, then z.
	 */
	private double sightAngle; 
	private double xAxisAngle; 
	private double zAxisAngle; 
	
	/**
	 * Guards pressedKeys, the wheel count and the mouse target, so the timer thread and the AWT
	 * thread do not edit them at the same time.
	 */
	private Object iteratorLock;
	private Object mouseLock;
	/**
	 * Null whenever the unit is idle; WorkOne.run cancels it and clears it so that the next input
	 * starts a new one.
	 */
	private Timer timer = null;
	private WorkOne workOne;
	
	private Solbelor solbelor;
    private SelectionAction selectionAction;
	
    /**
     * collection of smooth motions
     */
	public class WorkOne {
		/**
		 * Forward velocity per tick: keys raise it by 0.24 until it is no longer below 12, and it
		 * decays once no move key is processed.
		 */
		public float yMovement = 0;
		private float momentaryPointX;
		private float momentaryPointY ;
		private float desiredPointX;
		private float desiredPointY;
		/**
		 * Sideways velocity: keys change it by 0.06 until it reaches about 3 in either direction.
		 */
		public float xMovement = 0;
		private boolean yMoving;
		private boolean xMoving;
		private boolean mouseMoving;
		private boolean mouseInitialised;
		/**
		 * Wheel steps still to consume; run decrements it once per queued entry and clears
		 * pressedKeys after it drops below zero.
		 */
		private int mouseWheelCount;
		
		public WorkOne() {
			momentaryPointX = 0f; 
			momentaryPointY = 0f;
			desiredPointX	= 0f;
			desiredPointY	= 0f;
			yMoving			= false;
			xMoving			= false;
			mouseMoving		= false;
			mouseInitialised = false;
		}
		
		/**
		 * realize mouse image motion
		 */
		public void updateMouse(){
			// Moves the momentary point 20% of the remaining gap per call, so the gap shrinks by a
			// factor of 0.8 each tick. Example: at 100 with a target of 110, x = -2, the point
			// becomes 102 and sightAngle turns by -2*scales[3] = -0.4 degrees. The next tick
			// brings it to 103.6; motion stops once both axes are within 0.1.
			float x = 0;
			float y = 0;
			float speed = (float)0.2;
			
			synchronized (mouseLock) {
				x = (momentaryPointX -  desiredPointX)*speed;
				y = (momentaryPointY -  desiredPointY)*speed;
				
				boolean one=false, two=false;
				if (momentaryPointX > desiredPointX-0.1 && momentaryPointX < desiredPointX+0.1 )
					one=true;
				if (momentaryPointY > desiredPointY-0.1 && momentaryPointY < desiredPointY+0.1 )
					two=true;
					
				mouseMoving = (one && two) ? false : true;
				
				if (mouseMoving){
					momentaryPointX -= x;
					momentaryPointY -= y;
	
					rotate(x*(float)scales[3], 0);
					rotate(y*(float)scales[4], 1);
				}
			}
		}
		
		/**
		 * move image to new mouse position
		 * 
		 * @param Affectedpoint
		 */
		public void setNewMousePoint(Point Affectedpoint) {
			// Only the target changes here, and updateMouse eases toward it; on the very first
			// drag both points start at the target, so the view does not jump.
			synchronized (iteratorLock){
				desiredPointX = (float)Affectedpoint.getX();
				desiredPointY = (float)Affectedpoint.getY();
				
				if (mouseInitialised == false){
					momentaryPointX = (float)Affectedpoint.getX();
					momentaryPointY = (float)Affectedpoint.getY();
					mouseInitialised = true;
				}
				mouseMoving = true;
			}
		}
		
		/**
		 * scrolling of the mouse wheel affects a directed motion 
		 * 
		 * @param count number of scrolling
		 */
		public void increaseMouseWheelCount(int count){
			synchronized (iteratorLock){
				mouseWheelCount+=count;
			}
		}
		
		/**
		 * sets the desired and the momentary mouse position to the given point
		 * 
		 * @param point
		 */
		public void initMousePoint(Point point){
			// Called on mouse press with both points set equal, so updateMouse finds no gap and a
			// new drag starts without a rotation.
			desiredPointX	= (float)point.getX();
			desiredPointY	= (float)point.getY();
			momentaryPointX = (float)point.getX();
			momentaryPointY = (float)point.getY();
		}
		
		/**
		 * workone thread
		 */
		public void run() {
			// Walks every queued entry once per tick. Wheel trace for one click (20 W entries,
			// count 20): the first tick counts down to 0 and adds 20 × 0.24 = 4.8 to yMovement. On
			// the next tick the first entry drops the count to -1, the second empties the whole
			// list and resets the count to 0, and from then on the velocity decays.
			double speed = 0.06;
			boolean keyPressed = false;
			
			updateMouse();
			
			synchronized (iteratorLock){
				Iterator<Integer> iter = pressedKeys.iterator();
				while (iter.hasNext()){
					Integer value = iter.next();
					if (mouseWheelCount > -1){
						mouseWheelCount--;
					} else {	// state : scrolling is done
						// Removes every entry, held keys included, so a held key keeps acting only
						// while keyPressed re-adds it.
						if (!pressedKeys.isEmpty()){
							iter = pressedKeys.iterator();
							while (iter.hasNext()){
								iter.next();
								iter.remove();
							}
						}
						mouseWheelCount = 0;
					}
					// The value taken before the list was cleared is still applied in this pass;
					// the loop then ends, because iter now points at the empty list.
					switch (value){
						case KeyEvent.VK_UP:	case KeyEvent.VK_W: case KeyEvent.VK_8:
							if (yMovement<12)
								yMovement += speed*4;
							keyPressed = true;
							yMoving = true;
							break;
						case KeyEvent.VK_DOWN:	case KeyEvent.VK_S: case KeyEvent.VK_2:
							if (yMovement>-12)
								yMovement -= speed*4;
							keyPressed = true;
							yMoving = true;
							break;
						case KeyEvent.VK_LEFT:	case KeyEvent.VK_A:  case KeyEvent.VK_4:
							if (xMovement<3)
								xMovement += speed;
							keyPressed = true;
							xMoving = true;
							break;					
						case KeyEvent.VK_RIGHT: case KeyEvent.VK_D:  case KeyEvent.VK_6:
							if (xMovement>-3)
								xMovement -= speed;
							keyPressed = true;
							xMoving = true;
							break;
						// vertical motion
						case KeyEvent.VK_PAGE_UP:	case KeyEvent.VK_O:  case KeyEvent.VK_9:
							// Vertical keys step the position directly with no velocity, and they
							// do not set keyPressed, so horizontal momentum keeps decaying
							// meanwhile.
							move((float)scales[2],2);
							break;
						case KeyEvent.VK_PAGE_DOWN: case KeyEvent.VK_L: case KeyEvent.VK_3:
							move(-(float)scales[2],2);
							break;
					}
				}
			
				// With no horizontal key processed, each velocity drops by 24% per tick (12 → 9.12
				// → 6.93 …) and snaps to 0 once it is under 0.01 in size.
				if (keyPressed == false){
					if (yMovement>0)
						yMovement = (float) (yMovement -(yMovement*0.24));
					if (yMovement<0)
						yMovement = (float) (yMovement -(yMovement*0.24));
		
					if (yMovement > -0.01 && yMovement < 0.01){
						yMovement =0f;
						yMoving = false;
					} else {
						yMoving = true;
					}
					
					if (xMovement>0)
						xMovement = (float) (xMovement -(xMovement*0.24));
					if (xMovement<0)
						xMovement = (float)(xMovement -(xMovement*0.24));
					if (xMovement > -0.01 && xMovement < 0.01){
						xMovement =0f;
						xMoving = false;
					} else {
						xMoving = true;
					}
				}
				
				move(yMovement, 0);
				move(xMovement, 1);
				integrateTransforms();
				
				// A TimerTask may cancel its own Timer; the current run finishes, and nulling the
				// field lets activateWorkOne create a fresh timer.
				if ((yMoving == false) && (xMoving == false) && (mouseMoving == false)) {
					timer.cancel();
					timer = null;
				}
			}
		} 
	} // end of WorkOne thread
	
	/**
	 * Returns a new unit in its default state; no pose, listeners or scales are copied.
	 */
	public Object clone(){
		return new SmoothNavigationUnit();
	}
	
	/**
	 * setEnable runs before the lists and locks exist; the handlers that use them are reached only
	 * through input events.
	 */
	public SmoothNavigationUnit() {
		intitialize();
		setEnable(true);
		
		pressedKeys 	= new ArrayList<Integer>();
		iteratorLock	= new Object();
		mouseLock		= new Object();
        selectionAction = new SelectionAction();
	}
	
	private void intitialize(){
		// Index meanings are given on the scales field; only [2], [3] and [4] are read in this
		// class.
		double[] temp = {1, 1, 1, 0.2, 0.2, 1};
		scales = temp;
	}

	/**
	 * Sets the viewing platform first, because resetView reads the target transform that comes
	 * with it.
	 */
	public void setViewer(Canvas3D c, ViewingPlatform vp) {
		this.canvases = new Canvas3D[1];
		this.canvases[0] = c;
		super.setViewingPlatform(vp);
		
		resetView();
	}
	
	public void setNUIHomeTransform(Transform3D t3d){
		super.setHomeTransform(t3d);
	}
	
	public Transform3D getNUIHomeTransform(){
		Transform3D t3d = new Transform3D();
		super.getHomeTransform(t3d);
		return t3d;
	}
	
	/*
	 * used by setViewer() to retrieve coordinates and angles
	 */
	private void resetView(){
		// Transform3D.get fills the array in row-major order, so translation sits at 3, 7 and 11,
		// and 8–10 form the bottom row of the rotation. Example: for the identity, z, xAxisAngle
		// and sightAngle all come out 0.
		double[] value = new double[16];

		if (this.targetTransform == null)
			this.targetTransform = new Transform3D();

		this.targetTG.getTransform(this.targetTransform);
		this.targetTransform.get(value);
		
		platformVect = new Vector3f ((float)value[3],(float)value[7],(float)value[11]);
		
		// The rotation is sightAngle about z, then xAxisAngle about x, then zAxisAngle about z, in
		// degrees as integrateTransforms reads them; they are mapped into [0, 360).
		double z =  Math.atan2(value[8], value[9]);
		zAxisAngle =  Math.toDegrees(z);
		if (zAxisAngle < 0) zAxisAngle += 360;
		
		// atan2 of a non-negative first argument puts xAxisAngle in [0, 180].
		xAxisAngle =  Math.toDegrees(Math.atan2(Math.sqrt(Math.pow(value[8],2) + Math.pow(value[9],2)), value[10]));
		
		// the sight is read once the rotation around z is turned back
		sightAngle =  Math.toDegrees(Math.atan2(Math.cos(z)*value[4] - Math.sin(z)*value[5], Math.cos(z)*value[0] - Math.sin(z)*value[1]));
		if (sightAngle<0) sightAngle += 360;
	}
	
	/* 
	 * used to reset view 
	 */
	public void activate(){
		integrateTransforms();		
	}
	
    public Object getDescription() {
        return "navigate like any player in common 3D ego shooter (extended by Jordan Fairweather)";
    }
    
    public String getSimpleName() {
        return "Smooth (ego) Navigation";
    }
	
	/*
	 * stating about dof support
	 */
	public boolean[] getDegreesOfFreedom() {
		boolean[] dof = new boolean[6];
		dof[0] = true;  	// translation inside plane perpendicular to horizon
		dof[1] = true;		// translation orthogonally to navi plane in horizontal level
		dof[2] = true;		// translation perpendicular to horizon
		dof[3] = true;		// rotation around perpendicular juncture to horizontal plane
		dof[4] = true;		// rotation around line on horizontal plane 
		dof[5] = false; 	// rotation around line perpendicular to horizon 
		
		return dof;
	}
	
	/*
	 * used to modify navigation sensity
	 */
	public double[] getScales() {
		return scales;
	}
	public void setScales(double[] scales) {
		this.scales = scales;
	}
	
	/**
	 * Left empty: input is handled directly by the overridden listener methods below, not by this
	 * queued path.
	 */
	protected void processAWTEvents(final AWTEvent[] events) {
	}
	
	/**
	 * Needs targetTransform to be set, which setViewer ensures through resetView.
	 */
	public void integrateTransforms() {
		Transform3D current = new Transform3D();
		this.targetTG.getTransform(current);
		
		// If something else moved the view since the last write, the pose is re-read first, so
		// that outside change is kept rather than overwritten.
		if (!this.targetTransform.equals(current))
			resetView();
		
		Transform3D tVect = new Transform3D();
		Transform3D tXRot = new Transform3D();
		Transform3D tYRot = new Transform3D();
		Transform3D tZRot = new Transform3D();
		
		// set by mouse and keys motions
		tXRot.set(new AxisAngle4d(0.0D, 0.0D, 1.0D, Math.toRadians(sightAngle)));
		tYRot.set(new AxisAngle4d(1.0D, 0.0D, 0.0D, Math.toRadians(xAxisAngle)));
		tZRot.set(new AxisAngle4d(0.0D, 0.0D, 1.0D, Math.toRadians(zAxisAngle)));
		tVect.set(platformVect);

		// Result is translation × Rz(sightAngle) × Rx(xAxisAngle) × Rz(zAxisAngle), the same order
		// that resetView decomposes.
		tVect.mul(tXRot);
		tVect.mul(tYRot);
		tVect.mul(tZRot);
		
		this.targetTransform = tVect;

        if (this.targetTransform == null) {
        	log.warning("Can't apply transform: no targetTransform");
        	return;
        }
        if (this.vp == null) {
        	log.warning("Can't apply transform: no ViewPlatform");
        	return;
        }
        if (this.vp.getViewPlatformTransform() == null) {
        	log.warning("Can't apply transform: no ViewPlatformTransform");
        	return;
        }
		
       	// Both the behavior's target group and the platform transform get the same matrix, so the
       	// next equality check passes unless another writer intervenes.
       	this.targetTG.setTransform(this.targetTransform);
        this.vp.getViewPlatformTransform().setTransform(this.targetTransform);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	public void keyReleased(KeyEvent evt) {
		// This check is made without the lock; removal below takes out every entry equal to the
		// released code, including wheel-queued W or S entries.
		if (pressedKeys.isEmpty())
			return;
		
		synchronized (iteratorLock){
			Iterator<Integer> iter = pressedKeys.iterator();
			while (iter.hasNext()){
				if (iter.next().intValue() == evt.getKeyCode()){
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * May be called from any input handler; the workOne instance is reused, and only a missing
	 * timer is recreated.
	 */
	public void activateWorkOne(){
		if (workOne == null){
			this.workOne = new WorkOne();
		}
		
		int delay = 0;
		int period = 40; 	// repeat every 40 ms
		if (timer == null){
			timer = new Timer();
			// Fixed-rate scheduling with no delay runs the first tick at once, then every 40 ms,
			// all on the timer's own thread.
			timer.scheduleAtFixedRate(new TimerTask(){
				public void run() {
					workOne.run();
				}
			  }, delay, period);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	public void keyPressed(KeyEvent evt) {
		// Only the first press of a key adds it; auto-repeat events find it present and merely
		// restart the timer if it has stopped.
		synchronized (iteratorLock){
			if (!pressedKeys.isEmpty()){
				boolean exist = false;
				
				Iterator<Integer> iter = pressedKeys.iterator();
				while (iter.hasNext()){
					if (iter.next().intValue() == evt.getKeyCode()){
						exist = true;	// repeated keypress event
					}
				}
				if (!exist){
					pressedKeys.add(new Integer(evt.getKeyCode()));
				}
			} else {
				pressedKeys.add(new Integer(evt.getKeyCode()));
			}
		}
		activateWorkOne();
	}
	
	/**
	 * Allows motion towards or away from the view by scrolling the mouse wheel
	 * 
	 * @param e MouseWheelEvent / which motion type occoured? 
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		// A positive rotation queues S (backward) and a negative one queues W (forward). Example:
		// a rotation of -2 adds 40 W entries and raises the count by 40.
		int clickcount = e.getWheelRotation();
		int actionCount = Math.abs(clickcount);
		// activateWorkOne creates workOne, so it has to run before the count is raised.
		activateWorkOne();
		synchronized (iteratorLock){
			workOne.increaseMouseWheelCount(actionCount * 20);
			// each wheel click queues 20 steps of key motion
			for (int i = 0; i < actionCount * 20; i++){
				if (clickcount >0){
					pressedKeys.add(new Integer(KeyEvent.VK_S));
				}
				if (clickcount <0){
					pressedKeys.add(new Integer(KeyEvent.VK_W));
				}
			}
		}
		super.mouseWheelMoved(e);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent mevent) {
		activateWorkOne();
		// activateWorkOne runs first, because it creates workOne on first use.
		workOne.setNewMousePoint(new Point(mevent.getX(), mevent.getY()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent mevent) {
		activateWorkOne();
		workOne.initMousePoint(new Point(mevent.getX(), mevent.getY()));		
	}
	public void mouseReleased(MouseEvent mevent) {}
	
	/**
	 * Rotates a local step by the current angles (without translation) and adds it to
	 * platformVect. Axis 0 with positive amt moves along local -z, axis 1 along local -x, and axis
	 * 2 along local +y. Callers in this class pass only 0, 1 or 2.
	 */
	public void move(float amt, int axisIndex) {
		Transform3D tVect = new Transform3D();
		Transform3D tXRot = new Transform3D();
		Transform3D tYRot = new Transform3D();
		Transform3D tZRot = new Transform3D();
		
		tXRot.set(new AxisAngle4d(0.0D, 0.0D, 1.0D, Math.toRadians(sightAngle)));
		tYRot.set(new AxisAngle4d(1.0D, 0.0D, 0.0D, Math.toRadians(xAxisAngle)));
		tZRot.set(new AxisAngle4d(0.0D, 0.0D, 1.0D, Math.toRadians(zAxisAngle)));
		
		tVect.mul(tXRot);
		tVect.mul(tYRot);
		tVect.mul(tZRot);
		
		Vector3f tv = null;		
		switch(axisIndex){
			// movement of navigation plane 
			case 0:
			tv = new Vector3f(0, 0, -amt);
			break;
			// target point moves parallel to plane 
			// after moving plane around this point
			case 1:
			tv = new Vector3f(-amt, 0, 0);
			break;
			// target point and plane motion 
			// reposition plane exactly over target point	
			case 2:
			tv = new Vector3f(0, amt, 0);
			break;
			default :
				break;
		}
		
		tVect.transform(tv);
		platformVect.add(tv);

		// Every call reports a translation, even when amt is 0, as happens on each idle tick.
		fireNavigationEvent(0);
	}
	
	/** 
	 * rotation around the maximum possible degrees of freedom 
	 * 
	 * @param angle
	 * @param axisIndex	todo write enum for Directions
	 */
	public void rotate(float angle, int axisIndex) {
		// Wrapping adds or subtracts 360 once, which is enough for the small per-tick steps.
		// Example: 359.8 + 0.4 = 360.2, which becomes 0.2.
		switch(axisIndex){	// todo create an enum
			case 0:	// horizontal plane 
				sightAngle += angle;
				if (sightAngle >= 360)
					sightAngle -= 360;
				if (sightAngle < 0)
					sightAngle += 360;
			break;
			case 1: // vertical angle X
				xAxisAngle += angle;
				if (xAxisAngle >= 360)
					xAxisAngle -= 360;
				if (xAxisAngle < 0)
					xAxisAngle+= 360;
				break;
			case 2: // vertical angle Z
				zAxisAngle += angle;
				if (zAxisAngle >= 360)
					zAxisAngle -= 360;
				if (zAxisAngle < 0)
					zAxisAngle+= 360;
				break;
			default :
				break;
		}
		
		fireNavigationEvent(1);
	}
	
	
	/**
	 * For return to the initial Position.
	 */
	public void goHome() {
		log.fine("I'm going home.");
		
		// The home transform is applied, then read back as the unit's own pose.
		super.goHome();
		resetView();
		
		// Code -1 falls to the default case, so listeners get translation, rotation and zoom
		// reports.
		fireNavigationEvent(-1);
	}
	
	
	public void addNavigationListener(NavigationListener nl) {
		if (listener == null) {
			listener = new LinkedList<NavigationListener>();
		}
		
		listener.add(nl);
	}
	
	/*
	 * fires update for navigationlistener
	 * 
	 * @param axisIndex 
	 */
	public void fireNavigationEvent(int axisIndex){
    	// Maps 0 to translation, 1 to rotation and 2 to zoom; any other code sends all three to
    	// every listener, in the order they were added.
    	if(listener != null){
	    	Iterator i = listener.iterator();
	    	while(i.hasNext()){
	    		NavigationListener nl = (NavigationListener)i.next();
	    		
	        	switch(axisIndex){
	        		case 0:
	            		nl.reportTranslation(this);
	            		break;
	        		case 1:
	        			nl.reportRotation(this);
	        			break;
	        		case 2:
	        			nl.reportZoom(this);
	        			break;
	        		default :
	        			nl.reportTranslation(this);
	        			nl.reportRotation(this);
	        			nl.reportZoom(this);
	            	}
	    	}
    	}
	}
	
/******************************************************************************
 *                        Implementation of interface methods
 *****************************************************************************/

   private class SelectionAction extends AbstractAction{
        private static final long serialVersionUID = -8842423246154831109L;
        private NavigationManagment navigationManager;

        /**
         * Looks the navigation manager up through solbelor on first use and caches it; if the
         * lookup fails, it tries again on the next action. Lookup failures are logged on
         * EgoNavigationUnit's logger.
         */
        public void actionPerformed(ActionEvent e) {
            if (navigationManager == null){
                if (solbelor != null){
                    if(solbelor.getViewer() != null){
                        if (solbelor.getViewer().getNavigationManagment() != null){
                            navigationManager =  solbelor.getViewer().getNavigationManagment();
                        } else {
                            EgoNavigationUnit.log.warning("Activating Smooth-Navigation failed. getNavigationManagment == null.");
                        }
                    }else {
                        EgoNavigationUnit.log.warning("Activating Smooth-Navigation failed. SolbelorViewer == null.");
                    }
                }else {
                    EgoNavigationUnit.log.warning("Activating Smooth-Navigation failed. Solbelor == null.");
                }
            }

            // Uses the runtime class name, so a subclass activates itself rather than this class.
            String naviType = SmoothNavigationUnit.this.getClass().getCanonicalName();
            if ((navigationManager != null) && (naviType != null) ){
                navigationManager.activateNavigationUnit(naviType);
                log.info("Smooth-Navigation selected.");
            } else {
                log.warning("Activating Smooth-Navigation failed.");
            }
        }
    }

	/**
	 * The single SelectionAction instance is built in the constructor.
	 */
	public Action getAction() {
		return selectionAction;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "configuration.navigation.mode.smooth";
	}
	
	public String getGroupId(){
		return "navigation.mode";
	}

	public int getType() {
		return 4;
	}
	
	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	public void setLocale(Locale locale) {
	}
}
