/*
 * Starts the application from a downloaded setting: it moves user.home and user.dir to a per-user
 * temp/solbelor3d directory, tees output into log files there, downloads config.zip through
 * ConfigProvider, puts a platform native-library directory on java.library.path and then builds
 * and shows the main window. The last command-line argument is the configuration source URL and
 * the first is an optional file to open. A JFrame that is never made visible serves as parent for
 * message dialogs, so most caught failures are both printed and shown to the user, and startup
 * continues after them.
 */
package solbelor;

import solbelor.jnlp.ConfigProvider;
import solbelor.logging.CombinedPrintStream;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WebStartUp {
	public static void main(String[] args) {
		// initiating properties
		Properties sysProps = System.getProperties();
		String source = null;
		// initiating the urls
		if(args != null && args.length > 0) {
			// The source is always the last argument, so with a single argument it is also
			// args[0], the file name checked when the window is set up.
			source = args[args.length-1];
		} 
		String home = System.getProperty("user.home");
		File userHome = new File(home);
		// This directory receives the log files and is handed to ConfigProvider for the download
		// and the native-library copy.
		userHome = new File(userHome,"temp/solbelor3d/");
		if(!userHome.exists()) {
			userHome.mkdirs();
		}
		// The changed properties object is written back, so later reads of user.home or user.dir
		// return the temp directory.
		sysProps.setProperty("user.home", userHome.getAbsolutePath());
		sysProps.setProperty("user.dir", userHome.getAbsolutePath());
		System.setProperties(sysProps);
		// Created before the log redirection so that even a failure to open a log file can be
		// shown in a dialog.
		JFrame frame = new JFrame();
		try { 
			System.setOut(new CombinedPrintStream(System.out, new PrintStream(new FileOutputStream(new File(userHome,"out.log")))));
			System.setErr(new CombinedPrintStream(System.err, new PrintStream(new FileOutputStream(new File(userHome,"err.log")))));
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e);
		}
	
				
		
		// downloading the configuration
		try {
			System.out.println("SOURCE URL :: "+source);
			// Without a source argument a fixed default server address is used; the download
			// result is printed only in the argument case.
			if(source != null) {
				System.out.println("SOURCE != null");
				ConfigProvider provider = new ConfigProvider(new URL(source), userHome);
				System.out.println("ConfigProvider ready");
				System.out.println("ConfigProvider downloadRessource="+provider.downloadRessource("config.zip")+" (config.zip)");
			} else {
				ConfigProvider provider = new ConfigProvider(new URL("http://203.0.113.114:8080/Solbelor-V1.3.01Signed/"), userHome);
				
				provider.downloadRessource("config.zip");
			}
			
			
		} 	catch (MalformedURLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e);
		}	catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e);
		}

		// and setting up the native library path
		Properties props = System.getProperties();
		// win chooses the path-list delimiter used below, semicolon versus colon, separately from
		// the directory separator.
		boolean win = false;
		// getting the os name and system configuration
			String os = null, separator = "/";

			final String osName = props.getProperty("os.name").toLowerCase();
			if (osName.startsWith("windows")) {
				os = "windows";
				separator = "\\";
				win = true;
			} else if (osName.startsWith("linux") || osName.startsWith("mac")) {
				os = "linux";		
			}

			String bitness = "i386";
			final String osArch = props.getProperty("os.arch").toLowerCase();
			if (osArch.contains("64")) {
				bitness = "amd64";
			}
		System.out.println("--------------------------------------------");
			// String.valueOf turns a null os into the text null, because new StringBuilder with a
			// null String would throw.
			System.out.println(new StringBuilder(String.valueOf(os))
			.append(separator).append(bitness).append(separator)
			.append(";").toString());
		System.out.println("--------------------------------------------");
			// load the natives if necessary
			if(!props.getProperty("java.library.path").contains(
					new StringBuilder(String.valueOf(os))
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
					// Unlike StartUp, the directory has no leading ./ and is made absolute before
					// it is copied to and added to the path.
					File nativelibs = new File(new StringBuilder(String.valueOf(os))
					.append(separator).append(bitness).append(separator)
					.toString()).getAbsoluteFile();
					// A failure while copying is only printed; the library path is still extended.
					try {
						ConfigProvider.copyFiles(userHome.getAbsoluteFile(), nativelibs);
					} catch (Exception e) {
						e.printStackTrace();
						
					}
					String value;
					// Repeated delimiters are collapsed, e.g. on Windows "C:\lib;" plus ";" plus
					// "C:\app\windows\amd64" gives "C:\lib;;C:\app\windows\amd64", which becomes a
					// single semicolon.
					if(win) {
						value = new StringBuilder(props.getProperty("java.library.path"))
						.append(";").append(nativelibs).toString().replaceAll(";;+", ";");
					} else {
						value =  new StringBuilder(props.getProperty("java.library.path"))
						.append(":").append(nativelibs).toString().replaceAll("::+", ":");
					}
					System.setProperty("java.library.path", value);
					System.out.println(props.getProperty("java.library.path"));

				} catch (final SecurityException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, e);
				} catch (final NoSuchFieldException e) {
					// newer Java (17) has no sys_paths; the default library path is used as it is
					e.printStackTrace();
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, e);
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, e);
				}
			}
		
		try {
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

			// args[0] is opened only if it names an existing file; otherwise, or with no
			// arguments, an empty viewer is added.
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
			JOptionPane.showMessageDialog(frame, e);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e);
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			JOptionPane.showMessageDialog(frame, cnfe);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, e);
		}
	}
}
