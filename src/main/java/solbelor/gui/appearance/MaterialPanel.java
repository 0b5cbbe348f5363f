/*
 * Edits a Java 3D Material attached to an Appearance through a lighting checkbox and four color
 * buttons. A caller passes the appearance and its material to applyMaterial, which copies each
 * material color into a button background. Clicking a button opens a color chooser and writes the
 * chosen color back into the material. The lighting checkbox either detaches the material, keeping
 * it in removed, or attaches a deep copy of it, or a new Material when there is nothing to
 * restore. The material, appearance and removed fields are shared by these handlers, and setLocale
 * reloads the button texts and dialog titles from a resource bundle.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.vecmath.Color3f;

/**  editor for javax.media.j3d.Material
 *   @see javax.media.j3d.Material
 */
public class MaterialPanel extends JPanel
{
  // ============================================================
  //  static members

  private static final long serialVersionUID = 243849353186154708L;

  /**
   * Logger is named after the package, so all panels in solbelor.gui.appearance share one
   * logger.
   */
  private static final Logger log = Logger.getLogger(MaterialPanel.class.getPackage().getName());

  /**
   * Base name of the resource bundle loaded in setLocale; it is also quoted in the warnings when
   * the bundle or one of its keys is missing.
   */
  private static final String RessourceLocation = "config.i18n.MaterialPanel.labels";

  // ============================================================
  //  local members

  private ResourceBundle localizedLabels;

  private JButton emissive;

  private JButton diffuse;

  private JButton ambient;

  private JButton specular;

  private JCheckBox lighting;

  /**
   * Material being edited; while it is null the color handlers return at once, and reset sets it
   * to null.
   */
  private Material material;

  /**
   * Material detached by unchecking lighting, so that checking lighting again can attach a deep
   * copy of it; applyMaterial clears it only when it is passed a different appearance.
   */
  private Material removed;

  /**
   * Parent frame for the modal color chooser dialogs.
   */
  private java.awt.Frame    owner;

  /**
   * Appearance whose material the lighting checkbox detaches or attaches; while it is null the
   * checkbox changes nothing in the scene.
   */
  private Appearance        appearance;

  /**
   * Title of the ambient chooser dialog; this title and the next three start in English and are
   * replaced by updateLabels once a bundle is loaded.
   */
  private String chooseAmbient = "choose ambient color";

  private String chooseEmissive = "choose emissive color";

  private String chooseDiffuse = "choose diffuse color";

  private String chooseSpecular = "choose specular color";

  // ============================================================
  //  constructors

  public MaterialPanel (java.awt.Frame owner)
  {
    this.owner = owner;
    // Builds the widgets and leaves the panel in the reset state, with no material and the color
    // buttons disabled.
    initialize();
  }

  // ============================================================
  //  initialization

  private void initialize()
  {
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    setBorder(new TitledBorder("Material"));

    lighting = new JCheckBox("lighting");
    add(lighting);

    emissive = new JButton("emissive");
    emissive.setBackground(Color.WHITE);
    // A maximum width of 600 lets BoxLayout widen each button up to that bound while the height
    // stays at 50.
    emissive.setPreferredSize(new Dimension(300,50));
    emissive.setMaximumSize(new Dimension(600,50));
    add(emissive);

    diffuse = new JButton("diffuse");
    diffuse.setBackground(Color.DARK_GRAY);
    diffuse.setPreferredSize(new Dimension(300,50));
    diffuse.setMaximumSize(new Dimension(600,50));
    add(diffuse);

    ambient = new JButton("ambient");
    ambient.setBackground(Color.WHITE);
    ambient.setPreferredSize(new Dimension(300,50));
    ambient.setMaximumSize(new Dimension(600,50));
    add(ambient);

    specular = new JButton("specular");
    specular.setBackground(Color.BLACK);
    specular.setPreferredSize(new Dimension(300,50));
    specular.setMaximumSize(new Dimension(600,50));
    add(specular);

    // reset runs before any listener is attached and gives each button a text color that contrasts
    // with its starting background.
    reset();

    lighting.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed (java.awt.event.ActionEvent event)
      {
        performLightingChange ();
      }
    });

    emissive.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event)
      {
        performEmissiveColorChange();
      }
    });

    diffuse.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event)
      {
        performDiffuseColorChange();
      }
    });

    ambient.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event)
      {
        performAmbientColorChange();
      }
    });

    specular.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event)
      {
        performSpecularColorChange();
      }
    });

  }

  // ============================================================
  //  accessors

  public void applyMaterial (Appearance appearance, Material material)
  {
    // The material is stored even when it is null; in that case the reset below clears it again
    // and disables the buttons.
    this.material = material;
    // Moving to another appearance forgets the material detached from the previous one, so
    // checking lighting cannot attach it to the new appearance.
    if (this.appearance != appearance)
      removed = null;
    this.appearance = appearance;

    if (material != null)
    {
      Color awtColor;
      // One Color3f is reused as the output buffer for all four getters; the
      // Color(float,float,float) constructor expects each component between 0 and 1.
      Color3f color3f = new Color3f();

      // The checkbox mirrors the material's own lighting-enable flag.
      lighting.setSelected(material.getLightingEnable());
      lighting.setEnabled(true);

      material.getEmissiveColor(color3f);
      emissive.setBackground(awtColor = new Color(color3f.x,color3f.y,color3f.z));
      // getReverse picks black or white text so the label stays readable on the new background.
      emissive.setForeground(getReverse(awtColor));
      emissive.setEnabled(true);

      material.getDiffuseColor(color3f);
      diffuse.setBackground(awtColor = new Color(color3f.x,color3f.y,color3f.z));
      diffuse.setForeground(getReverse(awtColor));
      diffuse.setEnabled(true);

      material.getAmbientColor(color3f);
      ambient.setBackground(awtColor = new Color(color3f.x,color3f.y,color3f.z));
      ambient.setForeground(getReverse(awtColor));
      ambient.setEnabled(true);

      material.getSpecularColor(color3f);
      specular.setBackground(awtColor = new Color(color3f.x,color3f.y,color3f.z));
      specular.setForeground(getReverse(awtColor));
      specular.setEnabled(true);
    }
    else
      reset();
  }

  /**
   * Returns the controls to their defaults: no material, lighting unchecked but still clickable,
   * and the color buttons disabled with fixed backgrounds and contrasting text. appearance and
   * removed are left as they are, so checking lighting later can still restore the detached
   * material.
   */
  public void reset()
  {
    material = null;

    lighting.setSelected(false);
    lighting.setEnabled(true);

    emissive.setBackground(Color.WHITE);
    emissive.setForeground(Color.BLACK);
    emissive.setEnabled(false);

    diffuse.setBackground(Color.DARK_GRAY);
    diffuse.setForeground(Color.WHITE);
    diffuse.setEnabled(false);

    ambient.setBackground(Color.WHITE);
    ambient.setForeground(Color.BLACK);
    ambient.setEnabled(false);

    specular.setBackground(Color.BLACK);
    specular.setForeground(Color.WHITE);
    specular.setEnabled(false);
  }

  // ============================================================
  //  component controls

  private void performLightingChange ()
  {
    // Without an appearance there is nothing to attach to or detach from, so a click only changes
    // the checkbox.
    if (appearance != null)
    {
      final boolean lightingEnabled = lighting.isSelected();
      if (!lightingEnabled)
      {
        // The current material is remembered before it is detached; reset then sets material to
        // null, so the color buttons stop editing it.
        removed = material;
        appearance.setMaterial(null);
        reset();
      }
      else
      {
        // A deep clone is attached instead of removed itself, so removed stays a separate copy.
        // Unchecking again stores the clone that was being edited.
        if (removed != null)
          appearance.setMaterial((Material) removed.cloneNodeComponent(true));

        Material m;
        // When nothing was restored and the appearance has no material, a new default Material is
        // attached; otherwise the attached material becomes the edited one.
        if ((m = appearance.getMaterial()) == null)
          appearance.setMaterial(m = new Material());
        material = m;

        Color3f color3f;
        Color awtColor;

        // Each button is rebuilt from the now attached material, using the same float-to-Color
        // conversion as applyMaterial.
        material.getEmissiveColor(color3f = new Color3f());
        awtColor = new Color(color3f.x,color3f.y,color3f.z);
        if (awtColor != null)
        {
          emissive.setBackground(awtColor);
          emissive.setForeground(getReverse(awtColor));
          emissive.setEnabled(true);
        }

        material.getAmbientColor(color3f = new Color3f());
        awtColor = new Color(color3f.x,color3f.y,color3f.z);
        if (awtColor != null)
        {
          ambient.setBackground(awtColor);
          ambient.setForeground(getReverse(awtColor));
          ambient.setEnabled(true);
        }

        material.getSpecularColor(color3f = new Color3f());
        awtColor = new Color(color3f.x,color3f.y,color3f.z);
        if (awtColor != null)
        {
          specular.setBackground(awtColor);
          specular.setForeground(getReverse(awtColor));
          specular.setEnabled(true);
        }

        material.getDiffuseColor(color3f = new Color3f());
        awtColor = new Color(color3f.x,color3f.y,color3f.z);
        if (awtColor != null)
        {
          diffuse.setBackground(awtColor);
          diffuse.setForeground(getReverse(awtColor));
          diffuse.setEnabled(true);
        }
        // Lighting is switched on in the material, since a restored or newly created material may
        // have it off.
        material.setLightingEnable(true);
      }
    }
    if (material == null)
      return;
  }

  /**
   * Each color handler takes the same steps: read the material's current color as the chooser's
   * starting value, show the modal chooser, then on confirm update the button and the material.
   */
  private void performEmissiveColorChange()
  {
    if (material == null)
      return;

    Color3f color3f = new Color3f();
    material.getEmissiveColor(color3f);
    Color awtColor = new Color(color3f.x,color3f.y,color3f.z);

    awtColor = JColorChooser.showDialog(owner,chooseEmissive,awtColor);
    // showDialog returns null when the user cancels, which leaves both the button and the material
    // unchanged.
    if (awtColor == null)
      return;

    emissive.setBackground(awtColor);
    emissive.setForeground(getReverse(awtColor));

    // Color3f.set(Color) scales the 0 to 255 AWT components into the 0 to 1 range, so for example
    // 255 becomes 1.0.
    color3f.set(awtColor);
    material.setEmissiveColor(color3f);
  }

  /**
   * Same steps as the emissive handler, applied to the diffuse color.
   */
  private void performDiffuseColorChange()
  {
    if (material == null)
      return;

    Color3f color3f = new Color3f();
    material.getDiffuseColor(color3f);
    Color awtColor = new Color(color3f.x,color3f.y,color3f.z);

    awtColor = JColorChooser.showDialog(owner,chooseDiffuse,awtColor);
    if (awtColor == null)
      return;

    diffuse.setBackground(awtColor);
    diffuse.setForeground(getReverse(awtColor));

    color3f.set(awtColor);
    material.setDiffuseColor(color3f);
  }

  private void performAmbientColorChange()
  {
    if (material == null)
      return;

    Color3f color3f = new Color3f();
    material.getAmbientColor(color3f);
    Color awtColor = new Color(color3f.x,color3f.y,color3f.z);

    awtColor = JColorChooser.showDialog(owner, chooseAmbient, awtColor);
    if (awtColor == null)
      return;

    ambient.setBackground(awtColor);
    ambient.setForeground(getReverse(awtColor));

    color3f.set(awtColor);
    material.setAmbientColor(color3f);
  }

  private void performSpecularColorChange()
  {
    if (material == null)
      return;

    Color3f color3f = new Color3f();
    material.getSpecularColor(color3f);
    Color awtColor = new Color(color3f.x,color3f.y,color3f.z);

    awtColor = JColorChooser.showDialog(owner,chooseSpecular,awtColor);
    if (awtColor == null)
      return;

    specular.setBackground(awtColor);
    specular.setForeground(getReverse(awtColor));

    color3f.set(awtColor);
    material.setSpecularColor(color3f);
  }

  // black text on colors close to white, white text otherwise
  private Color getReverse (Color awtColor)
  {
    // The Euclidean distance from white in RGB space picks the text color. (200,200,200) gives
    // sqrt(3*55*55), about 95.3, which is below 127, so the text is black. (128,128,128) gives
    // about 220, so the text is white.
    double distance = Math.sqrt(Math.pow(255-awtColor.getRed(),2)+
                                Math.pow(255-awtColor.getGreen(),2)+
                                Math.pow(255-awtColor.getBlue(),2));
    int r = 255-awtColor.getRed();
    int g = 255-awtColor.getGreen();
    int b = 255-awtColor.getBlue();

    r= g= b= 255;
    if (distance < 127)
      r = g = b = 0;

    return new Color(r,g,b);
  }

  // ============================================================
  //  translation

  private void updateLabels ()
  {
    // The texts keep their defaults while no bundle is loaded. Keys are read in order, so a
    // missing key stops the rest: the labels before it are already translated and the later ones
    // keep their previous text.
    if (localizedLabels != null)
      try
      {
        lighting.setText(localizedLabels.getString("lighting"));
        emissive.setText(localizedLabels.getString("emissive"));
        diffuse.setText(localizedLabels.getString("diffuse"));
        ambient.setText(localizedLabels.getString("ambient"));
        specular.setText(localizedLabels.getString("specular"));

        chooseAmbient = localizedLabels.getString("choose_ambient");
        chooseEmissive = localizedLabels.getString("choose_emissive");
        chooseDiffuse = localizedLabels.getString("choose_diffuse");
        chooseSpecular = localizedLabels.getString("choose_specular");
      }
      catch(MissingResourceException e)
      {
        log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
        e.printStackTrace();
      }
  }

  @Override
  public void setLocale (Locale locale)
  {
    super.setLocale(locale);
    try
    {
      // The bundle is loaded through CustomClassLoader. If it is missing, the previous bundle (or
      // null) stays in place and updateLabels applies it again.
      localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
    }
    catch(MissingResourceException e)
    {
      log.warning("Can't find Ressource for: " + RessourceLocation);
      e.printStackTrace();
    }
    updateLabels();
  }

}
