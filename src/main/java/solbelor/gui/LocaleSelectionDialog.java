package solbelor.gui;

import solbelor.Solbelor;
import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * dialog that offers the user to choose the locale to switch the language settings
 *
 */
public class LocaleSelectionDialog extends JDialog {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = -5888960523983524075L;

	/**
	 * the logger of this class
	 */
	private static final Logger log = Logger.getLogger(LocaleSelectionDialog.class.getPackage().getName());
	/**
	 * the location of the localized labels
	 */
	private static final String RessourceLocation = "config.i18n.LocaleSelectionDialog.labels";

	/**
	 * the bundle for the labels in the currently set locale
	 */
	private ResourceBundle localizedLabels;

	/**
	 * field that gives access to all available locales
	 */
	private JComboBox localeList;
	/**
	 * the button that triggers a language switch
	 */
	private JButton okayButton;

	static {
		// The logger is shared by name with every class in this package that uses the package
		// name, so this level applies to all of them.
		log.setLevel( Level.ALL );
	}

	/**
	 * creates the locale selection dialog
	 * @param solbelor the main application window the dialog is related to
	 */
	public LocaleSelectionDialog(Solbelor solbelor) {
		super(solbelor, "Locale Selection");

		// pack after init so the 200x200 preferred size set there takes effect.
		init();
		this.pack();
	}

	/**
	 * method to initialize the locale selection dialog
	 */
	private void init() {

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				LocaleSelectionDialog.this.setVisible(false);
			}
			@Override
			public void windowClosed(WindowEvent e) {
				LocaleSelectionDialog.this.setVisible(false);
			}
		});


		this.localeList = new JComboBox();
		// Every locale the JVM offers is listed and shown by its toString form, e.g. "de_DE".
		for(Locale l: Locale.getAvailableLocales() ) {
			this.localeList.addItem(l);
		}

		this.okayButton = new JButton("okay");
		this.okayButton.addActionListener(
				new ActionListener() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						I18n.setLocale((Locale)LocaleSelectionDialog.this.localeList.getSelectedItem());
								
						// debugging output
						Locale selectedLocale = (Locale)LocaleSelectionDialog.this.localeList.getSelectedItem();
						// Country and language names are logged in German whatever locale was
						// chosen.
						log.info("Changed Locale to: "+selectedLocale.toString()+"\n"+
								"Country:  "+selectedLocale.getDisplayCountry(Locale.GERMAN)+"\n"+
								"Language: "+selectedLocale.getDisplayLanguage(Locale.GERMAN)+"\n"+
								"Language (ISO3): "+selectedLocale.getISO3Language()
								);
						
						// The dialog hides right after switching.
						LocaleSelectionDialog.this.setVisible(false);
					}
				});

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(localeList, BorderLayout.NORTH);
		panel.add(okayButton, BorderLayout.SOUTH);

		this.add(panel);

		this.setPreferredSize(new Dimension(200, 200));
	}

 	/** 
 	 * updates the labels shown for the dialog elements according to the {@link #localizedLabels}
	 * @see #localizedLabels
	 * @see #RessourceLocation
 	 */
	private void updateLabels() {
		if(this.localizedLabels != null) {
			try {
				// A missing "title" key also skips the button text, since both share one try.
				this.setTitle(localizedLabels.getString("title"));
				
				// Guards against setLocale running before init() has created the button.
				if(this.okayButton!= null) {
					this.okayButton.setText(localizedLabels.getString("okay"));
				}
			}
			catch(MissingResourceException mre) {
				log.warning("There are missing translations. " +
				"Check config.i18n.LocaleSelectionDialog.labels for key "+mre.getKey());
				mre.printStackTrace();
			}
		}
	}

	/**
	 * overwrites parent method. This also reloads the localized labels of this dialog and updates its layout.
	 * @param language the language to set the labels for
	 */
	@Override
	public void setLocale(Locale language) {
		super.setLocale(language);
		try {
			this.localizedLabels = ResourceBundle.getBundle(RessourceLocation, language, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
		// New label texts can change widths, so the dialog is packed again.
		this.pack();
		this.repaint();
    }
}
