package solbelor.library;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import tool.fileFilter.GenericFileFilter;

public class LibraryDetection {

	private ClassLoader sysloader;

	private GenericFileFilter jarFileFilter = new GenericFileFilter("jar");

	private static final Class<?>[] parameters = new Class[] { URL.class };

	public LibraryDetection() {
		// Since Java 9 the system class loader is no URLClassLoader; the start command puts the
		// jars of ./lib on the class path instead.
		sysloader = ClassLoader.getSystemClassLoader();
	}

	public void loadOnDetect(File libDirectory) throws IOException {
		// A missing or unreadable directory adds nothing. Subdirectories are searched recursively.
		File[] children = libDirectory.listFiles();
		if (children == null) return;
		for (File child : children) {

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
		if (!(sysloader instanceof URLClassLoader)) {
			System.out.println(" :: left to the start command's class path");
			return;
		}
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
