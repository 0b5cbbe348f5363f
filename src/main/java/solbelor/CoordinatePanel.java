/*
 * Shows the viewer's position as X, Y and Z fields next to a label for the coordinate reference
 * system, and lets the user jump to typed coordinates. Navigation events from the viewer's
 * navigation manager reveal the panel; translation events also refresh the fields from the view
 * platform transform. Displayed values are world coordinates: the viewer origin is added when
 * showing a position and subtracted before jumping, so `position` always holds scene-local values.
 * Label texts come from a resource bundle that is loaded in setLocale and applied through
 * updateLabels once construction has finished.
 */
package solbelor;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.navigation.NavigationListener;
import solbelor.navigation.NavigationManagment;
import solbelor.plugin.NavigationUnitInterface;

import com.sun.j3d.utils.behaviors.vp.ViewPlatformBehavior;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;
import javax.vecmath.Point3d;

import ogc.gml.Location;

/**
 * Panel showing the current viewer position and the reference system;
 * allows jumping to typed coordinates.
 */
public class CoordinatePanel extends JPanel implements NavigationListener{
    /**
     * Logger is named after the package, so all classes in solbelor share one logger.
     */
    private static final Logger log = Logger.getLogger(CoordinatePanel.class.getPackage().getName());
    /**
     * Base name of the label bundle; it is loaded through CustomClassLoader and also quoted in the
     * warnings about missing keys.
     */
    private static final String RessourceLocation = "config.i18n.CoordinatePanel.labels";
    /**
     * Stays null until setLocale loads a bundle, and updateLabels does nothing while it is null.
     */
    private ResourceBundle localizedLabels;
    
    private JFormattedTextField x,y,z;
    private JLabel referenceSystem, crsLabel;
    private JButton go;
    private SolbelorViewer viewer;
    /**
     * Scene-local position with the viewer origin removed; the go action and reportTranslation
     * both write it.
     */
    private Point3d position;
    /**
     * Shown in the CRS label when no unifier is set; updateLabels replaces it with the localized
     * text.
     */
    private String noCodeAvailableText = "No EPSG code available.";
    
    /**
     * Set only at the end of the constructor, so setLocale updates labels only after every
     * component it touches exists.
     */
    private boolean initialized = false;
    private static final long serialVersionUID = 1196965954773998304L;

    public CoordinatePanel(SolbelorViewer viewer){
        super(new BorderLayout());
        
        this.viewer = viewer;
        position = new Point3d();
        
        // define number formating
        NumberFormatter nfr = new NumberFormatter();
        // The English locale with three fixed decimals and no grouping keeps the field text
        // parseable by Double.parseDouble; for example 1234.5 is shown as "1234.500", never as
        // "1,234.500".
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        nf.setGroupingUsed(false);
        nfr.setFormat(nf);
        
        // create and add crs panel
        JPanel crsPanel = new JPanel(new BorderLayout());
        // Added without a constraint, this panel goes to the BorderLayout centre, while the
        // coordinate fields and button sit to the east.
        crsPanel.add(crsLabel = new JLabel(" CRS : "), BorderLayout.WEST);
        crsPanel.add(referenceSystem = new JLabel(""), BorderLayout.CENTER);
        referenceSystem.setPreferredSize( new Dimension(360, 10));
        this.add(crsPanel);
        
        // keep go button in secondary panel
        JPanel top = new JPanel(new BorderLayout());
        this.add(top, BorderLayout.EAST);
        
        // content panel
        JPanel content = new JPanel(new GridLayout(1,3));
        top.add(content, BorderLayout.CENTER);
        
        // add go button
        top.add(go = new JButton("go to"), BorderLayout.EAST);
        // Kept in a variable so that pressing Enter in any of the three fields runs the same jump
        // as the button.
        final ActionListener gotoAction;
        go.addActionListener(gotoAction = new ActionListener(){

            public void actionPerformed(ActionEvent arg0) {
                NavigationManagment nm = CoordinatePanel.this.viewer.getNavigationManagment();
                double ox = 0d;
                double oy = 0d;
                double oz = 0d;
                // Without an origin the typed values are used unchanged as scene coordinates.
                if(CoordinatePanel.this.viewer.getOrigin() != null){
                    ox = CoordinatePanel.this.viewer.getOrigin().x;
                    oy = CoordinatePanel.this.viewer.getOrigin().y;
                    oz = CoordinatePanel.this.viewer.getOrigin().z;
                }
                // Typed world coordinates become scene-local ones; with origin x 3500000 and typed
                // 3500123.456, position.x becomes 123.456. Text that is not a number makes
                // parseDouble throw, and the jump stops there.
                CoordinatePanel.this.position.x = Double.parseDouble(CoordinatePanel.this.x.getText()) - ox;
                CoordinatePanel.this.position.y = Double.parseDouble(CoordinatePanel.this.y.getText()) - oy;
                CoordinatePanel.this.position.z = Double.parseDouble(CoordinatePanel.this.z.getText()) - oz;
                // A zero-radius sphere marks the single target point, and goHome then moves the
                // view to it.
                nm.setHomePoint(new BoundingSphere(CoordinatePanel.this.position, 0));
                nm.goHome();
                // The CRS label is refreshed on each jump, falling back to the possibly localized
                // no-code text.
                if(Location.unifier != null){
                    CoordinatePanel.this.setReferenceSystemName(Location.unifier.getEpsgCode());
                }else{
                    CoordinatePanel.this.setReferenceSystemName(noCodeAvailableText);
                }
            }
        });
        
        // create x label and add to content panel
        JPanel xPanel = new JPanel(new BorderLayout());
        xPanel.add(new JLabel(" X : "), BorderLayout.WEST);
        xPanel.add(x = new JFormattedTextField(nfr), BorderLayout.CENTER);
        x.setPreferredSize( new Dimension(120, 10));
        x.addActionListener(gotoAction);
        content.add(xPanel);
        
        // create y label and add to content panel
        JPanel yPanel = new JPanel(new BorderLayout());
        yPanel.add(new JLabel(" Y : "), BorderLayout.WEST);
        yPanel.add(y = new JFormattedTextField(nfr), BorderLayout.CENTER);
        y.setPreferredSize( new Dimension(120, 10));
        y.addActionListener(gotoAction);
        content.add(yPanel);
        
        // create z label and add to content panel
        JPanel zPanel = new JPanel(new BorderLayout());
        zPanel.add(new JLabel(" Z : "), BorderLayout.WEST);
        zPanel.add(z = new JFormattedTextField(nfr), BorderLayout.CENTER);
        z.setPreferredSize( new Dimension(120, 10));
        z.addActionListener(gotoAction);
        content.add(zPanel);
        
        // show only on rotation / translation
        this.setVisible(false);
        // Registering here is what later makes the hidden panel visible on the first navigation
        // event.
        viewer.getNavigationManagment().addNavigationListener(this);
        
        // finish initialization and register for l10n
        initialized = true;
        I18n.registerForL10n(this);
    }
    
    /*
     * (non-Javadoc)
     * @see solbelor.navigation.NavigationListener#reportRotation(solbelor.plugin.NavigationUnitInterface)
     */
    public void reportRotation(NavigationUnitInterface ld) {
        // Rotation changes no position, so the fields are left as they are.
        this.setVisible(true);
    }

    /*
     * (non-Javadoc)
     * @see solbelor.navigation.NavigationListener#reportTranslation(solbelor.plugin.NavigationUnitInterface)
     */
    public void reportTranslation(NavigationUnitInterface ld) {
        double ox = 0d;
        double oy = 0d;
        double oz = 0d;
        
        // When ld is null the fields show the last stored position again, with a zero origin
        // offset.
        if(ld != null){
            // The navigation unit must be a ViewPlatformBehavior, otherwise the cast throws
            // ClassCastException.
            ViewingPlatform vp = ((ViewPlatformBehavior)ld).getViewingPlatform();
            TransformGroup tg = vp.getViewPlatformTransform();
            
            Transform3D transform = new Transform3D();
            tg.getTransform(transform);
            double[] matrix = new double[16];
            // Transform3D.get fills the array in row-major order, so entries 3, 7 and 11 hold the
            // translation column.
            transform.get(matrix);
            
            Point3d o = viewer.getOrigin();
            if(o != null){
                ox = o.x;
                oy = o.y;
                oz = o.z;
            }
            
            // The view platform's translation is stored scene-local, and the origin is added only
            // for display below.
            position.set(matrix[3],matrix[7],matrix[11]);
        }
            
        // update textfields
        x.setText(String.format(Locale.ENGLISH, "%1$.3f", position.x + ox));
        x.repaint();
        y.setText(String.format(Locale.ENGLISH, "%1$.3f", position.y + oy));
        y.repaint();
        z.setText(String.format(Locale.ENGLISH, "%1$.3f", position.z + oz));
        z.repaint();
        this.setVisible(true);
    }

    /*
     * (non-Javadoc)
     * @see solbelor.navigation.NavigationListener#reportZoom(solbelor.plugin.NavigationUnitInterface)
     */
    public void reportZoom(NavigationUnitInterface ld) {
        this.setVisible(true);
    }
    
    /**
     * Also called by the go action after each jump to show the current EPSG code or the fallback
     * text.
     */
    public void setReferenceSystemName(String refSysName){
        referenceSystem.setText(refSysName);
        referenceSystem.repaint();
    }
    
    private void updateLabels(){
        if(localizedLabels != null){
            // Keys are read in order, so a missing key stops the rest; if "crs" is missing,
            // crsLabel and the no-code text keep their previous values.
            try{
                go.setText(localizedLabels.getString("goto"));
                go.setToolTipText(localizedLabels.getString("goto_tooltip"));
                crsLabel.setText(localizedLabels.getString("crs"));
                noCodeAvailableText = localizedLabels.getString("no_code_available");
            }catch(MissingResourceException e){
                log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
                e.printStackTrace();
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#setLocale(java.util.Locale)
     */
    public void setLocale(Locale locale){
        // The bundle is loaded before the initialized check, so a call made during construction
        // still stores it for the first label update.
        super.setLocale(locale);
        try{
            // CustomClassLoader finds the bundle; if it fails, the previous bundle, possibly null,
            // stays in place.
            localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
        }catch(MissingResourceException e){
            log.warning("Can't find Ressource for: " + RessourceLocation);
            e.printStackTrace();
        }
        if(initialized){
            updateLabels();
            this.repaint();
        }
    }
}
