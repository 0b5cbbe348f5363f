package solbelor.plugin;

import solbelor.Solbelor;
import solbelor.i18n.Localizable;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * This is the interface for all GUI-Tool extension plugins.<br><br>
 * 
 * Use this for import-plug-ins, export-plug-ins and tool-plug-ins for an
 * interaction with the JComponents of the GUI.
 * 
 */
public interface GUIMenuItem extends Localizable {

	/**
	 * Values returned by getType, matching the numbers listed there. The importers and operators
	 * shown always return NORMAL.
	 */
	public static final int NORMAL = 1;
	public static final int CHECKBOX = 2;
	public static final int CHECKBOX_PRESELECTED = 3;
	public static final int RADIO = 4;
	public static final int RADIO_PRESELECTED = 5;
	public static final int DYNAMIC_MENU = 6;

	/**
	 * Simpliest short description of the plug-in functionality.
	 */
	String getId();
	
	String getGroupId();
	
	/**
	 * type can be:
     * - NORMAL (1)
     * - CHECKBOX (2)
     * - CHECKBOX_PRESELECTED (3)
     * - RADIO (4)
     * - RADIO_PRESELECTED (5)
     * - DYNAMIC_MENU (6)
     * 
     * @return type
	 */
	int getType();
	
	/**
	 * Returns the action created by this plug-in
	 * 
	 * @return action
	 */
	Action getAction();
	
	/**
	 * Returns the icon belongin to this plug-in's creation or null
	 * 
	 * @return icon or null
	 */
	Icon getIcon();
	
	/**
	 * Sets to which solbelor instance this GUIMenu plug-in is relating
	 * 
	 * @param solbelor the Solbelor instance to relate to
	 */
	public void setSolbelor(Solbelor solbelor);
}
