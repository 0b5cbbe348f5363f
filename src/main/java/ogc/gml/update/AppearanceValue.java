package ogc.gml.update;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import ogc.gml.Data;
import ogc.gml.TextElement;

import org.jdom.Element;

/**
 * class that represents a single entry in the mapping process
 * applies an appearance value to the configuration data
 *
 */
public class AppearanceValue implements Serializable  {

	private static final long serialVersionUID = -949508054150779134L;
	/**
	 * path through the configuration tree
	 */
	private String[] localPath;	
	/**
	 * mapping of the appearance value to the configuration value
	 */
	private LinkedHashMap<String, String> mapping;
	/**
	 * kind of appearance value (one of the constants below)
	 */
	private byte type;
	/**
	 * Material ambientColor
	 */
	public static final byte MATERIAL_AMBIENTCOLOR 		 = 0;
	/**
	 * Material diffuseColor
	 */
	public static final byte MATERIAL_DIFFUSECOLOR 		 = 1;
	/**
	 * Material emissiveColor
	 */
	public static final byte MATERIAL_EMISSIVECOLOR 	 = 2;
	/**
	 * Material specularColor
	 */
	public static final byte MATERIAL_SPECULARCOLOR 	 = 3;  
	/**
	 * Material ambientIntensity
	 */
	public static final byte MATERIAL_AMBIENTINTENSITY = 10;
	/**
	 * Material shininess
	 */
	public static final byte MATERIAL_SHININESS 		 = 11;
	/**
	 * Material transparency
	 */
	public static final byte TRANSPARENCY_VALUE 		 = 12;
	/**
	 * Texture URI 
	 */
	public static final byte TEXTURE_URI 				 = 20;
	/**
	 * Texture Coordinates
	 */
	public static final byte TEXTURE_COORDINATES 		 = 21;
	/**
	 * TextureBoundaryMode
	 */
	public static final byte TEXTURE_BOUNDARYMODE_WIDTH  = 22;
	public static final byte TEXTURE_BOUNDARYMODE_HEIGHT = 23;
	public static final byte TEXTURE_BOUNDARYMODE  
	                                                     = 24;
	
	/**
	 * constructor
	 * 
	 * @param definition
	 * 		path through the configuration tree that is represented by this app. value 
	 * @throws Exception
	 */
	public AppearanceValue(Element definition) throws Exception{
		// The type attribute must hold a whole number in byte range. If it is missing or out of
		// range, Byte.parseByte throws NumberFormatException.
		this.type = Byte.parseByte(definition.getAttributeValue("type"));		
		
		//get local path for this app. value
		StringTokenizer tokens = new StringTokenizer(definition.getAttributeValue("path"), ".");
		// The path is split on dots, and StringTokenizer drops empty tokens. For example, "a.b.c"
		// gives three segments and "a..b" gives two.
		localPath = new String[tokens.countTokens()]; int index = 0;
		while (tokens.hasMoreTokens()) localPath[index++] = tokens.nextToken();
		// A blank or dots-only path leaves zero segments and is rejected here.
		if (localPath.length < 1) throw new Exception("undefined appearance value detected during model creation");
		
		Element mapped = definition.getChild("value_mapping");
		if (mapped != null){
			// The mapping stays null when the definition has no value_mapping child.
			mapping = new LinkedHashMap<String, String>();
			Iterator iter = mapped.getChildren().iterator();
			while (iter.hasNext()){
				Element mappingElement = (Element) iter.next();
				// Each key is the child element's name and each value is its j3d attribute. A
				// repeated name overwrites the earlier value.
				mapping.put(mappingElement.getName(), mappingElement.getAttributeValue("j3d"));
			}
		}
		return;		
	}
	
	/**
	 * gets the value of this appearanceValue within the given configuration data document
	 * 
	 * @param source
	 * 		configuration data for this feature
	 * @return
	 * 		value of this AV within the current configuration data if a valid localPath is specified 
	 * 		and the value is set or null otherwise
	 */
	public String getValue (Data source){
		if ( localPath == null || source == null || localPath.length < 1) return null;
		//recursion
		return getValue (source,0);
	}
	
	/**
	 * gets the value of this appearanceValue within the given configuration data document
	 * 
	 * @param source
	 * 		configuration data for this feature
	 * @return
	 * 		value of this AV within the current configuration data if a valid localPath is specified 
	 * 		and the value is set or null otherwise
	 */
	private String getValue (Data source , int index){
		// The first path segment must equal the local name of the given node itself, so the path
		// starts at source rather than below it.
		if (localPath == null || source == null || localPath.length < 1 || index == localPath.length) return null;
		if (!source.getLocalName().equals(localPath[index])) return null;
		if (index < localPath.length-1) {
			// Only the first child with the next segment's name is followed. Sibling elements with
			// the same name are never searched.
			return getValue ( (Data) source.getFirstChild( localPath[index+1] ) , index+1 );
		}
		else {
			//return simple value if simpleType
			if (source.countChildren() < 1) return source.getValue();
			//else return collected values of whole subtree
			else return source.getCollectedValue();
		}
	}
	
	/**
	 * sets the value of this appearanceValue within the given configuration data document
	 * 
	 * @param value
	 * 		new value for this appearance value
	 * @param container
	 * 		configuration data for this feature
	 */
	public void setValue (String value, Data container) throws Exception{
		if (localPath == null || value == null || localPath.length < 1) return;
		// Starts at segment 1 because the container stands for segment 0. Unlike getValue, the
		// container's own name is not compared with segment 0.
		setValue (value, container, 1);
	}
	
	/**
	 * sets the value of this appearanceValue within the given configuration data document
	 * 
	 * @param value
	 * 		new value for this appearance value
	 * @param container
	 * 		configuration data for this feature
	 */
	private void setValue (String value, Data container, int index) throws Exception{
		if (localPath == null || container == null) return;
		//feed value into container
		if (index == localPath.length) {
			// Each call appends another text child. Earlier text under the same node is left in
			// place.
			container.addChild(new TextElement(container, value));
			return;
		}
		//get last container
		LinkedList<ogc.gml.Element> elements = new LinkedList<ogc.gml.Element>();
		container.getChildrenByLocalName(localPath[index], elements);
		// Missing path segments are created on the way down. An existing segment reuses the first
		// element with that name.
		if (elements.isEmpty()){
			Data de = new Data(localPath[index]);
			container.addChild(de);
			setValue(value, de, index+1);
		}
		else setValue(value, (Data)elements.getFirst(), index+1);
	}
	
	/**
	 * 
	 * @return
	 * 		the type of this appearance value
	 */
	public byte getType(){
		return this.type;
	}

	/**
	 * gets the mapped j3d value of the given simple type representation 
	 * 
	 * @param value
	 * @return
	 */
	public String getMappedJ3DOf(String value){
		if (mapping == null) return null;
		return mapping.get(value);
	}
}
