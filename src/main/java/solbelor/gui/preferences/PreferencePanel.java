package solbelor.gui.preferences;

import java.awt.Component;

import org.jdom.Element;

/**
 * the interface of a preferences panel. Every panel is filled from a
 * jdom element.
 */
public interface PreferencePanel
{
	/**
	 * sets the content node
	 */
	public void setContent(Element node);
	
	/**
	 * sets the master of the panel
	 */
	public void setMaster(PreferencesDialog dialog);
	
	/**
	 * sets the owner of this panel
	 * @param owner an awt component
	 */
	public void setOwner(Component owner);
}
