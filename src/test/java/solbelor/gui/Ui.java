package solbelor.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import solbelor.Program;
import solbelor.Solbelor;

/**
 * Drives the program's windows as a user would: menu items by their label id, buttons by their
 * text, and the (modal) dialogs a click opens, found by a component they hold.
 */
public class Ui
{
	/** @return the first component of the type under root that passes test, or null */
	public static <T> T find(Component root, Class<T> type, Predicate<T> test)
	{
		// components lists depth first in the order of adding, so this is the first in that order.
		return Program.components(root, type).stream().filter(test).findFirst().orElse(null);
	}

	public static AbstractButton button(Component root, String text)
	{
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** @return the menu bar's item with the label id, e.g. "info.memory" */
	public static JMenuItem menu(Solbelor app, String id)
	{
		for (MenuElement menu : app.getJMenuBar().getSubElements()) {
			// Items are matched by name, the label id, so this works in any locale.
			JMenuItem item = find((Component) menu, JMenuItem.class, i -> id.equals(i.getName()));
			if (item != null) return item;
		}
		return null;
	}

	/** clicks later on the event thread, so a modal dialog it opens does not block the test */
	public static void click(AbstractButton button)
	{
		// With invokeAndWait, a modal dialog opened by the click would block the test until it
		// closed.
		SwingUtilities.invokeLater(button::doClick);
	}

	public static void edt(Runnable job) throws Exception
	{
		// invokeAndWait throws an Error when called on the event thread, so this is only for the
		// test thread.
		SwingUtilities.invokeAndWait(job);
	}

	/** waits for a showing window that holds a component of the type passing test */
	public static <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException
	{
		// 600 rounds of 100 ms give about a minute before the AssertionError.
		for (int i = 0; i < 600; i++) {
			for (Window window : Window.getWindows()) {
				// Hidden windows are skipped, so disposed dialogs still listed are not found
				// again.
				T found = window.isShowing() ? find(window, type, test) : null;
				if (found != null) return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + type.getSimpleName());
	}

	/** waits until the condition holds */
	public static void until(BooleanSupplier condition) throws InterruptedException
	{
		// Unlike await, returns silently after about a minute; callers assert afterwards.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
	}
}
