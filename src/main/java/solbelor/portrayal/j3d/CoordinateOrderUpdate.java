/*
 * Provides a GeometryUpdater that reverses the vertex order of the GeometryArray it receives, in
 * place, by swapping coordinates from both ends inward. It takes snapshots of the coordinates
 * before and after the swap and shows them side by side in a dialog.
 */
package solbelor.portrayal.j3d;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.Serializable;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Point3f;

/**
 * Reverses the coordinate order of a {@link GeometryArray} and shows the
 * coordinates before and after the update in a dialog.
 */
public class CoordinateOrderUpdate implements GeometryUpdater, Serializable {

	private static final long serialVersionUID = 3743220597762950004L;

	private Point3f store_primary;

	private Point3f store_secondary;

	public CoordinateOrderUpdate() {
	}

	@Override
	public void updateData(Geometry geom) {
		// Any geometry that is not a GeometryArray fails here with a ClassCastException.
		GeometryArray ga = (GeometryArray) geom;
		int vertexCount = ga.getVertexCount();

		System.out.println(geom.getClass().getCanonicalName() + "->"
				+ ga.getVertexCount());

		this.store_primary = new Point3f();
		this.store_secondary = new Point3f();

		Point3f[] in = new Point3f[vertexCount];
		Point3f[] out = new Point3f[vertexCount];

		// getCoordinates fills Point3f objects that already exist, so every slot needs an instance
		// first.
		for (int i = 0; i < vertexCount; i++) {
			in[i] = new Point3f();
			out[i] = new Point3f();
		}

		ga.getCoordinates(0, in);

		// reverse the vertex order
		for (int index = 0; index < vertexCount / 2; index++) {
			// The loop stops at half the count; for 5 vertices it swaps (0,4) and (1,3) and leaves
			// vertex 2 in place.
			ga.getCoordinate(index, this.store_primary);
			ga.getCoordinate(ga.getVertexCount() - index - 1,
					this.store_secondary);

			ga.setCoordinate(ga.getVertexCount() - index - 1,
					this.store_primary);
			ga.setCoordinate(index, this.store_secondary);
		}

		ga.getCoordinates(0, out);

		JPanel panel = new JPanel(new GridLayout(1, 2));
		JList inList = new JList();
		JList outList = new JList();

		panel.add(inList);
		inList.setListData(in);

		panel.add(outList);
		outList.setListData(out);

		// The dialog is modal, so updateData does not return until the user closes it.
		JOptionPane.showMessageDialog(new Frame(), panel);

	}
}
