/*
 * Builds a Swing panel that edits the Java 3D TransparencyAttributes of one Appearance. A checkbox
 * attaches or detaches the attributes, while a mode combo, a 0–100 slider and two blend-function
 * combos write straight into the observed attributes object through their listeners.
 * applyTransparencyAttributes binds the panel to an attributes object and an appearance and copies
 * the values into the widgets, reset clears both the widgets and the appearance's attributes, and
 * setLocale swaps the hardcoded English titles for localized ones. The fields ta, removed and
 * appearance are the shared state, and every edit handler returns at once while ta is null.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This Panel is used to edit an TransparencyAttributes for Appearance
 * according to the observer pattern.
 * 
 */
public class TransparencyAttributesPanel extends JPanel {
	// ------------------------------------------------------------------
	// static members

	/** auto-generated serialVersionUID */
	private static final long serialVersionUID = 1739825930466223320L;

	/**
	 * the log
	 */
	private static final Logger log = Logger
			.getLogger(TransparencyAttributesPanel.class.getPackage().getName());

	/**
	 * the ressource location for the localized labels
	 */
	private final static String RessourceLocation = "config.i18n.TransparencyAttributesPanel.labels";

	// ------------------------------------------------------------------
	// non static members

	/**
	 * the localized labels
	 */
	private ResourceBundle localizedLabels;

	/**
	 * Field to adjust transparency value
	 */
	private JSlider transparency;

	/**
	 * mode of transparency
	 */
	private JComboBox transparencyMode;

	/**
	 * dst blend function
	 */
	private JComboBox dstBlendFunction;

	/**
	 * src blend function
	 */
	private JComboBox srcBlendFunction;

	/**
	 * the observed ta
	 */
	private TransparencyAttributes ta;

	/**
	 * the observed currently removed ta, can be used by recovering ta into
	 * un-removing ta.
	 */
	private TransparencyAttributes removed;
	
	/**
	 * whether this ta is active or not.
	 */
	private JCheckBox active;

	/**
	 * current appearance
	 */
	private Appearance appearance;
	
	/**
	 * the transparency attribute border
	 */
	private TitledBorder transparencyAttributesBorder;
	
	/**
	 * the transparency mode border
	 */
	private TitledBorder transparencyModeBorder;
	
	/**
	 * the transparency value border
	 */
	private TitledBorder transparencyValueBorder;
	
	/**
	 * the transparency dst blend function border
	 */
	private TitledBorder dstBlendFunctionBorder;
	
	/**
	 * the transparency src blend function border
	 */
	private TitledBorder srcBlendFunctionBorder;

	// ------------------------------------------------------------------
	// constructors

	/**
	 * init the transparencyattributes panel
	 */
	public TransparencyAttributesPanel() {
		initialize();
	}

	// ------------------------------------------------------------------
	// private methods

	/**
	 * initializes this panel
	 */
	@SuppressWarnings("unchecked")
	private void initialize() {
		setLayout(new BorderLayout());

		// ta is always null at this point of construction, so the checkbox starts unselected.
		if (ta == null)
			active = new JCheckBox("applied", false);
		else
			active = new JCheckBox("applied", true);
		add(active, BorderLayout.NORTH);

		active.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// While no appearance has been bound, toggling the checkbox changes only its own
				// state.
				if (appearance != null) {

					if (active.isSelected() == false) {

						// Unchecking keeps the current attributes in removed so a later re-check
						// can restore them, and reset then clears the widgets and detaches the
						// attributes from the appearance.
						removed = ta;
						appearance.setTransparencyAttributes(null);
						ta = null;
						reset();
					} else {
						// This local variable shadows the ta field, which is only assigned further
						// down once a value has been chosen.
						TransparencyAttributes ta = appearance
								.getTransparencyAttributes();

						// Re-checking prefers a deep clone of the last removed attributes over
						// whatever the appearance holds. removed is never cleared, so each later
						// re-check clones that same object again.
						if (removed != null) {
							ta = (TransparencyAttributes) removed
									.cloneNodeComponent(true);
							appearance.setTransparencyAttributes(ta);
						}

						// With nothing removed and nothing on the appearance, a new BLENDED
						// attributes object at transparency 0.5 is created, which shows on the
						// slider as 50.
						if (ta == null)
							ta = new TransparencyAttributes(
									TransparencyAttributes.BLENDED, .5f);

						appearance.setTransparencyAttributes(ta);
						// The field must be set before the widgets are updated, because setting
						// their values fires the edit handlers, and these write the same values
						// back into this object.
						TransparencyAttributesPanel.this.ta = ta;
						int mode = TransparencyAttributesPanel.this.ta
								.getTransparencyMode();
						boolean enable = true;
						if (mode == TransparencyAttributes.NONE) {
							enable = false;
						}

						// The slider maps 0.0–1.0 to 0–100 by truncation, so 0.257 becomes 25. The
						// change listener then writes 25/100 = 0.25 back into the attributes.
						transparency.setEnabled(true);
						transparency.setValue((int) (ta.getTransparency() * 100));
						transparency.setEnabled(enable);

						transparencyMode.setEnabled(true);
						// Selecting the mode fires performTransparencyModeChange, which also sets
						// the enabled state of the other widgets. The mode combo itself stays
						// enabled so the user can leave NONE.
						transparencyMode.setSelectedIndex(ta
								.getTransparencyMode());

						dstBlendFunction.setEnabled(true);
						dstBlendFunction.setSelectedIndex(ta
								.getDstBlendFunction());
						dstBlendFunction.setEnabled(enable);

						srcBlendFunction.setEnabled(true);
						srcBlendFunction.setSelectedIndex(ta
								.getSrcBlendFunction());
						srcBlendFunction.setEnabled(enable);
					}
				}
			}
		});
		
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
		
		transparencyAttributesBorder = new TitledBorder("TransparencyAttributes");
		jp.setBorder(transparencyAttributesBorder);
        add(jp, BorderLayout.CENTER);

		// The item order must match the Java 3D mode constants, because the selected index is
		// passed directly as the mode and is compared with TransparencyAttributes.NONE.
		transparencyMode = new JComboBox<String>();
		transparencyModeBorder = new TitledBorder("transparency mode");
		transparencyMode.setBorder(transparencyModeBorder);
		transparencyMode.addItem("FASTEST");
		transparencyMode.addItem("NICEST");
		transparencyMode.addItem("BLENDED");
		transparencyMode.addItem("SCREEN_DOOR");
		transparencyMode.addItem("NONE");
		transparencyMode.setSelectedIndex(4);
		transparencyMode.setPreferredSize(new Dimension(300, 50));
		transparencyMode.setMaximumSize(new Dimension(600, 50));
		jp.add(transparencyMode);

		transparency = new JSlider();
		transparencyValueBorder = new TitledBorder("transparency value");
		transparency.setBorder(transparencyValueBorder);
		transparency.setMaximum(100);
		transparency.setMinimum(0);
		transparency.setMajorTickSpacing(10);
		transparency.setMinorTickSpacing(5);
		transparency.setValue(50);
		transparency.setPaintTicks(true);
		transparency.setPaintTrack(true);
		transparency.setPaintLabels(true);
		jp.add(transparency);

		// As with the mode combo, the selected index goes straight to setDstBlendFunction, and
		// likewise for the src combo, so both lists must stay in the order of the Java 3D blend
		// constants.
		dstBlendFunction = new JComboBox<String>();
		dstBlendFunctionBorder = new TitledBorder("dst blend function");
		dstBlendFunction.setBorder(dstBlendFunctionBorder);
		dstBlendFunction.addItem("ZERO");
		dstBlendFunction.addItem("ONE");
		dstBlendFunction.addItem("SRC_ALPHA");
		dstBlendFunction.addItem("ONE_MINUS_SRC_ALPHA");
		dstBlendFunction.setPreferredSize(new Dimension(300, 50));
		dstBlendFunction.setMaximumSize(new Dimension(600, 50));
		jp.add(dstBlendFunction);

		srcBlendFunction = new JComboBox<String>();
		srcBlendFunctionBorder = new TitledBorder("src blend function");
		srcBlendFunction.setBorder(srcBlendFunctionBorder);
		srcBlendFunction.addItem("ZERO");
		srcBlendFunction.addItem("ONE");
		srcBlendFunction.addItem("SRC_ALPHA");
		srcBlendFunction.addItem("ONE_MINUS_SRC_ALPHA");
		srcBlendFunction.setPreferredSize(new Dimension(300, 50));
		srcBlendFunction.setMaximumSize(new Dimension(600, 50));
		jp.add(srcBlendFunction);

		// reset runs before any listener is added and while ta is still null, so it only sets the
		// widgets to their disabled default state.
		reset();

		// ------------------------------------------------------------------
		// add some action listeners
		transparency.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				performTransparencyChange();
			}
		});

		transparencyMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performTransparencyModeChange();
			}
		});

		dstBlendFunction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performDstBlendFunctionChange();
			}
		});

		srcBlendFunction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performSrcBlendFunctionChange();
			}
		});
	}

	// ------------------------------------------------------------------
	// public methods

	/**
	 * Manifest a TransparencyAttributes within its appearance.
	 * 
	 * @param ta
	 *            the transparency attributes to apply
	 * @param appearance
	 *            the appearance that contains the transparency attributes.
	 */
	public void applyTransparencyAttributes(TransparencyAttributes ta,
			Appearance appearance) {
		// Both fields are set first so that the listener calls fired by the widget updates below
		// write into the new attributes, not the previous ones.
		this.ta = ta;
		this.appearance = appearance;

		if (ta != null) {
			int mode = ta.getTransparencyMode();
			active.setSelected(true);
			boolean enable = true;
			// In NONE mode the slider and blend combos show the stored values but are disabled.
			// For example, mode NONE with transparency 0.4 shows 40 greyed out.
			if (mode == TransparencyAttributes.NONE) {
				enable = false;
			}

			transparency.setEnabled(true);
			transparency.setValue((int) (ta.getTransparency() * 100));
			transparency.setEnabled(enable);

			transparencyMode.setEnabled(true);
			transparencyMode.setSelectedIndex(ta.getTransparencyMode());

			dstBlendFunction.setEnabled(true);
			dstBlendFunction.setSelectedIndex(ta.getDstBlendFunction());
			dstBlendFunction.setEnabled(enable);

			srcBlendFunction.setEnabled(true);
			srcBlendFunction.setSelectedIndex(ta.getSrcBlendFunction());
			srcBlendFunction.setEnabled(enable);

		} else {
			// Passing null therefore also removes any transparency attributes from the given
			// appearance, because reset clears them on the bound appearance.
			reset();
		}
	}

	/**
	 * Reset the Panel to its default values (Disable).
	 */
	public void reset() {
		if (appearance != null)
			appearance.setTransparencyAttributes(null);

		// ta is cleared before the widgets change, so the events fired by the setValue and
		// setSelectedIndex calls below return early and leave the detached attributes untouched.
		ta = null;
		//TODO: fix visual behavior of JCheckBox
		active.setEnabled(false);
		active.setSelected(false);
		active.setEnabled(true);
		transparency.setValue(0);
		transparency.setEnabled(false);
		transparencyMode.setSelectedIndex(0);
		transparencyMode.setEnabled(false);
		dstBlendFunction.setSelectedIndex(0);
		dstBlendFunction.setEnabled(false);
		srcBlendFunction.setSelectedIndex(0);
		srcBlendFunction.setEnabled(false);
	}

	// ------------------------------------------------------------------
	// private methods

	/**
	 * perform transparency mode change
	 */
	private void performTransparencyModeChange() {
		if (ta == null)
			return;

		// The combo index is used directly as the Java 3D mode constant, and only NONE disables
		// the value and blend widgets.
		int mode = transparencyMode.getSelectedIndex();
		ta.setTransparencyMode(mode);
		switch (mode) {
		case TransparencyAttributes.NONE:
			transparency.setEnabled(false);
			dstBlendFunction.setEnabled(false);
			srcBlendFunction.setEnabled(false);
			break;

		default:
			transparency.setEnabled(true);
			dstBlendFunction.setEnabled(true);
			srcBlendFunction.setEnabled(true);
			break;
		}

	}

	/**
	 * perform transparency change
	 */
	private void performTransparencyChange() {
		if (ta == null)
			return;
		// The integer slider value becomes a fraction, so 75 gives 0.75f. The float cast avoids
		// integer division, which would give 0 for every value below 100.
		ta.setTransparency((float) transparency.getValue() / 100);
	}

	/**
	 * perform dst blend function change
	 */
	private void performDstBlendFunctionChange() {
		if (ta == null)
			return;
		// Like the other handlers, this writes only to the bound attributes and never touches the
		// appearance itself.
		ta.setDstBlendFunction(dstBlendFunction.getSelectedIndex());
	}

	/**
	 * perform src blend function change
	 */
	private void performSrcBlendFunctionChange() {

		if (ta == null)
			return;

		ta.setSrcBlendFunction(srcBlendFunction.getSelectedIndex());
	}

	/**
	 * update the labels of all fields contained in this panel
	 */
	private void updateLabels() {
		if (localizedLabels != null) {
			// All keys share one try block, so the first missing key stops the update and the
			// later titles keep their previous text.
			try {

				active.setText(localizedLabels.getString("applied"));
				
				transparencyAttributesBorder.setTitle(localizedLabels.getString("transparency_attributes"));
				transparencyModeBorder.setTitle(localizedLabels.getString("transparency_mode"));
				transparencyValueBorder.setTitle(localizedLabels.getString("transparency_value"));
				dstBlendFunctionBorder.setTitle(localizedLabels.getString("dst_blend_function"));
				srcBlendFunctionBorder.setTitle(localizedLabels.getString("src_blend_function"));

			} catch (MissingResourceException e) {
				// Only the first missing key is reported, because the exception ends the whole
				// update.
				log.warning("There are missing translations. Check "
						+ RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.Component#setLocale(java.util.Locale)
	 */
	public void setLocale(Locale locale) {
		super.setLocale(locale);

		try {
			// The bundle is loaded through CustomClassLoader. If the lookup fails, localizedLabels
			// keeps its previous value, null at first, and updateLabels then reapplies the old
			// labels or does nothing.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,
					locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}

		updateLabels();
	}
}
