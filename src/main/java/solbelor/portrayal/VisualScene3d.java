/*
 * Builds and maintains one Java3D subgraph: a root BranchGroup holding a child group for feature
 * geometry and, optionally, a ground plane. The class tracks an axis-aligned extent, which is
 * either set directly or grown from the children's bounds, and it uses that extent for the ground
 * plane and for getBounds. Shapes and groups are added or removed by temporarily detaching the
 * nearest enclosing BranchGroup, so that a live graph is only edited through detach and reattach.
 * Removals can also be queued and run later in one batch. Selection events go to the listeners
 * registered on the scene, and the owning world both attaches and reattaches the root.
 */
package solbelor.portrayal;

import solbelor.portrayal.j3d.GmlShape3d;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import ogc.gml.citygml.AppearanceCatalogue;

/**
 * represents one graphical scene in a java3d world
 * 
 */
public abstract class VisualScene3d implements Serializable {

	private static final long serialVersionUID = 1017218333481790470L;

	/**
	 * Top of this scene's subgraph. Its user data is this scene, which isRoot uses as a stopping
	 * point when climbing parents.
	 */
	private BranchGroup root;

	/**
	 * Parent of all feature geometry. It also carries this scene as user data, so upward searches
	 * stop here too.
	 */
	private BranchGroup shapeGroup;

	/**
	 * Ground plane subgraph, set only by createGround. It stays detached until
	 * showGroundPlane(true) is called.
	 */
	private BranchGroup ground;

	/**
	 * Minimum corner of the scene extent. It starts at +MAX so that the first real coordinate
	 * compared always replaces it.
	 */
	private Point3d lowerCorner;

	private Point3d upperCorner;

	private LinkedList<VisualSelectionListener> listener;

	/**
	 * Nodes queued by addRemovableNode and removed in one pass by removeShapes. It is null when
	 * the queue is empty.
	 */
	private LinkedList<Node> waitingRemoveals;

	private VisualWorld world;

	private AppearanceCatalogue appCatalogue;

	/**
	 * world must already have an owner whose parent supplies a texture catalogue, because the
	 * appearance catalogue is built from it at the end.
	 */
	public VisualScene3d( VisualWorld world )
		throws Exception {
		this.world = world;

		// init bounds
		upperCorner = new Point3d( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE );
		// The corners start inverted (upper at -MAX, lower at +MAX), so any real bound is smaller
		// or larger on its first comparison.
		lowerCorner = new Point3d( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
		// create scene sub branchgroup
		this.root = new BranchGroup();
		// Detach and children-write are needed because setVisible detaches the root and
		// showGroundPlane and getGeometryRoot add or remove its children while it may be live.
		this.root.setCapability( BranchGroup.ALLOW_DETACH );
		this.root.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );
		this.root.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
		this.root.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
		this.root.setCapability( BranchGroup.ALLOW_BOUNDS_READ );
		this.root.setCapability( BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ );
		this.root.setBoundsAutoCompute( true );

		// scene graph shapes
		shapeGroup = new BranchGroup();
		shapeGroup.setCapability( BranchGroup.ALLOW_DETACH );
		shapeGroup.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );
		shapeGroup.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
		shapeGroup.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
		shapeGroup.setCapability( BranchGroup.ALLOW_BOUNDS_READ );
		shapeGroup.setCapability( BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ );
		// Parent read lets attachShape find where to reattach this group after detaching it.
		shapeGroup.setCapability( BranchGroup.ALLOW_PARENT_READ );
		shapeGroup.setBoundsAutoCompute( true );

		this.root.setUserData( this );
		this.root.addChild( this.shapeGroup );
		this.shapeGroup.setUserData( this );
		listener = new LinkedList<VisualSelectionListener>();
		appCatalogue = new AppearanceCatalogue( world.getOwner().parent.getTextureCatalogue() );
	}

	/**
	 * Showing reattaches the root through the world, and hiding detaches it. Either call does
	 * nothing when the root is already in the requested state.
	 */
	public void setVisible( boolean state ) {
		if ( state ) {
			if ( !this.root.isLive() ) {
				try {
					this.world.reattachScene( this );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		} else {
			if ( this.root.isLive() ) {
				this.root.detach();
			}
		}
	}

	/**
	 * Grows the stored extent to cover every direct child of the geometry group. A box child gives
	 * its own corners. A sphere child gives a cube of side 2r around its center; for example,
	 * center (5,0,0) with r=2 gives low (3,-2,-2) and up (7,2,2). The extent is only widened and
	 * never reset, so calling this again can only enlarge it.
	 */
	public void createBoundingBox() {
		Enumeration<?> walker = this.shapeGroup.getAllChildren();
		Point3d low = new Point3d();
		Point3d up = new Point3d();

		while ( walker.hasMoreElements() ) {
			Node child = (Node) walker.nextElement();

			if ( child.getBounds() instanceof BoundingBox ) {
				BoundingBox bb = (BoundingBox) child.getBounds();
				bb.getLower( low );
				bb.getUpper( up );
			}

			if ( child.getBounds() instanceof BoundingSphere ) {
				Point3d center = new Point3d();
				BoundingSphere bs = (BoundingSphere) child.getBounds();
				bs.getCenter( center );

				low.set( center.x - bs.getRadius(), center.y - bs.getRadius(),
						center.z - bs.getRadius() );

				up.set( center.x + bs.getRadius(), center.y + bs.getRadius(),
						center.z + bs.getRadius() );
			}

			// Each axis is compared on its own, so the result is the componentwise min of the
			// lower corners and the max of the upper corners.
			if ( low.x < this.lowerCorner.x ) {
				this.lowerCorner.x = low.x;
			}

			if ( low.y < this.lowerCorner.y ) {
				this.lowerCorner.y = low.y;
			}

			if ( low.z < this.lowerCorner.z ) {
				this.lowerCorner.z = low.z;
			}

			if ( up.x > this.upperCorner.x ) {
				this.upperCorner.x = up.x;
			}

			if ( up.y > this.upperCorner.y ) {
				this.upperCorner.y = up.y;
			}
			if ( up.z > this.upperCorner.z ) {
				this.upperCorner.z = up.z;
			}
		}

	}

	/**
	 * Builds a flat square at the lowest z of the extent, reaching 100 units past the extent on
	 * each side in x and y. The extent should already be set through createBoundingBox or
	 * setBoundingBox. The plane is stored but not attached.
	 */
	protected void createGround()
		throws IllegalAccessException {

		Point3d ltu = new Point3d( this.upperCorner.x + 100, this.lowerCorner.y - 100,
				this.lowerCorner.z );
		Point3d utl = new Point3d( this.lowerCorner.x - 100, this.upperCorner.y + 100,
				this.lowerCorner.z );
		Point3d uc = new Point3d( this.upperCorner.x + 100, this.upperCorner.y + 100,
				this.lowerCorner.z );
		Point3d lc = new Point3d( this.lowerCorner.x - 100, this.lowerCorner.y - 100,
				this.lowerCorner.z );
		// The corners run around the square and repeat the first point, so the polygon is closed.
		Point3d[] array =
			new Point3d[] { lc, ltu, uc, utl, lc };
		GmlShape3d shape;
		this.ground = new BranchGroup();
		this.ground.setCapability( BranchGroup.ALLOW_BOUNDS_READ );
		this.ground.setCapability( BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ );
		this.ground.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
		this.ground.setCapability( BranchGroup.ALLOW_DETACH );
		this.ground.setCapability( BranchGroup.ALLOW_PICKABLE_READ );
		this.ground.setBoundsAutoCompute( true );
		// The ground is not pickable, so picking only reaches feature geometry.
		this.ground.setPickable( false );
		this.ground.addChild( shape = new GmlShape3d( array, GmlShape3d.POLYGON, this, null ) );
		shape.setAppearance( this.world.getPortrayalCatalogue().getPortrayal( "GROUND_PLANE" ) );
	}

	/**
	 * cube must hold at least six values in the order minX, minY, minZ, maxX, maxY, maxZ. This
	 * replaces the extent instead of widening it.
	 */
	protected void setBoundingBox( double[] cube ) {
		this.lowerCorner.x = cube[0];
		this.lowerCorner.y = cube[1];
		this.lowerCorner.z = cube[2];
		this.upperCorner.x = cube[3];
		this.upperCorner.y = cube[4];
		this.upperCorner.z = cube[5];
	}

	/**
	 * @return a bounding sphere around the lower and upper corners of the scene, combined with the
	 *         bounds of the scene graph if those are valid
	 */
	public Bounds getBounds() {
		// The cast expects the root's auto-computed bounds to be a sphere. That sphere is returned
		// unchanged only when a corner is null.
		BoundingSphere sgb = (BoundingSphere) this.root.getBounds();

		if ( this.lowerCorner != null && this.upperCorner != null ) {

			// The sphere enclosing the extent uses the box center and half the diagonal. For
			// example, lower (0,0,0) and upper (10,20,20) give center (5,10,10) and radius 15.
			Point3d center = new Point3d();
			this.lowerCorner.get( center );
			center.add( this.upperCorner );
			center.scale( .5 ); // get the center point

			Vector3d rv = new Vector3d();
			this.upperCorner.get( rv );
			rv.sub( this.lowerCorner ); // get the min/max object diagonal

			BoundingSphere bs = new BoundingSphere( center, rv.length() / 2.0 );
			// The graph bounds are merged only when they are non-empty and have a positive radius;
			// otherwise the result is the extent sphere alone.
			if ( ( sgb != null ) && !( sgb.isEmpty() ) && ( sgb.getRadius() > 0.0 ) ) {
				bs.combine( sgb );

			}
			sgb = bs;
		}
		return sgb;
	}

	/**
	 * Does nothing until createGround has run.
	 */
	public void showGroundPlane( boolean visible ) {
		if ( this.ground == null ) {
			return;
		}
		if ( visible ) {
			// Removing before adding keeps the ground from being added to the root a second time
			// when it is already shown.
			this.root.removeChild( this.ground );
			this.root.addChild( this.ground );
		} else {
			this.root.removeChild( this.ground );
		}
	}

	public boolean hasGroundPlane() {
		if ( this.ground == null ) {
			return false;
		}
		return true;
	}

	public BranchGroup getRoot() {
		return this.root;
	}

	public abstract String getId();

	public VisualWorld getWorld() {
		return this.world;
	}

	public int countShapes() {
		return countGroupShapes( this.shapeGroup );
	}

	/**
	 * Counts Shape3D nodes at any depth below group. If reading the children fails, the count
	 * reached so far is returned.
	 */
	private int countGroupShapes( Group group ) {
		int count = 0;

		try {
			int children = group.numChildren();

			for ( int i = 0; i < children; i++ ) {
				Object child = group.getChild( i );

				if ( child instanceof Shape3D ) {
					count++;
				}
				if ( child instanceof Group ) {
					count += countGroupShapes( (Group) child );
				}
			}
		} catch ( Exception e ) {
		}
		return count;
	}

	public int countPoint3f() {
		return countGroupPoints3f( this.shapeGroup );
	}

	/**
	 * Sums the valid vertex counts of every GeometryArray in each Shape3D at any depth. A geometry
	 * of another type adds nothing and has its class name printed instead.
	 */
	private int countGroupPoints3f( Group group ) {
		int count = 0;

		try {
			int children = group.numChildren();

			for ( int i = 0; i < children; i++ ) {
				Object child = group.getChild( i );

				if ( child instanceof Shape3D ) {
					Shape3D s3d = (Shape3D) child;
					Enumeration<?> geometry = s3d.getAllGeometries();

					while ( geometry.hasMoreElements() ) {
						Object geometryInstance = geometry.nextElement();

						if ( geometryInstance instanceof GeometryArray ) {

							count += ( (GeometryArray) geometryInstance ).getValidVertexCount();
						} else if ( geometryInstance != null ) {
							System.out.println( geometryInstance.getClass().getSimpleName() );
						}
					}
				} else if ( child instanceof Group ) {
					count += countGroupPoints3f( (Group) child );
				}
			}
		} catch ( Exception e ) {
		}
		return count;
	}

	/**
	 * 
	 * @return Branch group to which the shape3D objects will be attached
	 */
	public BranchGroup getGeometryRoot() {
		if ( this.shapeGroup == null ) {
			this.shapeGroup = new BranchGroup();
			this.shapeGroup.setCapability( BranchGroup.ALLOW_DETACH );
			this.shapeGroup.setCapability( BranchGroup.ALLOW_CHILDREN_EXTEND );
			this.shapeGroup.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
			this.shapeGroup.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
			this.shapeGroup.setCapability( BranchGroup.ALLOW_BOUNDS_READ );
			this.shapeGroup.setCapability( BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ );
			this.shapeGroup.setCapability( BranchGroup.ALLOW_PARENT_READ );
			this.shapeGroup.setBoundsAutoCompute( true );
			this.root.addChild( this.shapeGroup );
		}
		return this.shapeGroup;
	}

	public void addSelectionListener( VisualSelectionListener vsl ) {
		if ( this.listener == null ) {
			this.listener = new LinkedList<VisualSelectionListener>();
		}
		this.listener.add( vsl );
	}

	public void removeSelectionListener( VisualSelectionListener vsl ) {
		if ( this.listener != null ) {
			this.listener.remove( vsl );
		}
	}

	public void removeAllSelectionListener() {
		if ( this.listener != null ) {
			this.listener = null;
		}
	}

	/**
	 * A non-BranchGroup node cannot be added to a live group, so the geometry group is detached
	 * first and afterwards put back under the parent it had.
	 */
	public void attachShape( Shape3D s3d ) {
		Node parent = null;

		if ( this.getGeometryRoot().isLive() ) {
			parent = this.getGeometryRoot().getParent();
			this.getGeometryRoot().detach();
		}
		this.getGeometryRoot().addChild( s3d );
		if ( parent != null ) {
			( (Group) parent ).addChild( this.getGeometryRoot() );
		}
	}

	/**
	 * Add a group to the scene which is the visualisation representation of the feature.
	 * 
	 * @param group
	 */
	public void attachGroup( Group group ) {
		// A null group is ignored.
		if ( group == null ) {
			return;
		}

		Node parent = null;

		// A BranchGroup can be added while the geometry group is live, because that group allows
		// children to extend, so no detach is needed.
		if ( group instanceof BranchGroup ) {
			this.getGeometryRoot().addChild( group );
			return;
		} else if ( this.getGeometryRoot().isLive() ) {
			parent = this.getGeometryRoot().getParent();
			this.getGeometryRoot().detach();
		}
		this.getGeometryRoot().addChild( group );
		if ( parent != null ) {
			( (Group) parent ).addChild( this.getGeometryRoot() );
		}
	}

	/**
	 * remooves one shape from the scene shape tree since the the shape tree is hierachial we have
	 * to search for the upper most parent wich has only one child
	 * 
	 * @param s3d
	 *            shape to remove
	 * @return true if successful removed, otherwise false
	 */
	public boolean removeShape( Shape3D s3d ) {
		Node parent = s3d.getParent();
		if ( parent instanceof Group ) {
			// When the parent has siblings of the shape, only the shape is removed. The edit
			// happens while the nearest enclosing BranchGroup is detached, and the group is then
			// put back under its former parent.
			if ( ( (Group) parent ).numChildren() > 1 ) {

				BranchGroup bg = getBranchGroup( (Group) parent );
				Node con = bg.getParent();
				bg.detach();
				( (Group) parent ).removeChild( s3d );
				( (Group) con ).addChild( bg );
				return true;
			}
			// remove real group
			Group removeable = getRealGroup( (Group) parent );

			// When the shape is an only child, the whole single-child chain found by getRealGroup
			// is cut from its parent. That parent's enclosing BranchGroup is detached during the
			// cut.
			BranchGroup bg = getBranchGroup( (Group) removeable.getParent() );
			Node con = bg.getParent();
			bg.detach();
			( (Group) removeable.getParent() ).removeChild( removeable );
			// attach branch group
			( (Group) con ).addChild( bg );
			return true;
		}
		return false;
	}

	/**
	 * Queues a node for the next processRemoveNodes or removeShapes call. Nothing is removed yet.
	 */
	public void addRemovableNode( Node toRemove ) {
		if ( this.waitingRemoveals == null ) {
			this.waitingRemoveals = new LinkedList<Node>();
		}
		this.waitingRemoveals.add( toRemove );
	}

	public void processRemoveNodes() {
		if ( waitingRemoveals != null && !waitingRemoveals.isEmpty() ) {
			// The empty list passed here is filled by removeShapes with the queued nodes.
			removeShapes( new LinkedList<Node>() );
		}
	}

	/**
	 * Removes every node in list along with any queued nodes, which are moved into list and
	 * cleared. Each enclosing BranchGroup is detached once, before its first edit. All of them are
	 * reattached at the end, so a batch of removals costs only one detach and reattach per branch.
	 * Nodes without a Group parent are skipped.
	 */
	public void removeShapes( LinkedList<Node> list ) {
		LinkedList<BranchGroup> detached = new LinkedList<BranchGroup>();
		LinkedList<Group> addTo = new LinkedList<Group>();
		// The queue is emptied before processing, so nodes queued during this call wait for the
		// next pass.
		if ( waitingRemoveals != null ) {
			list.addAll( waitingRemoveals );
			waitingRemoveals.clear();
			waitingRemoveals = null;
		}
		Iterator<Node> iter = list.iterator();
		while ( iter != null && iter.hasNext() ) {
			Node s3d = iter.next();
			Node parent = s3d.getParent();
			if ( parent instanceof Group ) {
				if ( ( (Group) parent ).numChildren() > 1 ) {

					BranchGroup bg = getBranchGroup( (Group) parent );
					// The detached group and its former parent are appended together, so the two
					// lists stay index-aligned for the reattach loop.
					if ( !detached.contains( bg ) ) {
						detached.add( bg );
						addTo.add( (Group) bg.getParent() );
						bg.detach();
					}
					( (Group) parent ).removeChild( s3d );
					continue;
				}
				// remove real group
				Group removeable = getRealGroup( (Group) parent );
				BranchGroup bg = getBranchGroup( (Group) removeable.getParent() );
				if ( !detached.contains( bg ) ) {
					detached.add( bg );
					addTo.add( (Group) bg.getParent() );
					bg.detach();
				}
				// Entries whose whole chain was cut are dropped from the caller's list. Entries
				// removed as one child among siblings stay in it.
				iter.remove();
				( (Group) removeable.getParent() ).removeChild( removeable );
			}
		}
		// The groups are reattached pairwise in the order they were detached.
		Iterator<Group> to = addTo.iterator();
		Iterator<BranchGroup> what = detached.iterator();
		while ( to.hasNext() && what.hasNext() ) {
			to.next().addChild( what.next() );
		}
	}

	/**
	 * remooves one group from the scene shape tree since the the shape tree is hierachial we have
	 * to search for the upper most parent wich has only one child
	 * 
	 * @param group
	 *            group to remove
	 * @return true if successful removed, otherwise false
	 */
	public boolean removeGroup( Group group ) {
		Node parent = group.getParent();
		if ( parent instanceof Group ) {
			if ( ( (Group) parent ).numChildren() > 1 ) {

				BranchGroup bg = getBranchGroup( (Group) parent );
				Node con = bg.getParent();
				bg.detach();
				( (Group) parent ).removeChild( group );
				( (Group) con ).addChild( bg );
				return true;
			}
			// remove real group
			Group removeable = getRealGroup( (Group) parent );

			BranchGroup bg = getBranchGroup( (Group) removeable.getParent() );
			Node con = bg.getParent();
			bg.detach();
			( (Group) removeable.getParent() ).removeChild( removeable );
			// attach branch group
			( (Group) con ).addChild( bg );
			return true;
		}
		return false;
	}

	/**
	 * Climbs while the parent has fewer than two children and is not a scene root. For example,
	 * with shape under G1 under G2, where G2 has three children, a call on G1 stops at once and
	 * returns G1 for removal from G2.
	 */
	private Group getRealGroup( Group group ) {
		// search for real parent of the removeable
		while ( group.getParent() != null
				&& ( (Group) group.getParent() ).numChildren() < 2 &&
				!isRoot( (Group) group.getParent() ) ) {

			group = (Group) group.getParent();
		}
		return group;
	}

	/**
	 * Returns the nearest BranchGroup at or above group, or null if there is none. The input
	 * itself counts when it is a BranchGroup.
	 */
	private BranchGroup getBranchGroup( Group group ) {
		// search for branch group
		if ( group == null ) {
			return null;
		}
		while ( !( group instanceof BranchGroup ) && group.getParent() != null ) {
			group = (Group) group.getParent();
		}
		if ( group instanceof BranchGroup ) {
			return (BranchGroup) group;
		}
		return null;
	}

	/**
	 * A group counts as a scene root when its user data is a VisualScene3d. The constructor sets
	 * this on both the root and the geometry group.
	 */
	private boolean isRoot( Group group ) {
		if ( group.getUserData() instanceof VisualScene3d ) {
			return true;
		}
		return false;
	}

	/**
	 * Listeners are called in the order they were added. Nothing is sent after
	 * removeAllSelectionListener until a listener is added again.
	 */
	public void fireSelectionEvent( Object source ) {
		if ( this.listener == null || this.listener.isEmpty() ) {
			return;
		}
		Iterator<VisualSelectionListener> iter = this.listener.iterator();
		while ( iter.hasNext() ) {
			iter.next().handleSelection( source );
		}
	}

	@Override
	public String toString() {
		return getId();
	}

	public AppearanceCatalogue getAppCatalogue() {
		return appCatalogue;
	}

	public void setAppCatalogue( AppearanceCatalogue appCatalogue ) {
		this.appCatalogue = appCatalogue;
	}
}
