/*
 * Downloads a zip archive named relative to a base URL and unpacks it under a local root
 * directory. downloadRessource walks the entries, isInsideRoot rejects targets that resolve
 * outside root, and store writes one entry; files that already exist are left untouched. The
 * static copy helpers share store's buffer.
 */
package solbelor.jnlp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ConfigProvider {

	private static final byte[] buffer = new byte[65535];

	private URL ressourceBase;

	private File root;

	public ConfigProvider(URL base, File rootPath) {
		ressourceBase = base;
		System.out.println(ressourceBase);
		// A null root means the process's working directory.
		if (rootPath == null) {
			root = new File(".");
		} else
			root = rootPath;
		System.out.println(root);
		
	}

	/**
	 * @param ressource
	 * @return true = ok, false = ressource not found
	 * @throws Exception 
	 */
	public boolean downloadRessource(String ressource) throws Exception {

		// With a base ending in a slash the name is appended; otherwise it replaces the base's
		// last path segment.
		URL ressource2Download = new URL(ressourceBase, ressource.toString());
		InputStream base;
		try {
			// Only a refused connection gets a second attempt through openStream; other I/O
			// failures propagate to the caller.
			base = ressource2Download.openConnection().getInputStream();
		} catch (ConnectException ce) {
			ce.printStackTrace();
			try {
				base = ressource2Download.openStream();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
		
		ZipInputStream zis = new ZipInputStream(base);
		ZipEntry ze;

		int count = 0;
		while ((ze = zis.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				File dir = new File(root,ze.getName());
				if (!isInsideRoot(dir)) {
					continue;
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}

			} else {
				File sink = new File(root,ze.getName());
				if (!isInsideRoot(sink)) {
					continue;
				}
				// Counts every file entry inside root, even ones already on disk, so true means
				// the archive held such a file, not that one was written.
				count++;
				if (!sink.exists()) {
					System.out.println(sink);
					store(sink.getAbsoluteFile(), zis);
				}
			}
		}
		zis.close();
		if (count > 0)
			return true;
		else
			return false;

	}

	/** entries resolving outside of root are not extracted */
	private boolean isInsideRoot(File file) throws Exception {
		// The trailing separator rejects a sibling such as /data2 for root /data, and root itself;
		// an entry ../x under /data canonicalizes to /x and is skipped.
		String rootPath = root.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(rootPath);
	}

	private boolean store(File entry, ZipInputStream in) throws Exception {
		FileOutputStream out = new FileOutputStream(entry);
		int len;

		// read returns -1 at the end of the current entry, so exactly one entry is copied;
		// closeEntry then readies the stream for getNextEntry.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}

		out.close();
		in.closeEntry();

		return true;

	}

	public static void copyFiles(File sinkDir, File sourceDir) throws Exception {
		File[] files = sourceDir.listFiles();

		for (File source : files) {
			File sink = new File(sinkDir, source.getName());
			copy(sink, source);
		}

	}

	public static boolean copy(File sink, File source) throws Exception {

		FileOutputStream out = new FileOutputStream(sink);
		FileInputStream in = new FileInputStream(source);

		int len;

		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}

		out.close();
		in.close();

		return true;

	}

	public static void main(String[] args) {
		try {
			ConfigProvider rm = new ConfigProvider(new URL(
					"http://configserver.example:8080/"), null);
			rm.downloadRessource("test.zip");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
