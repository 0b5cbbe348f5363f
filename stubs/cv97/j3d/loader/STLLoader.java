/*
 * Stand-in for cv97.j3d.loader.STLLoader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: reads the triangles of an STL file.
 */
package cv97.j3d.loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BranchGroup;

import com.sun.j3d.loaders.IncorrectFormatException;

/**
 * Reads an STL file, binary (an 80 byte header, a triangle count and 50 bytes per triangle) or
 * ascii ("solid", then "vertex x y z" lines closed by "endloop"), into one grey shape.
 */
public class STLLoader extends Loader {

	@Override
	protected BranchGroup parse(InputStream in) throws IOException {
		byte[] data = in.readAllBytes();
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		Mesh mesh = new Mesh(false);
		if (data.length >= 84 && 84 + 50L * (b.getInt(80) & 0xFFFFFFFFL) == data.length) {
			for (int p = 84; p < data.length; p += 50) {
				b.position(p + 12);
				int v1 = mesh.point(b.getFloat(), b.getFloat(), b.getFloat());
				int v2 = mesh.point(b.getFloat(), b.getFloat(), b.getFloat());
				int v3 = mesh.point(b.getFloat(), b.getFloat(), b.getFloat());
				mesh.face(v1, v2, v3);
			}
		} else if (new String(data, 0, Math.min(5, data.length), StandardCharsets.ISO_8859_1).equals("solid")) {
			Tokens t = new Tokens(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.ISO_8859_1));
			List<Integer> face = new ArrayList<>();
			while (t.peek() != null) {
				String word = t.next();
				if (word.equals("vertex")) {
					face.add(mesh.point(Float.parseFloat(t.next()), Float.parseFloat(t.next()), Float.parseFloat(t.next())));
				} else if (word.equals("endloop")) {
					mesh.face(ints(face));
					face.clear();
				}
			}
		} else {
			throw new IncorrectFormatException("not an STL file");
		}
		BranchGroup root = new BranchGroup();
		add(root, mesh.shape(appearance(GREY, false)));
		return root;
	}
}
