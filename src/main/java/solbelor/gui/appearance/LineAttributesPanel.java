/*
 * Edits the LineAttributes of a Java 3D Appearance. A checkbox attaches or removes the attributes
 * object, a text field sets line width, a combo box sets the pattern and a second checkbox toggles
 * antialiasing. applyLineAttributes binds the panel to an Appearance and its current attributes,
 * after which each control writes directly into that object. The field la acts as the switch:
 * while it is null, every change handler returns early. reset clears la, unchecks the applied box
 * and disables the controls, and localized texts come from a bundle loaded in setLocale.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.LineAttributes;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class LineAttributesPanel extends JPanel {

	private static final long serialVersionUID = 243849353186154708L;

	private static final Logger log = Logger.getLogger(LineAttributesPanel.class.getPackage().getName());
	
	private static final String RessourceLocation = "config.i18n.LineAttributesPanel.labels";
	
	private ResourceBundle localizedLabels;
	
	private JTextField width;
	private JComboBox line_pattern;
	private JCheckBox antialiase;

	/**
	 * Attributes object being edited; null makes the change handlers do nothing.
	 */
	private LineAttributes la;
	private JCheckBox active;
	
	/**
	 * Target for attaching or removing LineAttributes through the applied checkbox; while it is
	 * null that checkbox has no effect.
	 */
	private Appearance appearance;

    private TitledBorder lineAttributesBorder;
    private TitledBorder lineWidthBorder;
    private TitledBorder linePatternBorder;
    
	public LineAttributesPanel() {
		initialize();
	}
	
	private void initialize() {

		setLayout(new BorderLayout());
		// la is null while the constructor runs, so the checkbox always starts unchecked.
		if (la == null) {
			active = new JCheckBox("applied", false);
		} else {
			active = new JCheckBox("applied", true);
		}

		add(active,BorderLayout.NORTH);
		
		// Unchecking detaches the attributes and resets the controls. Checking reuses the
		// appearance's LineAttributes or attaches a new default object, binds it as la, and loads
		// its width, pattern and antialiasing into the enabled controls.
		active.addActionListener(
				new ActionListener() {
		            public void actionPerformed(ActionEvent event) {
		            	if (appearance != null) {
		            		if (!active.isSelected()) {
		            			appearance.setLineAttributes(null);
		        	    		la = null;
		        	    		reset();
		            		} else {
		        	            	LineAttributes la;
		        	            	if ((la = appearance.getLineAttributes()) == null) {
		        	            		appearance.setLineAttributes(la = new LineAttributes());
		        	            	}
		        	            	// la is assigned before the combo is set, because
		        	            	// setSelectedIndex fires an action event that
		        	            	// performLinePatternChange applies to the current la.
		        	            	LineAttributesPanel.this.la = la;
		        	    		    width.setText(String.valueOf(la.getLineWidth()));
		        	    		    width.setEnabled(true);
		        	    		    line_pattern.setSelectedIndex(la.getLinePattern());
		        	    		    line_pattern.setEnabled(true);
		        	    		    antialiase.setSelected(la.getLineAntialiasingEnable());
		        	    		    antialiase.setEnabled(true);
		            		}
		            	}
	                }	
		        });

		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        lineAttributesBorder = new TitledBorder("LineAttributes");
        jp.setBorder(lineAttributesBorder);
		add(jp,BorderLayout.CENTER);
		
		width = new JTextField();

        lineWidthBorder = new TitledBorder("line width");
        width.setBorder(lineWidthBorder);
        width.setAlignmentX(Component.LEFT_ALIGNMENT);
        width.setPreferredSize(new Dimension(300,50));
        width.setMaximumSize(new Dimension(600,50));
		jp.add(width);

		line_pattern = new JComboBox();

        linePatternBorder = new TitledBorder("line pattern");
		line_pattern.setBorder(linePatternBorder);

		// The selected index is written directly as the line pattern, so these items must keep the
		// order of the matching LineAttributes constants.
		line_pattern.addItem("PATTERN_SOLID"); 
        line_pattern.addItem("PATTERN_DASH");
        line_pattern.addItem("PATTERN_DOT");
        line_pattern.addItem("PATTERN_DASH_DOT");
        line_pattern.addItem("PATTERN_USER_BITMASK");

		line_pattern.setPreferredSize(new Dimension(300,50));
		line_pattern.setMaximumSize(new Dimension(600,50));
		line_pattern.setAlignmentX(Component.LEFT_ALIGNMENT);
		jp.add(line_pattern);

		antialiase = new JCheckBox("antialiase");
		antialiase.setBorder(new LineBorder(Color.BLACK));

		antialiase.setAlignmentX(Component.LEFT_ALIGNMENT);
		jp.add(antialiase);

		// Called before the listeners are added, so the default values set here trigger no
		// handler.
		reset();
		
		// A JTextField fires its action when Enter is pressed, so a typed width takes effect only
		// then.
		width.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent ae) {
	        	performLineWidthChange(ae);
	        }
	    });
	    
		line_pattern.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent ae) {
	        	performLinePatternChange();
	        }
	    });

	    antialiase.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	performAntialiaseChange();
	        }
	    });
		    
		
	}

	/**
	 * la is stored before the controls are filled, so the action event from setSelectedIndex
	 * writes the pattern back into this same object. A null la resets the panel, which also
	 * unchecks the box. The appearance is kept, so the checkbox can still attach new attributes to
	 * it.
	 */
	public void applyLineAttributes(LineAttributes la, Appearance appearance) {
		
	    this.la = la;
		this.appearance = appearance;
	    
	    
	    if (la != null) {
	    	active.setSelected(true);
		    width.setText(String.valueOf(la.getLineWidth()));
		    width.setEnabled(true);
		    line_pattern.setSelectedIndex(la.getLinePattern());
		    line_pattern.setEnabled(true);
		    antialiase.setSelected(la.getLineAntialiasingEnable());
		    antialiase.setEnabled(true);
	    } else {
	    	reset();
	    }
		    
	}
	
	/**
	 * la is cleared first, so the event fired by resetting the pattern to index 0 changes nothing.
	 * While the field is disabled it shows a width of 1.0.
	 */
	public void reset(){
		la = null;
		active.setSelected(false);
	    width.setText("1.0");
	    width.setEnabled(false);
	    line_pattern.setSelectedIndex(0);
	    line_pattern.setEnabled(false);
	    antialiase.setSelected(false);
	    antialiase.setEnabled(false);
	}
	
    /**
     * Parses the field text as a float; for example, entering 2.5 and pressing Enter sets a width
     * of 2.5. Text that isn't a number makes Float.parseFloat throw NumberFormatException out of
     * the listener, and no width is set.
     */
    private void performLineWidthChange(ActionEvent e) {
    	
    	if (la == null) {
    		return;
    	}
    	
		la.setLineWidth(Float.parseFloat(((JTextField)e.getSource()).getText()));
	}

    private void performLinePatternChange() {
    	
    	if (la == null) {
    		return;
    	}
    	
    	la.setLinePattern(line_pattern.getSelectedIndex());
	}
    
    private void performAntialiaseChange() {
    	
    	if (la == null) {
    		return;
    	}
    	
    	la.setLineAntialiasingEnable(antialiase.isSelected());
	}

	/**
	 * A missing key stops the later labels from changing and is only logged.
	 */
	private void updateLabels() {
		
		if (localizedLabels != null) {
			try {
				
				active.setText(localizedLabels.getString("applied"));
				antialiase.setText(localizedLabels.getString("antialiasing"));
				lineAttributesBorder.setTitle(localizedLabels.getString("line_attributes"));
				linePatternBorder.setTitle(localizedLabels.getString("line_pattern"));
				lineWidthBorder.setTitle(localizedLabels.getString("line_width"));
				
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
