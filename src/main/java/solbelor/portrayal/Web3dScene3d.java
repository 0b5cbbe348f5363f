/*
 * Wraps a loaded 3D scene, given either as a loader Scene or as a BranchGroup, so it can be shown
 * and placed in a VisualWorld. Each constructor sets the shared TransformGroup tg before calling
 * setScene, which hangs the scene under tg and then under the geometry root. While doing so it
 * swaps each shape's appearance for one from the world's portrayal catalogue. After the scene is
 * live, fit replaces tg's transform so the bounding center is matched to the viewer's origin, then
 * composes a rotation about that center.
 */
package solbelor.portrayal;

import solbelor.SolbelorViewer;

import com.sun.j3d.loaders.Scene;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.UUID;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Web3dScene3d extends VisualScene3d {

	private static final long serialVersionUID = -361131602487015757L;

	private String id;
	
	private TransformGroup tg;

	public Web3dScene3d(VisualWorld world, Scene scene, String url,
			Transform3D originTranslation) throws Exception {
		super(world);
		// The URL doubles as the scene id returned by getId.
		this.id = url;
		// tg has to exist before setScene runs, or setScene adds the scene straight under the
		// geometry root with no transform.
		this.tg = new TransformGroup(originTranslation);
		setScene(scene);

		world.addScene(this);
		createBoundingBox();
	}

	public Web3dScene3d(VisualWorld world, BranchGroup scene, String url,
			Transform3D originTranslation) throws Exception {
		super(world);
		this.id = url;
		// The 90° rotation about X comes first, then the caller's translation (the caller's
		// object is modified).
		Transform3D rotation = new Transform3D();
		rotation.rotX(Math.PI / 2.0d);
		originTranslation.mul(rotation);
		this.tg = new TransformGroup(originTranslation);
		setScene(scene);

		world.addScene(this);
		createBoundingBox();
	}

	public Web3dScene3d(VisualWorld world, Scene scene, String url)
			throws Exception {
		super(world);
		this.id = url;
		// Identity transform: the scene keeps its own coordinates until fit is called.
		this.tg = new TransformGroup();
		setScene(scene);
		world.addScene(this);
	}

	public Web3dScene3d(VisualWorld world, BranchGroup scene, String url)
			throws Exception {
		super(world);
		this.id = url;
		Transform3D originTranslation = new Transform3D();
		// rotX overwrites the whole matrix, so this transform is a pure 90° rotation about X with
		// no translation.
		originTranslation.rotX(Math.PI / 2.0d);
		this.tg = new TransformGroup(originTranslation);
		setScene(scene);
		world.addScene(this);
	}

	public void fit(SolbelorViewer viewer, Transform3D rotation) {
		Transform3D t3d = new Transform3D();
		// A BoundingSphere with a negative radius is empty, meaning the bounds have not been
		// computed yet, so no center can be taken.
		if (((BoundingSphere) this.getGeometryRoot().getBounds()).getRadius() < 0.0d) {
			String title = "java3d - scenegraph problems";
			String[] msg = new String[] { "due to a java3d bug", "the scenegraphs bounds are not ready", "this causes this empty screen", "", "please invoke a new bound request" };
			int choise = JOptionPane.showConfirmDialog(viewer.parent, msg, title, JOptionPane.YES_NO_OPTION);
			switch (choise) {
			case JOptionPane.YES_OPTION:
				System.out.println("YES");
				// Each YES re-runs the whole check, so the dialog returns until the bounds are
				// ready or the user picks NO, which does nothing.
				fit(viewer, rotation);
				break;
			case JOptionPane.NO_OPTION:
			}
		} else {
			Point3d center = new Point3d();
			if (!(((BoundingSphere) this.getGeometryRoot().getBounds())
					.getRadius() < 0.0d)) {
				((BoundingSphere) this.getGeometryRoot().getBounds())
						.getCenter(center);
				// The center is negated to build a translation that moves it to (0,0,0), then
				// restored for later use; for example, center (2,0,-4) gives translation (-2,0,4).
				center.scale(-1.0d);
				t3d.setTranslation(new Vector3d(center));
				center.scale(-1.0d);
			}
			Point3d origin = viewer.getOrigin();
			// The first scene fitted with no viewer origin makes its own center the origin and
			// keeps the translation to (0,0,0).
			if (origin == null)
				viewer.setOrigin(center);
			else {
				// Otherwise the translation is origin minus center; for example, origin (1,1,1)
				// and center (3,1,0) give offset (-2,0,1).
				Vector3d offset = new Vector3d(origin);
				offset.sub(center);
				t3d.setTranslation(offset);
			}
			// setTransform replaces whatever tg held before, including a rotation or translation
			// set by the constructor.
			this.tg.setTransform(t3d);

			rotateCentered(rotation, center);
			createBoundingBox();
		}
	}

	/**
	 * Applies the rotation around the given center on top of the current
	 * transform.
	 */
	private void rotateCentered(Transform3D rotation, Point3d center) {
		// The translation just set by fit is read back so the rotation is composed on top of it.
		Transform3D originTranslation = new Transform3D();
		this.tg.getTransform(originTranslation);

		Transform3D translate = new Transform3D();
		// Builds T(center)·R·T(-center), which turns points about the center instead of about
		// (0,0,0); mul changes the caller's rotation object in place.
		translate.setTranslation(new Vector3d(-center.x, -center.y, -center.z));
		rotation.mul(translate);
		translate.setTranslation(new Vector3d(center.x, center.y, center.z));
		translate.mul(rotation);

		// Multiplying on the right applies the centered rotation in the scene's own coordinates
		// before the existing translation.
		originTranslation.mul(translate);

		this.tg.setTransform(originTranslation);
		createBoundingBox();
	}

	public void setScene(Scene scene) {
		PortrayalCatalogue pc = getWorld().getPortrayalCatalogue();
		// The fallback "VRML" portrayal is generated once and written to
		// config/PortrayalCatalogue.xml; save errors are only printed, so the scene still loads.
		if (!pc.existsPortrayal("VRML")) {
			pc.generatePortrayal("VRML");
			try {
				pc.save(new File("config/PortrayalCatalogue.xml"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Appearance portrayal = pc.getPortrayal("VRML");

		BranchGroup group = scene.getSceneGroup();
		// Capabilities can only be set on a group that is neither live nor compiled; otherwise
		// Java3D rejects the call.
		if ((!group.isLive()) && (!group.isCompiled())) {
			group.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			group.setCapability(BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			group.setCapability(BranchGroup.ALLOW_DETACH);
			group.setBoundsAutoCompute(true);
		}
		// A node may have only one parent, so the group is taken off the loader's tree before it
		// is added under tg.
		group.detach();
		setAppearance(portrayal, group);

		if (this.tg != null) {
			this.tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
			this.tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
			this.tg.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			this.tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			this.tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			this.tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			this.tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			this.tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			// These capabilities let fit and rotateCentered read bounds and replace the transform
			// after the node is live.
			this.tg.setBoundsAutoCompute(true);
			this.tg.addChild(group);
			this.getGeometryRoot().addChild(this.tg);
		} else {
			this.getGeometryRoot().addChild(group);
		}
		createBoundingBox();
	}

	/**
	 * Same as the Scene overload, but the group is added as given, without a detach.
	 */
	public void setScene(BranchGroup group) {
		PortrayalCatalogue pc = getWorld().getPortrayalCatalogue();
		if (!pc.existsPortrayal("VRML")) {
			pc.generatePortrayal("VRML");
			try {
				pc.save(new File("config/PortrayalCatalogue.xml"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Appearance portrayal = pc.getPortrayal("VRML");

		if ((!group.isLive()) && (!group.isCompiled())) {
			group.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			group.setCapability(BranchGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			group.setCapability(BranchGroup.ALLOW_DETACH);
			group.setBoundsAutoCompute(true);
		}
		setAppearance(portrayal, group);

		if (this.tg != null) {
			this.tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
			this.tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
			this.tg.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			this.tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			this.tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			this.tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			this.tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			this.tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			this.tg.setBoundsAutoCompute(true);
			this.tg.addChild(group);
			this.getGeometryRoot().addChild(this.tg);
		} else {
			this.getGeometryRoot().addChild(group);
		}
		createBoundingBox();
	}

	/**
	 * Walks the tree depth-first; only Shape3D leaves are changed, and any other leaf is left as
	 * is.
	 */
	private void setAppearance(Appearance appearance, Node node) {
		if ((node instanceof Group)) {
			for (Enumeration<?> walker = ((Group) node).getAllChildren(); walker
					.hasMoreElements();)
				setAppearance(appearance, (Node) walker.nextElement());
		} else if ((node instanceof Shape3D)) {
			Appearance app = ((Shape3D) node).getAppearance();
			if (app != null) {
				// An unnamed appearance gets a random UUID name so it can serve as its catalogue
				// key.
				if (app.getName() == null) {
					UUID uuid = UUID.randomUUID();
					app.setName(uuid.toString());
				}
				PortrayalCatalogue pc = getWorld().getPortrayalCatalogue();
				if (!pc.existsPortrayal(app.getName())) {
					pc.generatePortrayal(app);
				}
				// The catalogue is saved once for every shape that has an appearance, including
				// when nothing new was added.
				try {
					pc.save(new File("config/PortrayalCatalogue.xml"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				((Shape3D) node).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
				((Shape3D) node).setAppearance(pc.getPortrayal(app.getName()));
			} else {
				((Shape3D) node).setAppearance(appearance);
			}
		}
	}

	@Override
	public String getId() {
		return id;
	}
}
