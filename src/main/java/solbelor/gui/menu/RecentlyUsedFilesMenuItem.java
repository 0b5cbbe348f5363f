/*
 * Fills the menu that fired the action with importers for recently imported files. On each click
 * it asks solbelor's preferences dialog for a new array of importers and adds every non-null entry
 * to that menu.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.LastSceneImporter;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * 	MenuItem which displays in a popup menu the last files imported.
 */
public class RecentlyUsedFilesMenuItem extends AbstractAction implements GUIMenuItem {
	
	private static final Logger log = Logger.getLogger(RecentlyUsedFilesMenuItem.class.getPackage().getName());
	private static final long serialVersionUID = -8211885238302156747L;
	private Solbelor solbelor;

	public RecentlyUsedFilesMenuItem() {
	}

	public Action getAction() {
		return (Action)this;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "file.lastly-imported-files";
	}

	public String getGroupId() {
		return null;
	}

	public int getType() {
		return 6;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}
	
	public void actionPerformed(ActionEvent ev) 
	{
		// The event source must be a JMenu; any other source throws a ClassCastException.
		JMenu target = ((JMenu)ev.getSource());
		if(solbelor!=null)
		{
			LastSceneImporter[] lsis = solbelor.getPreferencesDialog().getLSImporter(solbelor);
			// Entries are appended to whatever the menu already holds, and this method removes
			// none. A null slot is logged and skipped.
			for(LastSceneImporter lsi : lsis) {
				if(lsi!=null) {
					target.add(lsi);
				} else { 
					log.warning("LastSceneImporter == null.");
				}
			}
		} else {
			log.warning("Solbelor-Reference == null.");
		}
	}
	
	/**This menu item doesn't support i18n
	 */
	public void setLocale(Locale locale) {
		//No implementation		
	}

}
