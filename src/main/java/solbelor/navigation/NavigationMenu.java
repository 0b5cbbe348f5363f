/*
 * Builds a navigation menu with one item that opens the customization dialog for the unit active
 * at click time, and a submenu of radio items, one per key held by NavigationManagment. Choosing a
 * radio item passes its key, stored as the action command, to activateNavigationUnit.
 */
package solbelor.navigation;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * A GUI-Menu to let the user choose a different type of navigation.
 * 
 */
public class NavigationMenu extends JMenu {

	private static final long serialVersionUID = -2999105051775126148L;
	private JRadioButtonMenuItem[] navigation;
	private ButtonGroup naviGroup;
	private JMenuItem sensity;	
	private JMenu type;
	private NavigationManagment management;
	private NavigationCustomization customization;
	
	public NavigationMenu(Frame owner, NavigationManagment mn){
		super("navigation");
		
		this.management = mn;
		this.customization = new NavigationCustomization(owner);
		
		sensity = new JMenuItem("sensity");
		sensity.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The active unit is read on each click, so the dialog follows later switches of
				// navigation type.
				customization.setNavigationUnit(management.getActive());
				customization.setTitle("customize [" + management.getActive().getSimpleName() + "]");

				customization.setVisible(true);
			}
		});
		add(sensity);
		
		type = new JMenu("select type");
		naviGroup = new ButtonGroup();
		// The array is sized from the same map whose key set fills it below, so index stays within
		// bounds.
		navigation = new JRadioButtonMenuItem[management.getNavigationCount()];

		String key;
		// A unit must already be active here; if none is, getActive() returns null and this call
		// throws.
		String activeKey = management.getActive().getClass().getCanonicalName();
		int index = 0;
		
		for (Iterator<String> it = management.navigationKeys().iterator(); it.hasNext();){
			key = it.next();
			
			navigation[index] = new JRadioButtonMenuItem(management.getSimpleNameOf(key));
			navigation[index].setActionCommand(key);
			navigation[index].addActionListener(new NavigationSelectionListener());
			
			navigation[index].setSelected(false);
			
			type.add(navigation[index]);
			naviGroup.add(navigation[index]);
			
			// The button group keeps only one item selected, so this marks the active unit alone.
			if(activeKey.equals(key))
				navigation[index].setSelected(true);
			
			index++;
		}
		add(type);
	}
	
	private class NavigationSelectionListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent event) {
			
			String naviType = event.getActionCommand();
			management.activateNavigationUnit(naviType);
		}
	}
}
