package solbelor.gui;

import solbelor.gui.appearance.AppearanceJTabbedPane;
import solbelor.i18n.CustomClassLoader;
import solbelor.portrayal.PortrayalCatalogue;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.swing.JButton;

/**
 * dialog to customize appearance elements of a given unspecified type
 *
 */
public class AppearanceCustomizationDialog 
	extends Dialog {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = -7421989525319053892L;

	/**
	 * the logger of this class
	 */
	private static final Logger log = Logger.getLogger(AppearanceCustomizationDialog.class.getPackage().getName());
	/**
	 * the location of the localized labels
	 */
	private static final String RessourceLocation = "config.i18n.AppearanceCustomizationDialog.labels";

	/**
	 * the bundle for the labels in the currently set locale
	 */
	private ResourceBundle localizedLabels;
	/**
	 * the panel to modify the appearance
	 */
	private AppearanceJTabbedPane ajtp;
	/**
	 * the button that closes the dialog
	 */
	private JButton close;
	/**
	 * 	the portrayal catalogue
	 */
	private PortrayalCatalogue pc;

	/**
	 * constructor with given owner.
	 * @param owner the parent of the dialog
	 */
	public AppearanceCustomizationDialog(Frame owner) {
		// initialize runs after the Dialog constructor, so the owner is already set.
		super(owner);

		initialize( owner );
	}

	/**
	 * constructor with titleText of dialog
	 * @param owner parent of the dialog
	 * @param title title text
	 */
	public AppearanceCustomizationDialog(Frame owner, String title) {
		super(owner, title);

		initialize( owner );
	}

	/**
	 * initializing the components of this dialog
	 * @param owner parent of the dialog
	 */
	private void initialize(Frame owner) {
		this.setLayout(new BorderLayout());
		
		// Tabbed pane in the center, close button at the south. The subclass adds its own
		// component at the north.
		this.ajtp = new AppearanceJTabbedPane(owner);
		this.add(this.ajtp, BorderLayout.CENTER);

		this.close = new JButton("close");
		// Closing only hides. The save in setVisible(false) runs on that path.
		this.close.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				AppearanceCustomizationDialog.this.setVisible(false);
			}
		});
		this.add( this.close, BorderLayout.SOUTH);
		// An AWT Dialog does nothing on the window close button unless a listener hides it.
		this.addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				AppearanceCustomizationDialog.this.setVisible(false);
			}
			
			@Override
			public void windowClosed(WindowEvent event) {
				// Routed through setVisible(false) as well, so a closed window also saves the
				// catalogue.
				AppearanceCustomizationDialog.this.setVisible(false);
			}
		});
		this.pack();
	}

	/**
	 * Shows or hides the dialog. Saves the portrayal catalogue when the dialog is hidden.
	 * @param show boolean if the dialog should show up
	 */
	@Override
	public void setVisible(boolean show) {
		// Saves only when hiding, and only after applyAppearance has supplied a catalogue. The
		// path is relative to the working directory. A failed save is printed and the dialog hides
		// anyway.
		if(!show && pc != null) {
			try {
				pc.save(new File("config/PortrayalCatalogue.xml"));
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.setVisible(show);
	}

	/**
	 * overwrites {@link java.awt.Dialog#show(boolean)}. Saves the portrayal catalogue when the dialog is hidden.
	 * @param show boolean if the dialog should show up
	 */
	@Override
	public void show(boolean show) {
		// Same save for callers that use the show(boolean) form instead of setVisible.
		if(!show && pc != null) {
			try {
				pc.save(new File("config/PortrayalCatalogue.xml"));
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.show(show);
	}

	/**
	 * applying changed appearance to the panel
	 * @param appearance the appearance to be set
	 * @param pc the portrayal catalogue used for portrayals
	 */
	public void applyAppearance(Appearance appearance, PortrayalCatalogue pc) {
		// This catalogue is the one written to disk when the dialog is hidden.
		this.pc = pc;
		this.ajtp.applyAppearance(appearance);
	}

	/**
	 * resetting the AppearanceJTabbedPane used
	 */
	public void reset() {
		this.ajtp.reset();
	}

	/**
	 * updates the labels shown for the dialog elements according to the {@link #localizedLabels}
	 * @see #localizedLabels
	 * @see #RessourceLocation
	 */
	private void updateLabels() {
		// Stays null until a bundle loads, so the button keeps its "close" text.
		if(localizedLabels != null) {
			try {
				this.close.setText(localizedLabels.getString("close"));
			}
			catch(MissingResourceException mre) {
				log.warning("There are missing translations. " +
				"Check config.i18n.AppearanceCustomizationDialog.labels for key "+mre.getKey());
				mre.printStackTrace();
			}
			
		}
	}

	/**
	 * overwrites parent method. This also calls localization sensitive elements of this dialog to change their language
	 * @param language the language to set the labels for
	 */
	@Override
	public void setLocale(Locale language) {
		super.setLocale(language);
		this.ajtp.setLocale(language);
		try {
			// If the bundle is missing, the previously loaded labels remain in use.
			this.localizedLabels = ResourceBundle.getBundle(RessourceLocation, language, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
    }

}
