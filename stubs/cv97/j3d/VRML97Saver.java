/*
 * Stand-in for cv97.j3d.VRML97Saver of the CyberVRML97 Java 3D classes, which no package
 * registry serves: writes a Java 3D scene graph as a VRML97 file.
 */
package cv97.j3d;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.stream.IntStream;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Writes a branch group as VRML97: every group as a Transform (with a TransformGroup's
 * translation, rotation and scale), every Shape3D with triangle, quad or line geometry as a Shape
 * with its material's diffuse colour and an IndexedFaceSet or IndexedLineSet. A node of a live or
 * compiled graph that does not allow reading is left out.
 */
public class VRML97Saver {

	private static final int WHOLE_STRIP = -1, TRIANGLE_STRIP = -2, TRIANGLE_FAN = -3;

	private BranchGroup group;

	public void setBranchGroup(BranchGroup group) {
		this.group = group;
	}

	/** Writes the branch group to the file at path. */
	public void save(String path) throws IOException {
		StringBuilder out = new StringBuilder("#VRML V2.0 utf8\n");
		write(group, out, "");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			w.write(out.toString());
		}
	}

	/** Appends a node, or nothing if it cannot be read. */
	private static void write(Node node, StringBuilder out, String indent) {
		int mark = out.length();
		try {
			if (node instanceof Group) group((Group) node, out, indent);
			if (node instanceof Shape3D) shape((Shape3D) node, out, indent);
		} catch (CapabilityNotSetException e) {
			out.setLength(mark);
		}
	}

	private static void group(Group g, StringBuilder out, String indent) {
		out.append(indent).append("Transform {\n");
		if (g instanceof TransformGroup) {
			Transform3D t = new Transform3D();
			((TransformGroup) g).getTransform(t);
			Vector3d v = new Vector3d();
			Quat4d q = new Quat4d();
			AxisAngle4d r = new AxisAngle4d();
			t.get(v);
			t.get(q);
			r.set(q);
			field(out, indent, "translation", v.x, v.y, v.z);
			field(out, indent, "rotation", r.x, r.y, r.z, r.angle);
			t.getScale(v);
			field(out, indent, "scale", v.x, v.y, v.z);
		}
		out.append(indent).append(" children [\n");
		for (Enumeration<?> e = g.getAllChildren(); e.hasMoreElements();) write((Node) e.nextElement(), out, indent + "  ");
		out.append(indent).append(" ]\n").append(indent).append("}\n");
	}

	private static void field(StringBuilder out, String indent, String name, double... values) {
		out.append(indent).append(' ').append(name);
		for (double d : values) out.append(' ').append((float) d);
		out.append('\n');
	}

	private static void shape(Shape3D s, StringBuilder out, String indent) {
		StringBuilder points = new StringBuilder();
		StringBuilder index = new StringBuilder();
		boolean lines = false;
		int base = 0;
		for (int i = 0; i < s.numGeometries(); i++) {
			if (!(s.getGeometry(i) instanceof GeometryArray)) continue;
			GeometryArray ga = (GeometryArray) s.getGeometry(i);
			lines = ga instanceof LineArray || ga instanceof LineStripArray || ga instanceof IndexedLineArray || ga instanceof IndexedLineStripArray;
			float[] c = coordinates(ga);
			for (int j = 0; j < c.length; j++) points.append(c[j]).append(j % 3 == 2 ? ",\n" : " ");
			polygons(ga, base, index);
			base += c.length / 3;
		}
		if (index.length() == 0) return;
		out.append(indent).append("Shape {\n");
		try {
			Appearance a = s.getAppearance();
			Material m = a == null ? null : a.getMaterial();
			if (m != null) {
				Color3f d = new Color3f();
				m.getDiffuseColor(d);
				out.append(indent).append(" appearance Appearance { material Material { diffuseColor ").append(d.x).append(' ').append(d.y).append(' ').append(d.z)
						.append(" } }\n");
			}
		} catch (CapabilityNotSetException e) {
			// written without its material
		}
		out.append(indent).append(" geometry ").append(lines ? "IndexedLineSet" : "IndexedFaceSet").append(" {\n");
		out.append(indent).append("  coord Coordinate { point [\n").append(points).append(indent).append("  ] }\n");
		out.append(indent).append("  coordIndex [\n").append(index).append(indent).append("  ]\n");
		out.append(indent).append(" }\n").append(indent).append("}\n");
	}

	/** @return the coordinates of all vertices, x, y and z one after another */
	private static float[] coordinates(GeometryArray ga) {
		int n = ga.getVertexCount();
		int f = ga.getVertexFormat();
		float[] c = new float[3 * n];
		if ((f & GeometryArray.INTERLEAVED) == 0) {
			ga.getCoordinates(0, c);
			return c;
		}
		// interleaved (as Java 3D's OBJ loader makes): texture coordinates, colour, normal, then the coordinates
		int tex = (f & GeometryArray.TEXTURE_COORDINATE_4) != 0 ? 4 : (f & GeometryArray.TEXTURE_COORDINATE_3) != 0 ? 3 : (f & GeometryArray.TEXTURE_COORDINATE_2) != 0 ? 2 : 0;
		int color = (f & GeometryArray.COLOR_4) == GeometryArray.COLOR_4 ? 4 : (f & GeometryArray.COLOR_3) != 0 ? 3 : 0;
		int stride = ga.getTexCoordSetCount() * tex + color + ((f & GeometryArray.NORMALS) != 0 ? 3 : 0) + 3;
		float[] all = ga.getInterleavedVertices();
		for (int i = 0; i < n; i++) System.arraycopy(all, i * stride + stride - 3, c, 3 * i, 3);
		return c;
	}

	/** Appends the polygons or polylines of a geometry, each closed by -1, with vertex indices raised by base. */
	private static void polygons(GeometryArray ga, int base, StringBuilder out) {
		int[] index;
		int[] strips;
		if (ga instanceof IndexedGeometryArray) {
			IndexedGeometryArray ia = (IndexedGeometryArray) ga;
			index = new int[ia.getValidIndexCount()];
			ia.getCoordinateIndices(ia.getInitialIndexIndex(), index);
			strips = new int[] { index.length };
			if (ia instanceof IndexedGeometryStripArray) {
				strips = new int[((IndexedGeometryStripArray) ia).getNumStrips()];
				((IndexedGeometryStripArray) ia).getStripIndexCounts(strips);
			}
		} else {
			index = IntStream.range(ga.getInitialVertexIndex(), ga.getInitialVertexIndex() + ga.getValidVertexCount()).toArray();
			strips = new int[] { index.length };
			if (ga instanceof GeometryStripArray) {
				strips = new int[((GeometryStripArray) ga).getNumStrips()];
				((GeometryStripArray) ga).getStripVertexCounts(strips);
			}
		}
		int size = ga instanceof TriangleArray || ga instanceof IndexedTriangleArray ? 3
				: ga instanceof QuadArray || ga instanceof IndexedQuadArray ? 4
				: ga instanceof LineArray || ga instanceof IndexedLineArray ? 2
				: ga instanceof LineStripArray || ga instanceof IndexedLineStripArray ? WHOLE_STRIP
				: ga instanceof TriangleStripArray || ga instanceof IndexedTriangleStripArray ? TRIANGLE_STRIP
				: ga instanceof TriangleFanArray || ga instanceof IndexedTriangleFanArray ? TRIANGLE_FAN : 0;
		for (int s = 0, start = 0; s < strips.length; start += strips[s++]) {
			int n = strips[s];
			if (size == WHOLE_STRIP && n >= 2) face(out, base, index, IntStream.range(start, start + n).toArray());
			for (int i = 0; size > 0 && i + size <= n; i += size) face(out, base, index, IntStream.range(start + i, start + i + size).toArray());
			for (int i = start + 2; size < WHOLE_STRIP && i < start + n; i++) {
				if (size == TRIANGLE_FAN) face(out, base, index, start, i - 1, i);
				else if ((i - start) % 2 == 0) face(out, base, index, i - 2, i - 1, i);
				else face(out, base, index, i - 1, i - 2, i);
			}
		}
	}

	/** Appends one polygon of the vertices index[at[0]], index[at[1]] ... */
	private static void face(StringBuilder out, int base, int[] index, int... at) {
		for (int a : at) out.append(base + index[a]).append(' ');
		out.append("-1\n");
	}
}
