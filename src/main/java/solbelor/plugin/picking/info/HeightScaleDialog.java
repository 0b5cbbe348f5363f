/*
 * Edits the height scale factor of one GmlGrid in a small dialog of fixed size. The inner panel
 * starts from the grid's current scale and keeps a pending float that each committed value in the
 * formatted field replaces. Only the apply button writes that pending value to the grid. Closing
 * only hides the dialog. setLocale loads one bundle and retitles the dialog, then has the inner
 * panel relabel its own widgets from that same bundle.
 */
package solbelor.plugin.picking.info;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ogc.gml.GmlGrid;

/** 
 * A DialogBox which is invoked by pressing the heightscale-Item
 * in the DEM-Menubar.
 */

public class HeightScaleDialog extends Dialog {
		
	private static final long serialVersionUID = 3613974280612491061L;
	
	private static final Logger log = Logger.getLogger(HeightScaleDialog.class.getCanonicalName());

	private static final String RessourceLocation = "config.i18n.HeightScaleDialog.labels";
	
	private ResourceBundle localizedLabels;

	private boolean initialized = false;
	
	public HeightScaleDialog(Frame owner, GmlGrid grid) {
		super(owner);
		
		// hide the dialog when it is closed from the window decoration
		this.addWindowListener(new WindowAdapter() {
            // Both handlers only hide the dialog, so the same instance and its grid link can be
            // shown again.
            @Override
            public void windowClosing(WindowEvent e) {
            	setVisible(false);
            }
            @Override
            public void windowClosed(WindowEvent e) {
            	setVisible(false);
            }
        });

		hstf = new HeightScaleTextField(grid);
		this.add(hstf);
		
        // The fixed 300x120 size is used instead of pack, and resizing is turned off to keep it.
        setSize(dim);
        setResizable(false);
        
        initialized = true;
		I18n.registerForL10n(this);
	}
	
	private void updateLabels() {
		if (null != localizedLabels) {
			try {
				setTitle(localizedLabels.getString("title"));
				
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
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		
		if (initialized) {
			updateLabels();
			// The inner panel has no bundle of its own; its updateLabels reads the outer
			// localizedLabels that was just loaded here.
			hstf.updateLabels();
		}
	}
	
	/*
	 * This is the inner class, which enables editing
	 * of the heightscale factor
	 */
	public class HeightScaleTextField extends JPanel implements PropertyChangeListener,
																ActionListener
	{
		private static final long serialVersionUID = -3141481116332093663L;

		public HeightScaleTextField(GmlGrid grid) {
	        super(new BorderLayout());
	        
	        this.grid = grid;
	        // Starting from the grid's current value means that pressing apply without an edit
	        // writes back the same scale.
	        scaleFactor = grid.getHeightScale();
	        
	        //Create a formatted number field.
		    scaleFactorFormat = NumberFormat.getNumberInstance();
	        
	        scaleFactorLabel = new JLabel("height scale factor: ");
	        // getNumberInstance follows the JVM's default locale, which decides whether a comma or
	        // a period is the decimal separator.
	        scaleFactorField = new JFormattedTextField(scaleFactorFormat);
	        scaleFactorField.setValue(new Float(scaleFactor));
	        scaleFactorField.setColumns(10);
	        // The "value" property changes only when an edit is committed, on Enter or on focus
	        // loss, and not on each keystroke; text that cannot be parsed is reverted and fires
	        // nothing.
	        scaleFactorField.addPropertyChangeListener("value", this);
	        scaleFactorField.setToolTipText("Use the comma as decimal point.");
	        
	        scaleFactorLabel.setLabelFor(scaleFactorField);

	        //Lay out everything.
	        JPanel labelPane = new JPanel(new GridLayout(0, 1));
	        labelPane.add(scaleFactorLabel);
	        
	        JPanel fieldPane = new JPanel(new GridLayout(0, 1));
	        fieldPane.add(scaleFactorField);

	        setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
	        add(labelPane, BorderLayout.CENTER);
	        add(fieldPane, BorderLayout.LINE_END);
	        
	        applyButton = new JButton("apply new value");
	        applyButton.setVerticalTextPosition(AbstractButton.CENTER);
	        applyButton.setHorizontalTextPosition(AbstractButton.LEADING);
	        // The command string set here is the one actionPerformed compares against before
	        // writing to the grid.
	        applyButton.setActionCommand("apply");
	        applyButton.addActionListener(this);
	        applyButton.setToolTipText(
	        		"Click this button to set the height scale of the selected DEM to the entered value.");
	        
	        add(applyButton, BorderLayout.SOUTH);
		}
		
		//React to a change in the field.
	    public void propertyChange(PropertyChangeEvent e) {
	        Object source = e.getSource();
	        if (source == scaleFactorField) {
		        // Parsing can yield a Long for whole numbers and a Double otherwise, so the value
		        // is read through Number: "2" gives 2.0f, and "1,5" under a comma locale gives
		        // 1.5f.
		        scaleFactor =  ((Number)scaleFactorField.getValue()).floatValue();
	        }
	    }
	    
	    //Handle button clicks.
	    public void actionPerformed(ActionEvent e) {
	    	// Only this call changes the grid; after an edit commits 2, pressing apply calls
	    	// setHeightScale(2.0f).
	    	if ("apply" .contentEquals(e.getActionCommand())) {
	    		grid.setHeightScale(scaleFactor);
	    	}
	    }
	    
	    private void updateLabels() {
			if (null != localizedLabels) {
				try {
					// These keys share the outer class's bundle and one try block, so the first
					// missing key is logged and the remaining texts stay unchanged.
					scaleFactorLabel.setText(localizedLabels.getString("scale_factor"));
					scaleFactorField.setToolTipText(localizedLabels.getString("scale_factor_field_tooltip"));
					applyButton.setText(localizedLabels.getString("apply"));
					applyButton.setToolTipText(localizedLabels.getString("apply_tooltip"));
					
				} catch (MissingResourceException e) {
					log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
					e.printStackTrace();
				}
			}
		}

	    // private fields
		private GmlGrid grid;
	    
		// widgets
	    private float scaleFactor;
	    private JLabel scaleFactorLabel;
	    private JFormattedTextField scaleFactorField;
	    private NumberFormat scaleFactorFormat;
	    private JButton applyButton;
	}	

	// private fields    
	private Dimension dim = new Dimension(300, 120);
	
	// widgets
	private HeightScaleTextField hstf;
}
