package solbelor.library;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import tool.fileFilter.GenericFileFilter;

public class LibraryDetection {

	private URLClassLoader sysloader;

	private GenericFileFilter jarFileFilter = new GenericFileFilter("jar");

	private static final Class<?>[] parameters = new Class[] { URL.class };

	public LibraryDetection() {
		// Fails with ClassCastException where the system class loader is not a URLClassLoader.
		sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
	}

	public void loadOnDetect(File libDirectory) throws IOException {
		// libDirectory must be a readable directory. Subdirectories are searched recursively.
		for (File child : libDirectory.listFiles()) {

			if (jarFileFilter.accept(child) && !child.isDirectory()) {
				addURL(child.toURI().toURL());
			} else if (child.isDirectory()) {
				loadOnDetect(child);
			}
		}
	}

	private void addURL(URL url) throws IOException {
		Class<URLClassLoader> sysclass = URLClassLoader.class;
		System.out.print("add >" + url.toExternalForm() + "< to classpath");
		try {
			// addURL is protected and is reached by reflection so the system loader sees the jars.
			// Any failure becomes an IOException.
			Method method = sysclass.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);
			method.invoke(sysloader, new Object[] { url });
			System.out.println(" :: done");
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println(" :: failed");
			throw new IOException("Error, could not add URL to system classloader");
		}
	}
}
