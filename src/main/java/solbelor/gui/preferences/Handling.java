/*
 * Shows and edits two settings held in a jdom element: a home directory, picked with a folder
 * chooser, and a default navigation unit, picked from a combobox of unit class names. setContent
 * binds the defaultControl and home child elements, and each user change writes straight into
 * those elements and then calls apply. apply saves through the dialog given to setMaster, so
 * nothing is saved until setMaster has run. setContent must run before setControls or any user
 * action, because both read the bound elements.
 */
package solbelor.gui.preferences;

import solbelor.plugin.NavigationUnitInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

/**
 * the handling preferences panel. Contains a combobox with several navigation units and a button
 * to select the default directory
 * 
 */
public class Handling extends JPanel implements PreferencePanel
{
	private static final long serialVersionUID = -8235601469592845135L;

	/**
	 * Bound by setContent; its text is the class name chosen in the combobox.
	 */
	private Element defaultControlElement;
	
	/**
	 * Bound by setContent; its text is the same path shown in the home label.
	 */
	private Element homeElement;
	
	private JComboBox controlComboBox;
	
	private JLabel home;
	
	private JButton chooseHome;
	
	private JFileChooser directoryChooser;
	
	/**
	 * Parent for the folder chooser; while it is null, the choose button does nothing.
	 */
	public Component owner;
	
	private PreferencesDialog master;
	
	/**
	 * creates the handling panel
	 * 
	 */
	public Handling()
	{
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		
		home = new JLabel("");
		constraints.weightx = 0.8;
		constraints.weighty = 0.5;
		constraints.gridx = 0;
		constraints.gridy = 0;
		this.add(home,constraints);

		chooseHome = new JButton("choose");
		constraints.weightx = 0.2;
		constraints.weighty = 0.5;
		constraints.gridx = 1;
		constraints.gridy = 0;
		this.add(chooseHome,constraints);
		chooseHome.addActionListener(new ActionListener()
		{
			/**
			 * action listener for the home directory choice
			 */
			public void actionPerformed(ActionEvent ae)
			{
				if(owner == null) return;
				// The chooser is built on the first press and reused, so later presses keep its
				// directory-only, single-selection settings.
				if(directoryChooser == null)
				{
					directoryChooser = new JFileChooser();
					directoryChooser.setMultiSelectionEnabled(false);
					directoryChooser.setAcceptAllFileFilterUsed(false);
					directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				directoryChooser.setCurrentDirectory(new File(home.getText()));
				if (directoryChooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION)
				{
					File file = directoryChooser.getSelectedFile();
					if(file!=null)
					{
						// Backslashes become forward slashes, so C:\data is shown and stored as
						// C:/data.
						home.setText(file.getAbsolutePath().replace('\\','/'));
						homeElement.setText(file.getAbsolutePath().replace('\\','/'));
						// The choice is saved at once; there is no separate confirm step.
						apply();
					}
				}
			}
		});
		controlComboBox = new JComboBox();
		constraints.weightx = 0.5;
		constraints.weighty = 0.5;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		this.add(controlComboBox,constraints);
		controlComboBox.addActionListener(new ActionListener()
		{
			/**
			 * action listener for the navigation unit choice
			 */
			public void actionPerformed(ActionEvent ae)
			{
				// The selection is null when the box holds no items, and then nothing is written
				// or saved.
				String item = (String)controlComboBox.getSelectedItem();
				if(item!=null)
				{
					defaultControlElement.setText(item);
					apply();
				}
			}
		});
	}
	
	/**
	 * set the preferences content
	 */
	public void setContent(Element node)
	{
		// Expects defaultControl and home children, each carrying a description attribute used as
		// the border title.
		defaultControlElement = node.getChild("defaultControl");
		controlComboBox.setBorder(new TitledBorder(defaultControlElement.getAttributeValue("description")));
		homeElement = node.getChild("home");
		
		home.setBorder(new TitledBorder(homeElement.getAttributeValue("description")));
		try
		{
			home.setText(homeElement.getText());
		}
		catch(Exception e)
		{
			// If reading the stored path fails, the label shows the absolute path of the working
			// directory instead.
			home.setText(new File(".").getAbsolutePath());
		}
	}
	
	/**
	 * writes the preferences to disk
	 */
	public void apply()
	{
		// Without a master, changes stay in the elements and are not written.
		if(master!=null)
		{
			try
			{
				master.save();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * sets the master of this panel
	 */
	public void setMaster(PreferencesDialog dialog)
	{
		master = dialog;
	}
	/**
	 * sets the owner of this panel
	 */
	public void setOwner(Component owner)
	{
		this.owner = owner;
	}
	
	/**
	 * sets the available navigation units
	 * @param units a collection of the units
	 */
	public void setControls(Collection<NavigationUnitInterface> units)
	{
		// The box is cleared first, so calling this again replaces the list rather than extending
		// it.
		controlComboBox.removeAllItems();
		Iterator<NavigationUnitInterface> iter = units.iterator();
		String prefered = defaultControlElement.getText().trim();
		boolean select = false;
		while(iter.hasNext())
		{
			NavigationUnitInterface nui = iter.next();
			// Each unit is listed by its class's canonical name, so an instance of a.b.Unit
			// appears as a.b.Unit.
			String key = nui.getClass().getCanonicalName();
			controlComboBox.addItem(key.trim());
			// The match ignores case and only marks that the stored preference is among the units.
			if(key.equalsIgnoreCase(prefered))
			{
				select = true;
				System.out.println("prefered available : "+prefered);
				System.out.flush();
			}
		};
		// When no unit matches, no explicit selection is made here.
		if(select)
		{
			System.out.println(prefered);
			controlComboBox.setSelectedItem(prefered);
		}
	}
}
