/*
 * Menu action with id "file.exit" that ends the JVM with status 0 when it fires; it ignores the
 * Solbelor reference and locale and has no icon.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class ExitMenuItem extends AbstractAction implements GUIMenuItem {

	private static final long serialVersionUID = -3816961400123618093L;
	

	public Action getAction() {		
		return this;
	}

	public String getGroupId() {
		return null;
	}
	
	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "file.exit";
	}
	
	public int getType() {
		return 1;
	}

	public void setSolbelor(Solbelor solbelor) {}
	public void setLocale(Locale locale) {}
	
	public void actionPerformed(ActionEvent event) {
		// Ends at once, without any confirmation.
		System.exit(0);		
	}

}
