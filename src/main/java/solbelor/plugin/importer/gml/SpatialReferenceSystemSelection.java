/*
 * Builds a Swing panel that chooses between the reference system declared in a GML file and one
 * the user picks from two combo boxes. Choosing the automatic radio button clears the static
 * Location.unifier. Choosing the manual one enables the boxes and installs a
 * ReferenceSystemUnifier built from the horizontal and vertical codes as a compound code.
 * refresh() refills the boxes from ./config/epsg.crs.xml, or from the active unifier when that
 * file is absent, and keeps the unifier that was active before. setLocale loads translated labels,
 * which are applied only once the constructor has finished.
 */
package solbelor.plugin.importer.gml;

import solbelor.i18n.CustomClassLoader;

import igg.ogc.gml.ReferenceSystemUnifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import ogc.gml.Location;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

public class SpatialReferenceSystemSelection extends JPanel {
	
	private static final long serialVersionUID = 3890990120124272035L;
	
	private static final Logger log = Logger.getLogger(SpatialReferenceSystemSelection.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.SpatialReferenceSystemSelection.labels";
	private ResourceBundle localizedLabels;
	
	private JRadioButton automatic;
	private JRadioButton manually;
	private JComboBox horizontalCRS;
	private JComboBox verticalCRS;
	
	private ButtonGroup radioButtonGroup;
	
	private boolean initialized = false;
	
	private TitledBorder horizontalCRSBorder;
	private TitledBorder verticalCRSBorder;
	
	/**
	 * the unifier built from the manually chosen horizontal and vertical CRS, set to {@link Location#unifier} while
	 * the manual option is selected.
	 */
	private ReferenceSystemUnifier unifier;
	
	public SpatialReferenceSystemSelection() {
		super(new BorderLayout());
		
		setBorder(new LineBorder(Color.GRAY));
		
		//delivered CRS from GML file
		automatic = new JRadioButton("automatically used CRS from GML file", true);
		automatic.setActionCommand("AUTOMATICALLY");
		
		//user defined CRS
		manually = new JRadioButton("choose used CRS", false);
		manually.setActionCommand("MANUALLY");
		
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(automatic);
		radioButtonGroup.add(manually);
		
		//Panel for the automatic option of RadioButton
		JPanel auto = new JPanel(new BorderLayout());
		auto.add(automatic, BorderLayout.NORTH);
		
		//panel for the manual selection of crs
		horizontalCRS = new JComboBox();
		horizontalCRSBorder = new TitledBorder("horizontal CRS");
		horizontalCRS.setBorder(horizontalCRSBorder);
		
		verticalCRS = new JComboBox();
		verticalCRSBorder = new TitledBorder("vertical CRS");
		verticalCRS.setBorder(verticalCRSBorder);
		
		//panel for selection of the crs
		JPanel crs = new JPanel(new GridLayout(2,1));
		crs.add(horizontalCRS);
		crs.add(verticalCRS);
		
		final ActionListener crsal = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// In automatic mode selections in the boxes are ignored, so browsing them changes
				// nothing.
				if(automatic.isSelected()) return;
				
				// Both boxes must hold at least one entry and both selections must be strings
				// starting with "EPSG"; otherwise unifier and Location.unifier keep their old
				// values.
				if(horizontalCRS.getItemCount()>0 && verticalCRS.getItemCount()>0) {
					Object hcrs = horizontalCRS.getSelectedItem();
					Object vcrs = verticalCRS.getSelectedItem();
					
					if(hcrs!=null && hcrs instanceof String && ((String)hcrs).startsWith("EPSG") && 
					   vcrs!=null && vcrs instanceof String && ((String)vcrs).startsWith("EPSG")) {
						
						//build the compound crs code
						String ogcCCRS = new StringBuilder("urn:ogc:def:crs,")
							.append("crs:").append(hcrs).append(",")
							.append("crs:").append(vcrs)
							.toString();
						
						// Collapses runs of colons, e.g. "urn:ogc:def:crs,crs:EPSG::1,crs:EPSG::2"
						// becomes "urn:ogc:def:crs,crs:EPSG:1,crs:EPSG:2".
						ogcCCRS = ogcCCRS.replaceAll(":+", ":");
						
						// If the code cannot be resolved, the trace is printed and the previous
						// unifier stays active.
						try {
							unifier = new ReferenceSystemUnifier(ogcCCRS);
							Location.unifier = unifier;
						} catch (NoSuchAuthorityCodeException e1) {
							e1.printStackTrace();
						} catch (FactoryException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		};

		// Starts disabled because the automatic button is created selected.
		horizontalCRS.setEnabled(manually.isSelected());
		verticalCRS.setEnabled(manually.isSelected());
		
		horizontalCRS.addActionListener(crsal);
		verticalCRS.addActionListener(crsal);
		
		
		add(auto, BorderLayout.NORTH);
		
		
		//panel for the manually option of the RadioButton
		JPanel man = new JPanel(new BorderLayout());
		man.add(manually, BorderLayout.NORTH);
		man.add(crs, BorderLayout.CENTER);
		add(man, BorderLayout.CENTER);
		
		ActionListener rbal = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if("AUTOMATICALLY".equalsIgnoreCase(event.getActionCommand())) {
					if(((JRadioButton)event.getSource()).isSelected()) {
						horizontalCRS.setEnabled(false);
						verticalCRS.setEnabled(false);
						Location.unifier = null;
					}
				} else if("MANUALLY".equalsIgnoreCase(event.getActionCommand())) {
					
					if(((JRadioButton)event.getSource()).isSelected()) {
						horizontalCRS.setEnabled(true);
						verticalCRS.setEnabled(true);
						// Reinstates the last manual unifier and then reruns crsal, which ignores
						// its event argument, so the current box selections replace it when they
						// are valid.
						Location.unifier = unifier;
						crsal.actionPerformed(event);
					}
				}
			}
		};
		
		automatic.addActionListener(rbal);
		manually.addActionListener(rbal);
		
		// Guards setLocale, whose updateLabels dereferences the buttons and borders, from running
		// before they exist.
		initialized = true; 
	}
	
	
	public void refresh() {
		loadCRS();
	}
	
	/**
	 * Refills both boxes and selects the entries matching the active unifier.
	 */
	private void loadCRS() {
		File epsg = new File("./config/epsg.crs.xml");
		
		horizontalCRS.removeAllItems();
		verticalCRS.removeAllItems();
		
		// Filling the boxes can fire crsal while manual mode is selected, which may overwrite
		// unifier and Location.unifier. Saving the active one here and restoring it at the end
		// undoes that.
		ReferenceSystemUnifier active = Location.unifier;
		unifier = active;
		
		if(!epsg.exists()) {
			if(Location.unifier!=null) {
				// Relies on the EPSG code splitting into three parts on ",crs:". For example
				// "urn:ogc:def:crs,crs:EPSG:1,crs:EPSG:2" gives ec[1]="EPSG:1" and ec[2]="EPSG:2".
				// Fewer parts would raise an index exception.
				String[] ec = Location.unifier.getEpsgCode().replaceAll(":+", ":").split(",crs:");
				horizontalCRS.addItem(ec[1]);
				verticalCRS.addItem(ec[2]);
			}
		} else {
			//load the epsg codes from the epsg file
			try {
				SAXBuilder builder = new SAXBuilder();
				//do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document epsgRegistry = builder.build(epsg);
				
				// Each HorizontalCRS child of the root adds the text of its epsgCode child as one
				// entry, in file order; VerticalCRS children fill the other box the same way.
				List<?> horizontals = epsgRegistry.getRootElement().getChildren("HorizontalCRS");
				for(Object horizontal : horizontals)
					horizontalCRS.addItem(((Element) horizontal).getChildText("epsgCode"));
				
				List<?> verticals = epsgRegistry.getRootElement().getChildren("VerticalCRS");
				for(Object vertical : verticals)
					verticalCRS.addItem(((Element) vertical).getChildText("epsgCode"));

			} catch (JDOMException e) {
				// A parse or read failure leaves the boxes empty or partly filled; the selection
				// step below still runs.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(active!=null) {
			String[] ec = active.getEpsgCode().replaceAll(":+", ":").split(",crs:");
			// setSelectedItem only takes effect if that code is among the loaded entries.
			horizontalCRS.setSelectedItem(ec[1]);
			verticalCRS.setSelectedItem(ec[2]);
		}
		Location.unifier = active;
		unifier = active;
	}
	
	private void updateLabels() {
		if(localizedLabels!=null) {
			try {
				automatic.setText(localizedLabels.getString("automatically"));
				automatic.setToolTipText(localizedLabels.getString("automatically_tooltip"));
				manually.setText(localizedLabels.getString("manually"));
				manually.setToolTipText(localizedLabels.getString("manually_tooltip"));
				horizontalCRSBorder.setTitle(localizedLabels.getString("horizontal_crs_border"));
				verticalCRSBorder.setTitle(localizedLabels.getString("vertical_crs_border"));
			} catch (MissingResourceException e) {
				// The first missing key aborts the rest, so later labels and borders keep their
				// previous text.
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {
			// If no bundle is found, localizedLabels keeps its previous value, and updateLabels
			// does nothing while it is null.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		
		if(initialized) {
			updateLabels();
			repaint();
		}
	}
}
