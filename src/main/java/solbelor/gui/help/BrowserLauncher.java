package solbelor.gui.help;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * <code>BrowserLauncher</code> opens a URL in the system's web browser through
 * {@link java.awt.Desktop}.
 */
public class BrowserLauncher {

	/**
	 * Opens the URL in the system browser.
	 * 
	 * @param url the URL to show, e.g. "http://www.example.org/"
	 * @throws IOException if the desktop can't browse, the URL is no valid URI or the browser
	 *             can't be started
	 */
	public static void openURL(String url) throws IOException {
		// isDesktopSupported is checked first, because getDesktop throws when there is no desktop.
		// A missing browse action becomes an IOException instead of browse throwing.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new IOException("This desktop can't open a browser for: " + url);
		}
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (URISyntaxException e) {
			// The syntax error is kept as the cause.
			throw new IOException("Not a valid URL: " + url, e);
		}
	}
}
