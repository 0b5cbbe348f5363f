package solbelor.plugin.picking.info.wms;

import solbelor.portrayal.j3d.GmlShape3d;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import ogc.gml.GmlGrid;

/**
 * <code>WMSClient</code> drapes a map of a Web Map Service on a grid: it asks for the service,
 * lets the user choose layers, SRS and format in a {@link WMSClientDialog}, requests the map for
 * the grid's bounding box and applies it to the grid's shapes as a texture.
 */
public class WMSClient {

	/**
	 * Width and height in pixels of the requested map; a power of two, which every texture unit
	 * takes. The map is stretched over the grid whatever its shape.
	 */
	private static final int IMAGE_SIZE = 1024;

	private Frame owner;

	/**
	 * Created at the first use, so building a client for every popup costs nothing.
	 */
	private WMSClientDialog dialog;

	public WMSClient(Frame owner) {
		this.owner = owner;
	}

	/**
	 * @return a menu item that drapes a WMS map on grid
	 */
	public JMenuItem getJMenuItem(final GmlGrid grid) {
		// One item per popup; the listener keeps the grid it was made for.
		JMenuItem item = new JMenuItem("drape WMS map");
		item.setToolTipText("load a map from a Web Map Service as texture of this grid");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				drapeMap(grid);
			}
		});
		return item;
	}

	/**
	 * Asks for the service's base URL, shows the dialog and applies the map. Cancel at either
	 * step leaves the grid as it is; every failure is reported in a message dialog.
	 */
	private void drapeMap(GmlGrid grid) {
		String address = JOptionPane.showInputDialog(owner,
				"Base URL of the Web Map Service (without '?'):", "http://");
		// null means the user cancelled.
		if (address == null) {
			return;
		}
		URL service;
		try {
			service = new URL(address.trim());
		} catch (MalformedURLException e) {
			showError("Not a valid URL:\n" + address);
			return;
		}

		double[] bbox = getBoundingBox(grid);
		// WMS scale: ground units per pixel diagonal, e.g. 1000 m x 1000 m on 1024 x 1024 pixels
		// gives about 0.98
		double scale = Math.hypot(bbox[2] - bbox[0], bbox[3] - bbox[1]) / Math.hypot(IMAGE_SIZE, IMAGE_SIZE);

		// Reused for later grids of this client.
		if (dialog == null) {
			dialog = new WMSClientDialog();
		}
		if (!dialog.setWebMapService(service, scale)) {
			showError("No Web Map Service with layers for this grid answered at:\n" + service);
			return;
		}
		// The dialog panel is the message of a confirm dialog; only OK goes on.
		int choice = JOptionPane.showConfirmDialog(owner, dialog, "Web Map Service: " + service,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return;
		}

		URL query = null;
		try {
			query = dialog.createGetMapQuery(bbox, IMAGE_SIZE, IMAGE_SIZE);
			if (query == null) {
				showError("No layer was selected.");
				return;
			}
			BufferedImage image = ImageIO.read(query);
			// ImageIO gives null for an answer that is no image, e.g. a service exception
			if (image == null) {
				showError("The service answered with no image:\n" + query);
				return;
			}
			applyTexture(grid, image);
		} catch (Exception e) {
			e.printStackTrace();
			// query is still null when the failure comes before the query is built, so the message
			// names the service instead.
			showError("The map could not be loaded:\n" + (query != null ? query : service) + "\n" + e);
		}
	}

	/**
	 * The bounding box in world coordinates, ordered as
	 * {@link WMSClientDialog#createGetMapQuery(double[], int, int)} reads it: minx, miny, maxx,
	 * maxy, followed by minz, maxz. x and y come from the four corner points of the grid.
	 */
	private double[] getBoundingBox(GmlGrid grid) {
		Point3d origin = grid.getOrigin();
		Vector3f offset1 = grid.getOffsetVector1();
		Vector3f offset2 = grid.getOffsetVector2();
		int[] index1 = { grid.getLowEnvelope1(), grid.getHighEnvelope1() };
		int[] index2 = { grid.getLowEnvelope2(), grid.getHighEnvelope2() };
		// The infinities let the first corner set all four values. minz and maxz are filled in
		// below.
		double[] bbox = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
				Double.NEGATIVE_INFINITY, 0, 0 };
		// An affine map of a rectangle of indices has its extremes at the corners. E.g. origin
		// (0,0), offsets (10,0) and (0,-10), indices 0 to 100: x runs 0 to 1000, y runs -1000 to
		// 0.
		for (int i : index1) {
			for (int j : index2) {
				double x = origin.x + i * offset1.x + j * offset2.x;
				double y = origin.y + i * offset1.y + j * offset2.y;
				bbox[0] = Math.min(bbox[0], x);
				bbox[1] = Math.min(bbox[1], y);
				bbox[2] = Math.max(bbox[2], x);
				bbox[3] = Math.max(bbox[3], y);
			}
		}
		float[] cube = grid.getBoundingCube();
		// Indices 2 and 5 of the cube are taken as minz and maxz.
		bbox[4] = cube[2];
		bbox[5] = cube[5];
		return bbox;
	}

	/**
	 * Puts the image as texture, with the grid's texture coordinate generation, on every shape
	 * of the grid. As in CitygmlGeoreferencedTexture, a shape's appearance is cloned and only its
	 * texture parts are replaced. An image with alpha is drawn as decal, so the grid's own colour
	 * shows where the map is transparent.
	 */
	private void applyTexture(GmlGrid grid, BufferedImage image) throws Exception {
		boolean alpha = image.getColorModel().hasAlpha();
		// The grid's generation runs t from 0 at the low y index to -1 at the high one, which
		// wraps to 1 down to 0; the image's top row (the map's north) must lie at the northern index: at t = 1 (yUp
		// false) when the y index grows southwards, as in GeoTIFF files, else at t = 0.
		boolean yUp = grid.getOffsetVector2().y > 0;
		ImageComponent2D component = new ImageComponent2D(
				alpha ? ImageComponent2D.FORMAT_RGBA : ImageComponent2D.FORMAT_RGB,
				image.getWidth(), image.getHeight(), true, yUp);
		component.set(image);
		// BASE_LEVEL means one level and no mipmaps, so only level 0 is set.
		Texture2D texture = new Texture2D(Texture.BASE_LEVEL, alpha ? Texture.RGBA : Texture.RGB,
				image.getWidth(), image.getHeight());
		texture.setImage(0, component);

		// Opaque maps keep null, which also drops any texture attributes the cloned appearance
		// had.
		TextureAttributes attributes = null;
		if (alpha) {
			attributes = new TextureAttributes();
			attributes.setTextureMode(TextureAttributes.DECAL);
		}

		TexCoordGeneration generation = grid.getTexCoordGeneration();
		List<GmlShape3d> shapes = new LinkedList<GmlShape3d>();
		// Shapes are collected first and changed afterwards, not while the scene graph is being
		// walked.
		collectShapes(grid.getJ3DNode(), shapes);
		for (GmlShape3d shape : shapes) {
			Appearance appearance;
			if (shape.getAppearance() != null) {
				// A deep clone, so an appearance shared with other shapes is not changed. Material
				// and colours carry over.
				appearance = (Appearance) shape.getAppearance().cloneNodeComponent(true);
			} else {
				appearance = new Appearance();
			}
			// All shapes share one texture and one generation object.
			appearance.setTexture(texture);
			appearance.setTexCoordGeneration(generation);
			appearance.setTextureAttributes(attributes);
			shape.setAppearance(appearance);
		}
	}

	/**
	 * Collects the grid's section shapes below node; other shapes, such as the lines of the
	 * terrain mapping tool, are left out.
	 */
	private void collectShapes(Node node, List<GmlShape3d> shapes) {
		if (node instanceof GmlShape3d) {
			shapes.add((GmlShape3d) node);
		} else if (node instanceof Group) {
			// Only Group subclasses are descended into; links to shared groups are not followed.
			for (Enumeration<?> children = ((Group) node).getAllChildren(); children.hasMoreElements();) {
				collectShapes((Node) children.nextElement(), shapes);
			}
		}
	}

	private void showError(String message) {
		JOptionPane.showMessageDialog(owner, message, "Web Map Service", JOptionPane.ERROR_MESSAGE);
	}
}
