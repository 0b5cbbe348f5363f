package solbelor.plugin.managment;

import solbelor.Solbelor;
import solbelor.i18n.I18n;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.GUIMenuItem;
import solbelor.plugin.NavigationUnitInterface;

import com.sun.j3d.utils.behaviors.vp.ViewPlatformBehavior;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XML4JDOMAdapter;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;

/**
 * Loads the plugins listed in an XML configuration file.
 */
public class PluginLoader {

	private Collection<AbstractSceneExporter> sceneExporter;

	private Collection<AbstractSceneImporter> sceneImporter;

	private Collection<AbstractSceneOperator> sceneOperator;

	private Collection<NavigationUnitInterface> control = new LinkedList<NavigationUnitInterface>();

	private Collection<AbstractPickingOperator> pickingOperator;

	private Collection<GUIMenuItem> menuItems;

	/**
	 * The constructor does everything. So what ever it has to do use with caution. It also loads classes.
	 * 
	 * @param modelConfiguration
	 * @param app 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public PluginLoader(String modelConfiguration, Solbelor app) throws IOException, ClassNotFoundException {
		// lists
		sceneExporter = new LinkedList<AbstractSceneExporter>();
		sceneImporter = new LinkedList<AbstractSceneImporter>();
		sceneOperator = new LinkedList<AbstractSceneOperator>();
		pickingOperator = new LinkedList<AbstractPickingOperator>();
		menuItems = new LinkedList<GUIMenuItem>();

		long totalTime = System.currentTimeMillis(); // get time margin
		// Index i of typedTime and typedCount belongs to types[i] in the report below: 0 exporter,
		// 1 importer, 2 navigation, 3 scene operator, 4 picking operator.
		long[] typedTime = new long[5];
		long[] typedCount = new long[5];
		try {
			System.out.println("PLUGIN_LOADER::" + new File(modelConfiguration).getAbsoluteFile());
			// Open stream
			FileInputStream inputStream = new FileInputStream(new File(modelConfiguration).getAbsoluteFile());

			// tell jdom what parser to use
			XML4JDOMAdapter xmlAdapter = new XML4JDOMAdapter();

			Document w3cDocument = xmlAdapter.getDocument(inputStream, false); // we don't need validation

			DOMBuilder domBuilder = new DOMBuilder(); // create the builder

			org.jdom.Document jdomDocument = domBuilder.build(w3cDocument); // get a parsed JDOM document

			ClassLoader loader = ClassLoader.getSystemClassLoader(); // init the classLoader

			// step myelement for every plugin in xml
			for (Iterator nodeIterator = jdomDocument.getRootElement().getChildren().iterator(); nodeIterator.hasNext();) {
				long time = System.currentTimeMillis();

				Element node = (Element) nodeIterator.next(); // get plugin element

				System.out.print("loading plugin : " + node.getAttributeValue("class") + " ");
				//ueberspringe das handlen des inaktiven Plugins
				//skip plugins whose "enabled" flag is false; a missing flag counts as enabled
				String enableString = node.getAttributeValue("enabled");
				// A missing "enabled" attribute counts as enabled. Any value other than "true"
				// (ignoring case) disables the plugin.
				boolean enabled;
				if (enableString != null)
					enabled = Boolean.parseBoolean(enableString);
				else
					enabled = true;
				
				if (!enabled) {
					System.out.println("(disabled)");
					continue;
				}
				long initTime = System.currentTimeMillis(); // track time for init
				try {
					// The system class loader is tried first. On ClassNotFoundException the catch
					// below retries with the loader of this class.
					Object loaded = getInstance(loader, node.getAttributeValue("class"));
					// initTime is reused here. It held the start time and now holds the
					// instantiation time in milliseconds.
					System.out.print(":iniTime[" + (initTime = System.currentTimeMillis() - initTime) + "]:");

					// assignments for every type
					// ATTENTION: we also get sub plugins

					if (loaded instanceof AbstractSceneExporter) {
						((AbstractSceneExporter) loaded).setApplication(app);
						sceneExporter.add((AbstractSceneExporter) loaded);
						typedTime[0] += initTime;// add Time to type of plugin
						typedCount[0]++;
					}
					if (loaded instanceof AbstractSceneImporter) {
						sceneImporter.add((AbstractSceneImporter) loaded);
						typedTime[1] += initTime;
						typedCount[1]++;
					}
					// A navigation unit is kept only if it is also a ViewPlatformBehavior. A class
					// implementing only the interface is dropped silently.
					if (loaded instanceof NavigationUnitInterface && loaded instanceof ViewPlatformBehavior) {
						control.add((NavigationUnitInterface) loaded);
						typedTime[2] += initTime;
						typedCount[2]++;
					}
					if (loaded instanceof AbstractSceneOperator) {
						sceneOperator.add((AbstractSceneOperator) loaded);
						typedTime[3] += initTime;
						typedCount[3]++;
					}
					// A null result already fails every instanceof check, so an abstract plugin
					// class ends up in no list.
					if (loaded instanceof GUIMenuItem && !(loaded == null)) {
						((GUIMenuItem) loaded).setSolbelor(app);
						menuItems.add((GUIMenuItem) loaded);
					}
					if (loaded instanceof AbstractPickingOperator) {
						// A missing "activated" attribute parses to false, so the picking operator
						// starts inactive.
						boolean active = Boolean.parseBoolean(node.getAttributeValue("activated"));
						((AbstractPickingOperator) loaded).activateOnStartUp(active);
						pickingOperator.add((AbstractPickingOperator) loaded);
						System.out.print("(active)");
						typedTime[4] += initTime;
						typedCount[4]++;
					}
					System.out.println("(done) [" + (System.currentTimeMillis() - time) + "]");
				} catch (ClassNotFoundException cnfe) {
					try {
						// This reassignment is not undone. Every later plugin entry is also loaded
						// through this class's loader and never goes back to the system loader.
						loader = this.getClass().getClassLoader();
						Object loaded = getInstance(loader, node.getAttributeValue("class"));
						System.out.print(":iniTime[" + (initTime = System.currentTimeMillis() - initTime) + "]:");

						// assignments for every type
						// ATTENTION: we also get sub plugins
						if (loaded instanceof AbstractSceneExporter) {
							((AbstractSceneExporter) loaded).setApplication(app);
							sceneExporter.add((AbstractSceneExporter) loaded);
							typedTime[0] += initTime;// add Time to type of plugin
							typedCount[0]++;
						}
						if (loaded instanceof AbstractSceneImporter) {
							sceneImporter.add((AbstractSceneImporter) loaded);
							typedTime[1] += initTime;
							typedCount[1]++;
						}
						if (loaded instanceof NavigationUnitInterface && loaded instanceof ViewPlatformBehavior) {
							control.add((NavigationUnitInterface) loaded);
							typedTime[2] += initTime;
							typedCount[2]++;
						}
						if (loaded instanceof AbstractSceneOperator) {
							sceneOperator.add((AbstractSceneOperator) loaded);
							typedTime[3] += initTime;
							typedCount[3]++;
						}
						if (loaded instanceof GUIMenuItem && !(loaded == null)) {
							((GUIMenuItem) loaded).setSolbelor(app);
							menuItems.add((GUIMenuItem) loaded);
						}
						if (loaded instanceof AbstractPickingOperator) {
							boolean active = Boolean.parseBoolean(node.getAttributeValue("activated"));
							((AbstractPickingOperator) loaded).activateOnStartUp(active);
							pickingOperator.add((AbstractPickingOperator) loaded);
							System.out.print("(active)");
							typedTime[4] += initTime;
							typedCount[4]++;
						}
					} catch (ClassNotFoundException cnfe2) {
						// A class that neither loader can find is reported and skipped. The loop
						// continues with the next entry.
						cnfe2.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// These catches sit outside the loop. An I/O, parse or access failure stops loading
			// the remaining entries, but plugins already added stay registered.
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		}

		// Report verbos times
		String[] types = { "AbstractSceneExporter", "AbstractSceneImporter", "NavigationUnitInterface",
				"AbstractSceneOperator", "AbstractPickingOperator" };
		for (int i = 0; i < typedTime.length; i++) {
			// The count is clamped to 1 so the average never divides by zero. A type with no
			// plugins has time 0, so its average prints 0. Example: exporters taking 30 ms and 10
			// ms print [40::20].
			if (typedCount[i] < 1)
				typedCount[i] = 1; //Error prevention
			System.out.println("(typedTime:" + types[i] + ") [" + typedTime[i] + "::" + (typedTime[i] / typedCount[i])
					+ "]");
		}
		System.out.println("(plugin load completed) [" + (System.currentTimeMillis() - totalTime) + "]");
		
		// Menu items are registered for localisation only after every plugin is loaded, including
		// items from plugins that also serve another role.
		for (GUIMenuItem item : menuItems) {
			I18n.registerForL10n(item);
		}
	}

	/**
	 * Auxiliary method that instantiates the objects during plugin loading..
	 * 
	 * @param loader not null
	 * @param name of the plugin not null
	 * @return an object that needs to be casted, or null if the class is abstract or can't be instantiated
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static final Object getInstance(ClassLoader loader, String name) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		Object instance;
		try {
			Class<?> loaded = loader.loadClass(name);
			// Abstract classes yield null instead of an exception. An InstantiationException from
			// newInstance is logged and also gives null, so callers must accept null.
			if (Modifier.isAbstract(loaded.getModifiers()))
				instance = null;
			else instance = loaded.newInstance();
		} catch (InstantiationException e) {
			System.err.println("Instantiation exception: " + e.getLocalizedMessage());
			instance = null;
		}
		return instance;
	}

	/**
	 * Returns a clone of the exportable plugins
	 * 
	 * @return not null
	 */
	public Collection<AbstractSceneExporter> getWriters() {
		// A new list is returned, so callers can add or remove entries without changing the
		// loader's state.
		Collection<AbstractSceneExporter> clon = new LinkedList<AbstractSceneExporter>();
		clon.addAll(this.sceneExporter);
		return clon;
	}

	/**
	 * Returns a clone of the importable plugins
	 * 
	 * @return not null
	 */
	public Collection<AbstractSceneImporter> getImporter() {
		Collection<AbstractSceneImporter> clon = new LinkedList<AbstractSceneImporter>();
		clon.addAll(this.sceneImporter);
		return clon;
	}

	/**
	 * Return the menu items that have been found in the plugins
	 * 
	 * @return not null
	 */
	public Collection<GUIMenuItem> getGUIMenuItems() {
		Collection<GUIMenuItem> clon = new LinkedList<GUIMenuItem>();
		clon.addAll(this.menuItems);
		return clon;
	}

	/**
	 * @return not null
	 */
	public Collection<NavigationUnitInterface> getNavigationUnits() {
		Collection<NavigationUnitInterface> clon = new LinkedList<NavigationUnitInterface>();
		clon.addAll(this.control);
		return clon;
	}

	/**
	 * @return not null
	 */
	public Collection<AbstractSceneOperator> getOperator() {
		// Unlike the other getters, this returns the internal list itself. Changes by the caller
		// affect the loader.
		return sceneOperator;
	}

	/**
	 * @return not null
	 */
	public Collection<AbstractPickingOperator> getPicking() {
		Collection<AbstractPickingOperator> clon = new LinkedList<AbstractPickingOperator>();
		clon.addAll(this.pickingOperator);
		return clon;
	}


}
