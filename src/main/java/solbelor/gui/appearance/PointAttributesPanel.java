/*
 * Edits the point size and point antialiasing of a Java 3D PointAttributes on an Appearance.
 * Checking the applied box attaches the appearance's existing PointAttributes, or a new one, and
 * fills the size field and antialiasing box from it; unchecking detaches it and resets the
 * controls. Pressing Enter in the size field or toggling antialiasing writes straight into the
 * attached object, and both do nothing while pa is null. setLocale reloads the checkbox texts and
 * border titles from a resource bundle.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.PointAttributes;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class PointAttributesPanel extends JPanel
{
  // ============================================================
  //  static members

  private static final long serialVersionUID = 243849353186154708L;

  private static final Logger log = Logger.getLogger(PointAttributesPanel.class.getPackage().getName());

  private static final String RessourceLocation = "config.i18n.PointAttributesPanel.labels";

  // ============================================================
  //  local members

  private ResourceBundle localizedLabels;

  private JTextField       size;

  private JCheckBox        antialiase;

  /**
   * PointAttributes being edited; null means nothing is applied, and the edit handlers then return
   * early.
   */
  private PointAttributes  pa;

  private JCheckBox        active;

  /**
   * Appearance set by applyPointAttributes; while it is null the applied checkbox has no effect.
   */
  private Appearance       appearance;

  /**
   * The borders are kept as fields so that updateLabels can change their titles.
   */
  private TitledBorder     pointAttributesBorder;

  private TitledBorder     pointSizeBorder;

  // ============================================================
  //  constructors

  public PointAttributesPanel ()
  {
    initialize();
  }

  // ============================================================
  //  initialization

  private void initialize()
  {
    setLayout(new BorderLayout());

    // pa is still null while the constructor runs, so the checkbox starts unchecked.
    if (pa == null)
      active = new JCheckBox("applied",false);
    else
      active = new JCheckBox("applied",true);
    add(active,BorderLayout.NORTH);
    active.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed (java.awt.event.ActionEvent event)
      {
        if (appearance != null)
        {
          if (!active.isSelected())
          {
            // Detaching also sets the field to null, and reset disables the size field and the
            // antialiasing box.
            appearance.setPointAttributes(null);
            pa = null;
            reset();
          }
          else
          {
            // This local pa shadows the field, which is why the assignment below uses the
            // qualified field name.
            PointAttributes pa;
            // A PointAttributes already on the appearance is reused; otherwise a new default one
            // is attached.
            if ((pa = appearance.getPointAttributes()) == null)
              appearance.setPointAttributes(pa = new PointAttributes());
            PointAttributesPanel.this.pa = pa;

            size.setText(String.valueOf(pa.getPointSize()));
            size.setEnabled(true);
            antialiase.setSelected(pa.getPointAntialiasingEnable());
            antialiase.setEnabled(true);
          }
        }
      }
    });

    JPanel jp = new JPanel();
    jp.setLayout(new BoxLayout(jp,BoxLayout.Y_AXIS));
    pointAttributesBorder = new TitledBorder("PointAttributes");
    jp.setBorder(pointAttributesBorder);
    add(jp,BorderLayout.CENTER);

    size = new JTextField();
    pointSizeBorder = new TitledBorder("point size");
    size.setBorder(pointSizeBorder);
    size.setPreferredSize(new Dimension(300,50));
    size.setMaximumSize(new Dimension(600,50));
    // Alignment 0 (left) matches the checkbox below, so BoxLayout lines the two up.
    size.setAlignmentX(0);
    jp.add(size);

    antialiase = new JCheckBox("antialiase");
    antialiase.setBorder(new LineBorder(Color.BLACK));
    antialiase.setAlignmentX(0);
    jp.add(antialiase);

    // The panel starts in the reset state, with size showing 1.0 and both controls disabled,
    // before any listener is attached.
    reset();

    size.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed (ActionEvent ae)
      {
        performPointSizeChange(ae);
      }
    });

    antialiase.addActionListener (new java.awt.event.ActionListener() {
      public void actionPerformed (java.awt.event.ActionEvent event)
      {
        performAntialiaseChange();
      }
    });
  }

  // ============================================================
  //  accessors

  public void applyPointAttributes (PointAttributes pa, Appearance appearance)
  {
    // The PointAttributes comes first and the appearance second. A null pa unchecks applied and
    // resets the fields but keeps the appearance, so checking applied later attaches new
    // attributes to it.
    this.pa = pa;
    this.appearance = appearance;

    if (pa != null)
    {
      active.setSelected(true);

      size.setEnabled(true);
      size.setText(String.valueOf(pa.getPointSize()));
      antialiase.setEnabled(true);
      antialiase.setSelected(pa.getPointAntialiasingEnable());
    }
    else
    {
      active.setSelected(false);
      reset();
    }
  }

  /**
   * Clears pa, unchecks applied and shows 1.0 with both controls disabled; appearance is not
   * touched.
   */
  public void reset()
  {
    pa = null;

    active.setSelected(false);

    size.setText("1.0");
    size.setEnabled(false);
    antialiase.setSelected(false);
    antialiase.setEnabled(false);
  }

  // ============================================================
  //  component controls

  private void performPointSizeChange (ActionEvent e)
  {
    if (pa == null)
      return;
    // Runs when Enter is pressed in the size field. Text such as 2.5 sets the size to 2.5, while
    // text that Float.parseFloat cannot read throws NumberFormatException before the attributes
    // change.
    pa.setPointSize(Float.parseFloat(((JTextField)e.getSource()).getText()));
  }

  private void performAntialiaseChange()
  {
    if (pa == null)
      return;
    pa.setPointAntialiasingEnable(antialiase.isSelected());
  }

  // ============================================================
  //  translation

  private void updateLabels ()
  {
    // As in MaterialPanel, a missing key stops the remaining updates, and the labels already set
    // keep their new text.
    if (localizedLabels != null)
      try
      {
        active.setText(localizedLabels.getString("applied"));
        antialiase.setText(localizedLabels.getString("antialiasing"));
        pointAttributesBorder.setTitle(localizedLabels.getString("point_attributes"));
        pointSizeBorder.setTitle(localizedLabels.getString("point_size"));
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
      // If loading fails, the previous bundle stays in place and updateLabels applies it again.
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
