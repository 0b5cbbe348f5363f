package solbelor.gui.menu.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds the labels, tooltips and mnemonics of the menu, read from properties files beside
 * config/menu/menu.xml: base.properties (the default labels) and base_language.properties (one per
 * locale). A key is the label id; its tooltip and mnemonic stand under id.tooltip and id.mnemonic.
 * An id without a label gets one made from the id, which is saved with the locale's labels.
 */
class ResourceManager {

	private static final String DIRECTORY = "config/menu/";

	private Properties labels;

	private File file;

	private boolean changed;

	public ResourceManager(Locale locale) {
		this(locale, "menu");
	}

	public ResourceManager(Locale locale, String base) {
		try {
			switchLocale(locale, base);
		} catch (IOException e) {
			MenuManager.log.warning("Couldn't read the menu labels: " + e.getLocalizedMessage());
			// With no labels loaded, every id falls back to a label made in getLabel.
			this.labels = new Properties();
		}
	}

	/**
	 * Reads the labels of the given locale.
	 */
	public void switchLocale(Locale locale, String base) throws IOException {
		Properties defaults = new Properties();
		load(defaults, new File(DIRECTORY + base + ".properties"));
		// The locale's labels override base.properties. getProperty falls back to the defaults, so
		// a key missing in the locale file still finds its base label.
		this.labels = new Properties(defaults);
		// Only the language counts, e.g. Locale.GERMANY gives menu_de.properties. This is also the
		// file saveResources writes.
		this.file = new File(DIRECTORY + base + "_" + locale.getLanguage() + ".properties");
		load(this.labels, this.file);
		this.changed = false;
	}

	private static void load(Properties properties, File file) throws IOException {
		// A missing file is no error: the properties simply stay empty.
		if (!file.exists()) return;
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
	}

	/**
	 * @return the label of the id; one made from its last part when none is stored
	 */
	public String getLabel(String id) {
		String label = this.labels.getProperty(id);
		if (label == null) {
			// E.g. the id file.save-as gives "Save as"; an id without a dot is used whole.
			label = id.substring(id.lastIndexOf('.') + 1).replace('-', ' ');
			if (label.length() > 0) label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
			// Stored so later calls return the same label and saveResources writes it.
			this.labels.setProperty(id, label);
			this.changed = true;
		}
		return label;
	}

	/**
	 * @return the tooltip of the id, or null
	 */
	public String getTooltip(String id) {
		return this.labels.getProperty(id + ".tooltip");
	}

	/**
	 * @return the key code of the id's mnemonic, 0 for none
	 */
	public int getMnemonic(String id) {
		String mnemonic = this.labels.getProperty(id + ".mnemonic");
		if (mnemonic == null || mnemonic.trim().isEmpty()) return 0;
		// The upper-case letter doubles as key code: 'x' gives 88, which is KeyEvent.VK_X. Only
		// the first character counts.
		return Character.toUpperCase(mnemonic.trim().charAt(0));
	}

	/**
	 * Writes the locale's labels when labels were made.
	 */
	public void saveResources() {
		if (!this.changed) return;
		try (OutputStream out = new FileOutputStream(this.file)) {
			// store writes only the locale's own entries, not the defaults, so base labels are not
			// copied into the locale file.
			this.labels.store(out, "menu labels");
			// Reset only after a successful write, so a failed save is tried again on the next
			// call.
			this.changed = false;
		} catch (IOException e) {
			MenuManager.log.warning("Couldn't save the menu labels: " + e.getLocalizedMessage());
		}
	}
}
