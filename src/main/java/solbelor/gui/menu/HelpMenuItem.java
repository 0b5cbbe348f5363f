/*
 * Menu action with id "info.help" that opens the HelpDialog. The dialog is created on the first
 * activation if a Solbelor has been set; otherwise a warning is logged and nothing is shown.
 * Locale changes are stored, and once a dialog exists each change is passed on to it, which
 * reloads its labels and help tree.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.help.HelpDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class HelpMenuItem extends AbstractAction implements GUIMenuItem {

	private static final long serialVersionUID = -1320555511917245448L;
	private static final Logger log = Logger.getLogger(HelpMenuItem.class.getPackage().getName());
	
	private Solbelor solbelor;
	private HelpDialog helpDialog;
	private Locale currentLocale;
	
	public HelpMenuItem() {
		currentLocale = Locale.getDefault();
	}
	
	public Action getAction() {		
		return this;
	}

	public Icon getIcon() {
		return null;
	}
	public String getId() {		
		return "info.help";
	}
	public String getGroupId(){
		return null;
	}
 
	public int getType() {
		return 1;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	public void actionPerformed(ActionEvent event) {
		if(helpDialog == null){
			if(solbelor != null){
				helpDialog = new HelpDialog(solbelor);
				// setLocale is what loads the labels and the help index, so without this call the
				// dialog would show an empty tree.
				helpDialog.setLocale(currentLocale);
			} else {
				log.warning("Couldn't create HelpDialog. Solbelor == null. ");
			}
		}
		if(helpDialog != null){
			helpDialog.setVisible(true);
		}
		
	}

	public void setLocale(Locale locale) {
		this.currentLocale = locale;
		if(helpDialog != null){
			helpDialog.setLocale(currentLocale);
		}
		
	}
}
