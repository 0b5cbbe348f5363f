/*
 * Stand-in for cv97.j3d.loader.A3DSLoader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: reads the triangle meshes of a 3DS file.
 */
package cv97.j3d.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;

/**
 * Reads a 3DS file, a tree of chunks (a 16 bit id and a 32 bit length, little-endian): every
 * triangle mesh (0x4100) of an object (0x4000) in the editor (0x3D3D) part of the main chunk
 * (0x4D4D) becomes a grey shape of its vertices (0x4110) and faces (0x4120). Other chunks, such as
 * materials and key frames, are skipped.
 */
public class A3DSLoader extends Loader {

	@Override
	protected BranchGroup parse(InputStream in) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		if (b.limit() < 6 || b.getShort(0) != 0x4D4D) throw new IncorrectFormatException("not a 3DS file");
		BranchGroup root = new BranchGroup();
		chunks(b, b.limit(), root, null);
		return root;
	}

	/** Reads the chunks up to end, adding the shapes of the meshes to root. */
	private static void chunks(ByteBuffer b, int end, Group root, Mesh mesh) {
		while (b.position() < end) {
			int start = b.position();
			int id = b.getShort() & 0xFFFF;
			int next = start + b.getInt();
			if (next <= start) throw new ParsingErrorException("bad chunk length at " + start);
			if (id == 0x4D4D || id == 0x3D3D) {
				chunks(b, next, root, null);
			} else if (id == 0x4000) {
				while (b.get() != 0) {
					// skips the object name
				}
				chunks(b, next, root, null);
			} else if (id == 0x4100) {
				Mesh m = new Mesh(false);
				chunks(b, next, root, m);
				add(root, m.shape(appearance(GREY, false)));
			} else if (id == 0x4110) {
				for (int n = b.getShort() & 0xFFFF; n > 0; n--) mesh.point(b.getFloat(), b.getFloat(), b.getFloat());
			} else if (id == 0x4120) {
				for (int n = b.getShort() & 0xFFFF; n > 0; n--) {
					mesh.face(b.getShort() & 0xFFFF, b.getShort() & 0xFFFF, b.getShort() & 0xFFFF);
					b.getShort();
				}
			}
			b.position(next);
		}
	}
}
