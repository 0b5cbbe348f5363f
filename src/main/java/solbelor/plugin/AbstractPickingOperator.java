package solbelor.plugin;

import solbelor.SolbelorViewer;
import solbelor.SelectionManagement;
import solbelor.navigation.NavigationManagment;
import solbelor.portrayal.VisualWorld;

import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickTool;

import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.awt.Frame;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

/**
 * This is the abstract class for all PickingOperator and PickingOperator-Creator
 * tools.<br><br>
 * 
 * Use this class as basis for concrete PickingOperators, i.e., controllers
 * for Selection and Rectangle controller with popups and their connections.
 * <br><br>
 * Before this plug-in can be instanciated due to an activation by a user, the
 * MouseListener of the viewing canvas must by available first. Hence the thread
 * plug-in-loading cannot be the calling thread for the AbstractPickingOperators
 * constructor. Delay any initialization employing swing to the constructor of the
 * concret SwingWorker, which is a inner class of the concrete PickingOperator.
 * 
 * <br><br>- AbstractPickingOperators implement MouseListener and KeyListener methods.<br>
 * - They can react to a KEY_PRESSED (for shortcuts) - but leave the mouse motion free to
 * the navigation units.<br>
 * - They can react any of the following MouseEvents: CLICKED, DRAGGED RELEASED. All of which
 * are concerning MOUSE_BUTTON_1. Other mousebuttons are reserved for navigation purpuses.
 * 
 */
public abstract class AbstractPickingOperator implements MouseListener, KeyListener {

	protected PickCanvas pickcanvas; // for ray picking, not intersecting tests
	protected PickTool picktool; // for intersection tests

	/**
	 * Null until initialize or setViewer is called. Every accessor except getFrame dereferences it
	 * and throws NullPointerException before then.
	 */
	private SolbelorViewer viewer;
	/**
	 * Only the start-up flag read by isActiveOnStartUp. It does not track whether apply or reject
	 * has been called.
	 */
	private boolean activated = false; // not active at startup
	
	
	/**
	 * Constructor
	 */
	public AbstractPickingOperator() {
		super();
		activated = false;
	}

	/**
	 * Returns the SelectionManagement of the current session. This Management handels all
	 * current selections, i.e., pickings.
	 * 
	 * @return the curent SelectionManagement
	 */
	public SelectionManagement getSelectionManagement(){
		return viewer.getSelectionManagement();
	}
	
	/**
	 * gives the VisualWorld back this AbstractPickingOperator will work on.
	 * 
	 * @return the visual world this PickingOperator works on
	 */
	public final VisualWorld getViewerWorld() {
		return viewer.getWorld();
	}

	/**
	 * Returns the SolbelorViewer in which this AbstractPickingOperator is used.
	 * 
	 * @return the viewer of this AbstractPickingOperator
	 */
	public final SolbelorViewer getViewer() {
		return viewer;
	}

	/**
	 * Returns the current Frame of the used Solbelor Session
	 * 
	 * @return the frame of the used Solbelor Session, or null if no viewer is set
	 */
	public final Frame getFrame() {
		if (viewer == null)
			return null;

		return viewer.parent;
	}

	/**
	 * Returns the NavigationManagment of the current session to alter the parameters.
	 * 
	 * @return the current NavigationManagment
	 */
	public final NavigationManagment getViewerNavigationManagment() {
		return viewer.getNavigationManagment();
	}

	/**
	 * Returns the ExtendedImageCatalog of the current session.
	 * 
	 * @return the current texture catalog
	 */
	public final ExtendedImageCatalogue getTextureCatalogue() {
		// Throws NullPointerException when no viewer is set, unlike getFrame.
		return viewer.parent.getTextureCatalogue();
	}

	/**
	 * Subclasses may override this to initialize their operator-specific members and abstractions.
	 */
	public void initializeSubclass() {}


	/**
	 * Initializes the picking tools for the given SolbelorViewer.
	 * 
	 * @param viewer the SolbelorViewer
	 * @throws Exception 
	 */
	public void initialize(SolbelorViewer viewer) throws Exception {
		
		// register viewer
		this.viewer = viewer;
				
		// init classes for picking
		pickcanvas = new PickCanvas(viewer.getCanvas(), viewer.getWorld().getRoot());
		
		// Both tools work on the world root that exists at this moment, so a later initialize call
		// rebuilds them.
		picktool = new PickTool(viewer.getWorld().getRoot());
		
		// default is picking against the geometry, including intersection information
		pickcanvas.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
		
		// we like direct hits when setting a selection point
		pickcanvas.setTolerance(0.0f);
		
		// Called last, so subclasses may already use viewer, pickcanvas and picktool.
		this.initializeSubclass();
	}

	/**
	 * Sets the pick-mode for the pickcanvas, which is used by this PickingOperator.
	 * 
	 * @param mode use PickCanvas.BOUNDS,  GEOMETRY - INTERSECT,  GEOMETRY_INTERSECT_INFO or GEOMETRY_NO_BOUNDS_TEST
	 * @see com.sun.j3d.utils.picking.PickCanvas
	 */
	public void setPickCanvasMode(int mode){
		// pickcanvas exists only after initialize; this setter and the tolerance setter and
		// getters throw NullPointerException before that.
		this.pickcanvas.setMode(mode);
	}
	
	/**
	 * Returns the pick-mode for the pickcanvas, which is used by this PickingOperator
	 * 
	 * @return the current pickcanvas mode
	 */
	public int getPickCanvasMode(){
		return this.pickcanvas.getMode();
	}
	
	/**
	 * Sets the tolerance-radius for the pickcanvas, which is used by this PickingOperator.
	 * 
	 * @param tolerance
	 */
	public void setPickCanvasTolerance(float tolerance){
		this.pickcanvas.setTolerance(tolerance);
	}
	
	/**
	 * Returns the tolerance-radius for the pickcanvas, which is used by this PickingOperator.
	 * 
	 * @return the current pickcanvas tolerance.
	 */
	public float getPickCanvasTolerance(){
		return this.pickcanvas.getTolerance();
	}

	/**
	 * Registers the MouseListener to the given SolbelorViewer, as well as the KeyListener.
	 */
	public void apply(){
		// Only key and mouse listeners are added; motion and wheel events are left to the
		// navigation units. Nothing checks for an earlier registration, so pair each apply with
		// one reject.
		viewer.getCanvas().addKeyListener(this);
		viewer.getCanvas().addMouseListener(this);
	}
	
	/**
	 * Deregisters the MouseListener to the given SolbelorViewer, as well as the KeyListener.
	 */
	public void reject(){
		viewer.getCanvas().removeKeyListener(this);
		viewer.getCanvas().removeMouseListener(this);
	}
	
	/**
	 * This method is used to clone the PickingOperator.<br/><br/>
	 * 
	 * If an implementing class has internal state information encoded
	 * within special data, this state should be kept during the cloning process.
	 * 
	 * @return a deep copy of this PickingOperator
	 */
	@Override
	public abstract Object clone();
	
	/**
	 * This string will be used in the Solbelor-GUI to describe this PickingOperator
	 * to the user. For example a good description is "Hover picking", 
	 * "Predefined box picking" or "Rectangle picking" and "Lasso picking".
	 * 
	 * @return the description of this PickingOperator
	 */
	public abstract String getDescription();
	
	/**
	 * This string will be used in the Solbelor Logging output to identify the concrete
	 * AbstractPickingOperator-plug-in. 
	 * 
	 * A good output if combined of the short class name and its description as follows
	 * return getClass().getSimpleName() + "[" + getDescription() + "]";
	 *
	 */
	@Override
	public abstract String toString();

	public boolean isActiveOnStartUp(){
		return activated;
	}
	
	/**
	 * Set this property to true, if you want this AbstractPickingOperator plugin
	 * to be automatically activated as very first operator tool.
	 * 
	 * Setting this property to false will using the plugin as a non active plugin operator tool.
	 * 
	 * @param activate
	 */
	public final void activateOnStartUp(boolean activate){
		this.activated = activate;
	}
	
	/**
	 * Sets the SolbelorViewer in which this AbstractPickingOperator is used.
	 * 
	 * @param viewer the viewer for this AbstractPickingOperator
	 */
	public final void setViewer(SolbelorViewer viewer){
		// Unlike initialize, this does not create the picking tools.
		this.viewer = viewer;
	}
}
