/*
 * Shows the preferences dialog owned by solbelor as a non-modal window and then calls
 * setPositionEpsilon on it. Locale changes are ignored.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.preferences.PreferencesDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class PreferencesMenuItem extends AbstractAction implements GUIMenuItem 
{
	private static final long serialVersionUID = -8379775846489413014L;
	private Solbelor solbelor;
	private PreferencesDialog preferencesDialog;
	
	public PreferencesMenuItem() {
	}

	public void actionPerformed(ActionEvent e)
	{
		// The dialog is fetched from solbelor once and cached for later clicks.
		if( preferencesDialog == null && solbelor != null)
		{			
			// Nothing is cached while solbelor is unset, so after a later setSolbelor the next
			// click can still fetch the dialog.
			preferencesDialog = solbelor.getPreferencesDialog();
		}

		if( preferencesDialog != null) 
		{
			// Modality is cleared first so that setVisible returns at once instead of blocking
			// until the dialog closes, which lets setPositionEpsilon run while the dialog is on
			// screen.
			preferencesDialog.setModal( false );
			preferencesDialog.setVisible( true );
			preferencesDialog.setPositionEpsilon();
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
		return "configuration.preferences";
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
		// Nothing happens		
	}
}
