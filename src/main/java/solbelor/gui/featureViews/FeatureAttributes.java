package solbelor.gui.featureViews;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import ogc.gml.Attribute;
import ogc.gml.GmlFeature;

/**
 * Panel to display all atributes of selected feature.
 *
 */
public class FeatureAttributes extends JPanel {

	private static final long serialVersionUID = -5606826260331099159L;

	/**
	 * Constructor
	 */
	public FeatureAttributes() {
		setLayout(new GridBagLayout());
		setBorder(new LineBorder(Color.BLACK, 1, true));
	}

	/**
	 * Set active feature
	 * @param feature new active feature
	 */
	public void setFeature(GmlFeature feature) {
		// Clears the previous feature's labels first, so a feature with no attributes leaves the
		// panel empty rather than showing stale rows. Layout and painting are queued, so they take
		// the rows added below, also while the panel is shown.
		removeAll();
		revalidate();
		repaint();
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = (GridBagConstraints.BOTH);
		gbc.weightx = 0.5;
		gbc.weighty = 0;
		gbc.gridwidth = 1;

		// Every element is cast to Attribute below, so a non-Attribute entry throws
		// ClassCastException.
		Object[] cat = feature.getAttributes();
		if (cat == null || cat.length < 1) {
			return;
		}
		// One titled label per attribute
		for (int i = 0; i < cat.length; ++i) {
			JLabel attributeShow = new JLabel();
			attributeShow.setBorder(new TitledBorder(
					((Attribute) cat[i]).getQualifiedName()));
			attributeShow.setText(((Attribute) cat[i]).getValue());

			gbc.gridx = 0;
			// One row per attribute in column 0; weightx 0.5 with fill BOTH stretches each label
			// across the panel width.
			gbc.gridy = i;
			add(attributeShow, gbc);
		}
	}

}
