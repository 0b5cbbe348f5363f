/*
 * Builds a per-scene menu that lets the user inspect a VisualScene3d, toggle its visibility and
 * optional ground plane, pick an appearance theme, reset the navigation home point, export it or
 * remove it from the viewer. The constructor creates every item in init and wires each one to a
 * listener that calls back into the scene or the SolbelorViewer passed in. Menu and dialog texts
 * start as fixed English strings; setLocale loads a resource bundle and hands it to updateLabels,
 * which replaces them. Export goes through save, which matches the file filter picked in the
 * chooser to one of the viewer's AbstractSceneExporter instances.
 */
package solbelor.gui;

import solbelor.SolbelorViewer;
import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Point3d;

public class SceneMenu extends JMenu 
{
    private static final long serialVersionUID = -6478435934985713229L;
    private static final Logger log = Logger.getLogger (
            SceneMenu.class.getPackage().getName());
    private static final String RessourceLocation = "config.i18n.SceneMenu.labels";
    /**
     * Null until setLocale loads a bundle; updateLabels does nothing while it stays null.
     */
    private ResourceBundle localizedLabels;
    /**
     * Kept so the ground appearance dialog opens in the same locale as the menu; it is the JVM
     * default until setLocale is called.
     */
    private Locale currentLocale = Locale.getDefault ();
    
    private VisualScene3d scene;
    private SolbelorViewer viewer;
    
    /**
     * These three stay null when the scene has no ground plane, so each use is guarded by
     * scene.hasGroundPlane().
     */
    private JMenu ground;
    private JCheckBoxMenuItem ground_visibility;
    private JMenuItem ground_appearance;
    
    private JCheckBoxMenuItem visibility; 
    private JMenuItem info; 
    private JMenuItem goHome;
    private JMenuItem save;
    private JMenuItem remove;
    private JMenuItem appearanceCatalogue;
    
    /**
     * Kept as fields rather than built per dialog, so updateLabels can translate them once and
     * showSceneInfo reuses the translated instances.
     */
    private JLabel boundingSphereLabel, shape3dLabel, point3fLabel, sceneOriginLabel;
    /**
     * Plain strings passed to JOptionPane; updateLabels replaces them with bundle texts.
     */
    private String sceneInformationTitle, appearanceChooserMessage, appearanceChooserTitle;
    
    
    public SceneMenu (VisualScene3d scene, SolbelorViewer viewer)
    {
        // The scene id becomes the menu's visible title, and updateLabels leaves it untouched.
        super (scene.getId ());
        this.scene = scene;
        this.viewer = viewer;
        // init runs first because updateLabels, reached through setLocale, dereferences the items
        // it creates.
        this.init ();
        
        I18n.registerForL10n (this);
    }
    
    private void init ()
    {
        // The ground submenu is created only for scenes that report a ground plane.
        if (scene.hasGroundPlane ())
        {
            this.ground = new JMenu ("ground plate");
            this.ground_visibility = new JCheckBoxMenuItem ("visible", true);
            this.ground_appearance = new JMenuItem ("appearance");
            this.ground.add (this.ground_visibility);
            this.ground.add (this.ground_appearance);
            
            this.ground_visibility.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    scene.showGroundPlane (ground_visibility.isSelected ());
                }
            });
        
            this.ground_appearance.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    // The appearance is looked up under the fixed key GROUND_PLANE in the viewer
                    // world's portrayal catalogue, and the dialog is then given the scene world's
                    // catalogue.
                    final Appearance appear = viewer.getWorld ().getPortrayalCatalogue ().getPortrayal ("GROUND_PLANE");
                    final AppearanceCustomizationDialog acd = new AppearanceCustomizationDialog (viewer.parent, "GROUND_PLANE");
                    // Uses the locale stored by setLocale so the dialog matches the menu language.
                    acd.setLocale(currentLocale);
                    acd.applyAppearance (appear, 
                            scene.getWorld ().getPortrayalCatalogue ());
                    acd.setVisible (true);
                }
            });
        }
          
        
        this.visibility = new JCheckBoxMenuItem ("visible", true);
        this.info = new JMenuItem ("info"); 
        this.goHome = new JMenuItem ("go home");
        this.save = new JMenuItem ("save");
        this.remove = new JMenuItem ("remove");
        this.appearanceCatalogue = new JMenuItem ("CityGML-Appearance-Catalogue");
       
        this.info.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                showSceneInfo ();
            }
        });
        
        this.goHome.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                goHome ();
            }
        });
        
        this.visibility.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                scene.setVisible (visibility.isSelected ());
            }
        });
        
        this.save.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                save ();
            }
        });
        
        this.remove.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The scene is hidden first; then this menu itself, not the scene, is passed to
                // the viewer for removal.
                scene.setVisible (false);
                viewer.removeScene (SceneMenu.this);
            }
        });
        
        this.appearanceCatalogue.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                showAppearanceChooser ();
            }
        });
        
        // Icons are loaded from file paths relative to the working directory; a missing file gives
        // an icon with no image, not an exception.
        this.goHome.setIcon (new ImageIcon ("icon/home16.gif"));
        this.info.setIcon (new ImageIcon ("icon/Information16.gif"));
        this.visibility.setSelected (true);
        
        if (scene.hasGroundPlane ())
        {
            this.ground.setIcon (new ImageIcon ("icon/ground_plane16.gif"));
            // The ground check box starts unchecked, overriding the true it was built with.
            this.ground_visibility.setSelected (false);
        }
        
        this.save.setIcon (new ImageIcon ("icon/Save16.gif"));
        this.remove.setIcon (new ImageIcon ("icon/Delete16.gif"));
        
        
        // The order of the add calls is the on-screen order; separators set save and remove apart.
        this.add (info);
        this.add (appearanceCatalogue);
        this.add (visibility);
        this.add (goHome);
        if (scene.hasGroundPlane ()) this.add (this.ground);
        this.addSeparator ();
        this.add (save);
        this.addSeparator ();
        this.add (remove);
        
        
        
        // Default English texts, shown until a locale bundle supplies translations.
        this.boundingSphereLabel = new JLabel ("Bounding Sphere:");
        this.shape3dLabel = new JLabel ("Shape3d");
        this.point3fLabel = new JLabel ("Point3f");
        this.sceneOriginLabel = new JLabel ("Scene-Origin: ");
        
        this.sceneInformationTitle = "scene information"; 
        this.appearanceChooserMessage = "Which theme?";
        this.appearanceChooserTitle = "Choose Appearance";
        
    }
    
    
    /**
     * Uses the scene root's bounds as the navigation home point; it assumes those bounds are a
     * BoundingSphere, and any other Bounds type throws ClassCastException.
     */
    public void goHome ()
    {
        final BoundingSphere bs = (BoundingSphere) this.scene.getRoot ().getBounds ();
        this.viewer.getNavigationManagment ().setHomePoint (bs);
    }
    
    
    public void showSceneInfo ()
    {
        final BoundingSphere bs = (BoundingSphere) this.scene.getRoot ().getBounds ();
        // The first row shows the bounding sphere centre, not the scene origin.
        final Point3d origin = new Point3d ();
        bs.getCenter (origin);
        Point3d scene_origin = null;
        if (scene instanceof GmlScene3d ) scene_origin = ((GmlScene3d) scene).getGml ().getOrigin ();
        // Non-GML scenes, and GML scenes without an origin, get -Double.MAX_VALUE on each axis;
        // cast to float this prints as X[-Infinity].
        if (scene_origin == null) scene_origin = new Point3d (-1*Double.MAX_VALUE,-1*Double.MAX_VALUE, -1*Double.MAX_VALUE);
        // Four rows of four cells: sphere centre, shape count, point count and scene origin; the
        // count rows are padded with a ": " cell and an empty cell so every row fills four
        // columns.
        final JPanel message = new JPanel (new GridLayout (4,4));
        message.add (this.boundingSphereLabel);
        message.add (new JLabel ("X[" + (float) origin.x + "]"));
        message.add (new JLabel ("Y[" + (float) origin.y + "]"));
        message.add (new JLabel ("Z[" + (float) origin.z + "]"));
        message.add (this.shape3dLabel);
        message.add (new JLabel (": ")); 
        message.add (new JLabel ("" + this.scene.countShapes ()));
        message.add (new JLabel (""));
        message.add (this.point3fLabel);
        message.add (new JLabel (": ")); 
        message.add (new JLabel ("" + this.scene.countPoint3f ()));
        message.add (new JLabel (""));
        message.add (this.sceneOriginLabel);
        message.add (new JLabel ("X[" + (float) scene_origin.x + "]"));
        message.add (new JLabel ("Y[" + (float) scene_origin.y + "]"));
        message.add (new JLabel ("Z[" + (float) scene_origin.z + "]"));
        JOptionPane.showMessageDialog (this.viewer.getParent (), 
                    message,
                    this.sceneInformationTitle, 
                    JOptionPane.INFORMATION_MESSAGE);
    }
    
    public void showAppearanceChooser ()
    {
        Set<String> themes = this.scene.getAppCatalogue ().getExistingThemes ();
        // With no themes the method returns without showing a dialog.
        if (!themes.isEmpty ())
        {
         // Themes are offered as the set's elements, preselecting whichever element the set's
         // iterator yields first.
         Object chosenTheme =  JOptionPane.showInputDialog (
                 this.viewer.getParent (), this.appearanceChooserMessage,
                 this.appearanceChooserTitle, 
                 JOptionPane.QUESTION_MESSAGE, null, 
                 themes.toArray (), themes.iterator ().next ());
         // null means the user cancelled or closed the dialog, which leaves the active theme
         // unchanged.
         if (chosenTheme != null)
         {
          this.scene.getAppCatalogue ().activateTheme ((String) chosenTheme);
         }
        }
    }
    
    private void save ()
    {
        // Only GML scenes can be exported; for any other scene the menu item does nothing.
        if (!(this.scene instanceof GmlScene3d)) return;
        final JFileChooser exportChooser = this.viewer.getSaveDialog ();
        if (this.scene instanceof GmlScene3d){
            // Placeholder selection, overwritten below once the GML base URI parses.
            exportChooser.setSelectedFile (new File ("*.gml"));
        }
        
        try
        {
            // If either URI fails to parse, the stack trace is printed and the chooser keeps
            // whatever directory and file were set before the failure, such as *.gml.
            exportChooser.setCurrentDirectory (
                    new File (((GmlScene3d) this.scene).getGml ().getDirectoryURI ()));
            exportChooser.setSelectedFile (new File (((GmlScene3d) this.scene).getGml ().getBaseURI ()));
        } catch (URISyntaxException e)
        {
            e.printStackTrace ();
        }
        
        if (exportChooser.showSaveDialog (this.viewer.getParent ()) == JFileChooser.APPROVE_OPTION)
        {
         File file = exportChooser.getSelectedFile ();
         if (file != null){
             // The exporter is chosen by the filter the user picked, not by the file's extension.
             FileFilter ff = exportChooser.getFileFilter ();
             // search an exporter
             for (final Iterator<AbstractSceneExporter> iter = this.viewer.exporter (); iter.hasNext ();)
             {
              AbstractSceneExporter actual = iter.next ();
              // Descriptions are compared as exact strings; the first exporter whose filter
              // description matches is used, and if none matches nothing is exported.
              if (ff.getDescription ().equals (actual.getExportFilter ().getDescription ()))
              {
                  String name = file.getName ();
                  // The description is read as a semicolon list of patterns, each trimmed with its
                  // first character dropped, so "*.gml; *.xml" yields ".gml" then ".xml".
                  final StringTokenizer tokens = new StringTokenizer (ff.getDescription (), ";");
                  String token = null;
                  while (tokens.hasMoreTokens ())
                  {
                      token = tokens.nextToken ().trim ().substring (1);
                      // A file name that already ends in one of these extensions, such as
                      // city.gml, is exported under that name.
                      if (name.endsWith (token))
                      {
                          try
                          {
                              actual.setDestination (
                                      new URL ("file:///" + file.getAbsolutePath ().replace ('\\', '/')));
                              actual.setScene ((GmlScene3d) this.scene);
                              actual.start ();
                          } catch (MalformedURLException e)
                          {
                              e.printStackTrace ();
                          }
                          // Returns after the first match, whether or not the URL could be built.
                          return;
                      }
                  }
                  // A description with no tokens leaves token null, and nothing is exported.
                  if (token == null) return;
                  // add the last ext of the filter description
                  try
                  {
                      actual.setDestination (
                              new URL ("file:///" + file.getAbsolutePath ().replace ('\\', '/') + token));
                      actual.setScene ((GmlScene3d) this.scene);
                      actual.start ();
                  } catch (MalformedURLException e)
                  {
                      e.printStackTrace ();
                  }
                  return;
              }
             }
         }
         
        }

    }


    
    
    /**
     * @return the scene
     */
    public VisualScene3d getScene ()
    {
        return this.scene;
    }

    
    private void updateLabels ()
    {
    	// Does nothing until setLocale has loaded a bundle.
    	if (localizedLabels != null)
    	{
    		try
    		{
                // Ground items exist only with a ground plane, so their keys are read only then.
                if (this.scene.hasGroundPlane ())
                {
                    this.ground.setText (
                            this.localizedLabels.getString ( "ground")); //$NON-NLS-1$
                    this.ground_visibility.setText (
                            this.localizedLabels.getString ( "ground_visibility")); //$NON-NLS-1$
                    this.ground_appearance.setText (
                            this.localizedLabels.getString ( "ground_appearance")); //$NON-NLS-1$
                }
    			
    		    this.visibility.setText (
    		            this.localizedLabels.getString ( "visibility")); //$NON-NLS-1$
    		    this.info.setText (
    		            this.localizedLabels.getString ( "info")); //$NON-NLS-1$
    		    this.goHome.setText (
    		            this.localizedLabels.getString ( "go_home")); //$NON-NLS-1$
    		    this.save.setText (
    		            this.localizedLabels.getString ( "save")); //$NON-NLS-1$
    		    this.remove.setText (
    		            this.localizedLabels.getString ( "remove")); //$NON-NLS-1$
    		    this.appearanceCatalogue.setText (
    		            this.localizedLabels.getString ( "appearance_catalogue")); //$NON-NLS-1$
    		    
    		   // A colon is appended here, so the bundle text for bounding_sphere should not end
    		   // in one.
    		   this.boundingSphereLabel.setText (this.localizedLabels.getString ("bounding_sphere") + ":");
    		   this.shape3dLabel.setText (this.localizedLabels.getString ("shapes"));   
    		   this.point3fLabel.setText (this.localizedLabels.getString ("points"));   
    		   this.sceneOriginLabel.setText (this.localizedLabels.getString ("scene_origin"));
    		   this.sceneInformationTitle = this.localizedLabels.getString ("info_title");   
    		   this.appearanceChooserMessage = this.localizedLabels.getString ("appearance_chooser_message");   
    		   this.appearanceChooserTitle = this.localizedLabels.getString ("appearance_chooser_title");   
    		} catch (MissingResourceException e)
    		{
    			// Lookups stop at the first missing key: labels set before it are translated,
    			// later ones keep their previous text, and the warning names that key.
    			log.warning (
    					"There are missing translations. " + //$NON-NLS-1$
    					"Check " + RessourceLocation + " for key "+ e.getKey ()); //$NON-NLS-1$
    			e.printStackTrace ();
    		}
    	}    
    }
    
    
    public void setLocale (Locale locale)
    {
        // Passes the locale to the component as well, then keeps it for the ground appearance
        // dialog.
        super.setLocale (locale);
        this.currentLocale  = locale;
    	try
    	{
    		// The bundle is loaded through CustomClassLoader.getInstance() instead of the caller's
    		// class loader.
    		localizedLabels = ResourceBundle.getBundle (
    				RessourceLocation, 
    				locale,
    				CustomClassLoader.getInstance ()); 
    	} catch (MissingResourceException e)
    	{
    		// On failure localizedLabels keeps its previous value, so updateLabels below reapplies
    		// the old bundle, or does nothing if none was ever loaded.
    		log.warning ("Can't find Ressource for: " + RessourceLocation);  //$NON-NLS-1$
    		e.printStackTrace ();
    	}
    	
    	updateLabels ();
    }

}
