/*
 * Opens a navigation customization dialog for the viewer's active navigation unit. Both the dialog
 * and the navigation management are obtained on the first click after setSolbelor and then cached.
 * setLocale stores the locale so that a dialog built later starts in it, and it passes the locale
 * on at once to a dialog that already exists.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.navigation.NavigationCustomization;
import solbelor.navigation.NavigationManagment;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class NavigationSensitivityMenuItem extends AbstractAction implements GUIMenuItem
{
	private static final long serialVersionUID = -7719284930949387040L;

	private Solbelor solbelor;
	private NavigationManagment management;
	private NavigationCustomization customization;
	private Locale currentLocale = Locale.getDefault();
	
	public NavigationSensitivityMenuItem()
	{
		
	}

	public void actionPerformed(ActionEvent event)
	{
		// Management and dialog are created once, on first use, and reused; nothing is built while
		// solbelor is unset.
		if(management==null && solbelor!=null) {
			// Assumes the viewer is present whenever solbelor is set.
			management = solbelor.getViewer().getNavigationManagment();
		}
		if(customization==null && solbelor!=null) {
			customization = new NavigationCustomization(solbelor);
			customization.setLocale(currentLocale);
		}
		
		if(management!=null && customization!=null) {
			// Each click rebinds the dialog to the unit that is active now, so a unit switch
			// between clicks shows up in the dialog.
			customization.setNavigationUnit(management.getActive());			
			customization.setVisible(true);
		}		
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
		return "configuration.navigation.sensitivity";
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
		if(customization!=null) {
			customization.setLocale(locale);
		}
	}

}
