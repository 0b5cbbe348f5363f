/*
 * Drives the help, about, license and locale dialogs through the menu bar and checks their labels
 * and pages as the locale goes from English to German and back. Clicks are queued on the event
 * thread, and the test then polls the showing windows for the dialog or page they open. A
 * root-logger handler collects warnings about missing translations or resources for the whole run.
 * The finally block removes that handler, restores the starting locale and hides the help and info
 * dialogs, so other tests find the program as it was.
 */
package solbelor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static solbelor.gui.Ui.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import solbelor.Program;
import solbelor.Solbelor;
import solbelor.gui.help.HelpDialog;
import solbelor.gui.help.InfoDialog;
import solbelor.gui.help.TopicNode;
import solbelor.i18n.I18n;

/**
 * Locale selection relabels the menu bar and the open dialogs from their bundles; help shows its
 * topic tree and pages, about and license their pages, in English and German.
 */
public class LocaleHelpAboutTest
{
	/** @return the editor pane of a showing window whose page ends with the path */
	static JEditorPane page(String path) throws InterruptedException
	{
		// Polls every showing window for up to about 60 s and fails if no editor pane has a page
		// URL ending with the path.
		return await(JEditorPane.class, p -> p.getPage() != null && p.getPage().toString().endsWith(path));
	}

	static void choose(Solbelor app, Locale locale) throws Exception
	{
		// The click runs later on the event thread, so a modal locale dialog cannot block this
		// thread.
		click(menu(app, "configuration.locale"));
		LocaleSelectionDialog dialog = await(LocaleSelectionDialog.class, d -> true);
		edt(() -> find(dialog, JComboBox.class, c -> true).setSelectedItem(locale));
		// Matching the exact class skips JButton subclasses, such as a combo box's arrow button.
		click(find(dialog, JButton.class, b -> b.getClass() == JButton.class)); // okay
		// Waits up to 600 × 100 ms for the dialog to close, and returns without failing if it
		// never does.
		until(() -> !dialog.isShowing());
	}

	@Test
	public void germanAndBackRelabelsMenuAndDialogsHelpAboutAndLicenseShowTheirPages() throws Exception
	{
		Solbelor app = Program.start();
		Locale start = Locale.getDefault();
		List<String> missing = new ArrayList<String>();
		Handler warnings = new Handler() {
			public void publish(LogRecord record) {
				String message = String.valueOf(record.getMessage());
				// String.valueOf turns a null message into "null", so contains() cannot throw
				// here.
				if (message.contains("missing translations") || message.contains("Can't find Ressource")) missing.add(message);
			}
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("").addHandler(warnings);
		try {
			// Starting from English makes the first pages and labels predictable, whatever the
			// default locale is.
			edt(() -> I18n.setLocale(Locale.ENGLISH));
			click(menu(app, "info.help"));
			HelpDialog help = await(HelpDialog.class, d -> true);
			JTree tree = find(help, JTree.class, t -> true);
			edt(() -> tree.setSelectionRow(0));
			JEditorPane page = page("help/eng/start.html");
			// Row 1 is a group topic with five children and no page of its own, so selecting it
			// leaves the start page showing.
			TopicNode menus = (TopicNode) tree.getPathForRow(1).getLastPathComponent();
			assertEquals("Menus", menus.toString());
			assertEquals(5, menus.getChildCount());
			assertNull(menus.getDetailFile());
			edt(() -> tree.setSelectionRow(1));
			assertTrue(page.getPage().toString().endsWith("help/eng/start.html"));

			choose(app, Locale.GERMAN);
			assertEquals("Datei", app.getJMenuBar().getMenu(0).getText());
			assertEquals("Hilfe - Solbelor3D", help.getTitle());
			// The tree is looked up again, so the check holds whether relabeling rebuilt the tree
			// or kept it.
			JTree german = find(help, JTree.class, t -> true);
			assertEquals("Erste Schritte", german.getPathForRow(0).getLastPathComponent().toString());
			click(menu(app, "info.about"));
			Window about = SwingUtilities.getWindowAncestor(page("about/about_deu.html"));

			choose(app, Locale.ENGLISH);
			assertEquals("File", app.getJMenuBar().getMenu(0).getText());
			assertEquals("Help - Solbelor3D", help.getTitle());
			// The same about window now shows the English page, so it was relabeled in place
			// rather than reopened.
			assertEquals(about, SwingUtilities.getWindowAncestor(page("about/about_eng.html")));
			click(menu(app, "info.license"));
			page("about/license.html");
			// Comparing with an empty list makes a failure print every collected warning.
			assertEquals(new ArrayList<String>(), missing);
		} finally {
			Logger.getLogger("").removeHandler(warnings);
			edt(() -> I18n.setLocale(start));
			for (Window window : Window.getWindows())
				if (window instanceof HelpDialog || window instanceof InfoDialog) window.setVisible(false);
		}
	}
}
