/*
 * Shows the JVM's memory figures in megabytes in an information dialog, with captions taken from a
 * locale bundle when one loads. setLocale loads the bundle and updateLabels copies its strings
 * into the caption fields that actionPerformed reads. If setLocale was never called, the first
 * click loads the bundle for the default locale.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class MemoryInfoMenuItem extends AbstractAction implements GUIMenuItem
{
	private static final long serialVersionUID = -5147093523122615811L;
	private static final Logger log = Logger.getLogger(MemoryInfoMenuItem.class.getPackage().getName());
	private static final String RessourceLocation ="config.i18n.MemoryInfoMenuItem.labels";
	private ResourceBundle localizedLabels;
	/**
	 * English captions, used wherever no bundle loaded or a key is missing.
	 */
	private String maxLabel="max", totalLabel="total" , usedLabel="used" , freeLabel="free", titleLabel="memory";
	
	private Solbelor solbelor;
	
	
	public MemoryInfoMenuItem()
	{
		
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
		return "info.memory";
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
		// The field is still null after a failed load, so each click tries again.
		if(localizedLabels == null)
			setLocale(Locale.getDefault());
		
		if(solbelor != null)
		{
			Runtime rt = Runtime.getRuntime();
			
			// sizes in MB, truncated to two decimals
			float max		= (float)((int)((rt.maxMemory()/1024.0/1024.0 ) * 100.0) / 100.0);
			// Example: 1,000,000 bytes is 0.95367 MB; times 100 is 95.367, the int cast cuts it to
			// 95, and dividing gives 0.95.
			float total		= (float)((int)((rt.totalMemory()/1024.0/1024.0) * 100.0) / 100.0);
			float free		= (float)((int)((rt.freeMemory()/1024.0/1024.0) * 100.0) / 100.0);
			// Computed from the already truncated total and free, so for total 15.5 and free 10.25
			// it gives 5.25.
			float used		= (float)((int)((total - free) * 100.0F) / 100.0);
			
			String information = 
				maxLabel+" : "+max+" MB\n"+
				totalLabel+" : "+total+" MB\n"+
				usedLabel+" : "+used+" MB\n"+
				freeLabel+" : "+free+" MB\n";
	
			JOptionPane.showMessageDialog(solbelor, information, titleLabel, JOptionPane.INFORMATION_MESSAGE);
		   
			// The dialog is modal, so this runs only after the user dismisses it.
			System.gc();
		}
	}
	
	private void updateLabels() {
		if(localizedLabels!=null) {
			try {
				// The first missing key ends the block, so captions read before it change and
				// later ones keep their old text.
				maxLabel = localizedLabels.getString("maximum");
				totalLabel = localizedLabels.getString("total");
				usedLabel = localizedLabels.getString("used");
				freeLabel = localizedLabels.getString("free");
				titleLabel = localizedLabels.getString("title");
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+ e.getKey());
				e.printStackTrace();
			}
		}
	}

	public void setLocale(Locale locale) {
		try {
			// On failure the previous bundle, or null, stays in place and updateLabels below
			// reapplies it.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,
					locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
