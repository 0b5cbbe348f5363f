/*
 * Starts the desktop application: it tees standard output and error into log files, appends a
 * platform-specific native directory to java.library.path, loads what is found under ./lib,
 * refreshes the plugin registry in ./config/plugin.xml, then builds and shows the main window. The
 * order matters: the log streams are replaced first so all later output also reaches the files,
 * and the library path is extended before any library or plugin loading. Failures in the logging,
 * library-path and library stages are printed and startup goes on, while any exception in the
 * plugin and window block skips the rest of that block.
 */
package solbelor;

import solbelor.library.LibraryDetection;
import solbelor.logging.CombinedPrintStream;
import solbelor.plugin.managment.PluginDetection;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;

/**
 * main class to setUp an instance of Solbelor
 *
 */
public class StartUp {

	/**
	 * the main method that is run to initiate everything
	 * @param args arguments from the command line
	 */
	public static void main(String[] args) {
		
		// Each CombinedPrintStream pairs the current console stream with a file stream in the
		// working directory; if out.log cannot be opened, neither stream is replaced.
		try {
			System.setOut(new CombinedPrintStream(System.out, new PrintStream(new FileOutputStream("out.log"))));
			System.setErr(new CombinedPrintStream(System.err, new PrintStream(new FileOutputStream("err.log"))));
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Properties props = System.getProperties();
		if(props.getProperty("java.library.path") != null) {
			// os stays null on systems that are neither Windows, Linux nor macOS, and macOS shares
			// the linux directory; only Windows switches to a backslash separator.
			String os = null, separator = "/";

			final String osName = props.getProperty("os.name").toLowerCase();
			if (osName.startsWith("windows")) {
				os = "windows";
				separator = "\\";
			} else if (osName.startsWith("linux") || osName.startsWith("mac")) {
				os = "linux";		
			}

			// Any architecture name containing 64 selects amd64, e.g. os.arch amd64 or x86_64;
			// everything else falls back to i386.
			String bitness = "i386";
			final String osArch = props.getProperty("os.arch").toLowerCase();
			if (osArch.contains("64")) {
				bitness = "amd64";
			}
			System.out.println(new StringBuilder(".")
			.append(separator).append(os)
			.append(separator).append(bitness).append(separator)
			.append(";").toString());
			// A plain substring test: on 64-bit Linux it looks for ./linux/amd64/ anywhere in the
			// path and leaves the property untouched if found.
			if(!props.getProperty("java.library.path").contains(
					new StringBuilder(".").append(separator).append(os)
					.append(separator).append(bitness).append(separator)
					.toString())) {

				final Class<ClassLoader> clazz = ClassLoader.class;
				try {
					final Field field = clazz.getDeclaredField("sys_paths");
					final boolean accessible = field.isAccessible();
					if (!accessible) {
						field.setAccessible(true);
					}
					// clearing sys_paths makes the class loader re-read java.library.path
					field.set(clazz, null);
					// The directory is wrapped in path separators, e.g. on Linux "/usr/lib"
					// becomes "/usr/lib:./linux/amd64/:".
					System.setProperty("java.library.path",
							new StringBuilder(props.getProperty("java.library.path"))
					.append(File.pathSeparator).append(".").append(separator).append(os)
					.append(separator).append(bitness).append(separator)
					.append(File.pathSeparator).toString());
					System.out.println(props.getProperty("java.library.path"));

				} catch (final SecurityException e) {
					e.printStackTrace();
				} catch (final NoSuchFieldException e) {
					e.printStackTrace();
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		// An IOException here is only printed, so startup still continues to plugin detection.
		LibraryDetection detection = new LibraryDetection();
		try {			
			System.out.println("LibraryDetection initialized");
			detection.loadOnDetect( new File("./lib/") );
			System.out.println("LibraryDetection successfully done");
		}
		catch(IOException io) {
			io.printStackTrace();
			System.out.println("LibraryDetection failed");
		}

		
		// Reads the saved plugin registry, updates it from ./core and ./lib/extension, scans ./bin
		// with its own URI as base, and writes the result back to the same file, all through the
		// system class loader.
		try {
			PluginDetection pluginDetection = new PluginDetection();
			URL pluginXML = new File("./config/plugin.xml").toURI().toURL();
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			pluginDetection.loadPlugInXML(pluginXML, loader);

			pluginDetection.updateOnDetect(new File("./core"), loader);
			pluginDetection.updateOnDetect(new File("./lib/extension"), loader);

			pluginDetection.search(new File("./bin").toURI(), new File("./bin"), loader);

			pluginDetection.writePlugInXML(pluginXML);
			pluginDetection = null;
			// time is taken once, so each printed figure is cumulative milliseconds since just
			// before the window was constructed.
			long time = System.currentTimeMillis();
			System.out.println("Aristoteles3D");
			System.out.flush();
			Solbelor app = new Solbelor("Aristoteles3D");
			System.out.println("solbelor.new() :: "+(System.currentTimeMillis()-time));
			System.out.flush();

			app.setVisible(true);
			System.out.println("solbelor.visible() :: "+(System.currentTimeMillis()-time));
			System.out.flush();

			// The first argument is opened only if it names an existing file; otherwise, or with
			// no arguments, an empty viewer is added.
			if (args.length<1) {
				app.addViewer();

			}
			else {
				String filename = args[0];
				File file = new File(filename);
				if(file.exists()) {
					app.addViewer(file);
				}
				else {
					app.addViewer();
				}
			}
			System.out.println("solbelor.addedViewer() :: "+(System.currentTimeMillis()-time));
			System.out.flush();

		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
