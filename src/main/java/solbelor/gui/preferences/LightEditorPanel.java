/*
 * Edits one jdom light element in place through a grid of labels, edit buttons, a slider and small
 * dialogs. setContent binds the element, shows the value of each child it has, and enables only
 * the editors for those children. Each editor writes its result back into the same element, and
 * getLight hands that element out, so LightCreationPanel copies the edited light when its apply
 * button is pressed. Vector values are stored as three space-separated numbers, and the spread
 * angle in radians maps to slider positions 0 to 4000.
 */
package solbelor.gui.preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;

/**
 * The Panel to change light editor
 * 
 */
public class LightEditorPanel extends JPanel
{

	private static final long serialVersionUID = -1851996073699991346L;
	// labels
	private JLabel color, position, direction, attenuation, spreadAngle, concentration;

	// edit buttons
	private JButton color_button, position_button, direction_button, attenuation_button, concentration_button;

	// slider
	private JSlider spreadAngle_slider;

	// light wrapped
	private Element light;

	// panel owner
	private Component owner;

	/**
	 * construct a new panel
	 * 
	 * @param owner
	 *           the component this panel is attached to
	 */
	public LightEditorPanel(Component owner)
	{
		// Used as the parent of the colour, triple and concentration dialogs.
		this.owner = owner;
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;

		color = new JLabel();
		color.setBorder(new TitledBorder("color"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		this.add(color, constraints);
		color_button = new JButton("edit");
		color_button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The colour text holds three floats from 0 to 1 split by single spaces; "1.0 1.0
				// 1.0" gives white, and fewer than three parts fails here.
				Element element = light.getChild("color");
				String[] cv = element.getText().split(" ");
				Color col = new Color(Float.parseFloat(cv[0].trim()), Float.parseFloat(cv[1].trim()), Float
						.parseFloat(cv[2].trim()));

				// Returns null on cancel, leaving label and element unchanged.
				col = JColorChooser.showDialog(LightEditorPanel.this.owner, "light color", col);
				if(col == null) return;
				// Channels go from 0–255 back to 0–1, so red 128 becomes 0.5019607843137255.
				color.setText("[" + (col.getRed() / 255.0) + "]:[" + (col.getGreen() / 255.0) + "]:[" + (col.getBlue() / 255.0)
						+ "]");
				element.setText((col.getRed() / 255.0) + " " + (col.getGreen() / 255.0) + " " + (col.getBlue() / 255.0));
			}
		});
		constraints.gridx = 1;
		constraints.gridy = 0;
		this.add(color_button, constraints);

		position = new JLabel();
		position.setBorder(new TitledBorder("position"));
		constraints.gridx = 0;
		constraints.gridy = 1;
		this.add(position, constraints);
		position_button = new JButton("edit");
		position_button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				Element element = light.getChild("position");
				// The three text fields are prefilled from the stored space-separated values.
				TriplePanel tp = new TriplePanel(new String[] {"X ", "Y ", "Z "}, element.getText().split(" "));
				// This dialog has no cancel result: the fields are read after any close, so
				// closing it still writes the values shown.
				JOptionPane.showMessageDialog(LightEditorPanel.this.owner, tp, "change position", JOptionPane.ERROR_MESSAGE);
				String[] rgb = tp.getValues();
				position.setText("[" + rgb[0] + "]:[" + rgb[1] + "]:[" + rgb[2] + "]");
				// Written back in the same space-separated form that setContent and the triple
				// panel split.
				element.setText(rgb[0] + " " + rgb[1] + " " + rgb[2]);
			}
		});
		constraints.gridx = 1;
		constraints.gridy = 1;
		this.add(position_button, constraints);

		direction = new JLabel();
		direction.setBorder(new TitledBorder("direction"));
		constraints.gridx = 0;
		constraints.gridy = 2;
		this.add(direction, constraints);
		direction_button = new JButton("edit");
		direction_button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				Element element = light.getChild("direction");
				// Same steps as position, applied to the direction child.
				TriplePanel tp = new TriplePanel(new String[] {"X ", "Y ", "Z "}, element.getText().split(" "));
				JOptionPane.showMessageDialog(LightEditorPanel.this.owner, tp, "change direction", JOptionPane.ERROR_MESSAGE);
				String[] rgb = tp.getValues();
				direction.setText("[" + rgb[0] + "]:[" + rgb[1] + "]:[" + rgb[2] + "]");
				element.setText(rgb[0] + " " + rgb[1] + " " + rgb[2]);
			}
		});
		constraints.gridx = 1;
		constraints.gridy = 2;
		this.add(direction_button, constraints);

		attenuation = new JLabel();
		attenuation.setBorder(new TitledBorder("attenuation"));
		constraints.gridx = 0;
		constraints.gridy = 3;
		this.add(attenuation, constraints);
		attenuation_button = new JButton("edit");
		attenuation_button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				Element element = light.getChild("attenuation");
				// Same steps as position, applied to the attenuation child; its values are not
				// limited to any range.
				TriplePanel tp = new TriplePanel(new String[] {"X ", "Y ", "Z "}, element.getText().split(" "));
				JOptionPane.showMessageDialog(LightEditorPanel.this.owner, tp, "change attenuation", JOptionPane.ERROR_MESSAGE);
				String[] rgb = tp.getValues();
				attenuation.setText("[" + rgb[0] + "]:[" + rgb[1] + "]:[" + rgb[2] + "]");
				element.setText(rgb[0] + " " + rgb[1] + " " + rgb[2]);
			}
		});
		constraints.gridx = 1;
		constraints.gridy = 3;
		this.add(attenuation_button, constraints);

		spreadAngle = new JLabel();
		spreadAngle.setBorder(new TitledBorder("spreadAngle"));
		constraints.gridx = 0;
		constraints.gridy = 4;
		this.add(spreadAngle, constraints);
		spreadAngle_slider = new JSlider();
		// The integer range stands for angles from 0 to PI.
		spreadAngle_slider.setMinimum(0);
		spreadAngle_slider.setMaximum(4000);
		spreadAngle_slider.setPaintLabels(true);
		spreadAngle_slider.setPaintTrack(true);
		spreadAngle_slider.setPaintTicks(true);
		spreadAngle_slider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				// Slider units back to the radians setContent maps, e.g. 2000 gives PI/2; the
				// angle is written to the element as well as to the label.
				String angle = String.valueOf(spreadAngle_slider.getValue() * Math.PI / 4000.0);
				spreadAngle.setText(angle);
				// Only valid while the bound light has a spreadangle child.
				light.getChild("spreadangle").setText(angle);
			}
		});
		constraints.gridx = 1;
		constraints.gridy = 4;
		this.add(spreadAngle_slider, constraints);

		concentration = new JLabel();
		concentration.setBorder(new TitledBorder("concentration"));
		constraints.gridx = 0;
		constraints.gridy = 5;
		this.add(concentration, constraints);
		concentration_button = new JButton("edit");
		concentration_button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Cancel returns null and leaves label and element as they are.
				String value = JOptionPane.showInputDialog("change concentration", concentration.getText());
				if(value == null) return;
				concentration.setText(value);
				// Stored as typed, with no numeric check.
				light.getChild("concentration").setText(value);
			}

		});
		constraints.gridx = 1;
		constraints.gridy = 5;
		this.add(concentration_button, constraints);
	}

	/**
	 * set the light to represent
	 * 
	 * @param node
	 *           the light represented
	 */
	public void setContent(Element node)
	{
		// Held by reference, so every edit changes the caller's element.
		light = node;
		Element selected;
		// Later matches overwrite the title, so the last one present among direction, attenuation
		// and concentration wins. A point light, with attenuation but no concentration, gives
		// "point light". A light with none of the three keeps "ambient light".
		String title = "ambient light";
		if((selected = node.getChild("color")) != null)
		{
			// Spaces become separators, so "1.0 1.0 -1.0" shows as [1.0]:[1.0]:[-1.0].
			color.setText("[" + selected.getText().replaceAll(" ", "]:[") + "]");
			color_button.setEnabled(true);
		}
		else
		{
			color_button.setEnabled(false);
		}
		if((selected = node.getChild("position")) != null)
		{
			position.setText("[" + selected.getText().replaceAll(" ", "]:[") + "]");
			position_button.setEnabled(true);
		}
		else
		{
			position_button.setEnabled(false);
		}
		if((selected = node.getChild("direction")) != null)
		{
			title = "directional light";
			direction.setText("[" + selected.getText().replaceAll(" ", "]:[") + "]");
			direction_button.setEnabled(true);
		}
		else
		{
			direction_button.setEnabled(false);
		}
		if((selected = node.getChild("attenuation")) != null)
		{
			title = "point light";
			attenuation.setText("[" + selected.getText().replaceAll(" ", "]:[") + "]");
			attenuation_button.setEnabled(true);
		}
		else
		{
			attenuation_button.setEnabled(false);
		}
		if((selected = node.getChild("spreadangle")) != null)
		{
			String angle = selected.getText();
			// Radians to slider units: PI maps to 4000, so PI/2 gives 2000. The slider's listener
			// writes the rounded angle, so the stored one is put back afterwards.
			spreadAngle_slider.setValue((int) (Double.parseDouble(angle.trim()) * 4000.0 / Math.PI));
			selected.setText(angle);
			spreadAngle.setText(angle);
			spreadAngle_slider.setEnabled(true);
		}
		else
		{
			// A disabled editor keeps showing the previous light's value in its label.
			spreadAngle_slider.setEnabled(false);
		}
		if((selected = node.getChild("concentration")) != null)
		{
			title = "spot light";
			concentration.setText(selected.getText());
			concentration_button.setEnabled(true);
		}
		else
		{
			concentration_button.setEnabled(false);
		}
		// A new border is set on each call, replacing the previous title.
		this.setBorder(new TitledBorder(title));
	}

	/**
	 * get the element represented
	 * 
	 * @return the jdom node represented
	 */
	public Element getLight()
	{
		return light;
	}

	/*
	 * A panel to change a triple value [ X : Y : Z ]
	 */
	private class TriplePanel extends JPanel
	{
		private static final long serialVersionUID = 4080506400760989211L;

		private JLabel[] tripleLabel;

		private JTextField[] tripleValue;

		public TriplePanel(String[] label, String[] value)
		{
			this.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			// Needs at least three labels and three values; stored text such as "1.0 1.0" splits
			// into two parts and fails here.
			tripleLabel = new JLabel[] {new JLabel(label[0]), new JLabel(label[1]), new JLabel(label[2])};
			tripleValue = new JTextField[] {new JTextField(value[0]), new JTextField(value[1]), new JTextField(value[2])};
			constraints.gridx = 0;
			constraints.gridy = 0;
			// Labels and fields alternate along one row in columns 0 to 5.
			this.add(tripleLabel[0], constraints);
			constraints.gridx = 1;
			constraints.gridy = 0;
			this.add(tripleValue[0], constraints);
			constraints.gridx = 2;
			constraints.gridy = 0;
			this.add(tripleLabel[1], constraints);
			constraints.gridx = 3;
			constraints.gridy = 0;
			this.add(tripleValue[1], constraints);
			constraints.gridx = 4;
			constraints.gridy = 0;
			this.add(tripleLabel[2], constraints);
			constraints.gridx = 5;
			constraints.gridy = 0;
			this.add(tripleValue[2], constraints);
		}

		public String[] getValues()
		{
			// Returns the raw field text unchecked, so non-numeric input reaches the element as
			// typed.
			return new String[] {tripleValue[0].getText(), tripleValue[1].getText(), tripleValue[2].getText()};
		}
	}
}
