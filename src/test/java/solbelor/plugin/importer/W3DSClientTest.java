/*
 * Starts the W3DSStandIn server once for the class on a free loopback port, then per test writes a
 * one-server XML configuration into a temporary folder, opens a W3DSDialog on it and presses
 * "execute query". What the W3DSClient then shows is checked: a scene added to the viewer, a DOM
 * tree whose "save & show" goes through the client's chooser, an HTML pane, or an error dialog
 * when nothing listens. Other tests reopen the same configuration to check that a created server
 * and a chosen FORMAT were written back. Every Swing lookup goes through waitFor, which repeats it
 * on the event thread until it returns something, so each helper returns null when nothing matches
 * yet.
 */
package solbelor.plugin.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solbelor.Program;
import solbelor.SolbelorViewer;
import solbelor.gui.SceneMenu;
import solbelor.plugin.importer.w3ds.W3DSDialog;
import tool.viewer.DOMViewer;

/**
 * The W3DS client against the stand-in server (stubs/server/W3DSStandIn), started here on a free
 * loopback port: each request goes from a W3DSDialog reading a configuration file, through
 * "execute query", to the program's W3DSClient.
 */
public class W3DSClientTest
{
	/**
	 * A class rule, so configuration files and saved answers share one folder for the whole class,
	 * which is deleted after it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The request URL of the running server, written into each configuration.
	 */
	private static String standIn;
	/**
	 * The client is the importer instance registered in the viewer, so its chooser is the one the
	 * dialog's buttons use.
	 */
	private static W3DSClient client;
	private static SolbelorViewer viewer;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// A port nothing listens on at this moment; the server is then started on it.
		int port = freePort();
		// main returns here with the server running, so it serves all tests of the class in the
		// background.
		server.W3DSStandIn.main(new String[] {String.valueOf(port)});
		standIn = "http://127.0.0.1:" + port + "/w3ds";
		viewer = Program.start().getViewer();
		client = (W3DSClient) viewer.getImporterByClassPath(W3DSClient.class.getCanonicalName());
	}

	@Test
	public void vrmlAndX3dScenesAreAddedToTheViewer() throws Exception
	{
		// Each format gets its own baseline, and its scene is removed at the end so the next
		// iteration's added() finds only the new one.
		for (String format : new String[] {"model/vrml", "model/x3d+xml"}) {
			List<SceneMenu> before = new ArrayList<>(viewer.getSceneMenus());
			execute(open(config(standIn, "GetScene", format)));
			SceneMenu added = waitFor(() -> added(before));
			// The scene id ends with the request's FORMAT parameter, showing the configured value
			// reached the request.
			assertTrue(added.getScene().getId().endsWith("FORMAT=" + format));
			SwingUtilities.invokeAndWait(() -> viewer.removeScene(added));
		}
	}

	@Test
	public void xmlAnswerShowsItsDomAndSaveAndShowOpensTheSavedGml() throws Exception
	{
		List<SceneMenu> before = new ArrayList<>(viewer.getSceneMenus());
		// A text/xml answer is shown as a DOM tree instead of being added as a scene.
		execute(open(config(standIn, "GetScene", "text/xml")));
		DOMViewer dom = waitFor(() -> shown(DOMViewer.class));
		assertEquals("wfs:FeatureCollection", ((JTree) dom.getViewport().getView()).getModel().getRoot().toString());
		// invokeLater keeps the test thread free while the button's handler runs, so it can wait
		// for the chooser and approve it.
		SwingUtilities.invokeLater(() -> button(SwingUtilities.getWindowAncestor(dom), "save & show").doClick());
		JFileChooser chooser = waitFor(() -> client.getJFileChooser().isShowing() ? client.getJFileChooser() : null);
		SwingUtilities.invokeAndWait(() -> {
			// The name is given without extension; the check below shows ".gml" is added to it.
			chooser.setSelectedFile(new File(tmp.getRoot(), "answer"));
			chooser.approveSelection();
		});
		// Saving also shows the saved file, so a scene appears in the viewer.
		SceneMenu added = waitFor(() -> added(before));
		assertTrue(new File(tmp.getRoot(), "answer.gml").isFile());
		SwingUtilities.invokeAndWait(() -> viewer.removeScene(added));
	}

	@Test
	public void htmlAnswerShowsInThePane() throws Exception
	{
		// The HTML answer's text is checked for a phrase the server writes, not merely for any
		// showing pane.
		execute(open(config(standIn, "GetCapabilities", "text/html")));
		JEditorPane pane = waitFor(() -> {
			JEditorPane shown = shown(JEditorPane.class);
			return shown != null && shown.getText().contains("W3DS stand-in on loopback") ? shown : null;
		});
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
	}

	@Test
	public void serverNotRunningGivesAnErrorDialog() throws Exception
	{
		// A second free port is one nothing listens on, because the probe socket is closed again,
		// so the request fails to connect.
		execute(open(config("http://127.0.0.1:" + freePort() + "/w3ds", "GetScene", "model/vrml")));
		JDialog error = (JDialog) SwingUtilities.getWindowAncestor(waitFor(() -> shown(JOptionPane.class)));
		// The error's title starts with the reading step's IOException.
		assertTrue(error.getTitle().startsWith("StreamReader::IOException"));
		SwingUtilities.invokeAndWait(error::dispose);
	}

	@Test
	public void createdServerIsWrittenToTheConfiguration() throws Exception
	{
		File config = config(standIn, "GetScene", "model/vrml");
		W3DSDialog dialog = open(config);
		// createServer runs on the event thread and must write the server into the configuration
		// file.
		SwingUtilities.invokeAndWait(() -> dialog.createServer("new", "http://127.0.0.1:1/w3ds", "1.0.0"));
		// A dialog opened afresh on the same file lists two servers: the original one and the
		// created one.
		assertEquals(2, Program.components(open(config), JList.class).get(0).getModel().getSize());
	}

	@Test
	public void valueChosenInTheDialogIsTheOneShownWhenOpenedAgain() throws Exception
	{
		File config = config(standIn, "GetScene", "model/vrml");
		JComboBox<?> format = formatBox(open(config));
		// Choosing a value in one dialog must store it in the file, since the second dialog reads
		// only the file.
		SwingUtilities.invokeAndWait(() -> format.setSelectedItem("model/x3d+xml"));
		assertEquals("model/x3d+xml", formatBox(open(config)).getSelectedItem());
	}

	/** The combo box of the FORMAT values, the server chosen. */
	private static JComboBox<?> formatBox(W3DSDialog dialog) throws Exception
	{
		// Selecting the first server fills the parameter boxes; until that has happened no box
		// starts with "model/" and null keeps waitFor polling.
		return waitFor(() -> {
			Program.components(dialog, JList.class).get(0).setSelectedIndex(0);
			for (JComboBox<?> box : Program.components(dialog, JComboBox.class))
				if (String.valueOf(box.getItemAt(0)).startsWith("model/")) return box;
			return null;
		});
	}

	private static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port on the loopback address; the socket is closed on
		// return, freeing the port again.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/** A configuration file listing one server with one request of a BOUNDINGBOX and a FORMAT. */
	private static File config(String url, String request, String format) throws Exception
	{
		// newFile gives each call a distinct file, so tests never share a configuration.
		File config = tmp.newFile();
		// One server with one request whose BOUNDINGBOX and FORMAT are both marked selected, so
		// they are sent with the query.
		Files.writeString(config.toPath(), "<w3ds><ows id=\"stand-in\"><url>" + url + "</url><version>0.4.0</version><service>W3DS</service><request id=\"" + request
				+ "\"><parameter id=\"BOUNDINGBOX\" selected=\"true\"><value>0,0,100,100</value></parameter><parameter id=\"FORMAT\" selected=\"true\"><value>"
				+ format + "</value></parameter></request></ows></w3ds>");
		return config;
	}

	private static W3DSDialog open(File config) throws Exception
	{
		// Built inside waitFor, so the dialog is constructed on the event thread; a non-null
		// dialog ends the wait at the first try.
		return waitFor(() -> new W3DSDialog(client, config.getPath()));
	}

	/** Selects the dialog's first server and presses its "execute query". */
	private static void execute(W3DSDialog dialog) throws Exception
	{
		// The selection and the click run in one event-thread task, so the button acts on the
		// selected server.
		SwingUtilities.invokeAndWait(() -> {
			Program.components(dialog, JList.class).get(0).setSelectedIndex(0);
			button(dialog, "execute query").doClick();
		});
	}

	private static AbstractButton button(Container container, String text)
	{
		// The match ignores case; null when no button has the text.
		for (AbstractButton button : Program.components(container, AbstractButton.class))
			if (text.equalsIgnoreCase(button.getText())) return button;
		return null;
	}

	private static SceneMenu added(List<SceneMenu> before)
	{
		// The first menu not in the baseline, or null so waitFor keeps polling.
		for (SceneMenu menu : viewer.getSceneMenus())
			if (!before.contains(menu)) return menu;
		return null;
	}

	/** @return the first component of the type in a showing dialog */
	private static <T> T shown(Class<T> type)
	{
		// Only showing JDialogs are searched, so windows disposed earlier are skipped.
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing() && !Program.components(window, type).isEmpty()) return Program.components(window, type).get(0);
		return null;
	}


	/** Runs the look-up on the event thread until it gives something, for up to 30 s. */
	private static <T> T waitFor(Callable<T> lookUp) throws Exception
	{
		// 300 tries with 100 ms pauses give about 30 s, plus the time the lookups take.
		for (int i = 0; i < 300; i++) {
			FutureTask<T> task = new FutureTask<>(lookUp);
			SwingUtilities.invokeAndWait(task);
			// An exception thrown by the lookup comes out of get and ends the wait at once.
			if (task.get() != null) return task.get();
			Thread.sleep(100);
		}
		throw new AssertionError("nothing came within 30 s");
	}
}
