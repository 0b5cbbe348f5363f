package solbelor.gui;

import solbelor.i18n.CustomClassLoader;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.VisualWorld;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.border.TitledBorder;

/**
 * dialog to modify the appearance of features by it's featuretype
 *
 */
public class PortrayalCatalogueCustomizationDialog 
	extends AppearanceCustomizationDialog {

	/**
	 * serial version id
	 */
	private static final long serialVersionUID = -7584322628702010602L;

	/**
	 * the logger of this class
	 */
	private static final Logger log = Logger.getLogger(PortrayalCatalogueCustomizationDialog.class.getPackage().getName());
	/**
	 * the location of the localized labels
	 */
	private static final String RessourceLocation = "config.i18n.PortrayalCatalogueCustomizationDialog.labels";

	/**
	 * the bundle for the labels in the currently set locale
	 */
	private ResourceBundle localizedLabels;

	/**
	 * container for the selectable featuretypes
	 */
	private JComboBox portrayalIDs;
	/**
	 * border surrounding the panel to indicate its function.
	 */
	private TitledBorder border;
	/**
	 * the catalogue of all portrayals
	 */
	private PortrayalCatalogue catalogue;

	/**
	 * the constructor that also initializes all dialog elements
	 * @param owner the parent this dialog belongs to
	 * @param world the visual world of this viewer. All portrayal information is read out of it
	 */
	public PortrayalCatalogueCustomizationDialog(Frame owner, VisualWorld world) {
		// The parent constructor already adds the tabbed pane and close button. This class adds
		// the type selector on top.
		super(owner);

		this.initialize(world);
	}

	/**
	 * initializes the dialog.
	 * @param world the visual world containing all information needed to change appearances of features by their featuretype
	 */
	private void initialize(VisualWorld world) {
		this.setTitle("Portrayal Catalogue");

		this.portrayalIDs = new JComboBox();

		this.border = new TitledBorder("feature type");
		this.portrayalIDs.setBorder(border);

		this.add(this.portrayalIDs, BorderLayout.NORTH);

		// Fires on every selection change, including while setVisible rebuilds the list.
		this.portrayalIDs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				performFeatureTypeChange();
			}
		});

		// The catalogue is read once here; the world is not consulted again.
		this.catalogue = world.getPortrayalCatalogue();
	}

	/**
	 * method that triggers feature type change
	 */
	protected void performFeatureTypeChange() {
		// The selection is null right after removeAllItems, and then nothing is applied.
		String item = (String)this.portrayalIDs.getSelectedItem();
		if(item != null &&
				this.catalogue != null) {
			// Passing the catalogue makes the parent save it when the dialog is hidden.
			this.applyAppearance(this.catalogue.getPortrayal(item), this.catalogue);
		}
	}

	/**
	 * overwrites {@link AppearanceCustomizationDialog#setVisible(boolean)}. Sets the dialog visible or not and also reloads
	 * the feature type list in the container {@link #portrayalIDs}
	 * @param show boolean indicating if the dialog should show up
	 */
	@Override
	public void setVisible(boolean show) {
		// The parent call comes first, so on hiding the catalogue is saved before the list is
		// rebuilt. The list is rebuilt on both show and hide.
		super.setVisible(show);
		
		if(this.portrayalIDs.getItemCount() > 0) {
			this.portrayalIDs.removeAllItems();
		}
		for(String featureType : this.catalogue.getPortrayalIdsInUse()) {
			// Null ids are left out of the selector.
			if(featureType != null) {
				this.portrayalIDs.addItem(featureType);
			}
		}
		if(this.portrayalIDs.getItemCount() > 0) {
			// Selecting the first entry loads that feature type's appearance into the pane.
			this.portrayalIDs.setSelectedIndex(0);
		}

	}
	
	/**
	 * updates the labels shown for the dialog elements according to the {@link #localizedLabels}
	 * @see #localizedLabels
	 * @see #RessourceLocation
	 */
	private void updateLabels() {
		// This private method and its bundle are separate from the parent's, which still updates
		// the close button.
		if(this.localizedLabels != null) {
			try {
				this.setTitle(localizedLabels.getString("title"));
				this.border.setTitle(localizedLabels.getString("feature_type"));
			}
			catch(MissingResourceException mre) {
				log.warning("There are missing translations. " +
				"Check config.i18n.PortrayalCatalogueCustomizationDialog.labels for key "+mre.getKey());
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
		// The parent updates the tabbed pane and close button first. This class then sets its own
		// title and border text.
		super.setLocale(language);
		try {
			this.localizedLabels = ResourceBundle.getBundle(RessourceLocation, language, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
    }

}
