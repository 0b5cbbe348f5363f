/*
 * Opens a dialog for user-defined picking operators, built on the first click from the plugin
 * loader's pickings and the viewer's world and selection management. The dialog is then cached.
 * setLocale stores the locale for a dialog not yet built and forwards it to one that exists.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.SolbelorViewer;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.UserDefPickingDialog;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class PickingOperatorsMenuItem extends AbstractAction implements GUIMenuItem {

	private static final long serialVersionUID = -6323926124726221770L;
	private UserDefPickingDialog udp;
	private Solbelor solbelor;
	private Locale currentLocale = Locale.getDefault();
	
	public PickingOperatorsMenuItem() {
	}

	public void setSolbelor(Solbelor solbelor)	{
		// A null argument is ignored, so any reference set earlier is kept.
		if(solbelor!=null) {
			this.solbelor = solbelor;
		}
	}

	public Action getAction() {
		return (Action)this;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "configuration.interaction";
	}

	public String getGroupId() {
		return null;
	}

	public int getType() {
		return 1;
	}

	public void actionPerformed(ActionEvent e) {
		if(udp==null && solbelor!=null) {
			udp = new UserDefPickingDialog(solbelor);
			udp.setLocale(currentLocale);
			SolbelorViewer v = solbelor.getViewer();
			try {
				udp.setPickings(solbelor.getPluginLoader().getPicking(), v, v.getWorld(), v.getSelectionManagement());
			} catch (Exception x) {
				// The half-initialised dialog is dropped, so the next click builds a new one and
				// calls setPickings again.
				udp = null;
				x.printStackTrace();
			}			
		}
		if(udp!=null) {
			udp.setVisible(true);
		}
	}

	public void setLocale(Locale locale) {
		currentLocale = locale;
		if(udp!=null) {
			udp.setLocale(currentLocale);
		}
	}
}
