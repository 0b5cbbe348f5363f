/*
 * Groups six editor panels as tabs under a titled border, one for each kind of Java 3D appearance
 * attribute: coloring, line, material, point, polygon and transparency. applyAppearance gives each
 * panel its attribute object from the given Appearance, together with that Appearance. It then
 * enables each panel only when its attribute is present. setLocale passes the locale down to every
 * panel and reloads this pane's own tab and border texts from a resource bundle. The owner frame
 * is passed only to the coloring and material panels.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.Frame;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

public class AppearanceJTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 819513450999386396L;

	private static final Logger log = Logger.getLogger(AppearanceJTabbedPane.class.getPackage().getName());
	
	private static final String RessourceLocation = "config.i18n.AppearanceJTabbedPane.labels";
	
	private ResourceBundle localizedLabels;
	
	private ColoringAttributesPanel cap;
	private LineAttributesPanel lap;
	private MaterialPanel mp;
	private PointAttributesPanel pap;
	private PolygonAttributesPanel polyap;
	private TransparencyAttributesPanel tap;
	
	private TitledBorder border;
	
	/**
	 * Each constructor lets JTabbedPane set tab placement and layout policy first, then builds the
	 * tabs.
	 */
	public AppearanceJTabbedPane(Frame owner) {
		super();
		initalize(owner);
	}

	public AppearanceJTabbedPane(int tabPlacement, Frame owner) {
		super(tabPlacement);
		initalize(owner);
	}

	public AppearanceJTabbedPane(int tabPlacement, int tabLayoutPolicy, Frame owner) {
		super(tabPlacement, tabLayoutPolicy);
		initalize(owner);
	}
	
	/**
	 * updateLabels retitles tabs by index and relies on the tab order fixed here, indexes 0 to 5.
	 * Reordering or inserting a tab must be matched there. The English titles stay until setLocale
	 * loads a bundle.
	 */
	private void initalize(Frame owner) {

		border = new TitledBorder("Appearance");
		setBorder(border);
		
		cap = new ColoringAttributesPanel(owner);
		addTab("Coloring",cap);
		
		lap = new LineAttributesPanel();
		addTab("Line",lap);
		
		mp = new MaterialPanel(owner);
		addTab("Material",mp);
		
		pap = new PointAttributesPanel();
		addTab("Point",pap);
		
		polyap = new PolygonAttributesPanel();
		addTab("Polygon",polyap);

		tap = new TransparencyAttributesPanel();
		addTab("Transparency",tap);

		// Puts every panel into its default, disabled state before any appearance is applied.
		reset();
		
	}

	/**
	 * Panels first receive their attribute, possibly null, and the appearance, and only then are
	 * enabled by whether that attribute exists. For example, an Appearance with only a Material
	 * set enables just the Material tab and disables the other five.
	 */
	public void applyAppearance(Appearance appearance){

		if (appearance != null) {
			cap.applyColoringAttributes(appearance.getColoringAttributes(), appearance);
			lap.applyLineAttributes(appearance.getLineAttributes(), appearance);
			mp.applyMaterial(appearance, appearance.getMaterial());
			pap.applyPointAttributes(appearance.getPointAttributes(), appearance);
			polyap.applyPolygonAttributes(appearance.getPolygonAttributes(), appearance);
			tap.applyTransparencyAttributes(appearance.getTransparencyAttributes(), appearance);
		}
		
		if (appearance == null || appearance.getColoringAttributes() == null) {
			cap.setEnabled(false);
		} else {
			cap.setEnabled(true);
		}
		
		if (appearance == null || appearance.getLineAttributes() == null) {
			lap.setEnabled(false);
		} else {
			lap.setEnabled(true);
		}
		
		if (appearance == null || appearance.getMaterial() == null) {
			mp.setEnabled(false);
		} else {
			mp.setEnabled(true);
		}
		
		if (appearance == null || appearance.getPointAttributes() == null) {
			pap.setEnabled(false);
		} else {
			pap.setEnabled(true);
		}
		
		if (appearance == null || appearance.getPolygonAttributes() == null) {
			polyap.setEnabled(false);
		} else {
			polyap.setEnabled(true);
		}
		
		if (appearance == null || appearance.getTransparencyAttributes() == null) {
			tap.setEnabled(false);
		} else {
			tap.setEnabled(true);
		}
		
		// A null appearance clears all panels and unbinds them from the appearance shown before, so
		// their controls no longer change it; a non-null one has already been applied above.
		if (appearance == null) {
			cap.applyColoringAttributes(null, null);
			lap.applyLineAttributes(null, null);
			mp.applyMaterial(null, null);
			pap.applyPointAttributes(null, null);
			polyap.applyPolygonAttributes(null, null);
			tap.applyTransparencyAttributes(null, null);
		}
		
	}
	
	/**
	 * Delegates to each panel's reset. initalize calls it once, and it can be called again to
	 * clear the editors.
	 */
	public void reset(){
		cap.reset();
		lap.reset();
		mp.reset();
		pap.reset();
		polyap.reset();
		tap.reset();
	}

	/**
	 * Does nothing until setLocale has loaded a bundle. If a key is missing, titles set before it
	 * keep their new text and later ones keep their old text, and the problem is only logged.
	 */
	private void updateLabels() {

		if (localizedLabels != null) {
			try {
				
				border.setTitle(localizedLabels.getString("title"));
				setTitleAt(0,localizedLabels.getString("coloring"));
				setTitleAt(1,localizedLabels.getString("line"));
				setTitleAt(2,localizedLabels.getString("material"));
				setTitleAt(3,localizedLabels.getString("point"));
				setTitleAt(4,localizedLabels.getString("polygon"));
				setTitleAt(5,localizedLabels.getString("transparency"));
				
			} catch (MissingResourceException e) {
	    		log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
	    		e.printStackTrace();
			}
		}
		
	}


	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		cap.setLocale(locale);
		lap.setLocale(locale);
		mp.setLocale(locale);
		pap.setLocale(locale);
		polyap.setLocale(locale);
		tap.setLocale(locale);
		
	    try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		
		updateLabels();
		
	}
	
}
