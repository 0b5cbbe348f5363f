package igg.ogc.gml.citygml.lod;

import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;
import solbelor.portrayal.j3d.GmlShape3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnTransformChange;
import javax.vecmath.Point3d;

import ogc.gml.Child;
import ogc.gml.NodeElement;
import ogc.gml.Parent;

/**
 * Shows and hides the CityGML levels of detail (LoD0 to LoD4, array index = level) of the world's
 * scenes. A shape belongs to a level when its visualizable sits below a property named lod0... to
 * lod4... (lod1Solid, lod2MultiSurface, ...); the element holding that property is the object the
 * shape belongs to. Shapes are hidden by taking them out of their group and shown by putting them
 * back, with the scene's geometry root detached meanwhile, as VisualScene3d does. In static mode
 * the selected levels are shown; in dynamic mode a behavior follows the view and shows, per
 * object, its finest level whose range (weight times base size) reaches the object's centre, or
 * its coarsest level when none does.
 */
public class LevelOfDetailControl {

	/** number of levels, LoD0 to LoD4 */
	private static final int LEVELS = 5;

	/** weights at start: in mean scene sizes, the finer the level, the nearer it is shown */
	private static final double[] DEFAULT_WEIGHTS = { 4, 2, 1, 0.5, 0.25 };

	private VisualWorld world;

	/**
	 * base size of the ranges: 0 mean scene size, 1 median scene size, 2 mean object size, 3
	 * median object size, 4 fixed (the weights are distances), 5 infinity
	 */
	private int baseType;

	private double[] weights;

	/** weights times base size, per level */
	private double[] ranges;

	private boolean[] selection;

	private boolean dynamic;

	/** the branch holding the view distance behavior while dynamic selection is on */
	private BranchGroup behaviorBranch;

	/** the shapes found under a level, in the order found */
	private Map<Node, Entry> shapes;

	/** the objects by the element holding their lod properties */
	private Map<Object, LoDObject> objects;

	/**
	 * Only keeps the world; the scenes are read when the levels are asked for.
	 */
	public LevelOfDetailControl( VisualWorld world ) {
		this.world = world;
		reset();
	}

	/**
	 * Forgets all found shapes and goes back to static selection of all levels with the default
	 * weights on the mean scene size.
	 */
	public synchronized void reset() {
		if ( behaviorBranch != null ) {
			behaviorBranch.detach();
			behaviorBranch = null;
		}
		dynamic = false;
		baseType = 0;
		weights = DEFAULT_WEIGHTS.clone();
		ranges = new double[LEVELS];
		// All levels are selected.
		selection = new boolean[] { true, true, true, true, true };
		// Hidden shapes are out of the graph. They are put back with all levels selected before
		// the maps are dropped; otherwise they would stay hidden for good. In the constructor
		// shapes is still null, so this is skipped.
		if ( shapes != null ) {
			findShapes();
			apply();
		}
		shapes = new LinkedHashMap<Node, Entry>();
		objects = new LinkedHashMap<Object, LoDObject>();
	}

	public int getBaseType() {
		return baseType;
	}

	public double[] getWeights() {
		return weights;
	}

	public boolean isDynamicLoDSelection() {
		return dynamic;
	}

	public String[] getAvailableLoDNames() {
		return new String[] { "LoD0", "LoD1", "LoD2", "LoD3", "LoD4" };
	}

	/**
	 * Looks through the scenes for shapes not found before and drops those of removed scenes.
	 * 
	 * @return per level, whether any scene holds shapes of it
	 */
	public synchronized boolean[] getAvailableLoDs() {
		findShapes();
		boolean[] available = new boolean[LEVELS];
		for ( LoDObject object : objects.values() ) {
			for ( int i = 0; i < LEVELS; i++ ) {
				available[i] |= object.levels[i];
			}
		}
		return available;
	}

	/**
	 * Keeps the levels to show in static mode and shows them unless dynamic selection is on.
	 * 
	 * @param lods
	 *            per level, whether it is shown
	 */
	public synchronized void setStaticLoDSelection( boolean[] lods ) {
		// The array is copied, so later changes to the caller's array take no effect without a
		// call.
		selection = lods.clone();
		apply();
	}

	/**
	 * Sets the ranges of dynamic selection and applies them when it is on.
	 * 
	 * @param weights
	 *            per level, its range in base sizes
	 * @param baseType
	 *            the base size, see {@link #getBaseType()}
	 */
	public synchronized void setLoDWeights( double[] weights, int baseType ) {
		this.weights = weights.clone();
		this.baseType = baseType;
		updateRanges();
		apply();
	}

	/**
	 * Switches between dynamic selection, which adds a behavior following the view platform to
	 * the universe, and the static selection.
	 */
	public synchronized void enableDynamicLoDSelection( boolean enable ) {
		dynamic = enable;
		// The old behavior goes first, so at most one runs, and none when disabling.
		if ( behaviorBranch != null ) {
			behaviorBranch.detach();
			behaviorBranch = null;
		}
		if ( enable ) {
			// Shapes and ranges are ready before the behavior first wakes and calls apply.
			findShapes();
			updateRanges();
			TransformGroup view = world.getOwner().getUniverse().getViewingPlatform().getViewPlatformTransform();
			ViewDistanceBehavior behavior = new ViewDistanceBehavior( view );
			// Infinite scheduling bounds keep the behavior active wherever the view is.
			behavior.setSchedulingBounds( new BoundingSphere( new Point3d(), Double.POSITIVE_INFINITY ) );
			behaviorBranch = new BranchGroup();
			// Required for detaching the branch once it is live.
			behaviorBranch.setCapability( BranchGroup.ALLOW_DETACH );
			behaviorBranch.addChild( behavior );
			world.getOwner().getUniverse().addBranchGraph( behaviorBranch );
		}
		// On disabling, this goes back to the static selection.
		apply();
	}

	/**
	 * Registers the shapes below the scenes' geometry roots that belong to a level. Hidden shapes
	 * are out of the graph and stay registered; those of scenes no longer in the world are
	 * dropped.
	 */
	private void findShapes() {
		Collection<VisualScene3d> scenes = world.getSceneSet();
		shapes.values().removeIf( entry -> !scenes.contains( entry.object.scene ) );
		objects.values().removeIf( object -> !scenes.contains( object.scene ) );
		for ( VisualScene3d scene : scenes ) {
			findShapes( scene, scene.getGeometryRoot() );
		}
	}

	private void findShapes( VisualScene3d scene, Group group ) {
		for ( int i = 0; i < group.numChildren(); i++ ) {
			Node child = group.getChild( i );
			// A live group without ALLOW_CHILDREN_READ can't be read, so its shapes are never
			// found.
			if ( child instanceof Group && ( !child.isLive() || child.getCapability( Group.ALLOW_CHILDREN_READ ) ) ) {
				// A shape found before is skipped, so its bounds are not combined twice.
				findShapes( scene, (Group) child );
			} else if ( child instanceof GmlShape3d && !shapes.containsKey( child ) ) {
				// up the parents to the nearest lod property
				Object element = ( (GmlShape3d) child ).getVisualizable();
				while ( element instanceof Child ) {
					Parent parent = ( (Child) element ).getParentElement();
					String name = parent instanceof NodeElement ? ( (NodeElement) parent ).getLocalName() : null;
					// matches() takes the whole name and needs at least one character after the
					// digit, so a bare "lod2" doesn't count. In "lod2MultiSurface", charAt(3)
					// gives level 2.
					if ( name != null && name.matches( "lod[0-4].+" ) ) {
						Parent owner = ( (Child) parent ).getParentElement();
						LoDObject object = objects.get( owner );
						if ( object == null ) {
							objects.put( owner, object = new LoDObject( scene ) );
						}
						// The shape's own group is kept, as the one it is put back in.
						Entry entry = new Entry( (GmlShape3d) child, group, object, name.charAt( 3 ) - '0' );
						object.levels[entry.level] = true;
						if ( object.bounds == null ) {
							// The bounds are copied, so combining doesn't change the shape's own.
							object.bounds = new BoundingSphere( child.getBounds() );
						} else {
							object.bounds.combine( child.getBounds() );
						}
						shapes.put( child, entry );
						// Only the nearest lod property counts.
						break;
					}
					element = parent;
				}
			}
		}
	}

	/** computes the ranges from the weights and the base size chosen by the base type */
	private void updateRanges() {
		List<Double> sizes = new ArrayList<Double>();
		// Types 0 and 1 take scene sizes, 2 and 3 object sizes; a size is the bounding sphere's
		// diameter.
		if ( baseType < 2 ) {
			for ( VisualScene3d scene : world.getSceneSet() ) {
				sizes.add( 2 * ( (BoundingSphere) scene.getBounds() ).getRadius() );
			}
		} else {
			for ( LoDObject object : objects.values() ) {
				sizes.add( 2 * object.bounds.getRadius() );
			}
		}
		Collections.sort( sizes );
		double base = 0;
		// With base 1 the ranges equal the weights.
		if ( baseType == 4 ) {
			base = 1;
		} else if ( baseType == 5 ) {
			base = Double.POSITIVE_INFINITY;
		} else if ( !sizes.isEmpty() && baseType % 2 == 1 ) {
			base = sizes.get( sizes.size() / 2 );
		} else if ( !sizes.isEmpty() ) {
			for ( double size : sizes ) {
				base += size / sizes.size();
			}
		}
		for ( int i = 0; i < LEVELS; i++ ) {
			// a weight of 0 on an infinite base gives NaN, which reaches no distance
			ranges[i] = weights[i] * base;
		}
	}

	/**
	 * Works out which registered shapes are to be shown and takes out or puts back those that
	 * change, each scene's geometry root detached once for all its changes.
	 */
	private synchronized void apply() {
		if ( dynamic ) {
			Transform3D transform = new Transform3D();
			world.getOwner().getUniverse().getViewingPlatform().getViewPlatformTransform().getTransform( transform );
			Point3d eye = new Point3d();
			// The eye is the view platform's transform applied to the origin.
			transform.transform( eye );
			Point3d centre = new Point3d();
			for ( LoDObject object : objects.values() ) {
				object.bounds.getCenter( centre );
				double distance = centre.distance( eye );
				object.chosen = -1;
				for ( int i = 0; i < LEVELS; i++ ) {
					// From coarse to fine, the first level present is the fallback; each finer
					// level in range replaces it. With base 100 the ranges are 400, 200, 100, 50,
					// 25. An object with LoD1 and LoD2 seen from 150 shows LoD1.
					if ( object.levels[i] && ( object.chosen < 0 || ranges[i] >= distance ) ) {
						object.chosen = i;
					}
				}
			}
		}
		Map<VisualScene3d, List<Entry>> changes = new HashMap<VisualScene3d, List<Entry>>();
		for ( Entry entry : shapes.values() ) {
			boolean show = dynamic ? entry.level == entry.object.chosen : selection[entry.level];
			// Only shapes whose state changes are touched.
			if ( show != entry.shown ) {
				changes.computeIfAbsent( entry.object.scene, scene -> new LinkedList<Entry>() ).add( entry );
			}
		}
		for ( Map.Entry<VisualScene3d, List<Entry>> change : changes.entrySet() ) {
			BranchGroup geometry = change.getKey().getGeometryRoot();
			// The parent is kept to reattach the root. A detached subtree is not live, so its
			// children can be changed without capabilities.
			Group parent = (Group) geometry.getParent();
			geometry.detach();
			for ( Entry entry : change.getValue() ) {
				if ( entry.shown ) {
					entry.parent.removeChild( entry.shape );
				} else {
					entry.parent.addChild( entry.shape );
				}
				entry.shown = !entry.shown;
			}
			// The root is appended as the parent's last child.
			parent.addChild( geometry );
		}
	}

	/** a shape of one level with the group it is shown in */
	private static class Entry {

		private GmlShape3d shape;

		private Group parent;

		private LoDObject object;

		private int level;

		/**
		 * A shape is in the graph when found.
		 */
		private boolean shown = true;

		private Entry( GmlShape3d shape, Group parent, LoDObject object, int level ) {
			this.shape = shape;
			this.parent = parent;
			this.object = object;
			this.level = level;
		}
	}

	/** an object holding lod properties, with the levels it has and the bounds of its shapes */
	private static class LoDObject {

		private VisualScene3d scene;

		private boolean[] levels = new boolean[LEVELS];

		private BoundingSphere bounds;

		/** the level dynamic selection shows */
		private int chosen;

		private LoDObject( VisualScene3d scene ) {
			this.scene = scene;
		}
	}

	/** selects the levels again each time the view platform moves */
	private class ViewDistanceBehavior extends Behavior {

		private WakeupOnTransformChange wakeup;

		private ViewDistanceBehavior( TransformGroup view ) {
			wakeup = new WakeupOnTransformChange( view );
		}

		@Override
		public void initialize() {
			wakeupOn( wakeup );
		}

		@Override
		public void processStimulus( Enumeration criteria ) {
			// apply locks the control, so a view change waits for any running call.
			apply();
			wakeupOn( wakeup );
		}
	}
}
