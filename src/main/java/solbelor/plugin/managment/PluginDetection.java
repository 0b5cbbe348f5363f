/*
 * Collects plugin entries into one map keyed by class name, taken from an XML list and from
 * scanning jar files and class directories, and writes the map back as sorted XML. Every loading
 * and scanning method skips names already in the map, so the entry from whichever call registers a
 * name first wins. For both kinds of scan, loaded classes are sorted into types by walking their
 * superclass and interface hierarchies by canonical name.
 */
package solbelor.plugin.managment;

import solbelor.plugin.AbstractPickingOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import tool.fileFilter.GenericFileFilter;

public class PluginDetection {
	
	/**
	 * The key is the trimmed class name taken from each PlugIn.
	 */
	private HashMap<String,PlugIn> plugins;
	private GenericFileFilter jarFileFilter;
	private GenericFileFilter classFileFilter;
	
	public PluginDetection(){
		plugins = new HashMap<String, PlugIn>();
		classFileFilter = new GenericFileFilter("class");
		jarFileFilter = new GenericFileFilter("jar");
	}
	
	public void loadPlugInXML(URL url, ClassLoader loader) throws JDOMException, IOException{
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(url);
		Iterator<?> iter = doc.getRootElement().getChildren().iterator();
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if(node instanceof Element){
				boolean active = true;
				String canonicalClassName = node.getAttributeValue("class");
				// A name that is already registered keeps its existing entry.
				if(plugins.containsKey(canonicalClassName)){
					continue;
				}
				// Elements with unknown names keep -1 and are skipped.
				int typ = -1;
				if (node.getName().trim().equalsIgnoreCase("importer"))				
					typ = PlugIn.IMPORTER; 
				else if(node.getName().trim().equalsIgnoreCase("writer")){
					typ = PlugIn.EXPORTER;
				}else if(node.getName().trim().equalsIgnoreCase("picking")){
					// A missing activated attribute parses as false; every type other than picking
					// stays active.
					active = Boolean.parseBoolean(node.getAttributeValue("activated"));
					typ = PlugIn.PICKING;
				}else if(node.getName().trim().equalsIgnoreCase("operator")){
					typ = PlugIn.OPERATOR;
				}else if(node.getName().trim().equalsIgnoreCase("control")){
					typ = PlugIn.NAVIGATION;
				}else if(node.getName().trim().equalsIgnoreCase("menuitem")){
					typ = PlugIn.MENUITEM;
				}
				if(typ>-1){
					try {
						// only register plugins whose class is available
						loader.loadClass(canonicalClassName);
						boolean enabled = true;
						// Enabled defaults to true when the attribute is missing.
						if(node.getAttributeValue("enabled")!=null){
							enabled = Boolean.parseBoolean(node.getAttributeValue("enabled"));
						}
						PlugIn candidate = new PlugIn(typ, canonicalClassName, active, enabled);
						plugins.put(candidate.getCanonicalClassName(), candidate);
					} catch (ClassNotFoundException e) {
						continue;
					}
				}
			}
		}
	}
	
	/**
	 * Writes all entries under a "plugin" root, sorted by type and then by name using compareTo.
	 * The URL has to be convertible to a File, which File(URI) accepts only for file URIs.
	 */
	public void writePlugInXML(URL url) throws JDOMException, IOException, URISyntaxException{
		//Start new XML tree
		Element root = new Element("plugin");
		Document pluginXML = new Document(root);
		
		//sort the existing plugins
		LinkedList<PlugIn> plugins = new LinkedList<PlugIn>();
		plugins.addAll(this.plugins.values());
		Collections.sort(plugins);
		
		//add plugins to the xml document 
		for(PlugIn plugin:plugins){
			root.addContent(plugin.getXML());
		}
		
		//output xml file to specific plug file
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		OutputStreamWriter osw;
		// Written as ISO-8859-1.
		osw = new OutputStreamWriter(new FileOutputStream(new File(url.toURI())), "ISO-8859-1");
		out.output(pluginXML, osw);
		osw.close();
	}
	
	/**
	 * Walks the directory tree, opens each jar file found and scans it. Subdirectories are handled
	 * recursively, and a missing directory returns at once.
	 */
	public void updateOnDetect(File libDirectory, ClassLoader loader) throws IOException, JDOMException, URISyntaxException{
		if(!libDirectory.exists()){
			return;
		}
		System.out.println("examine Directory : " + libDirectory.getAbsolutePath().toString());
		for(File child:libDirectory.listFiles()){
			if(jarFileFilter.accept(child) && !child.isDirectory()){
				System.out.println(child.toString());
				JarFile jar = new JarFile(child);
				search(jar, loader);
			}else if(child.isDirectory()){
				updateOnDetect(child, loader);
			}
		}
		System.out.println("directory done : " + libDirectory.getAbsolutePath().toString());
	}
	
	
	public void search(JarFile file, ClassLoader loader){
		Enumeration<JarEntry> jarEntries = file.entries();
		System.out.println("examine JarFile (" + jarEntries.hasMoreElements() + ") : " + file.getName().toString());
		while(jarEntries.hasMoreElements()){
			JarEntry currentJarEntry = jarEntries.nextElement();
			// Skips directory entries, non-class files and names containing '$', so nested and
			// anonymous classes are never examined.
			if(!currentJarEntry.isDirectory() && currentJarEntry.getName().endsWith(".class") && !currentJarEntry.getName().contains("$")){
				// Turns the entry path into a class name, for example "solbelor/plugin/Foo.class"
				// becomes "solbelor.plugin.Foo".
				String canonicalClassName = currentJarEntry.getName().replaceAll("/", ".");
				canonicalClassName = canonicalClassName.substring(0,canonicalClassName.lastIndexOf(".class"));
				
				if(plugins.containsKey(canonicalClassName)){
					System.out.println("duplictate detected :: " + canonicalClassName);
					continue;
				}
				
				try {
					Class<?> loaded = loader.loadClass(canonicalClassName);
					Class<?> superOfLoaded = loaded.getSuperclass();

					PlugIn candidate = null;
					// Checks start at the direct superclass, so a base class itself is never
					// registered. The first match in this order decides the type.
					if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractSceneImporter"))
						candidate = new PlugIn(PlugIn.IMPORTER, canonicalClassName, false, true);
					else if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractSceneExporter"))
						candidate = new PlugIn(PlugIn.EXPORTER, canonicalClassName, false, true);
					else if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractSceneOperator"))
						candidate = new PlugIn(PlugIn.OPERATOR, canonicalClassName, false, true);
					else if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractPickingOperator")){
						try {
							// A picking plugin is instantiated through its no-argument constructor
							// to read isActiveOnStartUp. If that fails, the candidate stays null
							// and the class is skipped.
							AbstractPickingOperator instance = (AbstractPickingOperator) loaded.newInstance();
							candidate = new PlugIn(PlugIn.PICKING, canonicalClassName, instance.isActiveOnStartUp(), true);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}else if(isImplementationOf(loaded,"solbelor.plugin.NavigationUnitInterface") ){
						candidate = new PlugIn(PlugIn.NAVIGATION, canonicalClassName, false, true);
					}else if(isImplementationOf(loaded,"solbelor.plugin.GUIMenuItem")){
						candidate = new PlugIn(PlugIn.MENUITEM, canonicalClassName, false, true);
					}

					// The candidate is stored under its name. Names already registered were
					// skipped above, so this call only adds new entries.
					if(candidate != null && plugins.put(candidate.getCanonicalClassName(), candidate) == candidate)
							System.out.println("PlugIn detected : " + loaded.getClass().toString());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Scans a class directory tree. Root must be the classpath root, because class names come from
	 * paths relative to it.
	 */
	public void search(URI root, File directory, ClassLoader loader){
		
		if(!directory.exists()){
			return;
		}
		
		if(!directory.isDirectory()){
			return;
		}
		
		for(File file:directory.listFiles()){
			if(!file.isDirectory() && classFileFilter.accept(file) && !file.getName().contains("$")){

				// For example, with root file:/classes/ and file /classes/a/B.class, the relative
				// path "a/B.class" becomes the name "a.B".
				String canonicalClassName = root.relativize(file.toURI()).getPath();
				canonicalClassName = canonicalClassName.replaceAll("/", ".");
				canonicalClassName = canonicalClassName.substring(0,canonicalClassName.lastIndexOf(".class"));

				if(plugins.containsKey(canonicalClassName)){
					System.out.println("duplictate detected :: " + canonicalClassName);
					continue;
				}
				try {
					Class<?> loaded = loader.loadClass(canonicalClassName);
					Class<?> superOfLoaded = loaded.getSuperclass();

					PlugIn candidate = null;
					if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractSceneImporter"))
						candidate = new PlugIn(PlugIn.IMPORTER, canonicalClassName, false, true);
					else if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractSceneExporter"))
						candidate = new PlugIn(PlugIn.EXPORTER, canonicalClassName, false, true);
					else if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractSceneOperator"))
						candidate = new PlugIn(PlugIn.OPERATOR, canonicalClassName, false, true);
					else if(isKindOf(superOfLoaded, "solbelor.plugin.AbstractPickingOperator")){
						try {
							AbstractPickingOperator instance = (AbstractPickingOperator) loaded.newInstance();
							candidate = new PlugIn(PlugIn.PICKING, canonicalClassName, instance.isActiveOnStartUp(), true);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}else if(isImplementationOf(loaded,"solbelor.plugin.NavigationUnitInterface") ){
						candidate = new PlugIn(PlugIn.NAVIGATION, canonicalClassName, false, true);
					}else if(isImplementationOf(loaded,"solbelor.plugin.GUIMenuItem")){
						candidate = new PlugIn(PlugIn.MENUITEM, canonicalClassName, false, true);
					}

					if(candidate != null){
						plugins.put(candidate.getCanonicalClassName(), candidate);
						System.out.println("PlugIn detected : " + loaded.getClass().toString());
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// Subdirectories are searched with the same root, so package paths keep growing from
			// it.
			if(file.isDirectory()){
				search(root, file, loader);
			}
			
		}
	}
	
	/**
	 * Walks up the superclass chain comparing canonical names, so a class matches even when it was
	 * loaded by a different class loader. The walk stops at null or Object. For example, with the
	 * chain X → AbstractSceneImporter → Object, a check against AbstractSceneImporter is true on
	 * the second step.
	 */
	private boolean isKindOf(Class<?> candidate, String canonicalClassNameOfSuperClass){
		
		if(candidate == null || candidate.getCanonicalName().equals("java.lang.Object")){
			return false;
		}else if(candidate.getCanonicalName().equals(canonicalClassNameOfSuperClass)){
			return true;
		}else{
			return isKindOf(candidate.getSuperclass(), canonicalClassNameOfSuperClass);
		}
	}
	
	/**
	 * Looks through the declared interfaces, their super-interfaces and then the superclass chain,
	 * comparing canonical names. The loop keeps going after a match, and the result is true if any
	 * branch matched.
	 */
	private boolean isImplementationOf(Class<?> candidate, String canonicalInterfaceClassName){
		boolean state = false;
		// Interfaces declared on the class, their super-interfaces and interfaces of superclasses
		// are checked.
		Class<?>[] interfaces = candidate.getInterfaces();
		if(interfaces != null){
			for(Class<?> inter:interfaces){
				if(inter.getCanonicalName().equals(canonicalInterfaceClassName)){
					state = true;
				}else if(isImplementationOf(inter, canonicalInterfaceClassName)){
					state = true;
				}
			}
		}
		if(!state && candidate.getSuperclass() != null){
			state = isImplementationOf(candidate.getSuperclass(), canonicalInterfaceClassName);
		}
		return state;
	}

}
