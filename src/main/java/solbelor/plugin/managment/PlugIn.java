/*
 * Describes one plugin entry by a type constant and a trimmed class name, and turns it into the
 * JDOM element used in the plugin XML file. Entries sort by type and then by class name. Equality
 * compares class names case-insensitively.
 */
package solbelor.plugin.managment;

import org.jdom.Element;

/**
 * Instances of this class allow to describe a plug of an SOLBELOR plug in
 * due to its plug in type and its qualified name.
 */

public class PlugIn implements Comparable<PlugIn> {
	/**
	 * The values of these constants choose the XML tag in getXML and set the sort order in
	 * compareTo, with importers first and menu items last.
	 */
	public static final int IMPORTER = 0;
	public static final int EXPORTER = 1;
	public static final int PICKING = 2;
	public static final int OPERATOR = 3;
	public static final int NAVIGATION = 4;
	public static final int MENUITEM = 5;
	private int typ;
	private String canonicalClassName;
	private boolean active;
	private boolean enabled;
	
	public PlugIn(int typ, String canonicalClassName, boolean active, boolean enabled) {
		this.typ = typ;
		// The name is trimmed, so names read from XML with surrounding spaces match names found by
		// scanning.
		this.canonicalClassName = canonicalClassName.trim();
		this.active = active;
		this.enabled = enabled;
	}
	
	public Element getXML() {
		Element plugin = null;
		// Any type not listed here gives a null element.
		switch (typ){
		case IMPORTER:
			plugin = new Element("importer");
			break;
		case EXPORTER:
			plugin  = new Element("writer");
			break;
		case PICKING:
			plugin = new Element("picking");
			// Only picking entries write the activated attribute.
			plugin.setAttribute("activated",Boolean.toString(active));
			break;
		case OPERATOR:
			plugin = new Element("operator");
			break;
		case NAVIGATION:
			plugin = new Element("control");
			break;
		case MENUITEM:
			plugin = new Element("menuitem");
			break;
		}
		
		if(plugin != null){
			plugin.setAttribute("class",canonicalClassName);
			// The enabled attribute is written only when it is false; a missing attribute is read
			// back as enabled.
			if(!enabled){
				plugin.setAttribute("enabled", "false");
			}
		}
		return plugin;
	}
	
	@Override
	public String toString() {
		switch (typ){
		case IMPORTER:
			return "Plugin[typ =IMPORTER][canonicalClassName=" + canonicalClassName + "]";
		case EXPORTER:
			return  "Plugin[typ =EXPORTER][canonicalClassName=" + canonicalClassName + "]";
		case PICKING:
			return "Plugin[typ =PICKING][canonicalClassName=" + canonicalClassName + "]";
		case OPERATOR:
			return "Plugin[typ =OPERATOR][canonicalClassName=" + canonicalClassName + "]";
		case NAVIGATION:
			return "Plugin[typ =NAVIGATION][canonicalClassName=" + canonicalClassName + "]";
		case MENUITEM:
			return "Plugin[typ =MENUITEM][canonicalClassName=" + canonicalClassName + "]";
	}
	return "Plugin[typ =" + typ + "][canonicalClassName=" + canonicalClassName + "]";
	}
	
	
	@Override
	public int compareTo(PlugIn other) {
		if(this.typ !=other.typ){
			// The subtraction is safe because the type constants are small non-negative numbers.
			return typ - other.typ;
		}else{
			return this.canonicalClassName.compareTo(other.canonicalClassName);		
		}
	}
	
	@Override
	public boolean equals(Object other){
		if(other == null || !(other instanceof PlugIn)){
			return false;
		}else{
			System.out.println(canonicalClassName + "<->" +((PlugIn)other).canonicalClassName);
			// Names are compared ignoring case here, while compareTo compares them with case.
			return canonicalClassName.equalsIgnoreCase(((PlugIn)other).canonicalClassName);
		}
	}
	
	public String getCanonicalClassName(){
		return canonicalClassName;
	}
}
