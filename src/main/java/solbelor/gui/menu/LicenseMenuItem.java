/*
 * Menu action with id "info.license" that shows config/about/license.html in an InfoDialog. The
 * dialog is built and filled once, on the first activation, and reused after that. Locale changes
 * are ignored, so the page is the same in every language.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.help.InfoDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class LicenseMenuItem extends AbstractAction implements GUIMenuItem {

	private static final long serialVersionUID = -3732109665752437327L;
	
	private Solbelor solbelor;
	private InfoDialog infoDialog;
	
	public LicenseMenuItem() {		
	}
	
	public Action getAction() {		
		return this;
	}

	public Icon getIcon() {
		return null;
	}
	public String getId() {		
		return "info.license";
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
		if(infoDialog == null){
			try {
				infoDialog = new InfoDialog(solbelor);
				// If display throws, the dialog already exists and is shown empty, and because
				// infoDialog is no longer null, later clicks do not try to load the page again.
				infoDialog.display("license - Solbelor3D", new File("config/about/license.html"));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if(infoDialog != null){
			infoDialog.setVisible(true);
		}
	}


	public void setLocale(Locale locale) {}

}
