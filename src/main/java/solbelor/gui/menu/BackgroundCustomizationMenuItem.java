/*
 * Menu action that opens a BackgroundCustomizationDialog working on the Solbelor window's
 * background management. The dialog is built on the first activation at which both Solbelor and
 * its background management are available; before that, clicks do nothing. The locale is
 * remembered and passed to the dialog when it is created and on every later setLocale.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.background.BackgroundCustomizationDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class BackgroundCustomizationMenuItem extends AbstractAction implements GUIMenuItem {
	
	private static final long serialVersionUID = -153353660773393175L;
	private Solbelor solbelor;
	private BackgroundCustomizationDialog dialog;
	/**
	 * Keeps the latest locale so that a dialog created later starts in it.
	 */
	private Locale currentLocale;
	
	public BackgroundCustomizationMenuItem() {
		currentLocale = Locale.getDefault();
	}
	
	public void actionPerformed(ActionEvent e) {
		// All three must hold; once a dialog exists it is reused even if the background management
		// changes later.
		if(dialog == null && solbelor != null && solbelor.getBackgroundManagement() != null){
			dialog = new BackgroundCustomizationDialog(solbelor, solbelor.getBackgroundManagement());
			dialog.setLocale(currentLocale);
		}
		if(dialog != null){		
			dialog.setVisible(true);
		}
	}

	public Action getAction() {
		return this;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {		
		return "configuration.appearance.background:background";
	}

	public String getGroupId() {
		return null;
	}
	
	public int getType() {
		return 1;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
		
	}

	public void setLocale(Locale locale) {
		this.currentLocale = locale;
		if(dialog != null){
			dialog.setLocale(locale);
		}
	}
}
