/*
 * Swing panel that edits the Java 3D PolygonAttributes of one Appearance. applyPolygonAttributes
 * binds the attributes and the appearance and copies their values into the controls. The "applied"
 * checkbox attaches attributes to the appearance or removes them. While attributes are bound, each
 * combo box or checkbox change is written straight into them; reset unbinds them and disables the
 * controls. setLocale loads a resource bundle and relabels the controls and borders.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.PolygonAttributes;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The panel that allows to configure the polygon attributes.
 */
public class PolygonAttributesPanel extends JPanel {

	private static final long serialVersionUID = -4728898640122195501L;
	
	private static final Logger log = Logger.getLogger(PolygonAttributesPanel.class.getPackage().getName());

	private static final String RessourceLocation = "config.i18n.PolygonAttributesPanel.labels";
	private ResourceBundle localizedLabels;
	
	private JComboBox polygonMode;
	private JComboBox cullingMode;
	private JCheckBox backFaceNormalFlip;
	private JCheckBox active;

	private PolygonAttributes pa;
	private Appearance appearance;
	
	private TitledBorder polygonAttributesBorder;
	private TitledBorder polygonModeBorder;
	private TitledBorder cullingModeBorder;

	public PolygonAttributesPanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());

		// pa is always null here because initialize runs from the constructor before anything
		// assigns it, so the checkbox starts unselected.
		if (pa == null)
			active = new JCheckBox("applied", false);
		else
			active = new JCheckBox("applied", true);
		add(active, BorderLayout.NORTH);
		active.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// This local shadows the field, so the field is written through
				// PolygonAttributesPanel.this below.
				PolygonAttributes pa;
				// With no appearance bound, toggling the checkbox changes only its own state and
				// nothing in the scene.
				if (appearance != null) {
					if (!active.isSelected()) {
						appearance.setPolygonAttributes(null);
						PolygonAttributesPanel.this.pa = null;
						reset();
					} else {
						// Existing attributes on the appearance are reused; default ones are
						// created only when none are attached, so earlier edits survive a
						// re-check.
						pa = appearance.getPolygonAttributes();
						if (pa == null) {
							appearance.setPolygonAttributes(pa = new PolygonAttributes());
						}
						PolygonAttributesPanel.this.pa = pa;
						polygonMode.setEnabled(true);
						// Combo indices are passed as the Java 3D constants, so item order must
						// match them: POINT=0, LINE=1, FILL=2 here and NONE=0, BACK=1, FRONT=2 for
						// culling.
						polygonMode.setSelectedIndex(pa.getPolygonMode());
						cullingMode.setEnabled(true);
						cullingMode.setSelectedIndex(pa.getCullFace());
						backFaceNormalFlip.setEnabled(true);
						backFaceNormalFlip.setSelected(pa.getBackFaceNormalFlip());
					}
				}
			}
		});
		
		JPanel jp = new JPanel();
        jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));

        polygonAttributesBorder = new TitledBorder("PolygonAttributes");
        jp.setBorder(polygonAttributesBorder);
        
		polygonMode = new JComboBox();
		polygonModeBorder = new TitledBorder("polygon mode");
		polygonMode.setBorder(polygonModeBorder);
		polygonMode.addItem("POINT");
		polygonMode.addItem("LINE");
		polygonMode.addItem("FILL");
		polygonMode.setPreferredSize(new Dimension(300, 50));
		polygonMode.setMaximumSize(new Dimension(600, 50));
		polygonMode.setAlignmentX(Component.LEFT_ALIGNMENT);
		jp.add(polygonMode);
		cullingMode = new JComboBox();
		cullingModeBorder = new TitledBorder("culling mode");
		cullingMode.setBorder(cullingModeBorder);
		cullingMode.addItem("NONE");
		cullingMode.addItem("BACK");
		cullingMode.addItem("FRONT");
		cullingMode.setPreferredSize(new Dimension(300, 50));
		cullingMode.setMaximumSize(new Dimension(600, 50));
		cullingMode.setAlignmentX(Component.LEFT_ALIGNMENT);
		jp.add(cullingMode);
		backFaceNormalFlip = new JCheckBox("backFaceNormalFlip");
		backFaceNormalFlip.setSelected(false);
		backFaceNormalFlip.setAlignmentX(Component.LEFT_ALIGNMENT);
		jp.add(backFaceNormalFlip);

		add(jp, BorderLayout.CENTER);
		// Runs before the listeners are attached, so the initial index changes write nothing, and
		// pa is null anyway.
		reset();
		polygonMode.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				performPolygonModeChange();
			}
		});
		cullingMode.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				performCullingModeChange();
			}
		});
		backFaceNormalFlip.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				performBackFaceNormalFlipChange();
			}
		});
	}
	/**
	 * Updates the applied attributes
	 * @param pa the attributes to show, or null to reset the panel
	 * @param appearance where the pa is applied
	 */
	public void applyPolygonAttributes(PolygonAttributes pa, Appearance appearance) {
		// pa is assigned before the controls are set, so any listener fired by setSelectedIndex
		// writes back the same values it just read.
		this.pa = pa;
		this.appearance = appearance;
		if (pa != null) {
			active.setSelected(true);
			polygonMode.setSelectedIndex(pa.getPolygonMode());
			polygonMode.setEnabled(true);
			cullingMode.setSelectedIndex(pa.getCullFace());
			cullingMode.setEnabled(true);
			backFaceNormalFlip.setSelected(pa.getBackFaceNormalFlip());
			backFaceNormalFlip.setEnabled(true);
		} else
			reset();

	}

	/**
	 * Reset the attributes to default
	 */
	public void reset() {
		// appearance is kept, so checking "applied" again can re-attach attributes to the same
		// appearance.
		pa = null;
		active.setSelected(false);
		polygonMode.setSelectedIndex(0);
		polygonMode.setEnabled(false);
		cullingMode.setSelectedIndex(0);
		cullingMode.setEnabled(false);
		backFaceNormalFlip.setSelected(false);
		backFaceNormalFlip.setEnabled(false);
	}
	
	public void performPolygonModeChange() {
		// Ignores events while nothing is bound, such as those fired by reset's own index changes.
		if (pa == null)
			return;
		pa.setPolygonMode(polygonMode.getSelectedIndex());
	}
	public void performCullingModeChange() {
		if (pa == null)
			return;
		pa.setCullFace(cullingMode.getSelectedIndex());
	}
	public void performBackFaceNormalFlipChange() {
		if (pa == null)
			return;
		pa.setBackFaceNormalFlip(backFaceNormalFlip.isSelected());
	}
	
	/**
	 * Update the labels with translated content
	 */
	private void updateLabels() {
		// Stays null until setLocale finds a bundle, so the built-in English labels remain.
		if (localizedLabels != null) {
			try {
				active.setText(localizedLabels.getString("applied"));
				backFaceNormalFlip.setText(localizedLabels.getString("back_face_normal_flip"));
				
				polygonAttributesBorder.setTitle(localizedLabels.getString("polygon_attributes"));
				polygonModeBorder.setTitle(localizedLabels.getString("polygon_mode"));
				cullingModeBorder.setTitle(localizedLabels.getString("cull_mode"));
			} catch (MissingResourceException e) {
				// The first missing key stops the remaining lookups; labels set before it keep
				// their translation.
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * Also triggers updating the localized labels.
	 */
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {

			// The bundle is looked up through CustomClassLoader; if lookup fails, the previous
			// bundle (or null) is kept and updateLabels still runs with it.
			localizedLabels = ResourceBundle.getBundle(
					RessourceLocation,
					locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
