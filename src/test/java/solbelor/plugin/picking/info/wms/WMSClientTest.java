/*
 * Starts the application and a WMSStandIn server on a free loopback port, imports a generated
 * GeoTIFF through the TIFF importer, and finds the new scene by comparing scene menus before and
 * after. It then clicks the grid's WMS menu item on a background thread, so the test thread stays
 * free to poll modal dialogs and answer them in turn: first the service address, then the layer
 * choice in a WMSClientDialog, with any other dialog's message recorded as a failure. Finally it
 * checks the texture that was draped on the grid's shape.
 */
package solbelor.plugin.picking.info.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ogc.gml.GmlGrid;
import ogc.gml.NodeElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.WMSStandIn;
import solbelor.Program;
import solbelor.Solbelor;
import solbelor.gui.SceneMenu;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.importer.TerrainImportTest;
import solbelor.plugin.importer.tiff.TiffDirectLoad;
import solbelor.portrayal.GmlScene3d;

/**
 * Drapes a map of the WMS stand-in, started on a free loopback port, on an imported GeoTIFF grid
 * through the grid popup's WMS entry.
 */
public class WMSClientTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void drapesMapOfServiceOnGrid() throws Exception
	{
		Solbelor app = Program.start();
		int port;
		// Port 0 makes the system choose a free port. The socket is closed before the server binds
		// that port, so the port is known to be free only at that moment.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		WMSStandIn.main(new String[] { "" + port });
		final AbstractSceneImporter tiff = app.getViewer().getImporterByClassPath(TiffDirectLoad.class.getCanonicalName());
		tiff.setAutomaticOpenFile(TerrainImportTest.geoTiff(folder.newFile("dem.tiff"), new double[] { 2, 2, 0 },
				new double[] { 0, 0, 0, 3500000, 5400000, 0 }, null));
		// A copy taken before the import, so the scene it adds can be found afterwards as the menu
		// missing from this list.
		List<SceneMenu> scenes = new ArrayList<SceneMenu>(app.getViewer().getSceneMenus());
		Program.runAnsweringDialogs(() -> { tiff.start(); return null; });
		SceneMenu scene = null;
		// If several menus are new, the last one wins. If none is new, scene stays null and the
		// next line throws a NullPointerException.
		for (SceneMenu menu : app.getViewer().getSceneMenus()) if (!scenes.contains(menu)) scene = menu;
		GmlGrid grid = (GmlGrid) ((NodeElement) ((GmlScene3d) scene.getScene()).getGml().getRoot())
				.collectAllNodesWithLocalname("RectifiedGrid").get(0);

		// the user gives the service's address, ticks a layer and confirms
		final JMenuItem item = new WMSClient(app).getJMenuItem(grid);
		// invokeAndWait runs doClick on the event thread but blocks only this helper thread. The
		// modal dialogs the click opens therefore do not stop the polling loop below.
		FutureTask<Object> job = new FutureTask<Object>(() -> {
			SwingUtilities.invokeAndWait(item::doClick);
			return null;
		});
		new Thread(job).start();
		// A non-null url means the address has not been given yet. message stays null unless an
		// unexpected dialog shows up.
		String url = "http://127.0.0.1:" + port + "/wms", message = null;
		while (!job.isDone()) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()) {
					final JOptionPane pane = Program.components((Container) window, JOptionPane.class).get(0);
					// The first modal dialog found is taken to be the address prompt.
					if (url != null) {
						final String address = url;
						SwingUtilities.invokeAndWait(() -> pane.setInputValue(address));
						url = null;
					} else if (pane.getMessage() instanceof WMSClientDialog) {
						for (JCheckBox box : Program.components(pane, JCheckBox.class))
							if (box.getText().equals("Lines at round coordinates")) SwingUtilities.invokeAndWait(box::doClick);
					} else {
						// Keeping the text of any other dialog lets the assertion on message show
						// what the client reported.
						message = "" + pane.getMessage();
					}
					// Every handled dialog is closed with OK, whichever branch ran.
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
				}
			Thread.sleep(200);
		}
		// get rethrows anything thrown during the click, wrapped in an ExecutionException.
		job.get();
		assertEquals(null, message);
		Appearance appearance = shape(grid.getJ3DNode()).getAppearance();
		assertEquals(1024, appearance.getTexture().getWidth());
		assertNotNull(appearance.getTexCoordGeneration());
		app.getViewer().removeScene(scene);
	}

	/** The first shape below node. */
	static Shape3D shape(Node node)
	{
		// Depth-first, parents before children. It returns null when the subtree has no Shape3D. A
		// node that is neither a Shape3D nor a Group throws a ClassCastException.
		if (node instanceof Shape3D) return (Shape3D) node;
		for (Enumeration<?> children = ((Group) node).getAllChildren(); children.hasMoreElements();) {
			Shape3D found = shape((Node) children.nextElement());
			if (found != null) return found;
		}
		return null;
	}
}
