package solbelor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Starts the program's frame and viewer once, as StartUp does, for the tests that need them, and
 * answers the modal dialogs that a job opens.
 */
public class Program
{
	private static Solbelor app;

	/**
	 * The null check under synchronized builds the frame and viewer once per JVM, so every test
	 * shares one window and must undo what it changes.
	 */
	public static synchronized Solbelor start() throws Exception
	{
		if (app == null) {
			app = new Solbelor("Solbelor3D");
			app.setVisible(true);
			app.addViewer();
		}
		return app;
	}

	/**
	 * Runs the job in another thread and returns the title of the first modal dialog it opens,
	 * closing that dialog (and any further ones) until the job ends; null when none opened.
	 */
	public static String runAnsweringDialogs(Callable<?> job) throws Exception
	{
		// The unchecked cast only changes the declared result type; the FutureTask keeps the job's
		// exception for get below.
		FutureTask<?> task = new FutureTask<Object>((Callable<Object>) job);
		Thread thread = new Thread(task);
		thread.start();
		String first = null;
		while (thread.isAlive()) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((Dialog) window).isModal()) {
					if (first == null) first = ((Dialog) window).getTitle();
					// Disposing a modal dialog on the event thread returns its show call in the
					// job thread, so the job can go on to its next step or dialog.
					SwingUtilities.invokeAndWait(window::dispose);
				}
			}
			// Waits at most 200 ms between scans, so a dialog stays open for about that long at
			// most.
			thread.join(200);
		}
		// Rethrows a failure of the job, wrapped in ExecutionException, so the caller fails too.
		task.get();
		return first;
	}

	/**
	 * @return the components of the type under root, root and menu items included, in the order
	 *         they were added
	 */
	public static <T> List<T> components(Component root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		// A JMenu holds its items in its popup, not as children, so they are read through
		// getMenuComponents.
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child : children) found.addAll(components(child, type));
		return found;
	}
}
