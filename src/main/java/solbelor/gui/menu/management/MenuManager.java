package solbelor.gui.menu.management;

import solbelor.i18n.I18n;
import solbelor.i18n.Localizable;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class manages all (abstract) menus and menu items.
 * A menu manager has to be constructed with a file consisting of menu descriptions and a list of
 * (instanciated) menu items. It then builds a menu.
 * 
 * The configuration file has an xml-layout with three different elements: menu, menubutton, dynamicMenu.
 * <br><strong>menu</strong> denotes a menu or a submenu which is displayed as button and contains items. 
 * <br><strong>menubutton</strong> represents an ordinary button or a element in a selection.
 * <br><strong>dynamicMenu</strong> also represents a menu-button, whose items are generated dynamically 
 * and independently of the given set of MenuItems. 
 */
public class MenuManager implements Localizable {

	public static final Logger log = Logger.getLogger(MenuManager.class.getPackage().getName());

	
	private File configFile;
	/** Holds the {@link Document} for the xml structure of the menu. */
	private Document configDoc;
	private ResourceManager resourceMan;
	/** Holds button-groups. */
	private Map<String, ButtonGroup> buttonGroups;
	private Map<String, GUIMenuItem> menuItemInstances;
	/** Holds buttons that should be pressed on construction, e.g. preselected {@link JCheckBoxMenuItem} elements. */
	private Collection<AbstractButton> preselected;
	/** Holds the constructed menu. */
	private JMenuBar menuBar;

	/** Constructs a new {@link MenuManager} from the given config file, which is read in and parsed
	 * ({@code JDOMException, IOexception}).
	 * This constructor also validates the config file against instanciated menuItems.
	 * It looks for {@link GUIMenuItem}s, that are not reachable via this config file, and adds them.
	 * The result will be changed config and resource files.
	 * 
	 * @param configFile The xml-file to load the menu structure from.
	 * @param availableItems Collection with instances of {@link GUIMenuItem}.
	 * @throws IOException If {@link SAXBuilder#build(File)} throws an {@link IOException}.
	 * @throws JDOMException If {@link SAXBuilder#build(File)} throws a {@link JDOMException}.
	 */
	public MenuManager(File configFile, Collection<GUIMenuItem> availableItems) throws JDOMException, IOException {
		
		// kept for saving the config doc later
		this.configFile = configFile;

		this.menuItemInstances = new HashMap<>();
		for (GUIMenuItem menuItem : availableItems) {
			if (menuItem != null) {
				// Keyed by canonical class name; config entries are looked up by their trimmed
				// text, so that text must match this name exactly. Two instances of the same class
				// keep only the last one.
				this.menuItemInstances.put(menuItem.getClass().getCanonicalName(), menuItem);
			}
		}
		
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			this.configDoc = builder.build(configFile);
		
		// The optional "labels" root attribute names the properties base. Without it the default
		// bundle is used; setLocale falls back to "menu" in that case.
		String propertiesBase = configDoc.getRootElement().getAttributeValue("labels");
		Locale locale = Locale.getDefault();
		if (propertiesBase != null) {
			resourceMan = new ResourceManager(locale, propertiesBase);
		} else{
			resourceMan = new ResourceManager(locale);
		}
		this.buttonGroups = new HashMap<>();
		this.preselected = new LinkedList<>();

		// check if menuItems' names are not in the configfile
		// and add them accordingly if not
		enrichConfigDoc(availableItems);
		
		// build menu
		this.menuBar = createMenuBar();
		
		// register this menu-manager for i18n
		I18n.registerForL10n(this);
	}

	@Override
	public void setLocale(Locale locale) {
		try {
			String propertiesBase = configDoc.getRootElement().getAttributeValue("labels");
			if (propertiesBase != null) {
				resourceMan.switchLocale(locale, propertiesBase);
			} else{
				resourceMan.switchLocale(locale, "menu");
			}

			// Top-level menus are relabelled here; setLocale(JMenu) recurses into nested items.
			// Components without a name, such as items of dynamic menus, keep their text.
			for (int menuIndex = 0; menuIndex < menuBar.getMenuCount(); ++menuIndex) {
				JMenu menu = menuBar.getMenu(menuIndex);
				String name = menu.getName();
				if (name != null) {
					menu.setText(resourceMan.getLabel(name));
					menu.setToolTipText(resourceMan.getTooltip(name));
					menu.setMnemonic(resourceMan.getMnemonic(name));
				}

				setLocale(menu);
			}
		} catch (FileNotFoundException e) {
			log.warning("FileNotFound while changing Locale.");
			e.printStackTrace();
		} catch (IOException e) {
			log.warning("IOException while changing Locale.");
			e.printStackTrace();
		}
	}
	
	private void setLocale(JMenu menu) {
		for (int itemIndex = 0; itemIndex < menu.getItemCount(); ++itemIndex) {
			JMenuItem menuItem = menu.getItem(itemIndex);
			// getItem returns null for non-JMenuItem entries such as separators.
			if (menuItem != null) {
				String name = menuItem.getName();
				
				if (name != null) {
					menuItem.setText(resourceMan.getLabel(name));
					menuItem.setToolTipText(resourceMan.getTooltip(name));
					menuItem.setMnemonic(resourceMan.getMnemonic(name));
				}
				
				// set locale if this MenuItem is a JMenu
				if (menuItem instanceof JMenu) {
					setLocale((JMenu) menuItem);
				}
			}
		}
	}
	
	// check if menuItems' names are not in the configfile
	// and add them accordingly if not
	private void enrichConfigDoc(Collection<GUIMenuItem> availableItems){
		log.entering(getClass().getCanonicalName(), "enrichConfigDoc");
		
		Set<String> usedItems = new HashSet<>();
		
		Queue<Element> queue = new ArrayDeque<>();
		queue.add(configDoc.getRootElement());
		
		// Breadth-first walk over the whole document. Entries of menubutton and dynamicMenu are
		// leaves and their children are never visited; every other element is descended into.
		while (!queue.isEmpty()){
			Element current = queue.poll();
			
			if (current.getName().contentEquals("menubutton") || current.getName().contentEquals("dynamicMenu")){
				usedItems.add(current.getTextTrim());
			} else {
				List<Element> children = current.getChildren();
				
				queue.addAll(children);
			}
		}
		
		StringBuffer message = new StringBuffer();
		message.append("---------- used items -------------------- \n");
		for (String className : usedItems){
			message.append(className+"\n");
		}
		message.append("------------------------------------------ \n");
		
		message.append("---------- added items ---------------- \n");
		for (GUIMenuItem item: availableItems){
			// Compares getCanonicalName(), the same name the map and the written entries use.
			// Unlike the constructor loop, a null entry here would throw.
			if (!usedItems.contains(item.getClass().getCanonicalName())) {
				message.append(item.getClass().getName() + "  must be added to config-doc. \n");
				
				addMenuItem(item);
			}
		}
		message.append("------------------------------------------ \n");
		
		log.fine(message.toString());

	}
	
	// add a MenuItem to config-doc
	private void addMenuItem(GUIMenuItem item){
		if (item == null) return;
		
		// Items without an id cannot be placed, so they are skipped and not written to the config.
		if (item.getId() == null){
			System.out.println("Item without Id found! :: "+item.getClass().getCanonicalName());
			log.info("Item without Id found! :: "+item.getClass().getCanonicalName());
			return;
		} else {
			log.info("addMenuItem "+item.getClass().getCanonicalName());
		}
			
		
			// An id has the form "a.b.c:label". For "file.export.png:Export", the menu path is
			// file, export and the item id is file.export.png, with labelId Export. If there is no
			// label part or it is empty, the whole path part becomes the label id.
			String[] parts = item.getId().split(":");
			// extract label from itemid and ...
			String labelID;
			if (parts.length >= 2 && !parts[1].isEmpty()) labelID = parts[1];
			else labelID = parts[0];
						
			// ... save it as location in menu and ...
			String[] menupath = parts[0].split("\\.");
			
			// ... extract typeString
			String typeString;
			int type = item.getType();
			
			// 2/3: check button (plain/preselected), 4/5: radio button (plain/preselected)
			switch (type) {
			case 2:
				typeString = "check";
				break;
			
			case 3:
				typeString = "Check";
				break;
				
			case 4:
				typeString = "radio";
				break;

			case 5:
				typeString = "Radio";
				break;

			default:
				typeString = "norm";
				break;
			}
			
			
			// find targeted menu or add it if it doesn't exist
			Element current = configDoc.getRootElement();
			String currentid = "";
			// Walks all but the last path segment, building cumulative ids ("file", then
			// "file.export"). Only direct children of the current element are matched by id, so a
			// menu placed elsewhere with the same id is not reused and a new one is created.
			for (int i = 0; i < (menupath.length -1); ++i){
				if (i != 0){
					currentid += "."+menupath[i];
				} else {
					currentid += menupath[i];
				}
				
				List<Element> children = current.getChildren();
				Element found = null;
				// search for matching child-element
				for (Element child: children){
					if (currentid.equals(child.getAttributeValue("id"))){
						found = child;
						break;
					}
				}
				
				if (found == null){
					// create and add missing menu
					log.finest("menu doesn't exist: "+currentid+"   Adding new menu.");
					Element newMenu = new Element("menu");
					newMenu.setAttribute("id", currentid);
					current.addContent(newMenu);
					current = newMenu;
				} else {
					current = found;
				}
			}
			
			// --- now there is an enclosing menu
			
			// build classname of item
			String itemClassName = item.getClass().getCanonicalName();
			
			// build new item
			if (menupath.length > 1){
				// After the loop, currentid holds the menu prefix, or "" for a single-segment
				// path, so this yields the full dotted path again.
				currentid += "."+menupath[menupath.length-1];
			} else {
				currentid += menupath[menupath.length-1];
			}
			
			if (currentid.contentEquals(parts[0])){
				System.out.println("MATCH    "+parts[0]+" == "+currentid);
			} else {
				System.out.println("NO MATCH "+parts[0]+" != "+currentid);
			}
			Element newEntry;
			
			// differentiate between normal MenuButton and Dynamic Menu (type 6)
			if (type == 6){
				// construct element for dynamic menu
				newEntry = new Element("dynamicMenu");
			} else {
				// construct element for menubutton
				newEntry = new Element("menubutton");
				newEntry.setAttribute("type",typeString);
			}
			newEntry.setAttribute("id", currentid);
			newEntry.setAttribute("labelId", labelID);
			// differentiate between normal Item and ButtonedItems
			String buttonGroupId;
			// A group id is stored only for check and radio types; it is ignored for other types.
			if ((buttonGroupId = item.getGroupId()) != null && 
					(type == 2 || type == 3 ||
							type == 4 || type == 5)){
				newEntry.setAttribute("groupId", buttonGroupId);
			}
			newEntry.setText(itemClassName);
			
			current.addContent(newEntry);
	}
	
	// write the config-doc to disk
	private void saveConfigDoc() {
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		try {
			outputter.output(this.configDoc, new FileWriter(this.configFile));
			log.info("Saved menu config file: " + this.configFile.getCanonicalPath());
		} catch (IOException e) {
			log.warning("Couldn't save updated config-file (caught IOxception): " + e.getLocalizedMessage());
		}
	}

	private JMenuBar createMenuBar(){
		JMenuBar menubar = new JMenuBar();
		
		// create Menu recursively
		List<Element> menuElements = configDoc.getRootElement().getChildren();

		for (Element menuElement : menuElements) {
			JMenuItem topLevelMenu;
			// Top-level elements may be menu or dynamicMenu. Any other top-level element makes
			// createMenu return null and is logged as unconstructible.
			if (menuElement.getName().contentEquals("dynamicMenu")) {
				topLevelMenu = createDynamicMenu(menuElement);
			} else {
				topLevelMenu = createMenu(menuElement);
			}

			if (topLevelMenu != null) {
				// add it
				menubar.add(topLevelMenu);
			} else {
				log.warning("Menu couldn't be constructed: " + menuElement.getName() + "  "
						+ menuElement.getAttributeValue("id"));
			}
		}
		
		// Saving happens every time the menu bar is built, so the config file and resources are
		// rewritten even when nothing was added. This runs after enrichConfigDoc, so the added
		// entries are persisted.
		saveConfigDoc();
		resourceMan.saveResources();

		return menubar;
	}
	
	/**
	 * Activates all elements of this {@link MenuManager} that are enabled per default.
	 * To do so, this method deselects all elements in {@link #preselected} and does
	 * a {@link AbstractButton#doClick()} to them.
	 */
	public void activatePreselected() {
		for (AbstractButton button : this.preselected) {
			// Clearing the selection first ensures that doClick leaves each button selected and
			// fires its action once.
			button.setSelected(false);
			button.doClick();
		}
	}
	
	private JMenu createMenu(Element menuElement) {
		String localName = menuElement.getName();
		// A dynamicMenu element reaching here is built as a plain menu from its children, not
		// through createDynamicMenu.
		if (!localName.contentEquals("menu") && !localName.contentEquals("dynamicMenu")) {
			return null;
		}
		
		String labelID = menuElement.getAttributeValue("labelId");
		if (labelID == null || labelID.isEmpty()) {
			labelID = menuElement.getAttributeValue("id");
		}
		String iconURI = menuElement.getAttributeValue("icon");
		
		JMenu menu = new JMenu(resourceMan.getLabel(labelID));
		menu.setName(labelID);
		menu.setToolTipText(resourceMan.getTooltip(labelID));
		menu.setMnemonic(resourceMan.getMnemonic(labelID));
		if (iconURI != null) {
			Icon icon = new ImageIcon(iconURI);
			menu.setIcon(icon);
		}
		
		boolean isEmptyMenu = true;

		List<Element> children = menuElement.getChildren();
		for (Element child : children) {
			if (child.getName().contentEquals("menubutton")) {
				
				JMenuItem childMenu = createMenuButton(child);
				if (childMenu != null) {
					menu.add(childMenu);
					isEmptyMenu = false;
				}
				
			}
			if (child.getName().contentEquals("dynamicMenu")) {
				
				JMenuItem childMenu = createDynamicMenu(child);
				if (childMenu != null) {
					menu.add(childMenu);
					isEmptyMenu = false;
				}

			}
			// Separators do not clear isEmptyMenu, so a menu holding only separators is dropped.
			if (child.getName().contentEquals("separator")) {
				menu.add(new JSeparator());
			}
			if (child.getName().contentEquals("menu")) {
				
				JMenu childMenu = createMenu(child);
				if (childMenu != null) {
					menu.add(childMenu);
					isEmptyMenu = false;
				}
				
			}
		}

		// Empty menus return null so their parent does not show them; a parent whose children all
		// vanish is itself dropped.
		if (isEmptyMenu) {
			return null;
		} else {
			return menu;
		}
	}
	
	private JMenu createDynamicMenu(Element dynamicMenuElement) {
		String className = dynamicMenuElement.getTextTrim();
		GUIMenuItem menuItemInstance = menuItemInstances.get(className);
		
		if (menuItemInstance == null) {
			log.warning("Can't get instance of class " + className);
			return null;
		}
		
		
		String labelID = dynamicMenuElement.getAttributeValue("labelId");
		if (labelID == null || labelID.isEmpty()) {
			labelID = dynamicMenuElement.getAttributeValue("id");
		}
		
		// The action supplies the initial properties; the text, tooltip and icon set below
		// override them with the localized values.
		JMenu dynamicMenu = new JMenu(menuItemInstance.getAction());
		dynamicMenu.addMenuListener(new DynamicAction(dynamicMenu, menuItemInstance.getAction()));
		dynamicMenu.setName(labelID);
		dynamicMenu.setText(resourceMan.getLabel(labelID));
		dynamicMenu.setToolTipText(resourceMan.getTooltip(labelID));
		dynamicMenu.setMnemonic(resourceMan.getMnemonic(labelID));
		dynamicMenu.setIcon(menuItemInstance.getIcon());
		
		return dynamicMenu;
	}
	
	private class DynamicAction implements MenuListener {

		private JMenu dynamicMenu;
		private Action action;
		
		public DynamicAction(JMenu dynamicMenu, Action action) {
			this.dynamicMenu = dynamicMenu;
			this.action = action;
		}
		
		@Override
		public void menuCanceled(MenuEvent e) {
			// Items are cleared on close so that each menuSelected starts from an empty menu and
			// the action repopulates it without duplicates.
			this.dynamicMenu.removeAll();
		}

		@Override
		public void menuDeselected(MenuEvent e) {
			this.dynamicMenu.removeAll();
		}

		@Override
		public void menuSelected(MenuEvent e) {
			// The event source is the menu itself, which is how the action knows which menu to
			// fill.
			action.actionPerformed(new ActionEvent(dynamicMenu, 0, "SELECT"));
		}
		
	}

	private JMenuItem createMenuButton(Element menuButtonElement) {
		String className = menuButtonElement.getTextTrim();
		GUIMenuItem menuItemInstance = menuItemInstances.get(className);
		
		if (menuItemInstance == null) {
			log.warning("Can't get instance of class " + className);
			return null;
		}

		
		String typeString = menuButtonElement.getAttributeValue("type");
		String buttonGroupID = menuButtonElement.getAttributeValue("groupId");
		// Groups are shared by id across the whole menu bar, so buttons with the same groupId in
		// different menus are mutually exclusive.
		ButtonGroup buttonGroup = null;
		if (buttonGroupID != null) {
			buttonGroup = buttonGroups.get(buttonGroupID);
			if (buttonGroup == null) {
				buttonGroup = new ButtonGroup();
				buttonGroups.put(buttonGroupID, buttonGroup);
			}
		}
		
		JMenuItem menubutton = null;
		switch (identifyType(typeString)) {
		case 2:
			menubutton = new JCheckBoxMenuItem();
			if (buttonGroup != null) {
				buttonGroup.add(menubutton);
			}
			break;
		case 3:
			menubutton = new JCheckBoxMenuItem();
			// add Option to preselected Options that are set in the beginning
			preselected.add(menubutton);
			if (buttonGroup != null) {
				buttonGroup.add(menubutton);
			}
			break;
			
		case 4:
			menubutton = new JRadioButtonMenuItem();
			if (buttonGroup != null) {
				buttonGroup.add(menubutton);
			}
			break;
		case 5:
			menubutton = new JRadioButtonMenuItem();
			// add Option to preselected Options that are set in the beginning
			preselected.add(menubutton);
			if (buttonGroup != null) {
				buttonGroup.add(menubutton);
			}
			break;

		default:
			menubutton = new JMenuItem();
			break;
		}

		String labelID = menuButtonElement.getAttributeValue("labelId");
		if (labelID == null || labelID.isEmpty()) {
			labelID = menuButtonElement.getAttributeValue("id");
		}
		
		menubutton.setName(labelID);
		menubutton.setText(resourceMan.getLabel(labelID));
		menubutton.setToolTipText(resourceMan.getTooltip(labelID));
		menubutton.setMnemonic(resourceMan.getMnemonic(labelID));
		menubutton.addActionListener(menuItemInstance.getAction());
		menubutton.setIcon(menuItemInstance.getIcon());
		
		return menubutton;
	}

	private int identifyType(String typeString) {
		// parse the type string
		String[] tmp;
		if (typeString != null){
			// Only the text before the first ':' counts. Unknown or missing types give 0, and
			// "norm" gives 1; both fall to a plain JMenuItem.
			tmp = typeString.split(":");
			if (tmp.length > 0) {
				if (tmp[0].contentEquals("check")) return 2;
				if (tmp[0].contentEquals("Check")) return 3;
				if (tmp[0].contentEquals("radio")) return 4;
				if (tmp[0].contentEquals("Radio")) return 5;
				if (tmp[0].contentEquals("norm")) return 1;
			}
		}
		
		// default behavior
		return 0;
	}

	public JMenuBar getMenuBar() {
		return menuBar;
	}
}
