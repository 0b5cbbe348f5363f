/*
 * Owns the top-level Java3D branch of the viewer. That branch holds a lights group, a background
 * and one subgraph per registered scene, with scenes keyed by id in insertion order. Selection
 * listeners are kept at world level and copied onto each scene when either the listener or the
 * scene is added. Adding or removing scenes and replacing lights call fitLightBounds. It derives
 * the light influence bounds, the background bounds, the navigation scheduling bounds and the
 * view's back clip distance from the scene and world bounds.
 */
package solbelor.portrayal;

import solbelor.SolbelorViewer;

import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Light;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jdom.JDOMException;

public class VisualWorld implements Serializable {

	private static final long serialVersionUID = 6599760667463479812L;

	/**
	 * Appearance definitions looked up by name, for example the ground plane portrayal used by
	 * scenes.
	 */
	private PortrayalCatalogue portrayalCatalogue;

	/**
	 * Group for all lights. fitLightBounds sets the influence bounds of each light from the scene
	 * bounds.
	 */
	private BranchGroup lights;

	private String srsName;

	private Background background;

	private BranchGroup worldRoot;

	private TransformGroup stereo;

	/**
	 * Created first in the constructor, before the other fields, and given this world.
	 */
	private LevelOfDetailControl lodControl;

	/** registered scene nodes */
	private Map<String, VisualScene3d> worldObjects;

	/**
	 * World-level listeners. Every scene added later receives each of them.
	 */
	private LinkedList<VisualSelectionListener> listener;

	private SolbelorViewer owner;

	public VisualWorld( SolbelorViewer owner ) {
		this.owner = owner;
		this.lodControl = new LevelOfDetailControl( this );
		this.worldRoot = new BranchGroup();
		this.worldRoot.setBoundsAutoCompute( true );
		this.worldRoot.setCapability( BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ );
		this.worldRoot.setCapability( BranchGroup.ALLOW_BOUNDS_READ );
		this.worldRoot.setCapability( BranchGroup.ALLOW_BOUNDS_WRITE );
		this.worldRoot.setCapability( BranchGroup.ALLOW_DETACH );
		this.worldRoot.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );
		this.worldRoot.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
		this.worldRoot.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
		this.worldRoot.setCapability( BranchGroup.ALLOW_PARENT_READ );

		// create light branch and background
		this.lights = new BranchGroup();
		// Children-extend is the flag that addLight, removeLight and setLights check. It is set
		// here, so their checks pass.
		this.lights.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );
		this.lights.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
		this.lights.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
		this.lights.setCapability( BranchGroup.ALLOW_DETACH );
		this.worldRoot.addChild( this.lights );
		this.background = new Background();
		this.background.setCapability( Background.ALLOW_IMAGE_READ );
		this.background.setCapability( Background.ALLOW_APPLICATION_BOUNDS_READ );
		this.background.setCapability( Background.ALLOW_APPLICATION_BOUNDS_WRITE );
		this.background.setCapability( Background.ALLOW_IMAGE_READ );
		this.background.setCapability( Background.ALLOW_IMAGE_WRITE );
		this.background.setCapability( Background.ALLOW_COLOR_READ );
		this.background.setCapability( Background.ALLOW_COLOR_WRITE );
		this.background.setCapability( Background.ALLOW_GEOMETRY_READ );
		this.background.setCapability( Background.ALLOW_GEOMETRY_WRITE );
		this.background.setCapability( Background.ALLOW_IMAGE_SCALE_MODE_READ );
		this.background.setCapability( Background.ALLOW_IMAGE_SCALE_MODE_WRITE );
		this.background.setCapability( Background.ALLOW_APPLICATION_BOUNDS_READ );
		this.background.setCapability( Background.ALLOW_APPLICATION_BOUNDS_WRITE );
		// This initial radius of 1000 around the origin applies until fitLightBounds replaces it.
		this.background.setApplicationBounds( new BoundingSphere( new Point3d(), 1000.0 ) );
		this.worldRoot.addChild( this.background );
		this.listener = new LinkedList<VisualSelectionListener>();
		this.portrayalCatalogue = new PortrayalCatalogue();
		try {
			// The path is relative to the working directory. A missing file leaves the catalogue
			// empty, and read or parse errors are only printed.
			File pcf = new File( "config/PortrayalCatalogue.xml" );
			if ( pcf.exists() )
				this.portrayalCatalogue.load( pcf );
		} catch ( IOException e ) {
			e.printStackTrace();
		} catch ( JDOMException e ) {
			e.printStackTrace();
		}
		this.worldObjects = new LinkedHashMap<String, VisualScene3d>();
	}

	public PortrayalCatalogue getPortrayalCatalogue() {
		return this.portrayalCatalogue;
	}

	/**
	 * adds a scene to the world and registers the current selection listeners on it
	 *
	 * @param scene
	 */
	public void addScene( VisualScene3d scene )
		throws Exception {
		// The scene root is attached before registration. The map keeps one scene per id, so a
		// later scene with the same id takes the earlier map entry.
		this.worldRoot.addChild( scene.getRoot() );
		this.worldObjects.put( scene.getId(), scene );
		for ( VisualSelectionListener vsl : this.listener ) {
			scene.addSelectionListener( vsl );
		}
		fitLightBounds();
	}

	/**
	 * Only reattaches the root, for setVisible. It does not register the scene, copy listeners or
	 * refit the bounds.
	 */
	public void reattachScene( VisualScene3d scene )
		throws Exception {
		this.worldRoot.addChild( scene.getRoot() );
	}

	/**
	 * add a light to the light branch of the current branch group
	 *
	 * @param light
	 */
	public void addLight( Light light ) {
		if ( this.lights.getCapability( BranchGroup.ALLOW_CHILDREN_EXTEND ) ) {
			this.lights.addChild( light );
		}
	}

	/**
	 * remove a light to the light branch of the current branch group
	 *
	 * @param light
	 */
	public void removeLight( Light light ) {
		if ( this.lights.getCapability( BranchGroup.ALLOW_CHILDREN_EXTEND ) ) {
			this.lights.removeChild( light );
		}
	}

	/**
	 * set the lights to the a new light array
	 *
	 * @param ln
	 *            Light array
	 */
	public void setLights( Light[] ln ) {
		// The lights group is detached while its children are replaced and then added back under
		// the world root. ln must not be null.
		if ( this.lights.getCapability( BranchGroup.ALLOW_CHILDREN_EXTEND ) ) {
			this.lights.detach();
			this.lights.removeAllChildren();
			for ( int i = 0; i < ln.length; i++ ) {
				this.lights.addChild( ln[i] );
			}
			this.worldRoot.addChild( this.lights );
			this.fitLightBounds();
		}
	}

	/**
	 * @return the current lights of the world as a enumeration
	 */
	public Enumeration<?> getAllLights() {
		// Returns null only if the lights group lacks children-read.
		if ( this.lights.getCapability( BranchGroup.ALLOW_CHILDREN_READ ) ) {
			return this.lights.getAllChildren();
		}
		return null;
	}

	/**
	 * @return the background of this world
	 */
	public Background getBackground() {
		return this.background;
	}

	public void removeScene( String uri ) {
		// uri must be a registered id. Otherwise the map returns null and the next line cannot
		// reach a root.
		VisualScene3d scene = this.worldObjects.remove( uri );
		this.worldRoot.removeChild( scene.getRoot() );
		for ( VisualSelectionListener vsl : this.listener ) {
			scene.removeSelectionListener( vsl );
		}
		fitLightBounds();
	}

	public VisualScene3d getScene( String uri ) {
		return this.worldObjects.get( uri );
	}

	/**
	 * The iterator works over the live map, so adding or removing scenes while iterating is not
	 * supported.
	 */
	public Iterator<VisualScene3d> getScenes() {
		return this.worldObjects.values().iterator();
	}

	public Iterator<String> getSceneUris() {
		return this.worldObjects.keySet().iterator();
	}

	public Collection<VisualScene3d> getSceneSet() {
		return this.worldObjects.values();
	}

	/**
	 * adds a new VisuailSelectionListner for Java3DSelection Events
	 *
	 * @param vsl
	 */
	public void addSelectionListener( VisualSelectionListener vsl ) {
		// The listener is also pushed onto every scene that is already registered.
		if ( this.listener == null ) {
			this.listener = new LinkedList<VisualSelectionListener>();
		}
		this.listener.add( vsl );
		for ( VisualScene3d scene : this.worldObjects.values() ) {
			scene.addSelectionListener( vsl );
		}
	}

	/**
	 * removed an instance of a VisuailSelectionListner to the Java3DSelection Events
	 *
	 * @param vsl
	 */
	public void removeSelectionListener( VisualSelectionListener vsl ) {
		// Scenes are only updated when the listener was known at world level.
		if ( this.listener.contains( vsl ) ) {
			this.listener.remove( vsl );
			for ( VisualScene3d scene : this.worldObjects.values() ) {
				scene.removeSelectionListener( vsl );
			}

		}
	}

	/**
	 * removed ALL instances of a VisuailSelectionListner to the Java3DSelection Events
	 */
	public void removeAllSelectionListener() {
		for ( VisualSelectionListener vsl : listener ) {
			for ( VisualScene3d scene : this.worldObjects.values() ) {
				scene.removeSelectionListener( vsl );
			}
		}
		listener.clear();
	}

	public BranchGroup getRoot()
		throws Exception {
		return this.worldRoot;
	}

	public TransformGroup getStereo() {
		return this.stereo;
	}

	public void setStereo( TransformGroup stereo ) {
		this.stereo = stereo;
	}

	/**
	 * The scene bounds combined are enlarged 20 times and used for light influence and the
	 * background. Separately, the world root bounds are enlarged 100 times for navigation
	 * scheduling, and the back clip is ten times that. For example, a world radius of 50 gives
	 * scheduling radius 5000 and back clip 50000.
	 */
	public void fitLightBounds() {

		BoundingSphere bs = new BoundingSphere();

		if ( worldObjects.size() > 0 ) {
			// Seeding with the first scene avoids merging with the default sphere. That first
			// scene is then combined with itself in the loop, which leaves it unchanged.
			bs = new BoundingSphere( worldObjects.values().iterator().next().getBounds() );
		}

		for ( VisualScene3d scene : this.worldObjects.values() ) {
			bs.combine( scene.getBounds() );
		}

		bs.setRadius( bs.getRadius() * 20 );
		try {
			// The cast expects the auto-computed world bounds to be a sphere. A failure here is
			// only printed, and the lights and background are still updated.
			BoundingSphere wbs = (BoundingSphere) getRoot().getBounds();
			wbs.setRadius( wbs.getRadius() * 100 );
			owner.getNavigationManagment().setSchedulingBounds( wbs );
			owner.getUniverse().getViewer().getView().
				setBackClipDistance( wbs.getRadius() * 10 );
		} catch ( Exception e1 ) {
			e1.printStackTrace();
		}

		Enumeration<?> light = this.lights.getAllChildren();
		while ( light != null && light.hasMoreElements() ) {
			Light selected = (Light) light.nextElement();
			try {
				selected.setInfluencingBounds( bs );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		Point3d center = new Point3d();
		bs.getCenter( center );
		System.out.println( "fitLightBounds" );
		System.out.println( "radius " + bs.getRadius() );
		System.out.println( "centre " + center.toString() );
		// Background is drawn only while the view lies inside these bounds.
		this.background.setApplicationBounds( bs );
	}

	public int countShape3D() {
		int count = 0;
		if ( worldObjects == null || worldObjects.isEmpty() ) {
			return count;
		}
		for ( VisualScene3d scene : this.worldObjects.values() ) {
			count += scene.countShapes();
		}
		return count;
	}

	public int countPoint3f() {
		int count = 0;

		if ( worldObjects == null || worldObjects.isEmpty() ) {
			return count;
		}
		for ( VisualScene3d scene : this.worldObjects.values() ) {
			count += scene.countPoint3f();
		}
		return count;
	}

	public String getSrsName() {
		return srsName;
	}

	public void setSrsName( String srsName ) {
		this.srsName = srsName;
	}

	/**
	 * shows dialog for user and tries again due to a java3d error
	 *
	 */
	public void fitLightBounds( Component owner ) {
		// A negative radius means the world bounds are not computed yet. Each Yes asks again,
		// until the bounds are ready and the normal refit runs, or the user declines.
		if ( ( (BoundingSphere) worldRoot.getBounds() ).getRadius() < 0 ) {
			String title = "java3d - scenegraph problems";
			String[] msg =
				new String[] {
					"due to a java3d bug",
					"the scenegraphs bounds are not ready",
					"this causes this empty screen",
					"",
					"please invoke a new bound request"
				};
			int choise = JOptionPane.showConfirmDialog( owner, msg, title, JOptionPane.YES_NO_OPTION );
			if ( choise == JOptionPane.YES_OPTION || choise == JOptionPane.YES_OPTION ) {
				fitLightBounds( owner );
			}

		} else {
			fitLightBounds();
		}
	}

	public LevelOfDetailControl getLodControl() {
		return lodControl;
	}

	public SolbelorViewer getOwner() {
		return owner;
	}

}
