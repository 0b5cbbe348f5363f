/*
 * Stand-in for cv97.j3d.loader.OBJLoader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: hands Wavefront OBJ files on to Java 3D's ObjectFile loader.
 */
package cv97.j3d.loader;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;

/**
 * Reads a Wavefront OBJ file with Java 3D's ObjectFile (with its own default flags: the flags set
 * here mean other things to it).
 */
public class OBJLoader extends Loader {

	@Override
	public Scene load(String path) throws FileNotFoundException {
		return scene(() -> new ObjectFile().load(path).getSceneGroup());
	}

	@Override
	public Scene load(URL url) throws FileNotFoundException {
		return scene(() -> new ObjectFile().load(url).getSceneGroup());
	}

	@Override
	public Scene load(Reader reader) throws FileNotFoundException {
		return scene(() -> new ObjectFile().load(reader).getSceneGroup());
	}
}
