/*
 * Builds zip archives in memory and serves them from an HttpServer on loopback at
 * /base/config.zip, then checks how the config download unpacks them. The first two tests call
 * ConfigProvider directly. One checks that an existing file is kept and that an entry reaching
 * above the target folder is not written. The other checks that the call answers false when
 * nothing listens. The third starts solbelor.WebStartUp in a child JVM against the served zip and
 * reads the logs it writes in its working directory. The server field ties serve() to
 * stopServer(), which stops whatever a test started.
 */
package solbelor.jnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * config.zip served on loopback, fetched by ConfigProvider and by WebStartUp.
 */
public class WebStartTest
{
	/**
	 * Gives each test a fresh temporary folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by serve(); it stays null in a test that never serves.
	 */
	private HttpServer server;

	@After
	public void stopServer()
	{
		// A delay of 0 stops the server at once without waiting for exchanges still in progress.
		if (server != null) server.stop(0);
	}

	@Test
	public void unpacksTheZipFromTheBaseUrlWithoutOverwritingOrLeavingTheFolder() throws Exception
	{
		File home = tmp.newFolder("home");
		new File(home, "config").mkdir();
		Files.write(new File(home, "config/kept.xml").toPath(), "mine".getBytes());
		// No local file has these names, so each file entry holds its own name as bytes. The
		// "../outside.xml" entry would land in the temporary root, the parent of home, if the
		// unpacking followed it.
		URL base = serve(zip(Stream.of("config/", "config/kept.xml", "config/new.xml", "../outside.xml")));

		// The name is resolved against a base that ends in "/base/", which matches the one served
		// context.
		assertTrue(new ConfigProvider(base, home).downloadRessource("config.zip"));
		assertEquals("mine", new String(Files.readAllBytes(new File(home, "config/kept.xml").toPath())));
		assertTrue(new File(home, "config/new.xml").isFile());
		assertFalse(new File(tmp.getRoot(), "outside.xml").exists());
	}

	@Test
	public void answersFalseWhenNothingAnswersAtTheBaseUrl() throws Exception
	{
		int port;
		// Binding port 0 takes a free port, and closing the socket at once leaves nothing
		// listening there, so the connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertFalse(new ConfigProvider(new URL("http://127.0.0.1:" + port + "/"), tmp.getRoot()).downloadRessource("config.zip"));
	}

	/**
	 * Runs WebStartUp in a JVM of its own (its own frame, working directory and user.home), as the
	 * start command does, so the shared frame of the other tests is left alone.
	 */
	@Test
	public void webStartUpUnpacksTheServedConfigAndReachesTheViewer() throws Exception
	{
		// what the README's zip command puts in
		List<String> config = new ArrayList<String>();
		// The folders are walked relative to the test's working directory. Directories get a
		// trailing "/" so that zip() writes them as folder entries without data.
		for (String folder : new String[] { "config", "sky", "xslt" })
			try (Stream<Path> files = Files.walk(Paths.get(folder))) {
				files.forEach(p -> config.add(Files.isDirectory(p) ? p + "/" : p.toString()));
			}
		URL base = serve(zip(config.stream()));
		File user = tmp.newFolder("user");
		// Home sits under the child's user.home and is its working directory, where it writes
		// out.log and err.log and unpacks the config.
		File home = new File(user, "temp/solbelor3d");
		home.mkdirs();
		// Runs the same java.home and class path as the test. It exports sun.awt to unnamed
		// modules, overrides user.home, and merges stderr into console.txt.
		Process start = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Duser.home=" + user,
				"-cp", System.getProperty("java.class.path"), "solbelor.WebStartUp", base.toString())
				.directory(home).redirectErrorStream(true).redirectOutput(new File(user, "console.txt")).start();
		try {
			File out = new File(home, "out.log");
			// Polls up to 600 × 100 ms, about 60 s, until out.log exists and shows that the viewer
			// was added.
			for (int i = 0; i < 600 && !(out.exists() && new String(Files.readAllBytes(out.toPath())).contains("solbelor.addedViewer()")); i++)
				Thread.sleep(100);
			String log = new String(Files.readAllBytes(out.toPath()));
			// The whole log is the failure message, so a failed run shows what the child wrote.
			assertTrue(log, log.contains("downloadRessource=true"));
			assertTrue(log, log.contains("solbelor.addedViewer()"));
			assertTrue(new File(home, "config/menu/menu.xml").isFile());
			assertTrue(new File(home, "sky/sky.jpg").isFile());
			assertTrue(new File(home, "xslt").list().length > 0);
			// the viewer reads the unpacked config
			assertTrue(new String(Files.readAllBytes(new File(home, "err.log").toPath())).contains(new File(home, "config/solbelor.xml").getPath()));
		} finally {
			// waitFor() keeps the child from outliving the test while the temporary folder is
			// deleted.
			start.destroy();
			start.waitFor();
		}
	}

	private URL serve(byte[] zip) throws Exception
	{
		// Port 0 asks for a free ephemeral port, and a backlog of 0 leaves the queue length to the
		// system.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/base/config.zip", exchange -> {
			// The exact length is sent as Content-Length, and close() ends the exchange after the
			// body is written.
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		server.start();
		// The trailing "/" makes a relative name such as "config.zip" resolve inside /base/.
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/base/");
	}

	/** Entries ending in / are folders; the others hold the bytes of that file here, or their name. */
	private static byte[] zip(Stream<String> names) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Casting the method reference to Iterable allows a plain for loop, whose body may
			// throw the checked IOExceptions that a forEach lambda could not.
			for (String name : (Iterable<String>) names::iterator) {
				zip.putNextEntry(new ZipEntry(name));
				Path file = Paths.get(name);
				// Folder entries get no data. Files found under the working directory are copied,
				// and any other entry holds its own name as bytes.
				if (!name.endsWith("/")) zip.write(Files.isRegularFile(file) ? Files.readAllBytes(file) : name.getBytes());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
