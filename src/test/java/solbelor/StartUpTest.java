/*
 * Starts the shared program through Program.start and checks what shows after start: a visible
 * window with a canvas, the number of importer and picking plugins loaded, the menu bar's menus in
 * order, and the active navigation unit.
 */
package solbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuBar;

import org.junit.Test;

import solbelor.plugin.navigation.OrbitNavigationUnit;

public class StartUpTest
{
	@Test
	public void startsWindowWithMenuSceneTreeAndCanvas() throws Exception
	{
		Solbelor app = Program.start();
		assertTrue(app.isShowing());
		assertNotNull(app.getViewer().getCanvas());
		assertEquals(8, app.getPluginLoader().getImporter().size());
		assertEquals(6, app.getPluginLoader().getPicking().size());
		JMenuBar bar = app.getJMenuBar();
		StringBuilder menus = new StringBuilder();
		// Compares the menus' component names, not their shown labels.
		for (int i = 0; i < bar.getMenuCount(); i++) menus.append(bar.getMenu(i).getName()).append(' ');
		assertEquals("file tools configuration info scenes ", menus.toString());
		// the preference's default navigation unit is the one active after start
		assertTrue(app.getViewer().getNavigationManagment().getActive() instanceof OrbitNavigationUnit);
	}
}
