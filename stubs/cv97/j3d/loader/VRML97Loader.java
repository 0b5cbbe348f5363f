/*
 * Stand-in for cv97.j3d.loader.VRML97Loader of the CyberVRML97 Java 3D loaders, which no
 * package registry serves: reads the plain geometry of a VRML97 file.
 */
package cv97.j3d.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;

/**
 * Reads a VRML97 file. Of its nodes, Transform (translation, rotation, scale), Group, Shape,
 * Appearance, Material (diffuseColor), IndexedFaceSet, IndexedLineSet and Coordinate are turned
 * into Java 3D nodes, following DEF and USE; other nodes, ROUTEs and prototypes are skipped.
 */
public class VRML97Loader extends Loader {

	/** A node as read: its type and its fields, each a list of words (String) and nodes (VrmlNode, null for NULL). */
	protected static class VrmlNode {
		protected final String type;
		protected final Map<String, List<Object>> fields = new HashMap<>();

		protected VrmlNode(String type) {
			this.type = type;
		}

		/** @return the first node of a field, null if it has none */
		protected VrmlNode node(String field) {
			List<Object> v = fields.get(field);
			return v != null && !v.isEmpty() && v.get(0) instanceof VrmlNode ? (VrmlNode) v.get(0) : null;
		}
	}

	@Override
	protected BranchGroup parse(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		String header = in.readLine();
		if (header == null || !header.startsWith("#VRML V2.0")) throw new IncorrectFormatException("not a VRML97 file");
		Tokens t = new Tokens(in);
		Map<String, VrmlNode> defs = new HashMap<>();
		List<Object> nodes = new ArrayList<>();
		while (t.peek() != null) {
			if (!skipped(t.peek(), t)) nodes.add(node(t, defs));
		}
		return build(nodes);
	}

	/** Reads a node, a DEF'd node or a USE; an unknown name used or NULL gives null. */
	private VrmlNode node(Tokens t, Map<String, VrmlNode> defs) throws IOException {
		String word = t.next();
		if (word.equals("USE")) return defs.get(t.next());
		if (word.equals("NULL")) return null;
		String name = null;
		if (word.equals("DEF")) {
			name = t.next();
			word = t.next();
		}
		VrmlNode n = new VrmlNode(word);
		if (name != null) defs.put(name, n);
		if (!t.next().equals("{")) throw new ParsingErrorException("'{' expected after " + word);
		for (String f; !(f = t.peek()).equals("}");) {
			if (skipped(f, t)) continue;
			t.next();
			// interface declarations of Script nodes: "eventIn type name", "field type name value"
			if (f.equals("eventIn") || f.equals("eventOut")) {
				t.next();
				t.next();
				continue;
			}
			if (f.equals("field") || f.equals("exposedField")) {
				t.next();
				f = t.next();
			}
			n.fields.put(f, value(t, defs));
		}
		t.next();
		return n;
	}

	/** Reads a field value: a node, a list in brackets, or the words up to the next field name. */
	private List<Object> value(Tokens t, Map<String, VrmlNode> defs) throws IOException {
		List<Object> v = new ArrayList<>();
		if (t.peek().equals("[")) {
			t.next();
			while (!t.peek().equals("]")) v.add(scalar(t.peek()) ? t.next() : node(t, defs));
			t.next();
		} else if (scalar(t.peek())) {
			while (t.peek() != null && scalar(t.peek())) v.add(t.next());
		} else {
			v.add(node(t, defs));
		}
		return v;
	}

	/** @return whether a word is a number, a string or a boolean rather than a name */
	private static boolean scalar(String word) {
		return "+-.0123456789\"".indexOf(word.charAt(0)) >= 0 || word.equals("TRUE") || word.equals("FALSE");
	}

	/** Skips a ROUTE, PROTO or EXTERNPROTO statement if one comes next. @return whether it did */
	private static boolean skipped(String word, Tokens t) throws IOException {
		int words = word.equals("ROUTE") ? 4 : word.equals("PROTO") || word.equals("EXTERNPROTO") ? 2 : 0;
		if (words == 0) return false;
		for (int i = 0; i < words; i++) t.next();
		if (words == 2) {
			skipBlock(t);
			skipBlock(t);
		}
		return true;
	}

	/** Skips a bracketed or braced block, or a single word. */
	private static void skipBlock(Tokens t) throws IOException {
		int depth = 0;
		do {
			String s = t.next();
			if (s.equals("[") || s.equals("{")) depth++;
			if (s.equals("]") || s.equals("}")) depth--;
		} while (depth > 0);
	}

	/** @return a new branch group holding the Java 3D nodes made of these nodes */
	protected BranchGroup build(List<Object> nodes) {
		BranchGroup root = new BranchGroup();
		addChildren(root, nodes);
		return root;
	}

	private void addChildren(Group group, List<Object> nodes) {
		if (nodes == null) return;
		for (Object o : nodes) {
			if (o instanceof VrmlNode) add(group, toJava3D((VrmlNode) o));
		}
	}

	/** @return the Java 3D node made of a node, null for nodes that are not read */
	private Node toJava3D(VrmlNode n) {
		switch (n.type) {
		case "Group":
			Group group = new Group();
			addChildren(group, n.fields.get("children"));
			return group;
		case "Transform":
			Transform3D t = new Transform3D();
			Transform3D r = new Transform3D();
			Transform3D s = new Transform3D();
			float[] v = floats(n, "translation");
			if (v.length == 3) t.setTranslation(new Vector3f(v));
			v = floats(n, "rotation");
			if (v.length == 4) r.set(new AxisAngle4f(v));
			v = floats(n, "scale");
			if (v.length == 3) s.setScale(new Vector3d(v[0], v[1], v[2]));
			t.mul(r);
			t.mul(s);
			TransformGroup tg = new TransformGroup(t);
			addChildren(tg, n.fields.get("children"));
			return tg;
		case "Shape":
			VrmlNode geometry = n.node("geometry");
			if (geometry == null || !geometry.type.equals("IndexedFaceSet") && !geometry.type.equals("IndexedLineSet")) return null;
			boolean lines = geometry.type.equals("IndexedLineSet");
			Mesh mesh = new Mesh(lines);
			float[] p = floats(geometry.node("coord"), "point");
			for (int i = 0; i + 2 < p.length; i += 3) mesh.point(p[i], p[i + 1], p[i + 2]);
			List<Integer> face = new ArrayList<>();
			for (float i : floats(geometry, "coordIndex")) {
				if (i < 0) {
					mesh.face(ints(face));
					face.clear();
				} else {
					face.add((int) i);
				}
			}
			mesh.face(ints(face));
			VrmlNode appearance = n.node("appearance");
			VrmlNode material = appearance == null ? null : appearance.node("material");
			float[] d = floats(material, "diffuseColor");
			Appearance a = appearance == null ? null : material == null ? new Appearance() : appearance(d.length == 3 ? new Color3f(d) : GREY, lines);
			return mesh.shape(a);
		default:
			return null;
		}
	}

	/** @return the numbers of a node's field, none if the node or the field is missing */
	private static float[] floats(VrmlNode n, String field) {
		List<Object> v = n == null ? null : n.fields.get(field);
		if (v == null) return new float[0];
		float[] f = new float[v.size()];
		for (int i = 0; i < f.length; i++) f[i] = Float.parseFloat((String) v.get(i));
		return f;
	}
}
