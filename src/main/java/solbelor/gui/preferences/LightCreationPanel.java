package solbelor.gui.preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * a panel to create lights
 * 
 */
public class LightCreationPanel extends JPanel
{
	private static final long serialVersionUID = 6130621174678914312L;

	// buttons/light type box
	private JButton apply;

	private JComboBox type_box;

	// editor
	private LightEditorPanel lep;

	// node to append the user made light to
	private Element lightRoot;

	/**
	 * constructs a new panel
	 * 
	 * @param owner
	 *           the component this is attached to
	 * @param lightRoot
	 *           the jdom element to append the light to
	 */
	public LightCreationPanel(Component owner, Element lightRoot)
	{
		this.setLayout(new BorderLayout());
		this.lightRoot = lightRoot;
		// apply button
		apply = new JButton("apply");
		// Each press appends a copy of the light element held by the editor, so a second press
		// without a type change appends another light.
		apply.addActionListener(new ActionListener()
		{
			/**
			 * program the light creation
			 */
			public void actionPerformed(ActionEvent ae)
			{
				LightCreationPanel.this.lightRoot.addContent((Element) lep.getLight().clone());
			}
		});

		lep = new LightEditorPanel(owner);
		type_box = new JComboBox();
		type_box.addItem("AmbientLight");
		type_box.addItem("DirectionalLight");
		type_box.addItem("PointLight");
		type_box.addItem("SpotLight");
		type_box.setSelectedIndex(0);
		type_box.addActionListener(new ActionListener()
		{
			/**
			 * action listener to change the light display
			 */
			public void actionPerformed(ActionEvent ae)
			{
				Element ret;
				// The indices follow the order of the addItem calls above; reordering those items
				// means reordering these cases.
				switch(type_box.getSelectedIndex())
				{
					case 0:
						ret = createAmbientLight();
						lep.setContent(ret);
						break;
					case 1:
						ret = createDirectionalLight();
						lep.setContent(ret);
						break;
					case 2:
						ret = createPointLight();
						lep.setContent(ret);
						break;
					case 3:
						ret = createSpotLight();
						lep.setContent(ret);
						break;
				}
			}
		});
		// The editor opens showing an ambient light to match index 0 selected above.
		lep.setContent(createAmbientLight());
		this.add(type_box, BorderLayout.NORTH);
		this.add(lep, BorderLayout.CENTER);
		this.add(apply, BorderLayout.SOUTH);
	}

	/**
	 * creates an ambient light along with parameters
	 * 
	 * @return an jdom element repreented a white ambient light
	 */
	private Element createAmbientLight()
	{
		// Each factory builds a new element, so switching types discards any edits made to the
		// previous light.
		Element light = new Element("ambientLight");
		LinkedList<Element> ll = new LinkedList<Element>();
		Element part = new Element("color");
		part.setText("1.0 1.0 1.0");
		ll.add(part);

		light.setContent(ll);
		return light;
	}

	/**
	 * creates a directional light along with parameters
	 * 
	 * @return an jdom element repreented a white directional light
	 */
	private Element createDirectionalLight()
	{
		Element light = new Element("directionalLight");
		LinkedList<Element> ll = new LinkedList<Element>();
		Element part = new Element("color");
		part.setText("1.0 1.0 1.0");
		ll.add(part);
		part = new Element("direction");
		part.setText("1.0 1.0 -1.0");
		ll.add(part);

		light.setContent(ll);
		return light;
	}

	/**
	 * creates a point light along with parameters
	 * 
	 * @return an jdom element repreented a white point light
	 */
	private Element createPointLight()
	{
		Element light = new Element("pointLight");
		LinkedList<Element> ll = new LinkedList<Element>();
		Element part = new Element("color");
		part.setText("1.0 1.0 1.0");
		ll.add(part);
		part = new Element("position");
		part.setText("1.0 1.0 -1.0");
		ll.add(part);
		part = new Element("attenuation");
		part.setText("1.0 1.0 -1.0");
		ll.add(part);

		light.setContent(ll);
		return light;
	}

	/**
	 * creates a spot light along with parameters
	 * 
	 * @return an jdom element repreented a white spot light
	 */
	private Element createSpotLight()
	{
		Element light = new Element("spotLight");
		LinkedList<Element> ll = new LinkedList<Element>();
		Element part = new Element("color");
		part.setText("1.0 1.0 1.0");
		ll.add(part);
		part = new Element("position");
		part.setText("1.0 1.0 -1.0");
		ll.add(part);
		part = new Element("direction");
		part.setText("1.0 1.0 -1.0");
		ll.add(part);
		part = new Element("attenuation");
		// Spot attenuation starts at 0.5 per component, unlike the point light default.
		part.setText("0.5 0.5 0.5");
		ll.add(part);
		part = new Element("spreadangle");
		// The spread angle is stored in radians; Math.PI here is the top of the slider range in
		// LightEditorPanel.
		part.setText(String.valueOf(Math.PI));
		ll.add(part);
		part = new Element("concentration");
		part.setText("1.0");
		ll.add(part);

		light.setContent(ll);
		return light;
	}
}
