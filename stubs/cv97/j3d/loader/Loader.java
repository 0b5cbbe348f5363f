/*
 * Stand-in for cv97.j3d.loader.Loader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: the common base of the format loaders, built on Java 3D's LoaderBase.
 */
package cv97.j3d.loader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.LoaderBase;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

/**
 * Base of the format loaders. A subclass reads its format in {@link #parse(InputStream)} or
 * {@link #parse(Reader)} into a new branch group that is neither live nor compiled; a file that
 * yields no geometry is refused with an IncorrectFormatException.
 */
public abstract class Loader extends LoaderBase {

	/** Colour of shapes whose file gives none (VRML's default diffuse colour). */
	protected static final Color3f GREY = new Color3f(0.8f, 0.8f, 0.8f);

	private Scene scene;

	/** Something that reads a file into a branch group. */
	protected interface Source {
		BranchGroup read() throws IOException;
	}

	public Scene load(String path) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		return scene(() -> read(new FileInputStream(path)));
	}

	public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		return scene(() -> read(url.openStream()));
	}

	public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		return scene(() -> parse(reader));
	}

	/** @return the scene group of the last load */
	public BranchGroup getBranchGroup() {
		return scene.getSceneGroup();
	}

	/**
	 * Reads a file; a failed read becomes a ParsingErrorException (a missing file stays a
	 * FileNotFoundException) and a file without geometry an IncorrectFormatException.
	 */
	protected Scene scene(Source source) throws FileNotFoundException {
		BranchGroup group;
		try {
			group = source.read();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException | NumberFormatException e) {
			throw new ParsingErrorException(e.toString());
		}
		if (group.numChildren() == 0) throw new IncorrectFormatException("no geometry found");
		SceneBase s = new SceneBase();
		s.setSceneGroup(group);
		scene = s;
		return s;
	}

	private BranchGroup read(InputStream in) throws IOException {
		try (in) {
			return parse(new BufferedInputStream(in));
		}
	}

	/** Reads a file given as bytes; by default as UTF-8 text through {@link #parse(Reader)}. */
	protected BranchGroup parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/** Reads a file given as text; formats that are binary only refuse it. */
	protected BranchGroup parse(Reader reader) throws IOException {
		throw new IncorrectFormatException(getClass().getSimpleName() + " reads no text streams");
	}

	/** Adds a node to a group unless it is null. */
	protected static void add(Group group, Node node) {
		if (node != null) group.addChild(node);
	}

	/** @return an appearance with the given diffuse colour; lines are drawn in it unlit */
	protected static Appearance appearance(Color3f diffuse, boolean lines) {
		Appearance a = new Appearance();
		Material m = new Material();
		m.setDiffuseColor(diffuse);
		if (lines) {
			m.setLightingEnable(false);
			a.setColoringAttributes(new ColoringAttributes(diffuse, ColoringAttributes.NICEST));
		}
		a.setMaterial(m);
		return a;
	}

	/** @return the numbers as an int array */
	protected static int[] ints(List<Integer> list) {
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Polygons, or polylines, over a list of points, made into one Shape3D. */
	protected static class Mesh {
		private final boolean lines;
		private final List<Float> coords = new ArrayList<>();
		private final List<Integer> index = new ArrayList<>();
		private final List<Integer> counts = new ArrayList<>();

		protected Mesh(boolean lines) {
			this.lines = lines;
		}

		/** Adds a point. @return its index */
		protected int point(float x, float y, float z) {
			coords.add(x);
			coords.add(y);
			coords.add(z);
			return coords.size() / 3 - 1;
		}

		/** Adds a polygon (a polyline for lines) over the points at these indices; shorter ones than a triangle (a segment) are dropped. */
		protected void face(int... points) {
			if (points.length < (lines ? 2 : 3)) return;
			for (int p : points) index.add(p);
			counts.add(points.length);
		}

		/** @return a shape of the polygons with generated normals, or of the polylines; null when there are none */
		protected Shape3D shape(Appearance appearance) {
			if (counts.isEmpty()) return null;
			float[] c = new float[coords.size()];
			for (int i = 0; i < c.length; i++) c[i] = coords.get(i);
			GeometryArray geometry;
			if (lines) {
				IndexedLineStripArray l = new IndexedLineStripArray(c.length / 3, GeometryArray.COORDINATES, index.size(), ints(counts));
				l.setCoordinates(0, c);
				l.setCoordinateIndices(0, ints(index));
				geometry = l;
			} else {
				GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
				gi.setCoordinates(c);
				gi.setCoordinateIndices(ints(index));
				gi.setStripCounts(ints(counts));
				new NormalGenerator().generateNormals(gi);
				geometry = gi.getGeometryArray();
			}
			return new Shape3D(geometry, appearance);
		}
	}

	/**
	 * Splits text into words: blanks and commas separate them, "#" starts a comment to the end of
	 * the line, braces and brackets are words of their own and a quoted string is one word (kept
	 * with its opening quote).
	 */
	protected static class Tokens {
		private final Reader in;
		private int c = ' ';
		private String peeked;

		protected Tokens(Reader in) {
			this.in = new BufferedReader(in);
		}

		/** @return the next word without taking it, null at the end */
		protected String peek() throws IOException {
			if (peeked == null) peeked = read();
			return peeked;
		}

		/** @return the next word, taken */
		protected String next() throws IOException {
			String s = peek();
			if (s == null) throw new ParsingErrorException("unexpected end of file");
			peeked = null;
			return s;
		}

		private String read() throws IOException {
			while (c == '#' || c == ',' || Character.isWhitespace(c)) {
				if (c == '#') {
					while (c != '\n' && c != -1) c = in.read();
				} else {
					c = in.read();
				}
			}
			if (c == -1) return null;
			StringBuilder s = new StringBuilder().append((char) c);
			if ("{}[]".indexOf(c) >= 0) {
				c = in.read();
			} else if (c == '"') {
				for (c = in.read(); c != '"' && c != -1; c = in.read()) {
					if (c == '\\') c = in.read();
					s.append((char) c);
				}
				c = in.read();
			} else {
				for (c = in.read(); c != -1 && ",#\"{}[]".indexOf(c) < 0 && !Character.isWhitespace(c); c = in.read()) s.append((char) c);
			}
			return s.toString();
		}
	}
}
