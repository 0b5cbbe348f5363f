/*
 * Shows an AWT dialog with two sliders, for mouse and key sensitivity, and a close button, and
 * exposes the slider values to callers as floats. Every constructor passes its arguments to the
 * matching Dialog constructor and then runs initialize, which builds and lays out the three
 * components. Callers push current values in with setSensity and read them back with the getters;
 * the dialog applies them nowhere itself. Mouse sensitivity is held on its slider in tenths, so
 * the slider range 1 to 40 stands for 0.1 to 4.0, while key sensitivity is held unscaled.
 */
package solbelor.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

public class SensityDialog extends Dialog
{
    private static final long serialVersionUID = -2662539918356029705L;
    private JSlider mouseSensity;
    private JSlider keySensity;
    private JButton closeButton;
    
    public SensityDialog (Frame owner) throws HeadlessException
    {
        super (owner);
        this.initialize ();
    }

    
    public SensityDialog (Frame owner, boolean modal) throws HeadlessException
    {
        super (owner, modal);
        this.initialize ();
    }

    
    public SensityDialog (Frame owner, String title) throws HeadlessException
    {
        super (owner, title);
        this.initialize ();
    }

    
    public SensityDialog (Frame owner, String title, boolean modal)
            throws HeadlessException
    {
        super (owner, title, modal);
        this.initialize ();
    }

    
    public SensityDialog (Frame owner, String title, boolean modal, GraphicsConfiguration gc)
    {
        super (owner, title, modal, gc);
        this.initialize ();
    }

    
    public SensityDialog (Dialog owner) throws HeadlessException
    {
        super (owner);
        this.initialize ();
    }

    
    public SensityDialog (Dialog owner, String title) throws HeadlessException
    {
        super (owner, title);
        this.initialize ();
    }

    
    public SensityDialog (Dialog owner, String title, boolean modal)
            throws HeadlessException
    {
        super (owner, title, modal);
        this.initialize ();
    }

    
    public SensityDialog (Dialog owner, String title, boolean modal,
            GraphicsConfiguration gc) throws HeadlessException
    {
        super (owner, title, modal, gc);
        this.initialize ();
    }
    
    
    /**
     * Both sliders share the integer range 1 to 40; the defaults are 2 for mouse, read back as
     * 0.2, and 10 for key.
     */
    private void initialize ()
    {
        this.mouseSensity = new JSlider ();
        this.mouseSensity.setBorder (new TitledBorder ("mouse sensity"));
        this.mouseSensity.setMaximum (40);
        this.mouseSensity.setMinimum (1);
        this.mouseSensity.setMajorTickSpacing (10);
        // Mouse ticks fall every 5 steps, that is every 0.5 of sensitivity; key ticks fall on
        // every step.
        this.mouseSensity.setMinorTickSpacing (5);
        this.mouseSensity.setValue (2);
        this.mouseSensity.setPaintTicks (true);
        
        this.keySensity  = new JSlider ();
        this.keySensity.setBorder (new TitledBorder ("key sensity"));
        this.keySensity.setMaximum (40);
        this.keySensity.setMinimum (1);
        this.keySensity.setMajorTickSpacing (10);
        this.keySensity.setMinorTickSpacing (1);
        this.keySensity.setPaintTicks (true);
        this.keySensity.setValue (10);
        
        
        // Closing from the window frame only hides the dialog, so it can be shown again with its
        // values kept.
        this.addWindowListener (new WindowListener ()
        {
            public void windowOpened (WindowEvent e) {}

            public void windowClosing (WindowEvent e)
            {
                setVisible (false);
            }

            public void windowClosed (WindowEvent e)
            {
                setVisible (false);
            }

            public void windowIconified (WindowEvent e)  {}

            public void windowDeiconified (WindowEvent e)
            {}

            public void windowActivated (WindowEvent e)
            {}

            public void windowDeactivated (WindowEvent e)
            {}
            
        });
        
        this.closeButton = new JButton ("close");
        // The close button also disposes the window's native resources; the sliders keep their
        // values, so the getters still work afterwards.
        this.closeButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                setVisible (false);
                dispose ();
            }
        });
        
        // One column, three rows: mouse slider, key slider, button; pack sizes the dialog to fit
        // them.
        this.setLayout (new GridLayout (3,1));
        this.add (this.mouseSensity);
        this.add (this.keySensity);
        this.add (this.closeButton);
        this.pack ();
    }
    
    
    /**
     * Values are truncated, not rounded, and the slider clamps them into its range: mouse 0.25
     * becomes 2 and reads back as 0.2, mouse 10.0 becomes 100 and is clamped to 40, and key 3.7
     * becomes 3.
     */
    public void setSensity (float mouse, float key)
    {
        this.keySensity.setValue ((int) key);
        this.mouseSensity.setValue ((int) (mouse*10.0));
    }
    
    
    
    public float getKeySensity ()
    {
       // Returns the slider value unscaled, as set by setSensity.
       return (float) this.keySensity.getValue ();
    }

    
    
    public float getMouseSensity ()
    {
        // Divides by 10.0 to undo the scaling in setSensity, so slider value 15 returns 1.5.
        return (float) (this.mouseSensity.getValue ()/10.0);
    }

}
