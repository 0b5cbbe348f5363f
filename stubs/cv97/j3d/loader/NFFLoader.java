/*
 * Stand-in for cv97.j3d.loader.NFFLoader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: reads the polygons of an NFF (Neutral File Format) file.
 */
package cv97.j3d.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Color3f;

import com.sun.j3d.loaders.ParsingErrorException;

/**
 * Reads an NFF file: polygons ("p n" or "pp n" followed by n vertex lines) become one shape per
 * fill colour ("f r g b ..."); viewpoint, background, lights, cones and spheres are skipped.
 */
public class NFFLoader extends Loader {

	@Override
	protected BranchGroup parse(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		BranchGroup root = new BranchGroup();
		Color3f color = GREY;
		Mesh mesh = new Mesh(false);
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "p":
			case "pp":
				int[] face = new int[Integer.parseInt(w[1])];
				for (int i = 0; i < face.length; i++) {
					String[] v = words(in);
					face[i] = mesh.point(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
				}
				mesh.face(face);
				break;
			case "f":
				add(root, mesh.shape(appearance(color, false)));
				mesh = new Mesh(false);
				color = new Color3f(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
				break;
			case "c":
				words(in);
				words(in);
				break;
			case "":
			case "v":
			case "from":
			case "at":
			case "up":
			case "angle":
			case "hither":
			case "resolution":
			case "b":
			case "l":
			case "s":
				break;
			default:
				if (!w[0].startsWith("#")) throw new ParsingErrorException("unknown NFF entity: " + w[0]);
			}
		}
		add(root, mesh.shape(appearance(color, false)));
		return root;
	}

	/** @return the words of the next line */
	private static String[] words(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) throw new ParsingErrorException("unexpected end of file");
		return line.trim().split("\\s+");
	}
}
