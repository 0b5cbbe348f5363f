/*
 * Fills the menu that fired the action with the scene menus the viewer currently offers, and logs
 * each addition at FINER level. Without a solbelor reference it only logs a warning. Locale
 * changes are ignored.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.SceneMenu;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

/**
 * 	This Class/MenuItem is used to find all Scene Menu's and add them to the scene-menu. 
 */
public class SceneMenuItem extends AbstractAction implements GUIMenuItem
{

	private static final Logger log = Logger.getLogger(SceneMenuItem.class.getPackage().getName());
	private static final long serialVersionUID = 7676495755958116869L;
	private Solbelor solbelor;
	
	public SceneMenuItem() {

	}
	
	public Action getAction() {
		return (Action)this;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "scenes";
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
		// The cast requires that a JMenu fired the action.
		JMenu target = ((JMenu)ev.getSource());
		if(solbelor!=null)
		{
			log.finer("Adding Scene-Menu for (Event-Source): "+target.getText());
			for(SceneMenu sm : solbelor.getViewer().getSceneMenus()) {
				log.finer("Adding scene menu: "+sm.getText());
				// A Swing component has only one parent, so adding a scene menu here removes it
				// from any menu it was added to before.
				target.add(sm);
			}
		} else {
			log.warning("Solbelor-Reference == null.");
		}
	}

	public void setLocale(Locale locale) {
		//No implementation of I18N		
	}
}
