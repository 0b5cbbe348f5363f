/*
 * Edits the ColoringAttributes of a Java 3D Appearance. A checkbox attaches or removes the
 * attributes object, a button opens a color chooser and writes the picked color, and a combo box
 * sets the shade model. applyColoringAttributes binds the panel to an Appearance and its current
 * attributes, and from then on the controls write straight into that object. The field ca acts as
 * the switch: while it is null, every change handler returns without doing anything. Labels are
 * replaced from a resource bundle when setLocale is called.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.vecmath.Color3f;

public class ColoringAttributesPanel extends JPanel {

	private static final long serialVersionUID = 243849353186154708L;

	private static final Logger log = Logger.getLogger(ColoringAttributesPanel.class.getPackage().getName());
	
	private static final String RessourceLocation = "config.i18n.ColoringAttributesPanel.labels";
	
	private ResourceBundle localizedLabels;
	
	private JCheckBox active;
	private JButton color;
	private JComboBox shadeModel;
	
	
	/**
	 * Attributes object currently being edited; null means the controls change nothing.
	 */
	private ColoringAttributes ca;
	
	/**
	 * Parent window for the color chooser dialog.
	 */
	private Frame owner;
	
	/**
	 * Appearance that the checkbox attaches to or detaches from; while it is null the checkbox has
	 * no effect.
	 */
	private Appearance appearance;

    /**
     * Dialog title, replaced by the localized text in updateLabels.
     */
    private String chooseColorLabel = "choose color";

    private TitledBorder coloringAttributesBorder;
    private TitledBorder shadingModelBorder;

	
	public ColoringAttributesPanel(Frame owner) {
		this.owner = owner;
		initialize();
	}
	
	private void initialize() {
		
		setLayout(new BorderLayout());

		JPanel cPanel = new JPanel();
		cPanel.setLayout(new BoxLayout(cPanel, BoxLayout.Y_AXIS));
		add(cPanel,BorderLayout.CENTER);
		
		// ca is still null while the constructor runs, so the box always starts unchecked.
		if (ca == null) {
			active = new JCheckBox("applied", false);
		} else {
			active = new JCheckBox("applied", true);
		}

		add(active,BorderLayout.NORTH);
		
		// Unchecking removes the attributes from the appearance and resets the controls. Checking
		// reuses the appearance's existing ColoringAttributes or attaches a new default one, binds
		// it as ca and shows its color.
		active.addActionListener(
				new ActionListener() {
		            public void actionPerformed(ActionEvent event) {
		            	if (appearance != null) {
		            		if (!active.isSelected()) {
		            			appearance.setColoringAttributes(null);
		        	    		ca = null;
		        	    		reset();
		            		} else {
		            			// This local shadows the field, hence the explicit
		            			// ColoringAttributesPanel.this.ca assignment below.
		            			ColoringAttributes ca;
		            			if ((ca = appearance.getColoringAttributes()) == null) {
		            				appearance.setColoringAttributes(ca = new ColoringAttributes());
		            			}
		            			ColoringAttributesPanel.this.ca = ca;
		            			Color3f c3f = new Color3f();
		            			ca.getColor(c3f);
		            			// Color's float constructor needs each component between 0 and 1
		            			// and throws for values outside that range.
		            			Color bc = new Color(c3f.x, c3f.y, c3f.z);
		        				color.setBackground(bc);
		        				color.setForeground(getReverse(bc));
		        				color.setEnabled(true);
		    					shadeModel.setEnabled(true);	
		            		}
		            	}
	                }	
		        });		
				
		coloringAttributesBorder = new TitledBorder("ColorAttributes");
		cPanel.setBorder(coloringAttributesBorder);

		color = new JButton("color");
		color.setBackground(Color.blue);
		color.setForeground(getReverse(Color.blue));
		color.setBorder(new LineBorder(Color.black));

		color.setPreferredSize(new Dimension(300,50));
		color.setMaximumSize(new Dimension(600,50));
		color.setAlignmentX(Component.LEFT_ALIGNMENT);
		cPanel.add(color);

		shadeModel = new JComboBox();

		shadingModelBorder = new TitledBorder("shading model");
		shadeModel.setBorder(shadingModelBorder);

		shadeModel.setPreferredSize(new Dimension(300,50));
		shadeModel.setMaximumSize(new Dimension(600,50));
		shadeModel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// The selected index is used directly as the shade model value, so these items must stay
		// in the order of the matching ColoringAttributes constants.
		shadeModel.addItem("SHADE_FASTEST"); 
	    shadeModel.addItem("SHADE_NICEST");
	    shadeModel.addItem("SHADE_FLAT");
	    shadeModel.addItem("SHADE_GOURAUD"); 
		cPanel.add(shadeModel);

		// Runs before the listeners are attached, so setting the default selection reaches no
		// handler.
		reset();
		
	    color.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	performColorChange();
	        }
	    });
	    
	    shadeModel.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	performShadeModelChange();
	        }
	    });
	    
		
	}

	/**
	 * ca and appearance are stored before the combo is set, because setSelectedIndex fires an
	 * action event. performShadeModelChange then writes the same shade model back into the new ca,
	 * not into a previous one.
	 */
	public void applyColoringAttributes(ColoringAttributes ca, Appearance appearance) {

	    this.ca = ca;
		this.appearance = appearance;
		Color3f color3f;
	    if (ca != null) {
	    	active.setSelected(true);
	    	color3f = new Color3f();
	    	Color color_awt;
	    	ca.getColor(color3f);
	        color.setBackground(color_awt = new Color(color3f.x,color3f.y,color3f.z));
	        color.setForeground(getReverse(color_awt));
	        color.setEnabled(true);
	        shadeModel.setSelectedIndex(ca.getShadeModel());
	        shadeModel.setEnabled(true);	
	    } else {
	    	// The checkbox is cleared here because reset does not touch it.
	    	active.setSelected(false);
	    	reset();
	    }
		    
	}
	
	/**
	 * ca is cleared first, so the action event fired by setSelectedIndex(0) finds no attributes
	 * object and writes nothing.
	 */
	public void reset(){
		ca = null;
		color.setBackground(Color.BLUE);
		color.setEnabled(false);
        shadeModel.setSelectedIndex(0);
        shadeModel.setEnabled(false);
	}
	
	/**
	 * Opens the chooser preset to the current color. Cancel returns null and leaves both the
	 * button and the attributes unchanged. A chosen color is shown on the button and converted
	 * back into Color3f before being written.
	 */
	private void performColorChange() {
		
		if (ca == null) {
			return;
		}
		
		Color3f color3f = new Color3f();
		ca.getColor(color3f);
		Color color_awt = new Color(
				color3f.x,
				color3f.y,
				color3f.z				
			);
		
		color_awt = JColorChooser.showDialog(owner, chooseColorLabel, color_awt);		
		
		if (color_awt == null) {
			return;
		}
		
		color.setBackground(color_awt);
		color.setForeground(getReverse(color_awt));
		color3f.set(color_awt);
		ca.setColor(color3f);
		
	}
	
	/**
	 * Writes the combo's index as the shade model, relying on the item order set in initialize.
	 */
	private void performShadeModelChange() {
		
		if (ca == null) {
			return;
		}
		
		ca.setShadeModel(shadeModel.getSelectedIndex());
		
	}

	/*
	 * Black or white text color, depending on how close the color is to white
	 */
	private Color getReverse(Color color_awt) {
	    // Distance from white in RGB space decides the result. White (255,255,255) gives 0, which
	    // is below 127, so the text is black. The default blue (0,0,255) gives about 360.6, so the
	    // text is white. Only this threshold chooses the result, which is always pure black or
	    // pure white.
	    double distance = Math.sqrt(Math.pow(255-color_awt.getRed(),2)+Math.pow(255-color_awt.getGreen(),2)+Math.pow(255-color_awt.getBlue(),2));
	    int dr = 255-color_awt.getRed();
	    int dg = 255-color_awt.getGreen();
	    int db = 255-color_awt.getBlue();
	    if (distance < 127) {
	    	dr = 0;
	    	dg = 0;
	    	db = 0;
	    }else{
	    	dr = 255;
	    	dg = 255;
	    	db = 255;			
	    }
	    return new Color(dr,dg,db);
	}

	/**
	 * A missing key stops the remaining labels from updating and is only logged.
	 */
	private void updateLabels() {
		
		if (localizedLabels != null) {
			try {
				
				chooseColorLabel = localizedLabels.getString("choose_color");
				active.setText(localizedLabels.getString("applied"));
				color.setText(localizedLabels.getString("color"));
				coloringAttributesBorder.setTitle(localizedLabels.getString("coloring_attributes"));
				shadingModelBorder.setTitle(localizedLabels.getString("shading_model"));
				
			} catch (MissingResourceException e) {
	    		log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
	    		e.printStackTrace();
			}
		}
		
	}


	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		
	    try {
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		
		updateLabels();
		
	}

}
