/*
 * Stand-in for cv97.j3d.loader.DXFLoader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: reads the 3DFACE entities of an ascii DXF file.
 */
package cv97.j3d.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.media.j3d.BranchGroup;

/**
 * Reads an ascii DXF file as pairs of lines (group code, value): each 3DFACE entity, with its
 * corners in group codes 10/20/30 to 13/23/33, becomes a triangle (when the fourth corner repeats
 * the third) or a quad of one grey shape. Other entities are skipped.
 */
public class DXFLoader extends Loader {

	@Override
	protected BranchGroup parse(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		Mesh mesh = new Mesh(false);
		float[] v = null;
		for (String line; (line = in.readLine()) != null;) {
			int code = Integer.parseInt(line.trim());
			String value = in.readLine().trim();
			if (code == 0) {
				if (v != null) face(mesh, v);
				v = value.equals("3DFACE") ? new float[12] : null;
			} else if (v != null && code >= 10 && code <= 33 && code % 10 <= 3) {
				v[code % 10 * 3 + code / 10 - 1] = Float.parseFloat(value);
			}
		}
		if (v != null) face(mesh, v);
		BranchGroup root = new BranchGroup();
		add(root, mesh.shape(appearance(GREY, false)));
		return root;
	}

	/** Adds a face of four corners (x, y, z each), a triangle if the last two are the same. */
	private static void face(Mesh mesh, float[] v) {
		int[] face = new int[v[9] == v[6] && v[10] == v[7] && v[11] == v[8] ? 3 : 4];
		for (int i = 0; i < face.length; i++) face[i] = mesh.point(v[3 * i], v[3 * i + 1], v[3 * i + 2]);
		mesh.face(face);
	}
}
