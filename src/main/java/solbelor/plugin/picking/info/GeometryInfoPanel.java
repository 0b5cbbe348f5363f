/*
 * Shows the details of one geometry tree node in six stacked areas: its role property name, its
 * qualified name, the simple class name of its Gml object, its coordinates when it can produce
 * points, a reverse-point-order button, and its XML line, column, use count and link flag. The
 * enclosing dialog calls showData on each tree selection, which rewrites every label and hands the
 * node's Gml object to the one shared SwitchListener, so the button always acts on the node last
 * shown. setLocale loads a resource bundle, and updateLabels then retitles the button and borders.
 */
package solbelor.plugin.picking.info;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3f;

import ogc.gml.Compilable;
import ogc.gml.Gml;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlProperty;

public class GeometryInfoPanel extends JPanel {
	
	private static final Logger log = Logger.getLogger(GeometryInfoPanel.class.getCanonicalName());

	private static final String RessourceLocation = "config.i18n.GeometryInfoPanel.labels";
	
	private ResourceBundle localizedLabels;

	private boolean initialized = false;
	
	public GeometryInfoPanel() {
		super(new GridLayout(5,1));
		
		JScrollPane jsp;
		// role of the Gml object
		role = new JLabel();
			// Each value label sits in its own scroll pane, so a long value such as a coordinate
			// list scrolls instead of widening the panel; the border is kept in a field so
			// updateLabels can retitle it later.
			jsp = new JScrollPane(role);
			roleBorder = new TitledBorder("role");
			jsp.setBorder(roleBorder);
			this.add(jsp);
		
		// qualified name of the Gml object
		qName = new JLabel();
			jsp = new JScrollPane(qName);
			qNameBorder = new TitledBorder("qualified name");
			jsp.setBorder(qNameBorder);
			this.add(jsp);
	
		// solbelor class this property maps to
		mapping = new JLabel();
			jsp = new JScrollPane(mapping);
			mappingBorder = new TitledBorder("mapped solbelor class");
			jsp.setBorder(mappingBorder);
			this.add(jsp);
			
		// points of the Gml object
		points = new JLabel();
			jsp = new JScrollPane(points);
			coordinatesBorder = new TitledBorder("coordinates");
			jsp.setBorder(coordinatesBorder);
			this.add(jsp);
		
			this.add(toggleOrientation = new JButton("reverse point order"));
				// The one listener instance is kept in sl because showData repoints it at each
				// newly shown geometry instead of adding new listeners.
				this.toggleOrientation.addActionListener(sl = new SwitchListener());
				
		// xml params of the Gml element
		line = new JLabel();
			// These four labels carry their titled borders directly, with no scroll pane, and
			// share the single 1x4 row of the xml panel.
			lineBorder = new TitledBorder("line");
			line.setBorder(lineBorder);
		column = new JLabel();
			columnBorder = new TitledBorder("column");
			column.setBorder(columnBorder);
		useCount = new JLabel();
			useCountBorder = new TitledBorder("useCount");
			useCount.setBorder(useCountBorder);
		isLink = new JLabel();
			isLinkBorder = new TitledBorder("linked");
			isLink.setBorder(isLinkBorder);
		
		JPanel xml = new JPanel(new GridLayout(1, 4));		
			xmlBorder = new TitledBorder("xml file");	
			xml.setBorder(xmlBorder);
			xml.add(line);
			xml.add(column);
			xml.add(useCount);
			xml.add(isLink);
			this.add(xml);
		
		initialized = true;
		I18n.registerForL10n(this);
	}
	
	// this method fills the text fields with actual data
	public void showData(GeometryInfoTreeNode gitn) {
		// unboxing information from GeometryInfoTreeNode
		GmlProperty property = gitn.getRole();
		Gml geometry = gitn.getGml();
		
		// A node without a role property, such as the placeholder node added for a feature with no
		// direct geometry, shows "..." and is reported as not linked.
		sl.geometry = geometry;
		
		// write data to panels
		// - role and isLink
		if (property != null) {
			role.setText(property.getQualifiedName());
			if (property.isLink()) {
				isLink.setText("true");
			}
			else {
				isLink.setText("false");
			}
		}
		else {
			role.setText("...");
			isLink.setText("false");
		}
		// - qualified name
		qName.setText(geometry.getQualifiedName());
		// - mapping to solbelor
		mapping.setText(geometry.getClass().getSimpleName());
		// - xml attributes
		line.setText("" + geometry.getXMLLine());
		column.setText("" + geometry.getXMLColumn());
		useCount.setText(String.valueOf(geometry.getUseCount()));
		// - coordinates
		points.setText("");
		if (geometry instanceof Compilable) {
			try {
				Point3f[] p3fs = ((Compilable) geometry).getGeometry();
				String pts = "";
				// Points are joined with no separator, each in the vecmath "(x, y, z)" form, so
				// two points give "(0.0, 0.0, 0.0)(1.0, 2.0, 3.0)".
				for (Point3f p3f : p3fs) {
					pts += p3f.toString();
				}
				points.setText(pts);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateLabels() {
		if (null != localizedLabels) {
			try {
				// All keys share one try block, so the first missing key is logged and that label
				// and every later one keep their previous text.
				toggleOrientation.setText(localizedLabels.getString("toggle_orientation"));
				toggleOrientation.setToolTipText(localizedLabels.getString("toggle_orientation_tooltip"));
				
				roleBorder.setTitle(localizedLabels.getString("role"));
				mappingBorder.setTitle(localizedLabels.getString("mapped_class"));
				qNameBorder.setTitle(localizedLabels.getString("qualified_name"));
				coordinatesBorder.setTitle(localizedLabels.getString("coordinates"));
				xmlBorder.setTitle(localizedLabels.getString("xml"));
				lineBorder.setTitle(localizedLabels.getString("line"));
				columnBorder.setTitle(localizedLabels.getString("column"));
				useCountBorder.setTitle(localizedLabels.getString("use_count"));
				isLinkBorder.setTitle(localizedLabels.getString("is_linked"));
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {
			// If no bundle is found, localizedLabels keeps its earlier value, which is null the
			// first time, and updateLabels then changes nothing.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		// initialized becomes true only at the end of the constructor, so labels are refreshed
		// only once every widget and border field has been set.
		if (initialized) {
			updateLabels();
			repaint();
		}
	}
	
	// the widgets of the GeometryInfoPanel
	private JLabel role;
	private JLabel qName;
	private JLabel mapping;
	private JLabel line;
	private JLabel column;
	private JLabel useCount;
	private JLabel isLink;
	private JLabel points;
	
	private JButton toggleOrientation;
	private SwitchListener sl;
	
	private TitledBorder roleBorder;
	private TitledBorder mappingBorder;
	private TitledBorder qNameBorder;
	private TitledBorder coordinatesBorder;
	private TitledBorder xmlBorder;
	private TitledBorder lineBorder;
	private TitledBorder columnBorder;
	private TitledBorder useCountBorder;
	private TitledBorder isLinkBorder;
	
	// reverses the point order of the currently shown geometry
	private class SwitchListener implements ActionListener {
		
		/**
		 * Set by showData and null until the first node is shown; a press is ignored then, and
		 * also when the object is not a GmlAbstractGeometry.
		 */
		Gml geometry;
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			if (geometry != null) {
				if (geometry instanceof GmlAbstractGeometry) {
					((GmlAbstractGeometry) geometry).reversePointOrder();
				}
			}
		}
	}

	private static final long serialVersionUID = 9118148330446547562L;
}
