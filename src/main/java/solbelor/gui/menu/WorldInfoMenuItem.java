/*
 * Shows a dialog with the viewer's origin coordinates, when an origin exists, and the world's
 * Shape3D and Point3f counts in a three-column grid. The two caption labels and the title start in
 * English in the constructor. setLocale replaces them from a locale bundle. Each time
 * actionPerformed builds a panel, it reuses the same caption label objects.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.GUIMenuItem;
import solbelor.portrayal.VisualWorld;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

public class WorldInfoMenuItem extends AbstractAction implements GUIMenuItem
{
	private static final long serialVersionUID = -6562016747689161886L;
	private static final Logger log = Logger.getLogger(WorldInfoMenuItem.class.getPackage().getName());
	private static final String RessourceLocation ="config.i18n.WorldInfoMenuItem.labels";
	private ResourceBundle localizedLabels;

	private Solbelor solbelor;
	/**
	 * These are shared instances, and each new panel takes them over because a Swing component has
	 * only one parent.
	 */
	private JLabel shape3dLabel, pointLabel;
	private String title;
	
	public WorldInfoMenuItem()
	{
		shape3dLabel = new JLabel("Shape3d");
		pointLabel = new JLabel("Point3f");
		title = "world information";
	}

	public Action getAction()
	{
		return (Action)this;
	}

	public Icon getIcon()
	{
		return new ImageIcon("icon/Information16.gif");
	}

	public String getId()
	{
		return "info.scenegraph";
	}
	
	
	public String getGroupId()
	{
		return null;
	}

	public int getType()
	{
		return 1;
	}

	public void setSolbelor(Solbelor solbelor)
	{
		this.solbelor = solbelor;
	}

	public void actionPerformed(ActionEvent event)
	{
		if(solbelor != null)
		{
			// Assumes a viewer exists whenever solbelor is set.
			Point3d origin = solbelor.getViewer().getOrigin();
			VisualWorld vw = solbelor.getViewer().getWorld();
			JPanel panel;
			
			// For an origin of (1,2,3) the first row reads X[1.0], Y[2.0], Z[3.0], and the shapes
			// and points rows follow, so three rows are needed; without an origin only those two
			// rows remain.
			if(origin != null) {
				panel = new JPanel(new GridLayout(3,3));
				panel.add(new JLabel("X["+origin.x+"]"));
				panel.add(new JLabel("Y["+origin.y+"]"));
				panel.add(new JLabel("Z["+origin.z+"]"));
			} else {
				panel = new JPanel(new GridLayout(2,3));
			}

			panel.add(shape3dLabel);
			panel.add(new JLabel(":"));
			// Each row holds a caption, a colon, then the count, which is turned into text by
			// concatenating it with an empty string.
			panel.add(new JLabel(vw.countShape3D()+""));

			panel.add(pointLabel);
			panel.add(new JLabel(":"));
			panel.add(new JLabel(vw.countPoint3f()+""));

			JOptionPane.showMessageDialog(solbelor, panel, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void updateLabels() {
		if(localizedLabels!=null) {
			try {
				// Keys are read in the order shapes, points, title, and a missing key ends the
				// block, so the items after it keep their previous text.
				shape3dLabel.setText(localizedLabels.getString("shapes"));
				pointLabel.setText(localizedLabels.getString("points"));
				title = localizedLabels.getString("title");
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+ e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	public void setLocale(Locale locale) {
		try {
			// On failure the previous bundle, or null, stays in place and updateLabels reapplies
			// it.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+ RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
