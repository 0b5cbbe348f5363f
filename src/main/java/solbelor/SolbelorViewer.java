/*
 * Builds the 3D viewing panel and keeps the loaded scenes in step with navigation, background,
 * lights and the scene tree. The constructor must run in a fixed order: registries and the
 * VisualWorld come first, then selection and background management, then the JCanvas3D and the
 * split pane. After those it builds the SimpleUniverse on the canvas's offscreen Canvas3D, then
 * navigation, the coordinate panel and the picking operators. The caller puts a scene into the
 * world and then calls addScene, which refits bounds and the camera through fitNavigation.
 * removeScene clears the shared coordinate state once the last scene is gone. The constructor,
 * refreshLights and refreshLSImporters all read the parent's PreferencesDialog, so it must exist
 * before the viewer is built.
 */
package solbelor;

import solbelor.gui.SceneMenu;
import solbelor.gui.background.BackgroundManagement;
import solbelor.gui.preferences.PreferencesDialog;
import solbelor.gui.scenetree.SceneObjectTreeDisplay;
import solbelor.navigation.CompassRoseAvatar;
import solbelor.navigation.NavigationManagment;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import com.sun.j3d.exp.swing.JCanvas3D;
import com.sun.j3d.utils.universe.SimpleUniverse;

import igg.aristoteles.registry.Registry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Light;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.Gml;
import ogc.gml.Location;
import ogc.gml.citygml.CitygmlAbstractSurfaceData;
import ogc.gml.citygml.CitygmlAbstractTextureParameterization;

public class SolbelorViewer extends JPanel {
	

	private static final long serialVersionUID = 1086991601829528397L;

	/**
	 * Stays null until setOrigin is called, and is set back to null when the last scene is
	 * removed.
	 */
	private Point3d origin = null;

	/**
	 * These registries are keyed by URI and created fresh for each viewer; this class only exposes
	 * them through getters.
	 */
	private Registry< URI, Gml > registry;
	private Registry< URI, CitygmlAbstractSurfaceData > surfaceDataregistry;
	private Registry< URI, CitygmlAbstractTextureParameterization > textureParameterizationRegistry;

	private SimpleUniverse universe;

	private JCanvas3D jCanvas3D;

	/**
	 * Holds the offscreen Canvas3D of jCanvas3D; it is assigned inside the SimpleUniverse
	 * construction in the constructor.
	 */
	private Canvas3D canvas3D;
	
	private VisualWorld world;

	private SelectionManagement selectionManagement;

	private NavigationManagment navigationManagement;

	private BackgroundManagement backgroundManagement;

	/**
	 * Holds one SceneMenu per scene passed to addScene; removeScene takes it out again.
	 */
	private Collection <SceneMenu> sceneMenus;

	/**
	 * Built lazily on the first getSaveDialog call and reused after that.
	 */
	private JFileChooser exportChooser;

	private JSplitPane splitPane;

	private SceneObjectTreeDisplay oTree;

	private CoordinatePanel coordPanel;

	public Solbelor parent;

	/**
	 * The same importer collection the constructor was given; getImporterByClassPath searches it.
	 */
	private Collection<AbstractSceneImporter> importer;

	private Collection<AbstractSceneExporter> exporter;
	
	
	public static final int SCENE_HOME 					= 0;
	public static final int SCENE_INFO 					= 1;
	public static final int SCENE_VISIBLE 				= 2;
	public static final int SCENE_GROUND_VISIBLE 		= 3;

	public static final int SCENE_GROUND_APPEARANCE 	= 4;
	public static final int SCENE_SAVE 					= 5;
	public static final int SCENE_REMOVE 				= 6;

/**
 * Creates the viewer panel: the virtual world, the Java 3D canvas and universe,
 * the scene object tree, the navigation units and the picking operators.
 */
	public SolbelorViewer( 	Solbelor parent, 
							Collection < AbstractSceneImporter > importer, //import and picking 
							Collection < AbstractSceneExporter > exporter, 
							Collection < AbstractSceneOperator > editor,//edit items 
							Collection < AbstractPickingOperator > picking,//fun based picking 
							Collection < NavigationUnitInterface > navigation 
							) throws Exception,
									Error {
		// Logger.entering logs at FINER level, so it appears only when the logger and handler
		// levels allow it.
		LOGGER.entering(SolbelorViewer.class.getCanonicalName(),"SolbelorViewer( Solbelor parent, Collection<AbstractSceneImporter> importer, Collection<AbstractSceneExporter> exporter, Collection<AbstractSceneOperator> editor, Collection<AbstractPickingOperator> picking, Collection<NavigationUnitInterface> navigation)");
		//init viewer center value
		long time = System.currentTimeMillis();
		origin = null;
		
		registry = new Registry < URI, Gml >();
		surfaceDataregistry = new Registry < URI, CitygmlAbstractSurfaceData >(); 
		textureParameterizationRegistry = new Registry < URI, CitygmlAbstractTextureParameterization >();
		
		sceneMenus = new HashSet <SceneMenu> ();
		setLayout( new BorderLayout());
		this.parent = parent;
		this.importer = importer;
		this.exporter = exporter;
		//intialize the virtual world instance
		world = new VisualWorld( this );
		//initialize selection management
		selectionManagement = new SelectionManagement ( this.parent, world );
		LOGGER.info( "selection management prepared");
		LOGGER.info( "portrayal cataloging  prepared" );

		//initialize background management
		backgroundManagement = new BackgroundManagement ( world.getBackground(), parent.getTextureCatalogue() );
		
		// Build a graphics template for Swing3D. 
		GraphicsConfigTemplate3D gct = new GraphicsConfigTemplate3D();
		
		// Get the graphics environment 
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gs      = ge.getDefaultScreenDevice();
		
		// The lightweight Swing canvas draws through an offscreen Canvas3D, which is later handed
		// to the SimpleUniverse.
		jCanvas3D = new JCanvas3D( gct, gs);
		// Initial size only; setUpMainGUI then sets a preferred size of 1000x1000 and a minimum of
		// 0x0.
		Dimension dim = new Dimension (300,300);
		jCanvas3D.setPreferredSize( dim );
		jCanvas3D.setSize( dim );
		
		//request focus on jCanvas3D once the mouse is entered.
		jCanvas3D.addMouseListener( new MouseAdapter () {	
			// Takes focus as soon as the mouse enters, so key input reaches the canvas without a
			// click first.
			public void mouseEntered ( MouseEvent arg0 ){
				jCanvas3D.requestFocus();
				super.mouseEntered( arg0 );
			}
		});	
		
		System.out.println( "Canvas.config InitTime(" + ( System.currentTimeMillis() - time ) + ")");
		LOGGER.info( "canvas configured" );
		// Must run after jCanvas3D, world and selectionManagement exist, because the split pane
		// embeds the canvas and the tree is bound to the world.
		setUpMainGUI( importer ); 		
		//initialize Java 3D universe
		universe = new SimpleUniverse( canvas3D = jCanvas3D.getOffscreenCanvas3D() );
		// A front clip of 0.1 keeps geometry that is close to the eye visible.
		universe.getViewer().getView().setFrontClipDistance( 0.1 );
		try{
			//get lights for vw.
			PreferencesDialog pd = parent.getPreferencesDialog();
			// The lights come from the preferences dialog, so Solbelor must have loaded its
			// preferences before the viewer is built.
			Light ln[] = pd.getWorldLights();
			// Lights go in before the root branch is attached to the universe, while the graph is
			// not yet live.
			for( int i = 0; i < ln.length ; i++){
				world.addLight( ln[ i ] );
			}
			universe.addBranchGraph( world.getRoot() );
			
			LOGGER.info( "universe initialized" );
		} catch (OutOfMemoryError oome ){
			// Collects garbage and pauses briefly before reading the memory figures, e.g.
			// 268435456 bytes / 1024 / 1024 gives 256.0MB.
			System.gc();
			try {
				Thread.sleep( 100 );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
			JOptionPane.showMessageDialog(	this, 
											new String[] { 	"Not enough Memory available for JAVA-3D purposes! ", 
													":total :: "+Runtime.getRuntime().totalMemory()/1024.0/1024.0+"MB:", 
													":free :: "+Runtime.getRuntime().freeMemory()/1024.0/1024.0+"MB:" }, 
											oome.getMessage(), 
											JOptionPane.ERROR_MESSAGE);
			oome.printStackTrace();
			// The program ends here with status 0 even though this path is a failure.
			System.exit( 0 );
		} catch ( Error err ){
			// Any other Error also ends the program; Exceptions are not caught here, so they reach
			// Solbelor.addViewer, which shows them in a dialog.
			err.printStackTrace();
			System.exit( 0 );
		}
		//init navigation
		jCanvas3D.setSize( 300, 300 );
		navigationManagement = new NavigationManagment( jCanvas3D, universe );
		
		
		//register the navigation units and activate the default one
		navigationManagement.addNavigationUnits(navigation);
		// The name of the navigation unit to switch on is read from the preferences.
		String defaultNavigation = this.parent.getPreferencesDialog().getDefaultControl();
		navigationManagement.activateNavigationUnit( 
					defaultNavigation 
					);	

		CompassRoseAvatar compassRose = new CompassRoseAvatar( navigationManagement, universe.getViewer().getView() );
		universe.getViewer().setAvatar(compassRose);
		
		LOGGER.info( "Viewer executed" );
		coordPanel = new CoordinatePanel( this );
		add( coordPanel , BorderLayout.SOUTH);
		setPreferredSize( new Dimension(640, 480 ));
		
			// Each picking operator is initialized with this viewer, but only those marked active
			// on startup are applied.
			for ( AbstractPickingOperator apo : picking ){
				apo.initialize( this );
				if( apo.isActiveOnStartUp() ){
					apo.apply();
				}
			}
		setVisible( true );
		LOGGER.exiting(
				SolbelorViewer.class.getCanonicalName(),
				"SolbelorViewer( Solbelor parent, " +
				"Collection<AbstractSceneImporter> importer," +
				"Collection<AbstractSceneExporter> exporter," +
				"Collection<AbstractSceneOperator> editor," +
				"Collection<AbstractPickingOperator> picking," +
				"Collection<NavigationUnitInterface> navigation");
		// Runs last, after the universe and the background bounds are in place.
		backgroundManagement.setBackgroundType( BackgroundManagement.PLANE );
		
	}
		

 	/**
 	 * Add a new VisualScene3d to the list of scenes and update various lists and
 	 * control components (NavigationManagment, BackgroundManagement and the object tree).
 	 * 
 	 * @param scene
 	 */
	public void addScene (  VisualScene3d scene ) throws Exception {

		String methodName = 
				"addScene( VisualScene3d scene) throws Exception";
			LOGGER.entering(
					SolbelorViewer.class.getCanonicalName(),
					methodName);
		
			// The bounds come from the whole world root, so the scene must already be in the
			// world; addScene itself never adds it.
			backgroundManagement.setApplicationBounds( 
					world.getRoot().getBounds()
					);
			LOGGER.info( "fit light bounds (done)" );
			oTree.revalidate();
				
		//add SceneMenu Element to MenuBar
		SceneMenu sceneMenu = new SceneMenu( scene, this);
		sceneMenus.add( sceneMenu );
		
			fitNavigation( scene );
			LOGGER.info( "adapt navigation (done)" );
	
		// Links are realized again for every GmlScene3d in the world, not just the new one.
		Iterator iter = world.getScenes();
		while ( iter.hasNext() ){
			Object selected = iter.next();
			if ( selected instanceof GmlScene3d ){
				ogc.gml.Document gml = ((GmlScene3d)selected).getGml(); 
				// The instanceof test is false for null, so scenes without a GML document are
				// skipped.
				if ( gml instanceof ogc.gml.Document ){
					((GmlScene3d)selected).getGml().realizeLinks();
				}
			}
		}
		LOGGER.info( "realize links (done)" );
		
		// The portrayal catalogue is written to this file on every addScene call.
		world.getPortrayalCatalogue().save( new File( "config/PortrayalCatalogue.xml" ) );
		// Location.unifier is static and shared; once it is set, the panel shows its EPSG code.
		if ( Location.unifier != null ){
			coordPanel.setReferenceSystemName( Location.unifier.getEpsgCode() );
		}
		LOGGER.exiting(
				SolbelorViewer.class.getCanonicalName(),
				methodName );
		
	}
	
	/**
	 * Refresh the lights based on new center and radius values.
	 * @param center
	 * @param radius
	 * @throws Exception
	 */
	public void refreshLightBounds( Point3d center, double radius) throws Exception {

		String methodName = 
			" refresh() throws Exception";
		LOGGER.entering(
				SolbelorViewer.class.getCanonicalName(),
				methodName);
	
		
			// The sphere's radius is overwritten with Float.MAX_VALUE right after the combine, so
			// the combine only moves the center. For example, center (0,0,0) with radius 10 gives
			// a radius of 1000, then 3.4028235E38.
			BoundingSphere wbs = new BoundingSphere( center, radius * 100.0 );
			wbs.combine( (BoundingSphere)world.getRoot().getBounds() );
			double range = Float.MAX_VALUE;
			wbs.setRadius( range );
			
			backgroundManagement.setApplicationBounds( 
					wbs
					);
			LOGGER.info( "fit light bounds (done)" );

			navigationManagement.setSchedulingBounds( wbs );
			// The back clip distance equals that very large radius.
			universe.getViewer().getView().setBackClipDistance(
					wbs.getRadius()
					);
			// The home point uses the radius as given, without the 100x scaling.
			BoundingSphere nbs = new BoundingSphere( center, radius );
			navigationManagement.setHomePoint(nbs);
			navigationManagement.goHome();
			LOGGER.info( "adapt navigation (done)" );

		LOGGER.exiting(
				SolbelorViewer.class.getCanonicalName(),
				methodName);
	}

	/**
	 * Revalidate the Java3D navigation based on the bounds of the whole world
	 * and of the given scene.
	 * @param scene
	 * @throws Exception
	 */
	public void fitNavigation( VisualScene3d scene ) throws Exception {


		String methodName = 
			"addScene( VisualScene3d scene) throws Exception";
		LOGGER.entering(
				SolbelorViewer.class.getCanonicalName(),
				methodName);
	
		
		//adapt navigation to size of whole world and observer position.
			BoundingSphere wbs = 
				(BoundingSphere) world.getRoot().getBounds();
			wbs.setRadius( 
					wbs.getRadius() * 100.0
					);
		
			navigationManagement.setSchedulingBounds( wbs );
			universe.getViewer().getView().setBackClipDistance(
					wbs.getRadius() * 10.0 
					);
			LOGGER.info( "adapted navigation -> fit bounds (done)" );
	
		Point3d center = new Point3d();

		// The home point comes from the given scene's bounds, not from the whole world.
		BoundingSphere bs = (BoundingSphere)(scene.getRoot()).getBounds();
		bs.getCenter( center );
		navigationManagement.setHomePoint( bs );
			navigationManagement.goHome();//set to default view point from each scene
			LOGGER.info( "adapted navigation -> go home (done)" );

			System.out.println("adapted navigation");
		System.out.println( "radius " + bs.getRadius() );
		System.out.println( "centre " + center.toString() );
		LOGGER.exiting(
				SolbelorViewer.class.getCanonicalName(),
				methodName);
	}
						
	/**
	 * If no scenes remain, the static Location.unifier, the origin and the LOD control are reset,
	 * so the next scene sets a new reference system.
	 */
	public void removeScene( SceneMenu menu ) {
		//remove scene
		sceneMenus.remove( menu );
		//remove vscene
		world.removeScene( menu.getScene().getId() );
		//refresh object tree
		oTree.revalidate();
		//set cs dependencies null or none
		if ( world.getSceneSet().isEmpty() ){
			Location.unifier = null;
			origin = null;
			getWorld().getLodControl().reset();
		}

		LOGGER.info( "Removed " + menu.getScene().getId() + " from Viewer." );
		// Finalization and garbage collection run so that the removed scene's memory can be
		// reclaimed.
		System.runFinalization();
		System.gc();
	}

	/**
	 * The filters are fixed at the first call. Because the accept-all filter is off and
	 * setFileFilter runs once per exporter, the last exporter's filter ends up as the current one.
	 */
	public JFileChooser getSaveDialog() {
		if ( exportChooser == null ){
			exportChooser = new JFileChooser();
			exportChooser.setMultiSelectionEnabled( false );
			exportChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
			exportChooser.setAcceptAllFileFilterUsed( false );
			Iterator <AbstractSceneExporter> iter = exporter.iterator();
			while ( iter.hasNext() ){
				exportChooser.setFileFilter( iter.next().getExportFilter() ); 
			}
		}
		return exportChooser;
	}

	/**
	 * Returns the exporter collection iterator.
	 */
	public Iterator < AbstractSceneExporter > exporter() {
		return exporter.iterator();
	}
	
	/**
	 * Refresh all modules relying on the last scene imported approach.
	 */
	public void refreshLSImporters() {
		// A null array returns at once; null entries are skipped, and each remaining importer gets
		// this owner and this viewer.
		LastSceneImporter[] importers = parent.getPreferencesDialog().getLSImporter( parent );
		if( importers == null ) return;
		for ( LastSceneImporter lsi : importers ) {
			if ( lsi != null ){
				lsi.setOwner( parent );
				lsi.setViewer( this );
			}
		}
	}
	
	private void setUpMainGUI ( Collection <AbstractSceneImporter> importer ){
		// Create a horizontal split pane for the object tree and the canvas.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT );
		// A zero minimum size lets the divider move all the way across the canvas.
		jCanvas3D.setMinimumSize( new Dimension( 0, 0 ) );
		jCanvas3D.setPreferredSize( new Dimension(1000, 1000) );
		//add tree view to the split pane
		oTree = new SceneObjectTreeDisplay( this , splitPane , "left" );
		oTree.applyWorld( world, selectionManagement );
		oTree.setMinimumSize( new Dimension( 0, 0 ) );
		oTree.setPreferredSize( new Dimension(200, 100) );
		
		//create selection listener
		world.addSelectionListener( oTree );
		
		// A negative location makes the divider follow the left component's preferred size, here
		// 200 pixels wide.
		splitPane.setDividerLocation(-1);
		splitPane.setOneTouchExpandable( true );
		
		splitPane.setRightComponent( jCanvas3D );
		
		// The tree gets 20% of any extra width and the canvas gets 80%; widening by 100 pixels
		// gives 20 and 80.
		splitPane.setResizeWeight( 0.2 );
		setLayout(new BorderLayout());
		add( splitPane , BorderLayout.CENTER );
	}
	
	/**
	 * Replaces the world's lights with the ones now set in the preferences.
	 */
	protected void refreshLights () {
		//resolve lights from preferences
		world.setLights( parent.getPreferencesDialog().getWorldLights() );
	}
	

	/**
	 * A linear search by canonical class name that returns the first match. It returns null if the
	 * collection is null or empty or no class matches. Solbelor.addViewer(File) uses it to find
	 * the viewer's own importer instance.
	 */
	public AbstractSceneImporter getImporterByClassPath( String classPath ) {
		if (( importer == null ) || ( importer.isEmpty() )) return null;
		Iterator iterator = importer.iterator();
		while ( iterator.hasNext() ){
			AbstractSceneImporter asi = (AbstractSceneImporter) iterator.next();
			if ( asi.getClass().getCanonicalName().equals( classPath ) ) return asi;
		}
		return null;
	}

	/**
	 * @return the navigationManagement
	 */
	public NavigationManagment getNavigationManagment() {
		return navigationManagement;
	}

	/**
	 * @return the selectionManagement
	 */
	public SelectionManagement getSelectionManagement() {
		return selectionManagement;
	}

	/**
	 * @return the backgroundManagement
	 */
	public BackgroundManagement getBackgroundManagement() {
		return backgroundManagement;
	}

	/**
	 * Returns null only while jCanvas3D is unset; otherwise it returns the offscreen canvas.
	 */
	public Canvas3D getCanvas(){
		if ( jCanvas3D != null ){
			return canvas3D; 
		}else{
			return null;
		}
	}
	
	/**
	 * @return the core instance of the virtual JAVA-3D world
	 */
	public VisualWorld getWorld() {
		return world;
	}
	
	/**
	 * @return the universe
	 */
	public SimpleUniverse getUniverse() {
		return universe;
	}

	public Point3d getOrigin(){
		return origin;
	}

	/**
	 * @param origin the origin to set
	 */
	public void setOrigin( Point3d origin ) {
		if ( origin == null ){
			System.out.println( "SolbelorViewer.setOrigin(Point3d origin) null" );
			this.origin = null;
		} else {
			// Stores a copy, so later changes to the caller's point do not move the origin;
			// getOrigin returns the stored instance itself.
			this.origin = new Point3d( origin );
			System.out.println( 
					"SolbelorViewer.setOrigin(Point3d origin) " + 
					origin.toString() 
					);
		}
	}

	/**
	 * @return the registry
	 */
	public Registry<URI, Gml > getRegistry() {
		return registry;
	}

	/**
	 * @return the surfaceDataregistry
	 */
	public Registry<URI, CitygmlAbstractSurfaceData> getSurfaceDataregistry() {
		return surfaceDataregistry;
	}

	/**
	 * @return the textureParameterizationRegistry
	 */
	public Registry <URI, CitygmlAbstractTextureParameterization> getTextureParameterizationRegistry() {
		return textureParameterizationRegistry;
	}

	/**
	 * @return the collection of SceneMenus of all loaded scenes.
	 */
	public Collection<SceneMenu> getSceneMenus() {
		return sceneMenus;
	}

	public void showErrorMessage( 	Exception e ) {
		JTextArea jta = new JTextArea();
		jta.setLineWrap( true );
		jta.setWrapStyleWord( true );
		// The stack frames are appended with no separator between them; word wrapping breaks the
		// text only at spaces.
		for ( StackTraceElement ste : e.getStackTrace() ){
			jta.append( ste.toString() );
		}
		JScrollPane errorScroll = new JScrollPane( jta );
		errorScroll.setPreferredSize( new Dimension ( 480, 640 ));
		JOptionPane.showMessageDialog(this, errorScroll, e.toString(), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Logger of the solbelor package.
	 */
	public static final Logger LOGGER = Logger.getLogger( SolbelorViewer.class.getPackage().getName() ); 

}
