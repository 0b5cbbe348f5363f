/*
 * Shows a dialog of six sliders that set how strongly each translation and rotation axis of a
 * navigation unit reacts, and keeps the slider settings in an XML file under the config directory.
 * Construction builds the panels, reads the saved file into them, adds the buttons and then
 * applies the locale's labels. setNavigationUnit shows only the panels for the unit's enabled
 * degrees of freedom. The apply button, and the first such call, push the slider values to the
 * unit as scales and write the file back. Slider positions are hundredths of a scale, so 150 means
 * 1.5.
 */
package solbelor.navigation;

import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.NavigationUnitInterface;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class NavigationCustomization extends Dialog
{
    private static final long serialVersionUID = 2993799567395011582L;

    /**
     * Messages go to the logger named after this package, not after the class.
     */
    private static final Logger       log  = Logger.getLogger(NavigationCustomization.class.getPackage().getName());
    /**
     * Base name of the resource bundle that setLocale loads through CustomClassLoader; it is also
     * quoted in the warnings.
     */
    private static final String RessourceLocation = "config.i18n.NavigationCustomization.labels";
    /**
     * Null until setLocale finds the bundle; while it is null, updateLabels changes nothing.
     */
    private              ResourceBundle localizedLabels;
    
    /**
     * Unit being tuned; set by setNavigationUnit and needed by apply, which the apply button also
     * reaches.
     */
    private NavigationUnitInterface         nui;
    
    private JPanel              panel;
    private JButton             apply;
    private JButton             cancel;
    /**
     * Indexed like the unit's degree-of-freedom and scale arrays: 0 to 2 are translation X, Y, Z
     * and 3 to 5 are rotation X, Y, Z. Load and save also match file entries to panels by this
     * order.
     */
    private ValuePanel[]        valuePanel;
    
    /**
     * English defaults that updateLabels replaces when the bundle has the keys; setScaleText is
     * the prompt of the change-maximum input dialog.
     */
    private String              setScaleText = "set maximum scale";
    private String              title1       = "Customize sensitivity for ";
    private String              title2       = " navigation";

    /**
     * @param owner
     */
    public NavigationCustomization(Frame owner)
    {
        super(owner);
        initialize();
    }

    /**
     * @param owner
     * @param modal
     */
    public NavigationCustomization(Frame owner, boolean modal)
    {
        super(owner, modal);
        initialize();
    }
    
    /**
     * True until the first setNavigationUnit call. That call applies the slider values loaded from
     * the file to the unit instead of copying the unit's scales into the sliders, so saved
     * settings win once; later calls show the unit's current scales.
     */
    private boolean fresh = true;
    private void initialize()
    {
        // construct frame

        setLayout(new BorderLayout());
        
        panel = new JPanel();
        add(panel, BorderLayout.CENTER);
        
        // fill the slider-panel
        valuePanel = new ValuePanel[6];
        
        // Default titles only; load replaces them with the names stored in the file, and
        // updateLabels replaces them with localized ones.
        valuePanel[0] = new ValuePanel("translation X");
        valuePanel[1] = new ValuePanel("translation Y");
        valuePanel[2] = new ValuePanel("translation Z");
        valuePanel[3] = new ValuePanel("rotation X");
        valuePanel[4] = new ValuePanel("rotation Y");
        valuePanel[5] = new ValuePanel("rotation Z");
        
        JPanel jp = new JPanel(new GridLayout(1, 2));
        
        try
        {
            // Must run after the panels exist, because it writes into them. A missing file leaves
            // the defaults; read or parse errors are printed and the dialog still opens with
            // default sliders.
            load();
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        apply = new JButton("apply");
        apply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The dialog is hidden before the scales are applied and saved.
                setVisible(false);
                apply();
            }
        });
        
        cancel = new JButton("cancel");
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                setVisible(false);
            }
        });
        
        jp.add(cancel);
        jp.add(apply);
        
        add(jp, BorderLayout.SOUTH);
        
        // Closing the window only hides it, so the dialog and its slider state can be shown again.
        addWindowListener(new WindowAdapter()
        {
            /* (non-Javadoc)
             * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
             */
            @Override
            public void windowClosing(WindowEvent arg0)
            {
                setVisible(false);
                super.windowClosing(arg0);
            }

            /* (non-Javadoc)
             * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
             */
            @Override
            public void windowClosed(WindowEvent arg0)
            {
                setVisible(false);
                super.windowClosed(arg0);
            }
        });
        pack();
        
        // Runs last because updateLabels sets the button texts and would fail before apply and
        // cancel exist.
        setLocale(Locale.getDefault());
    }
    
    public void setNavigationUnit(NavigationUnitInterface nui)
    {
        this.nui = nui;
        if (this.nui != null)
        {
            setTitle(title1 + " " + nui.getSimpleName() + " " + title2);
        }
        
        // Enabled axes are counted so the grid gets exactly one row per shown panel.
        boolean freedom[]   = nui.getDegreesOfFreedom();
        int     numEnabled  = 0;
        
        for (int i = 0; i < freedom.length; i++)
        {
            if (freedom[i])
            {
                numEnabled++;
            }
        }
        
        // Panels are removed and re-added so that a unit with fewer degrees of freedom hides the
        // rest; each enabled index must be below six, the number of panels.
        panel.removeAll();
        panel.setLayout(new GridLayout(numEnabled, 1));
        
        double[] scales = nui.getScales();
        
        for (int i = 0; i < freedom.length; i++)
        {
            if (freedom[i])
            {
                panel.add(valuePanel[i]);
                
                // On later calls the slider shows the unit's scale, clamped by set to the slider
                // maximum.
                if (!fresh)
                {
                    valuePanel[i].set(scales[i]);
                }
            }
        }
        if (fresh)
        {
            apply();
            // The flag flips once, so this branch runs only on the first call for this dialog.
            fresh = !fresh;
        }
        
        // Resizes the dialog to the new number of rows.
        pack();
    }
    
    /**
     * Builds a scale array as long as the unit's degree-of-freedom array, leaves 0.0 for disabled
     * axes, hands it to the unit and then saves all six panels. Example: a translation X slider at
     * 150 gives scales[0] = 1.5.
     */
    private void apply()
    {
        boolean[] freedom = nui.getDegreesOfFreedom();
        double[]  scales  = new double[freedom.length];
        
        for (int i = 0; i < freedom.length; i++)
        {
            if (freedom[i])
            {
                scales[i] = valuePanel[i].getScaleFactor();
            }
        }
        
        nui.setScales(scales);
        
        //Saving sliderpositions to each navigation component
        try
        {
            // Save errors are only printed; the unit keeps the new scales either way.
            save();
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**A helper class 
     */
    private class ValuePanel extends JPanel
    {
        private static final long serialVersionUID = -6953933328872081520L;
        
        private JButton     changeMaximum;
        private JSlider     scaleSlider;
        
        private TitledBorder    border;
        
        public ValuePanel(String title)
        {
            // The border is kept so that setTitle, load and updateLabels can change the title
            // later.
            setBorder(border = new TitledBorder(title));
            
            setLayout(new BorderLayout());
            
            // A new JSlider starts at 50, so until load sets it an axis gives scale 0.5; the range
            // 0 to 200 covers factors 0.0 to 2.0.
            scaleSlider = new JSlider();
            scaleSlider.setMinimum(0);
            scaleSlider.setMaximum(200);
            scaleSlider.setMinorTickSpacing(50);
            scaleSlider.setMajorTickSpacing(100);
            scaleSlider.setPaintTicks(true);
            scaleSlider.setPaintTrack(true);
            scaleSlider.setPaintLabels(true);
            add(scaleSlider, BorderLayout.CENTER);
            
            changeMaximum = new JButton("change maximum");
            changeMaximum.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    // The prompt is preset with the current maximum; null means the user
                    // cancelled.
                    String newValue = JOptionPane.showInputDialog(setScaleText,String.valueOf(scaleSlider.getMaximum()));
                    
                    if (newValue != null)
                    {
                        try
                        {
                            int value = Integer.parseInt(newValue.trim());
                            
                            // Maxima under 100, which is scale 1.0, are refused and the method
                            // returns without touching the labels.
                            if (value < 100)
                            {
                                return;
                            }
                            
                            // The value is lowered first when it lies above the new maximum.
                            // Example: entering 400 gives minor ticks every 100 and major ticks
                            // every 200.
                            if (value < scaleSlider.getValue())
                            {
                                scaleSlider.setValue(value);
                            }
                            
                            scaleSlider.setMaximum(value);
                            scaleSlider.setMinorTickSpacing(value / 4);
                            scaleSlider.setMajorTickSpacing(value / 2);
                            scaleSlider.revalidate();
                        }
                        catch (Exception e)
                        {
                            
                        }
                    }
                    
                    // Also runs after non-numeric input, whose parse error is swallowed; labels
                    // are spaced at half the maximum, so a maximum of 200 is labelled 0, 100 and
                    // 200.
                    scaleSlider.setLabelTable(scaleSlider.createStandardLabels(scaleSlider.getMaximum() / 2));
                }
            });
            
            add(changeMaximum, BorderLayout.WEST);
        }
        
        /**
         * Takes value and max as scale factors, clamps value to max and converts both to slider
         * units by multiplying by 100.
         */
        public void set(double value, double max)
        {
            if (value > max)
            {
                value = max;
            }
            
            scaleSlider.setLabelTable(scaleSlider.createStandardLabels(scaleSlider.getMaximum() / 2));
            scaleSlider.setMaximum((int) (max * 100));
            scaleSlider.setValue((int) (value * 100));
        }
        
        /**
         * Clamps the scale to the current maximum in scale units: with a maximum of 200, a scale
         * of 3.0 becomes 2.0 and the slider goes to 200.
         */
        public void set(double diff)
        {
            double maximum = scaleSlider.getMaximum() / 100.0;
            
            if (diff > maximum)
            {
                diff = maximum;
            }
            
            scaleSlider.setValue((int) (diff * 100));
        }
        
        public float getScaleFactor()
        {
            // Slider units back to a scale: 75 gives 0.75.
            return scaleSlider.getValue() / 100.0f;
        }
        
        public void setTitle(String title)
        {
            border.setTitle(title);
        }
        
         /* (non-Javadoc)
         * @see java.awt.Component#setEnabled(boolean)
         */
        @Override
        public void setEnabled(boolean b)
        {
            // Forwards to both children, because disabling a Swing panel does not disable the
            // components inside it.
            changeMaximum.setEnabled(b);
            scaleSlider.setEnabled(b);
            
            super.setEnabled(b);
        }

        public String getTitle()
        {
            // Reads the border set in the constructor, so it returns whatever load or updateLabels
            // last stored.
            return ((TitledBorder) getBorder()).getTitle();
        }
        
        public int getValue()
        {
            return scaleSlider.getValue();
        }
        
        public int getLimit()
        {
            // Raw slider maximum, in hundredths of a scale.
            return scaleSlider.getMaximum();
        }
    }
    
    private void load() throws JDOMException, IOException
    {
        // The path is relative to the working directory, and save writes to the same file.
        File file = new File("./config/navigation_sensity.xml");
        if (file.exists())
        {
            SAXBuilder builder = new SAXBuilder();
            // external entities are not needed for the settings file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document sensity = builder.build(file);
            Element sensityElement = sensity.getRootElement();
            // Children are matched to panels by position, at most six; extra entries are ignored
            // and missing ones leave their panels unchanged.
            List<Element> children = sensityElement.getChildren();
            
            for (int i = 0; i < children.size() & i<valuePanel.length; i++)
            {
                    // Element names hold underscores for spaces, as written by save, so
                    // "translation_X" becomes the title "translation X".
                    valuePanel[i].border.setTitle(children.get(i).getName().replaceAll("_", " "));
                    int maximum = Integer.parseInt(children.get(i).getAttributeValue("maximum"));
                    // The maximum is set before the value, so a stored value above the default
                    // maximum of 200 is not cut down by the slider's range.
                    valuePanel[i].scaleSlider.setMaximum(maximum);
                    valuePanel[i].scaleSlider.setMinorTickSpacing(maximum / 4);
                    valuePanel[i].scaleSlider.setMajorTickSpacing(maximum / 2);
                    valuePanel[i].scaleSlider.setValue(Integer.parseInt(children.get(i).getAttributeValue("value")));
                    valuePanel[i].scaleSlider.revalidate();
                    valuePanel[i].scaleSlider.setLabelTable(valuePanel[i].scaleSlider.createStandardLabels(valuePanel[i].scaleSlider.getMaximum() / 2));
                
            }
        }
    }
    
    private void save() throws JDOMException, IOException
    {
        // Root element, with one child per panel in panel order.
        Element sensity = new Element("navigationSensity");
        for(ValuePanel v: valuePanel)
        {
            // The title is trimmed and its spaces become underscores so it can serve as an element
            // name; the title shown at save time names the element, and load turns it back into
            // the title.
            Element vp = new Element( v.getTitle().trim().replaceAll(" ", "_"));
           
            // Stores raw slider units, not scale factors.
            vp.setAttribute( "value", String.valueOf(v.scaleSlider.getValue()));
            vp.setAttribute("maximum", String.valueOf(v.getLimit()));
             
            
            sensity.addContent(vp);
        }
        
        Document doc = new Document( sensity );

        XMLOutputter outputter = new XMLOutputter( Format.getPrettyFormat());

        File file = new File("./config/navigation_sensity.xml");                   

        // Overwrites the file; the config directory must already exist, or the stream constructor
        // throws.
        FileOutputStream fis = new FileOutputStream(file);
        
        outputter.output(doc, fis); 
        
        fis.close();
    }
    
    /**
     * Applies the translated texts; the first missing key stops it and leaves the remaining texts
     * as they were.
     */
    private void updateLabels()
    {            
        if (localizedLabels != null)
        {
            try
            {
                setScaleText =  localizedLabels.getString("set_max_scale");   
                
                title1 = localizedLabels.getString("title1");
                title2 = localizedLabels.getString("title2");
                
                // The title is refreshed only when a unit is set, because it embeds the unit's
                // name.
                if (nui != null)
                {
                    setTitle(title1 + " " + nui.getSimpleName() + " " + title2);
                }
                
                apply.setText(localizedLabels.getString("apply"));
                cancel.setText(localizedLabels.getString("cancel"));
                
                // One shared text for every change-maximum button.
                String changeMaximum = localizedLabels.getString("change");
                
                valuePanel[0].changeMaximum.setText(changeMaximum);
                valuePanel[0].border.setTitle(localizedLabels.getString("trans_x"));
                valuePanel[1].changeMaximum.setText(changeMaximum);
                valuePanel[1].border.setTitle(localizedLabels.getString("trans_y"));
                valuePanel[2].changeMaximum.setText(changeMaximum);
                valuePanel[2].border.setTitle(localizedLabels.getString("trans_z"));
                
                valuePanel[3].changeMaximum.setText(changeMaximum);
                valuePanel[3].border.setTitle(localizedLabels.getString("rot_x"));
                valuePanel[4].changeMaximum.setText(changeMaximum);
                valuePanel[4].border.setTitle(localizedLabels.getString("rot_y"));
            }
            catch (MissingResourceException e)
            {
                log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
                e.printStackTrace();
            }
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.Component#setLocale(java.util.Locale)
     */
    @Override
    public void setLocale(Locale l)
    {
        // Overriding setLocale makes a locale change reload the bundle and relabel the dialog; a
        // missing bundle is logged and the previous bundle, null at first, stays in use.
        super.setLocale(l);
        try
        {
            localizedLabels = ResourceBundle.getBundle(RessourceLocation, l, CustomClassLoader.getInstance());
        }
        catch (MissingResourceException e)
        {
            log.warning("Can't find Ressource for: " + RessourceLocation);
            e.printStackTrace();
        }
        
        updateLabels();
    }

}
