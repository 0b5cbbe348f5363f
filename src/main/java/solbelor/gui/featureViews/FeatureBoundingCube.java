/*
 * Shows a feature's bounding cube twice, in real-world coordinates and in viewer coordinates, each
 * as a read-only lower-corner and upper-corner text field. init builds all fields and borders
 * once; setFeature only rewrites the field texts for each new feature. setLocale loads the label
 * bundle and, once init has run, updateLabels retitles the six borders with it.
 */
package solbelor.gui.featureViews;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.GridLayout;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3d;

import ogc.gml.GmlFeature;

/**
 * Panel for displaying of feature bounding cubes
 *
 */
public class FeatureBoundingCube extends JPanel {

	private static final long serialVersionUID = -5606826260331099159L;

	private static final Logger log = Logger.getLogger(FeatureBoundingCube.class.getCanonicalName());
	/**
	 * Base name of the label bundle, loaded through CustomClassLoader in setLocale and named in
	 * the warnings.
	 */
	private static final String RessourceLocation = "config.i18n.FeatureBoundingCube.labels";
	private ResourceBundle localizedLabels;
	/**
	 * Set at the end of init; setLocale retitles borders only after this, because the border
	 * fields are null until then.
	 */
	private boolean initialized = false;


    private JPanel worldBC;
    private JPanel viewerBC;
    private JTextField lowerWorld;
    private JTextField upperWorld;
    private JTextField lowerViewer;
    private JTextField upperViewer;

    private TitledBorder worldBorder;
    private TitledBorder lowerWorldBorder;
    private TitledBorder upperWorldBorder;
    private TitledBorder viewerBorder;
    private TitledBorder lowerViewerBorder;
    private TitledBorder upperViewerBorder;

	/**
	 * Constructor
	 */
	public FeatureBoundingCube() {
		// init must run first so that the borders exist when the panel is registered for
		// localization.
		init();
		I18n.registerForL10n(this);
	}

	/**
	 * Creates the GUI elements
	 */
	private void init() {
		worldBC = new JPanel();
		worldBorder = new TitledBorder("bounding box - world coordinates");
		worldBC.setBorder(worldBorder);
		worldBC.setLayout(new GridLayout(2, 1));
		lowerWorld = new JTextField("...");
		lowerWorldBorder = new TitledBorder("lower corner");
		lowerWorld.setBorder(lowerWorldBorder);
		lowerWorld.setEditable(false);
		worldBC.add(lowerWorld);
		upperWorld = new JTextField("...");
		upperWorldBorder =  new TitledBorder("upper corner");
		upperWorld.setBorder(upperWorldBorder);
		upperWorld.setEditable(false);
		worldBC.add(upperWorld);

		viewerBC = new JPanel();
		viewerBorder = new TitledBorder("bounding box - viewer coordinates");
		viewerBC.setBorder(viewerBorder);
		viewerBC.setLayout(new GridLayout(2, 1));
		lowerViewer = new JTextField("...");
		lowerViewerBorder = new TitledBorder("lower corner");
		lowerViewer.setBorder(lowerViewerBorder);
		lowerViewer.setEditable(false);
		viewerBC.add(lowerViewer);
		upperViewer = new JTextField("...");
		upperViewerBorder = new  TitledBorder("upper corner");
		upperViewer.setBorder(upperViewerBorder);
		upperViewer.setEditable(false);
		viewerBC.add(upperViewer);

		setLayout(new GridLayout(2, 1));
		add(worldBC);
		add(viewerBC);
		initialized = true;
	}

	/**
	 * sets the active feature
	 * @param feature
	 */
	public void setFeature(GmlFeature feature) {
		// Expects a non-null feature; index 0 of the returned array is read as the lower corner
		// and index 1 as the upper corner.
		Point3d[] bbw = feature.getRealWorldBoundingCube();
		if (bbw != null) {
			// Locale.ENGLISH keeps the decimal point a '.' whatever the UI locale, so the " , "
			// separators stay unambiguous; 1.23456 is shown as "1.235".
			lowerWorld
					.setText(String.format(Locale.ENGLISH, "%1$.3f , %2$.3f , %3$.3f",
							bbw[0].x, bbw[0].y, bbw[0].z));
			upperWorld
					.setText(String.format(Locale.ENGLISH, "%1$.3f , %2$.3f , %3$.3f",
							bbw[1].x, bbw[1].y, bbw[1].z));
		} else {
			// With no real-world cube both fields show placeholders, so values from the previous
			// feature do not linger.
			lowerWorld.setText("? , ? , ?");
			upperWorld.setText("? , ? , ?");
		}

		// Read as six values: 0 to 2 are lower x, y, z and 3 to 5 are upper x, y, z.
		double[] bbv = feature.getBoundingCube();
		if (bbv != null) {
			lowerViewer
					.setText(String.format(Locale.ENGLISH, "%1$.3f , %2$.3f , %3$.3f",
							bbv[0], bbv[1], bbv[2]));
			upperViewer
					.setText(String.format(Locale.ENGLISH, "%1$.3f , %2$.3f , %3$.3f",
							bbv[3], bbv[4], bbv[5]));
		} else {
			lowerViewer.setText("? , ? , ?");
			upperViewer.setText("? , ? , ?");
		}

	}

	/**
	 * Update GUI elements with new labels
	 */
	private void updateLabels() {
		if (localizedLabels != null) {
			// A missing key stops at the first failing lookup: titles already set keep the new
			// text, the rest keep their old text.
			try {
				worldBorder.setTitle(localizedLabels.getString("bbox_world_coordinates"));
				lowerWorldBorder.setTitle(localizedLabels.getString("lower_corner"));
				upperWorldBorder.setTitle(localizedLabels.getString("upper_corner"));
				viewerBorder.setTitle(localizedLabels.getString("bbox_viewer_coordinates"));
				// Both corner pairs share the lower_corner and upper_corner keys, so one
				// translation serves the world and the viewer boxes.
				lowerViewerBorder.setTitle(localizedLabels.getString("lower_corner"));
				upperViewerBorder.setTitle(localizedLabels.getString("upper_corner"));
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " +  e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);

		try {
			// If the lookup fails, localizedLabels keeps the previously loaded bundle, or stays
			// null, and updateLabels uses that.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}

		if (initialized) {
			updateLabels();
			// Title changes in a TitledBorder do not relayout by themselves, so the panel is
			// revalidated and repainted.
			revalidate();
			repaint();
		}
	}

}
