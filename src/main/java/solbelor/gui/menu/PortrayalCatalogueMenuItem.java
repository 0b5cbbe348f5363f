/*
 * Opens a portrayal catalogue customization dialog for the viewer's world. The dialog is created
 * on the first click where both solbelor and its viewer exist, and it is reused after that.
 * setLocale stores the locale for a dialog not yet built and passes it to one that exists.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.PortrayalCatalogueCustomizationDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class PortrayalCatalogueMenuItem extends AbstractAction implements GUIMenuItem 
{
	private static final long serialVersionUID = -9063083134930401876L;
	private Solbelor solbelor;
	private PortrayalCatalogueCustomizationDialog dialog;
	private Locale currentLocale = Locale.getDefault();
	
	public void actionPerformed(ActionEvent e)
	{
		if(dialog == null)
		{
			if(solbelor != null && solbelor.getViewer() != null)
			{
				// The world is read only here, so later clicks reuse a dialog bound to this world.
				dialog = new PortrayalCatalogueCustomizationDialog(solbelor, solbelor.getViewer().getWorld());
				dialog.setLocale(currentLocale);
			}			
		}
		
		if(dialog != null)
			dialog.setVisible(true);
	}

	public Action getAction()
	{
		return (Action)this;
	}

	public Icon getIcon()
	{
		return null;
	}

	public String getId()
	{
		return "configuration.appearance.portrayal";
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

	public void setLocale(Locale locale) {
		currentLocale = locale;
		if(dialog!=null) {
			dialog.setLocale(locale);
		}
	}

}
