/*
 * Extends a Java 3D Appearance so its attribute components stay readable and writable once live.
 * Construction grants the appearance its read/write capabilities, and each overridden component
 * setter grants capabilities on a component that is not yet live before passing it to the
 * superclass. The copy constructor goes through those same setters and clones the polygon
 * attributes so culling can be switched off without touching the source. Polygon, line, point,
 * transparency, coloring and material attributes round-trip through JDOM elements: toXML writes
 * one child per non-null component, and setFromXML rebuilds fresh components from those children
 * and installs them through the setters. A lazily created, insertion-ordered map holds free-form
 * metadata alongside.
 */
package solbelor.portrayal.j3d;

import java.io.Serializable;
import java.util.LinkedHashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import org.jdom.Element;

/**
 * Appearance that sets read/write capabilities on itself and on every attribute
 * component it is given, keeps optional metadata and can be written to and read
 * from XML.
 */
public class Portrayal extends Appearance implements Serializable {

	private static final long serialVersionUID = -3957333948072395403L;
	/** Metadata for any purpose */
	private LinkedHashMap<String, Object> metadata;

	/** default ctor */
	public Portrayal() 	{ setAppearanceCapabilities(this); }

	/** ctor for a local copy of an appearance; face culling of the copy is switched off.
	 * @param appearance the appearance to copy */
	public Portrayal(Appearance appearance ) {
		// Capabilities are set before any component is attached, so every component assigned below
		// goes through the overriding setters and gets its own capabilities as well unless it is live.
		setAppearanceCapabilities(this);
		setUserData(appearance.getUserData());
		// Apart from polygon attributes, components are handed over as the objects the source
		// returns, so this portrayal and the source share them, and a live component keeps
		// whatever capabilities it already had.
		setColoringAttributes(appearance.getColoringAttributes());
		setDuplicateOnCloneTree(appearance.getDuplicateOnCloneTree());
		setLineAttributes(appearance.getLineAttributes());
		setMaterial(appearance.getMaterial());
		setName(appearance.getName());
		setPointAttributes(appearance.getPointAttributes());
		PolygonAttributes sourcePa = appearance.getPolygonAttributes();
		// Cloning with forced duplication makes the culling change below land on this copy only;
		// the clone is not live, so setPolygonAttributes can grant its capabilities even when the
		// source's component is live.
		setPolygonAttributes(sourcePa == null ? null : (PolygonAttributes) sourcePa.cloneNodeComponent(true));
		setRenderingAttributes(appearance.getRenderingAttributes());
		setTransparencyAttributes(appearance.getTransparencyAttributes());
		// A source without polygon attributes leaves this portrayal without one, so there is
		// nothing to change.
		if ( getPolygonAttributes() != null )
			getPolygonAttributes().setCullFace(PolygonAttributes.CULL_NONE);
		// Texture coordinate generation and texture unit states go through the inherited setters,
		// which grant no capabilities; only the texture itself passes through the overriding
		// setTexture.
		setTexCoordGeneration(appearance.getTexCoordGeneration());
		setTextureUnitState(appearance.getTextureUnitState());
		setTexture(appearance.getTexture());
	}

	/**
	 * Sets metadata to the map.
	 * @param qName
	 * @param metadata
	 * @throws Exception if the name or the metadata is null
	 */
	public void setMetadata(String qName, Object metadata) throws Exception {
		// Null values are rejected rather than stored, which lets printPortrayalInfo call toString
		// on every value.
		if ((metadata == null) || (qName == null)) throw new Exception("no name and/or no metadata found!");
		// The map is built on first insertion; a repeated name overwrites the value but keeps its
		// original place in iteration order.
		if (this.metadata == null) this.metadata = new LinkedHashMap<String, Object>();
		this.metadata.put(qName, metadata);
	}

	/**
	 * Returns the metadata by the given name.
	 * @param qName the name of the metadata.
	 * @throws Exception if the name is null
	 */
	public Object getMetadataByQName(String qName) throws Exception {
		if (qName == null) throw new Exception("no name found!");
		// With no map yet, a lookup yields null, the same as an unknown name.
		if (metadata == null) return null;
		return metadata.get(qName);
	}

	/**
	 * Removes the metadata by the given name.
	 * @param qName the name to remove.
	 * @throws Exception if the name is null
	 */
	public Object removeMetadataByQName(String qName) throws Exception {
		if (qName == null) throw new Exception("no name found!");
		// This overload leaves an emptied map in place; hasMetadata still reports false for it
		// because it also checks isEmpty.
		if (metadata == null) return null;
		return metadata.remove(qName);
	}

	/**
	 * Removes the metadata whose name equals the given object.
	 * @param metdata the key to remove.
	 * @throws Exception if the object is null
	 */
	public Object removeMetadataByQName(Object metdata) throws Exception {
		// Java picks this overload only when the argument's static type is not String; a
		// String-typed argument selects the other one.
		if (metdata == null) throw new Exception("no object given!");
		if (metadata == null) return null;
		Object obj = metadata.remove(metdata);
		// Dropping the emptied map returns the portrayal to the state clearMetadata leaves, and
		// the next setMetadata builds a new map.
		if (metadata.isEmpty()) metadata = null;
		return obj;
	}

	/**
	 * Clears the used metadata.
	 */
	public void clearMetadata() {
		// Discards the map rather than emptying it; lookups and removals then return null until
		// setMetadata is called again.
		metadata = null;
	}

	/**
	 * Returns <code>true</code> if this portrayal has metadata.
	 */
	public boolean hasMetadata()  {
		// A map left empty by the String-keyed remover counts as no metadata.
		if (metadata == null || metadata.isEmpty()) return false;
		return true;
	}

	@Override
	public void setMaterial(Material material) {
		// Java 3D only allows capabilities to be set on a component that is neither live nor
		// compiled, so a live material is attached unchanged with the capabilities it already has.
		if ( material != null && !material.isLive() ) setMaterialCapabilities(material);

		// On a live portrayal the superclass setter relies on ALLOW_MATERIAL_WRITE, which both
		// constructors grant before anything else.
		super.setMaterial(material);
	}

	@Override
	public void setLineAttributes(LineAttributes la)
	{
		if ( la != null && !la.isLive() ) setLineAttributesCapabilities(la);

		super.setLineAttributes(la);
	}

	@Override
	public void setColoringAttributes(ColoringAttributes ca) {
		if ( ca != null && !ca.isLive() ) setColoringAttributesCapabilities(ca);

		super.setColoringAttributes(ca);
	}

	@Override
	public void setPolygonAttributes(PolygonAttributes pa) {
		// This path also serves the clone from the copy constructor and the objects rebuilt by
		// toPolygonAttributes, both of which are not live.
		if ( pa != null && !pa.isLive() ) setPolygonAttributesCapabilities(pa);

		super.setPolygonAttributes(pa);
	}

	@Override
	public void setPointAttributes(PointAttributes pa) {
		if( pa != null && !pa.isLive() ) setPointAttributesCapabilities(pa);

		super.setPointAttributes(pa);
	}

	@Override
	public void setTransparencyAttributes(TransparencyAttributes ta) {
		// The liveness check sits inside setTransparencyAttributesCapabilities instead, so a live
		// component is still attached without capability changes.
		if ( ta != null ) setTransparencyAttributesCapabilities(ta);

		super.setTransparencyAttributes(ta);
	}

	@Override
	public void setTextureAttributes(TextureAttributes ta) {
		if ( ta != null && !ta.isLive() ) setTextureAttributesCapabilities(ta);

		super.setTextureAttributes(ta);
	}

	public void die() { }


	@Override
	public void setTexture(Texture t) {
		if ( t != null && !t.isLive() ) setTextureCapabilities(t);

		super.setTexture(t);
	}

	/**
	 * Allows reading and writing the attribute components of the given appearance.
	 */
	protected void setAppearanceCapabilities(Appearance appearance) {
		// Protected and taking any appearance, so subclasses can grant the same set on other
		// appearances; a null argument is ignored.
		if (appearance == null) return;
		// Each component type gets both read and write so components can be queried and replaced
		// after the portrayal goes live; rendering attributes and texture unit state are not in
		// this list.
		appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
		appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_READ);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		appearance.setCapability(Appearance.ALLOW_TEXGEN_READ);
		appearance.setCapability(Appearance.ALLOW_TEXGEN_WRITE);
	}

	private void setPolygonAttributesCapabilities(PolygonAttributes pa) {
		if ( pa == null ) return;

		// Cull face write access lets culling be changed on a live portrayal, as the copy
		// constructor does on its clone.
		pa.setCapability(PolygonAttributes.ALLOW_CULL_FACE_READ);
		pa.setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
		pa.setCapability(PolygonAttributes.ALLOW_MODE_READ);
		pa.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		pa.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_READ);
		pa.setCapability(PolygonAttributes.ALLOW_NORMAL_FLIP_WRITE);
		pa.setCapability(PolygonAttributes.ALLOW_OFFSET_READ);
		pa.setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);
	}

	private void setTextureAttributesCapabilities(TextureAttributes ta) {
		if ( ta == null ) return;
		ta.setCapability(TextureAttributes.ALLOW_BLEND_COLOR_READ);
		ta.setCapability(TextureAttributes.ALLOW_BLEND_COLOR_WRITE);
		ta.setCapability(TextureAttributes.ALLOW_COLOR_TABLE_READ);
		ta.setCapability(TextureAttributes.ALLOW_COLOR_TABLE_WRITE);
		ta.setCapability(TextureAttributes.ALLOW_TRANSFORM_READ);
		ta.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
		ta.setCapability(TextureAttributes.ALLOW_MODE_READ);
		ta.setCapability(TextureAttributes.ALLOW_MODE_WRITE);
		ta.setCapability(TextureAttributes.ALLOW_COMBINE_READ);
		ta.setCapability(TextureAttributes.ALLOW_COMBINE_WRITE);
	}

	private void setTextureCapabilities(Texture t) {
		if (t == null ) return;

		// Most texture properties get read access only; enable, image and LOD range are the only
		// ones that can also be changed once live.
		t.setCapability(Texture.ALLOW_ANISOTROPIC_FILTER_READ);
		t.setCapability(Texture.ALLOW_BOUNDARY_COLOR_READ);
		t.setCapability(Texture.ALLOW_BOUNDARY_MODE_READ);
		t.setCapability(Texture.ALLOW_ENABLE_READ);
		t.setCapability(Texture.ALLOW_ENABLE_WRITE);
		t.setCapability(Texture.ALLOW_FORMAT_READ);
		t.setCapability(Texture.ALLOW_IMAGE_READ);
		t.setCapability(Texture.ALLOW_IMAGE_WRITE);
		t.setCapability(Texture.ALLOW_FILTER4_READ);
		t.setCapability(Texture.ALLOW_FILTER_READ);
		t.setCapability(Texture.ALLOW_LOD_RANGE_READ);
		t.setCapability(Texture.ALLOW_LOD_RANGE_WRITE);
		t.setCapability(Texture.ALLOW_MIPMAP_MODE_READ);
		t.setCapability(Texture.ALLOW_SHARPEN_TEXTURE_READ);
		t.setCapability(Texture.ALLOW_SIZE_READ);
	}

	private void setTransparencyAttributesCapabilities(TransparencyAttributes ta) {
		if ( ta == null ) return;
		// Same liveness guard as for textures; the other attribute setters check liveness before
		// setting capabilities.
		if ( !ta.isLive() ) {
			ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
			ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
			ta.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
			ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
			ta.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
			ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		}
	}

	private void setColoringAttributesCapabilities(ColoringAttributes ca) {
		if ( ca == null ) return;
		// Color and shade model are the two values getColoringXML and toColoringAttributes carry.
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		ca.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
		ca.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
	}

	private void setLineAttributesCapabilities(LineAttributes la) {
		if ( la == null ) return;
		// Only width and pattern are serialized by getLineAttributesXML; antialiasing capabilities
		// are granted but that setting is not written.
		la.setCapability(LineAttributes.ALLOW_ANTIALIASING_READ);
		la.setCapability(LineAttributes.ALLOW_PATTERN_READ);
		la.setCapability(LineAttributes.ALLOW_WIDTH_READ);
		la.setCapability(LineAttributes.ALLOW_ANTIALIASING_WRITE);
		la.setCapability(LineAttributes.ALLOW_PATTERN_WRITE);
		la.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
	}

	private void setPointAttributesCapabilities(PointAttributes pa) {
		if ( pa == null ) return;

		pa.setCapability(PointAttributes.ALLOW_ANTIALIASING_READ);
		pa.setCapability(PointAttributes.ALLOW_SIZE_READ);
		pa.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
		pa.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
	}

	private void setMaterialCapabilities( Material material ) {
		if ( material == null ) return;

		// Component read/write covers the colors, shininess and lighting flag that getMaterialXML
		// reads.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
	}


	public Element toXML() {
	    // Children are written in a fixed order, but setFromXML looks each one up by name, so
	    // their order does not matter when reading back.
	    Element pRoot = new Element("Portrayal");

	    // A missing component yields no child element at all rather than an empty one; textures,
	    // texture attributes and rendering attributes are never written.
	    if (getPolygonAttributes() != null) pRoot.addContent(getPolygonAttributesXML());
	    if (getLineAttributes() != null) pRoot.addContent(getLineAttributesXML());
	    if (getPointAttributes() != null) pRoot.addContent(getPointAttributesXML());
	    if (getTransparencyAttributes() != null) pRoot.addContent(getTransparencyXML());
	    if (getColoringAttributes() != null) pRoot.addContent(getColoringXML());
	    if (getMaterial() != null) pRoot.addContent(getMaterialXML());

	    return pRoot;
	}

	public void setFromXML(Element root) {
		// Each recognised child replaces its component with a new object; components whose child
		// is absent keep their current value, and only the first child of each name is read.
		Element child;
		// root must be non-null; a malformed value throws from parsing, possibly after earlier
		// components, such as polygon attributes, have already been replaced.
		if ((child = root.getChild("PolygonAttributes"))!= null) toPolygonAttributes(child);
		if ((child = root.getChild("LineAttributes"))!= null) toLineAttributes(child);
		if ((child = root.getChild("PointAttributes"))!= null) toPointAttributes(child);
		if ((child = root.getChild("TransparencyAttributes"))!= null) toTransparencyAttributes(child);
		if ((child = root.getChild("ColoringAttributes"))!= null) toColoringAttributes(child);
		if ((child = root.getChild("Material"))!= null) toMaterial(child);
	}

	private Element getColoringXML() {
		Element cRoot = new Element("ColoringAttributes");
		ColoringAttributes ca = getColoringAttributes();
		Element data = new Element("Color");
		Color3f color = new Color3f();
		// getColor fills the supplied Color3f; the three floats are joined by single spaces, for
		// example red 1, green 0.5, blue 0 gives "1.0 0.5 0.0".
		ca.getColor(color);
		data.setText(color.x + " " + color.y + " " + color.z);
		cRoot.addContent(data);

		data = new Element("ShadingMode");
		// The shade model is stored as its integer constant and read back with Integer.parseInt.
		data.setText(String.valueOf(ca.getShadeModel()));
		cRoot.addContent(data);

		return cRoot;
	}

	private void toColoringAttributes(Element ce) {
		ColoringAttributes ca = new ColoringAttributes();
		// getChildTextTrim trims only outer whitespace, so values need exactly one space between
		// them: "1.0 0.5 0.0" splits into three parts, while a double space yields an empty part
		// that Float.parseFloat rejects. A missing Color child gives null and split throws.
		String content = ce.getChildTextTrim("Color");
		String[] values = content.split(" ");
		ca.setColor(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]));
		content = ce.getChildTextTrim("ShadingMode");
		ca.setShadeModel(Integer.parseInt(content));
		// Installing through the overriding setter grants capabilities on the new object, since it
		// is not yet live.
		setColoringAttributes(ca);
	}

	private Element getMaterialXML() {
		Element cRoot = new Element("Material");
		Material attr = getMaterial();

		Element data = new Element("AmbientColor");
		Color3f color = new Color3f();
		attr.getAmbientColor(color);
		// Same space-separated triple format as the coloring color, read back by toMaterial.
		data.setText(color.x + " " + color.y + " " + color.z);
		cRoot.addContent(data);

		data = new Element("DiffuseColor");
		color = new Color3f();
		attr.getDiffuseColor(color);
		data.setText(color.x + " " + color.y + " " + color.z);
		cRoot.addContent(data);

		data = new Element("SpecularColor");
		color = new Color3f();
		attr.getSpecularColor(color);
		data.setText(color.x + " " + color.y + " " + color.z);
		cRoot.addContent(data);

		data = new Element("EmissiveColor");
		color = new Color3f();
		attr.getEmissiveColor(color);
		data.setText(color.x + " " + color.y + " " + color.z);
		cRoot.addContent(data);

		data = new Element("Shininess");
		data.setText(String.valueOf(attr.getShininess()));
		cRoot.addContent(data);

		 data = new Element("LightingEnable");
		// String.valueOf writes "true" or "false".
		data.setText(String.valueOf(attr.getLightingEnable()));
		cRoot.addContent(data);

		return cRoot;
	}


	private void toMaterial(Element ce) {
		// Starts from a default Material and overwrites each value in turn, so every color child
		// must be present for split to succeed.
		Material attr = new Material();
		String content = ce.getChildTextTrim("AmbientColor");
		String[] values = content.split(" ");
		attr.setAmbientColor(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]));
		content = ce.getChildTextTrim("DiffuseColor");
		values = content.split(" ");
		attr.setDiffuseColor(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]));
		content = ce.getChildTextTrim("SpecularColor");
		values = content.split(" ");
		attr.setSpecularColor(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]));
		content = ce.getChildTextTrim("EmissiveColor");
		values = content.split(" ");
		attr.setEmissiveColor(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]));
		content = ce.getChildTextTrim("Shininess");
		attr.setShininess(Float.parseFloat(content));
		content = ce.getChildTextTrim("LightingEnable");
		// Boolean.parseBoolean treats any text other than a case-insensitive "true", including
		// null, as false, so a missing LightingEnable child switches lighting off instead of
		// failing.
		attr.setLightingEnable(Boolean.parseBoolean(content));
		setMaterial(attr);
	}


	private Element getTransparencyXML() {
		Element cRoot = new Element("TransparencyAttributes");
		TransparencyAttributes attr = getTransparencyAttributes();

		Element data = new Element("TransparencyMode");
		// Mode and both blend functions are integer constants; only the transparency value is a
		// float.
		data.setText(String.valueOf(attr.getTransparencyMode()));
		cRoot.addContent(data);

		data = new Element("TransparencyValue");
		data.setText(String.valueOf(attr.getTransparency()));
		cRoot.addContent(data);

		data = new Element("SrcBlendFunction");
		data.setText(String.valueOf(attr.getSrcBlendFunction()));
		cRoot.addContent(data);

		 data = new Element("DstBlendFunction");
		data.setText(String.valueOf(attr.getDstBlendFunction()));
		cRoot.addContent(data);

		return cRoot;
	}

	private void toTransparencyAttributes(Element ce) {
		// A missing or non-numeric child makes Integer.parseInt or Float.parseFloat throw before
		// setTransparencyAttributes runs, so the current component stays in place.
		TransparencyAttributes attr = new TransparencyAttributes();
		String content = ce.getChildTextTrim("TransparencyMode");
		attr.setTransparencyMode(Integer.parseInt(content));
		content = ce.getChildTextTrim("TransparencyValue");
		attr.setTransparency(Float.parseFloat(content));
		content = ce.getChildTextTrim("SrcBlendFunction");
		attr.setSrcBlendFunction(Integer.parseInt(content));
		content = ce.getChildTextTrim("DstBlendFunction");
		attr.setDstBlendFunction(Integer.parseInt(content));
		setTransparencyAttributes(attr);
	}

	private Element getPolygonAttributesXML() {
		Element cRoot = new Element("PolygonAttributes");
		PolygonAttributes attr = getPolygonAttributes();

		Element data = new Element("PolygonMode");
		// For a portrayal built by the copy constructor this holds the CULL_NONE set there, unless
		// polygon attributes were replaced afterwards.
		data.setText(String.valueOf(attr.getPolygonMode()));
		cRoot.addContent(data);

		data = new Element("CullFace");
		data.setText(String.valueOf(attr.getCullFace()));
		cRoot.addContent(data);

		data = new Element("PolygonOffset");
		data.setText(String.valueOf(attr.getPolygonOffset()));
		cRoot.addContent(data);

		 data = new Element("BackFaceNormalFlip");
		data.setText(String.valueOf(attr.getBackFaceNormalFlip()));
		cRoot.addContent(data);

		return cRoot;
	}

	private void toPolygonAttributes(Element ce) {
		// Going through setPolygonAttributes means the rebuilt object replaces any clone from the
		// copy constructor and gets fresh capabilities.
		PolygonAttributes attr = new PolygonAttributes();
		String content = ce.getChildTextTrim("PolygonMode");
		attr.setPolygonMode(Integer.parseInt(content));
		content = ce.getChildTextTrim("CullFace");
		attr.setCullFace(Integer.parseInt(content));
		content = ce.getChildTextTrim("PolygonOffset");
		attr.setPolygonOffset(Float.parseFloat(content));
		content = ce.getChildTextTrim("BackFaceNormalFlip");
		attr.setBackFaceNormalFlip(Boolean.parseBoolean(content));
		setPolygonAttributes(attr);
	}

	private Element getLineAttributesXML() {
		Element cRoot = new Element("LineAttributes");
		LineAttributes attr = getLineAttributes();

		Element data = new Element("LineWidth");
		// Only width and pattern are stored, so toLineAttributes leaves antialiasing at the
		// LineAttributes default.
		data.setText(String.valueOf(attr.getLineWidth()));
		cRoot.addContent(data);

		data = new Element("LinePattern");
		data.setText(String.valueOf(attr.getLinePattern()));
		cRoot.addContent(data);

		return cRoot;
	}

	private void toLineAttributes(Element ce) {
		LineAttributes attr = new LineAttributes();
		String content = ce.getChildTextTrim("LineWidth");
		attr.setLineWidth(Float.parseFloat(content));
		content = ce.getChildTextTrim("LinePattern");
		attr.setLinePattern(Integer.parseInt(content));
		setLineAttributes(attr);
	}

	private Element getPointAttributesXML() {
		Element cRoot = new Element("PointAttributes");
		PointAttributes attr = getPointAttributes();

		Element data = new Element("PointSize");
		// Size is written as a float and antialiasing as boolean text.
		data.setText(String.valueOf(attr.getPointSize()));
		cRoot.addContent(data);

		data = new Element("PointAntialiasingEnable");
		data.setText(String.valueOf(attr.getPointAntialiasingEnable()));
		cRoot.addContent(data);

		return cRoot;
	}

	private void toPointAttributes(Element ce) {
		PointAttributes attr = new PointAttributes();
		String content = ce.getChildTextTrim("PointSize");
		attr.setPointSize(Float.parseFloat(content));
		content = ce.getChildTextTrim("PointAntialiasingEnable");
		// Any text other than a case-insensitive "true" turns point antialiasing off.
		attr.setPointAntialiasingEnable(Boolean.parseBoolean(content));
		setPointAttributes(attr);
	}

	/**
	 * print some info about this portrayal
	 * @param title
	 */
	public void printPortrayalInfo(String title) {
		// A null title is printed as "null" by string concatenation.
		System.out.println("################# Portrayal: " + title + "###########################");

		System.out.println("Portayal.metadata:");
		// hasMetadata guards the loop, so a null or empty map prints the fallback line; values are
		// never null because setMetadata rejects them.
		if (hasMetadata()) {
			// Keys come out in the LinkedHashMap's insertion order.
			for (Object o: metadata.keySet()) {
				System.out.println(o.toString() + "  :  " + metadata.get(o).toString());
			}
		} else System.out.println("No metadata.");

		System.out.println("-----Appearance:");
		// Only these five components are printed; transparency attributes and texture are not
		// shown.
		Material m = getMaterial();
		ColoringAttributes ca = getColoringAttributes();
		LineAttributes la = getLineAttributes();
		PolygonAttributes pa = getPolygonAttributes();
		PointAttributes poa = getPointAttributes();

		if (m != null) {
			System.out.println("Material: " + m.toString());
		} else System.out.println("No material.");

		if (ca != null) {
			System.out.println("ColoringAttributes: " + ca.toString());
		} else System.out.println("No ColoringAttributes.");

		if (la != null) {
			System.out.println("LineAttributes: " + la.toString());
		} else System.out.println("No LineAttributes.");

		if (pa != null) {
			System.out.println("PolygonAttributes: " + pa.toString());
		} else System.out.println("No PolygonAttributes.");

		if (poa != null) {
			System.out.println("PointAttributes: " + poa.toString());
		} else System.out.println("No PointAttributes.");

		System.out.println("###########################################################");
	}

}
