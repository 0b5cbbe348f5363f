/*
 * Maps GML appearance properties to Java 3D portrayals and back, following one appearance
 * definition read from a JDOM element. The constructor stores the root element name and property
 * element name the definition applies to. It also parses each child into an AppearanceValue keyed
 * by its type code. create reads the matching properties of a GML node into Portrayal objects,
 * filling Material colours, shininess, transparency and texture metadata code by code. recreate
 * works the other way, building one Data property from a Portrayal, and both methods walk codes 0
 * to 24 in ascending order, skipping codes that have no stored value.
 */
package ogc.gml.update;

import solbelor.portrayal.j3d.Portrayal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.j3d.Material;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import ogc.gml.Data;
import ogc.gml.Gml;

import org.jdom.Element;

public class AppearanceModel
implements Serializable {
	
	private static final long serialVersionUID = 3626213910123866974L;

	private String rootLocalName;
	
	private String propertyLocalName;
	
	private String appearanceId;
	
	/**
	 * Parsed value definitions keyed by the decimal string of their type code, e.g. "1". create
	 * and recreate look up only codes 0 to 24, so codes outside that range are stored but never
	 * used.
	 */
	private HashMap<String,AppearanceValue> compartments;
	
	
	
	public AppearanceModel(Element appearanceDef) throws Exception {
		AppearanceValue parsed;
		Iterator iter;

		this.propertyLocalName = appearanceDef.getAttributeValue("property");
		this.rootLocalName = appearanceDef.getAttributeValue("root");
		this.appearanceId = appearanceDef.getAttributeValue("id");
		
		this.compartments=new HashMap<String, AppearanceValue>();
		iter = appearanceDef.getChildren().iterator();
		// Each child element becomes one value; a later child with the same type code replaces the
		// earlier one.
		while (iter.hasNext()) {
			parsed = new AppearanceValue((Element)iter.next());
			this.compartments.put( Byte.toString(parsed.getType()), parsed);
		}
	}
	
	
	
	/**
	 * Returns null when the node's local name differs from the root name, or when the node has no
	 * child with the property name. Otherwise it returns one Portrayal per matching property, in
	 * the order getChildrenByLocalName found them. Each property must be a Data element, or the
	 * cast throws ClassCastException.
	 */
	public ArrayList<Portrayal> create(Gml node) throws Exception {
		List<ogc.gml.Element> appearanceList;
		Portrayal appearance;
		ArrayList<Portrayal> portrayals;
		Iterator<ogc.gml.Element> adIter;
		Data appearanceObject;
		
		String value;
		Object[] cv;
		Color3f color;
		AppearanceValue av;
		
		if (!this.rootLocalName.equals(node.getLocalName()))
			return null;

		portrayals = new ArrayList<Portrayal>();
		appearanceList = new LinkedList<ogc.gml.Element>();
		node.getChildrenByLocalName(this.propertyLocalName, appearanceList);
		if (appearanceList.isEmpty())
			return null;
		
		adIter = appearanceList.iterator();
		while (adIter.hasNext()) {
			appearanceObject = (Data)adIter.next();
			
			portrayals.add( 
				appearance = new Portrayal());
			// Ascending order matters: code 10 scales the diffuse colour set by code 1, so that
			// value is already in the material when 10 is reached.
			for (int type=0; type<25; type++) {
				av = this.compartments.get( Integer.toString(type));
				if (av != null) {
					switch (type) {
						/*
						 * X3D MATERIALS
						 */
						case 0:
						{
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								// A colour is three whitespace-separated floats for red, green and
								// blue, e.g. "1 0.5 0" gives 1.0, 0.5, 0.0. Fewer than three
								// tokens throw ArrayIndexOutOfBoundsException, and non-numbers
								// throw NumberFormatException.
								cv = this.split(value);
								color = new Color3f();
								color.x = Float.parseFloat((String)cv[0]);
								color.y = Float.parseFloat((String)cv[1]);
								color.z = Float.parseFloat((String)cv[2]);
								// The Material is created on first use, so any colour code can
								// come first and later codes write into the same material.
								if (appearance.getMaterial() == null)
									appearance.setMaterial( new Material());
								appearance.getMaterial().setAmbientColor( color);
							}
							break;
						}
						case 1:
						{
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								cv = this.split(value);
								color = new Color3f();
								color.x = Float.parseFloat((String)cv[0]);
								color.y = Float.parseFloat((String)cv[1]);
								color.z = Float.parseFloat((String)cv[2]);
								if (appearance.getMaterial() == null)
									appearance.setMaterial( new Material());
								appearance.getMaterial().setDiffuseColor( color);
							}
							break;
						}
						case 2:
						{
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								cv = this.split(value);
								color = new Color3f();
								color.x = Float.parseFloat((String)cv[0]);
								color.y = Float.parseFloat((String)cv[1]);
								color.z = Float.parseFloat((String)cv[2]);
								if (appearance.getMaterial() == null)
									appearance.setMaterial( new Material());
								appearance.getMaterial().setEmissiveColor( color);
							}
							break;
						}
						case 3:
						{
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								cv = this.split(value);
								color = new Color3f();
								color.x = Float.parseFloat((String)cv[0]);
								color.y = Float.parseFloat((String)cv[1]);
								color.z = Float.parseFloat((String)cv[2]);
								if (appearance.getMaterial() == null)
									appearance.setMaterial( new Material());
								appearance.getMaterial().setSpecularColor( color);
							}
							break;
						}
						// Code 10 sets the ambient colour to the diffuse colour times a scalar,
						// replacing any ambient set by code 0. If there is no material yet, the
						// value is ignored. For example, diffuse 0.8 0.4 0.2 and value 0.5 give
						// ambient 0.4 0.2 0.1.
						case 10: {
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								if (appearance.getMaterial() != null) {
									float scale;
									color = new Color3f();
									appearance.getMaterial().getDiffuseColor(color);
									// Spaces anywhere in the value are removed before parsing.
									scale = Float.parseFloat(value.replaceAll(" ", "").trim()); 
									color.x *= scale;
									color.y *= scale;
									color.z *= scale;
									appearance.getMaterial().setAmbientColor(color);
								}
							}
							break;
						}
						case 11: {
							float shininess;
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								shininess = Float.parseFloat(value.replaceAll(" ", "").trim());
								if (appearance.getMaterial() == null)
									appearance.setMaterial( new Material());
								appearance.getMaterial().setShininess(shininess);
							}
							break;
						}
						case 12: {
							float tValue;
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0)) {
								tValue = Float.parseFloat(value);
								if (appearance.getTransparencyAttributes()==null)
									appearance.setTransparencyAttributes(new TransparencyAttributes());
								appearance.getTransparencyAttributes().setTransparency(tValue);
							}
							break;
						}
						
							/*
							 * X3D TEXTUREs
							 */
						case 20:
							// Texture codes only store strings as portrayal metadata under texture
							// keys; no texture object is built here.
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0))
								appearance.setMetadata("texture:uri", value);
							break;
						case 21:
							value = av.getValue(appearanceObject);
							if ((value != null) && (value.length() > 0))
								appearance.setMetadata("texture:coordinates", value);
							break;
						case 22:
							value = av.getValue(appearanceObject);
							// Codes 22 to 24 pass the stored value through the definition's
							// mapping first, and the empty check applies to the mapped result.
							value = av.getMappedJ3DOf(value);
							if ((value != null) && (value.length() > 0))
								appearance.setMetadata("texture:boundarymode:width", value);
							break;
						case 23:
							value = av.getValue(appearanceObject);
							value = av.getMappedJ3DOf(value);
							if ((value != null) && (value.length() > 0))
								appearance.setMetadata("texture:boundarymode:height", value);
							break;
						case 24:
							value = av.getValue(appearanceObject);
							value = av.getMappedJ3DOf(value);
							if ((value != null) && (value.length() > 0))
								appearance.setMetadata("texture:boundarymode", value);
							break;
					}	
				}
			}			
		}
		return portrayals;
	}
	
	
	
	/**
	 * Builds one property element, named by the property name, and fills it from the portrayal in
	 * ascending code order. A null portrayal, or one without material, transparency or texture,
	 * sets nothing for the codes that need them. Colours are written as "r g b", the form that
	 * split parses back in create.
	 */
	public Data recreate(Portrayal appearance) throws Exception {
		Data appearanceDE;
		Color3f color, color2;
		AppearanceValue av;
		
		float ra, rd, ga, gd, ba, bd, mean;
		
		appearanceDE = new Data( this.propertyLocalName);
		
		for (int type=0; type<25; type++) {
			av = this.compartments.get( Integer.toString(type));
			if (av != null) {
				switch (type) {
					/*
					 * X3D
					 */
					case 0:
						color = new Color3f();
						if ((appearance != null) && (appearance.getMaterial() != null)) {
							appearance.getMaterial().getAmbientColor( color);
							if ((color.x != 0.2) || (color.y != 0.2) || (color.z != 0.2)) {	
								String value = new StringBuilder(
									String.valueOf(color.x)).append(" ").append(
									color.y).append(" ").append(color.z).toString();
								av.setValue( value, appearanceDE);
							}
						}
						break;
					case 1:
						color = new Color3f();
						if ((appearance != null) && (appearance.getMaterial() != null)) {
							appearance.getMaterial().getDiffuseColor( color);
							// Diffuse colour is written whenever there is a material, with no
							// comparison against a default.
							String value = new StringBuilder(
								String.valueOf(color.x)).append(" ").append(
								color.y).append(" ").append(color.z).toString();
							av.setValue( value, appearanceDE);
						}
						break;
					case 2:
						color = new Color3f();
						if ((appearance != null) && (appearance.getMaterial() != null)) {
							appearance.getMaterial().getEmissiveColor( color);
							// Emissive black, specular white and shininess 64 are the Java 3D
							// Material defaults, so values equal to them are left out.
							if ((color.x != 0.0f) || (color.y != 0.0f) || (color.z != 0.0f)) {
								String value = new StringBuilder(
									String.valueOf(color.x)).append(" ").append(
									color.y).append(" ").append(color.z).toString();
								av.setValue( value, appearanceDE);
							}
						}
						break;
					case 3:
						color = new Color3f();
						if ((appearance != null) && (appearance.getMaterial() != null)) {
							appearance.getMaterial().getSpecularColor( color);
							if ((color.x != 1.0f) || (color.y != 1.0f) || (color.z != 1.0f)) {
								String value = new StringBuilder(
									String.valueOf(color.x)).append(" ").append(
									color.y).append(" ").append(color.z).toString();
								av.setValue( value, appearanceDE);
							}
						}
						break;
					case 10:
						color = new Color3f();
						color2 = new Color3f();
						if ((appearance != null) && (appearance.getMaterial() != null)) {
							appearance.getMaterial().getAmbientColor( color);
							appearance.getMaterial().getDiffuseColor( color2);
							
							ra = color.x;
							rd = color2.x;
							ga = color.y;
							gd = color2.y;
							ba = color.z;
							bd = color2.z;
							
							// A zero diffuse component is replaced by 1 to avoid dividing by zero,
							// which makes that ratio equal to the ambient component itself.
							if (rd==0.0f)
								rd=1.0f;
							if (gd==0.0f)
								gd=1.0f;
							if (bd==0.0f)
								bd=1.0f;
							
							// This mean ambient-to-diffuse ratio is the inverse of code 10 in
							// create. For example, ambient 0.4 0.2 0.1 over diffuse 0.8 0.4 0.2
							// gives 0.5 per channel, so the mean is 0.5.
							mean = (ra/rd+ga/gd+ba/bd)/3.0f;
							
							av.setValue( Float.toString(mean), appearanceDE);
						}
						break;
					case 11:
						if ((appearance != null) && (appearance.getMaterial() != null)) {
							if (appearance.getMaterial().getShininess() != 64) {
								String value = Float.toString(
										appearance.getMaterial().getShininess());
								av.setValue( value, appearanceDE);
							}
						}
						break;
					case 12:
						if ((appearance != null) && (appearance.getTransparencyAttributes() != null)) {
							String value = Float.toString(
									appearance.getTransparencyAttributes().getTransparency());
							av.setValue( value, appearanceDE);
						}
						break;
					/*
					 * X3D TEXTURE
					 */
					case 20:
						// Texture metadata is written only when the portrayal has a texture, even
						// if the metadata key is set.
						if ((appearance != null) && (appearance.getTexture() != null))
							av.setValue( ((String)appearance.getMetadataByQName("texture:uri")), appearanceDE);
						break;
					case 21:
						if ((appearance != null) && (appearance.getTexture() != null))
							av.setValue( ((String)appearance.getMetadataByQName("texture:coordinates")), appearanceDE);
						break;
					case 22:
						if ((appearance != null) && (appearance.getTexture() != null))
							av.setValue( ((String)appearance.getMetadataByQName("texture:boundarymode:width")),appearanceDE);
						break;
					case 23:
						if ((appearance != null) && (appearance.getTexture() != null))
							av.setValue( ((String)appearance.getMetadataByQName("texture:boundarymode:height")),appearanceDE);
						break;
					case 24:
						if ((appearance != null) && (appearance.getTexture() != null))
							av.setValue( ((String)appearance.getMetadataByQName("texture:boundarymode")),appearanceDE);
						break;
				}
			}
		}
		return appearanceDE;
	}


	
	public String getAppearanceId() {
		return this.appearanceId;
	}



	public String getRootLocalName() {
		return this.rootLocalName;
	}
	
	
	
	public String getPropertyLocalName() {
		return this.propertyLocalName;
	}
	
	
	
	/**
	 * Splits on spaces, tabs, carriage returns and newlines, so any run of mixed whitespace
	 * separates values like a single space. The resulting array holds Strings, which create casts
	 * back.
	 */
	private Object[] split(String value) {
		StringTokenizer tokens = new StringTokenizer(value, " \n\r\t");
		ArrayList<String> list = new ArrayList<String>();

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token != null) {
				if (token.length()>0) {
					list.add(token);
				}
			}
		}
		return list.toArray();
	}
	
}
