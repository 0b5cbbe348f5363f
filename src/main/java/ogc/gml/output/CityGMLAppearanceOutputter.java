/*
 * Writes the CityGML appearances recorded for a feature as XML, through the StAX writer it shares
 * with a GMLOutputter. attachXMLAppearance gets the feature's appearances from the catalogue and
 * emits appearanceMember and Appearance elements. It passes each surface data member to the writer
 * for its kind: X3D material, georeferenced texture or parameterized texture. Both texture kinds
 * write their shared children through attachXMLAbstarctTextureProperties. Indentation comes from
 * the GMLOutputter, so each nested start tag follows format() and sits inside an
 * increaseDomLevel/decreaseDomLevel pair; those calls must stay balanced with the start and end
 * tags. Many optional children are written only when their value differs from the one the code
 * tests against.
 */
package ogc.gml.output;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ogc.gml.GmlFeature;
import ogc.gml.Namespace;
import ogc.gml.citygml.AppearanceCatalogue;
import ogc.gml.citygml.CitygmlAbstractSurfaceData;
import ogc.gml.citygml.CitygmlAbstractTexture;
import ogc.gml.citygml.CitygmlAppearance;
import ogc.gml.citygml.CitygmlGeoreferencedTexture;
import ogc.gml.citygml.CitygmlParameterizedTexture;
import ogc.gml.citygml.CitygmlSurfaceDataMember;
import ogc.gml.citygml.CitygmlTexCoordGen;
import ogc.gml.citygml.CitygmlTexCoordList;
import ogc.gml.citygml.CitygmlTextureAssociation;
import ogc.gml.citygml.CitygmlX3DMaterial;

public class CityGMLAppearanceOutputter{ 
	/**
	 * Taken from gmlOut in the constructor, so these writes and gmlOut's formatting go to the same
	 * stream and must interleave in document order.
	 */
	private XMLStreamWriter out;

	private GMLOutputter gmlOut;

	private AppearanceCatalogue catalogue;

	private Namespace citygml;

	private Namespace gml;

	private Namespace xlink;

	/**
	 * Reads gmlOut.getOut() once, so gmlOut must already hold its writer when this object is
	 * built.
	 */
	public CityGMLAppearanceOutputter(GMLOutputter gmlOut, AppearanceCatalogue catalogue, Namespace gml, Namespace citygml, Namespace xlink){
		this.citygml = citygml;
		this.gml = gml;
		this.xlink = xlink;
		this.gmlOut = gmlOut;
		out = gmlOut.getOut();
		this.catalogue = catalogue;
	}

	/**
	 * Returns true only when the catalogue yields a non-null iterator that has at least one
	 * appearance for the owner.
	 */
	public boolean isXMLAppearanceAvailable(GmlFeature owner) {
		Iterator<CitygmlAppearance> appearances = catalogue.getCitygmlAppearanceListIterator(owner);
		if(appearances!=null && appearances.hasNext()){
			return true;
		}
		return false;
	}

	/**
	 * Writes one appearanceMember/Appearance pair per appearance, adding a theme child only for a
	 * non-null, non-empty theme. A surface data member that fails with URISyntaxException is
	 * printed and skipped, and the remaining members are still written.
	 */
	public void attachXMLAppearance(GmlFeature owner) throws XMLStreamException{
		Iterator<CitygmlAppearance> appearances = catalogue.getCitygmlAppearanceListIterator(owner);
		while(appearances!=null&&appearances.hasNext()){
			CitygmlAppearance appearance = appearances.next();
			gmlOut.increaseDomLevel();
			out.writeStartElement(citygml.getPrefix(), "appearanceMember", citygml.getUri());
			gmlOut.format();
				gmlOut.increaseDomLevel();
				out.writeStartElement(citygml.getPrefix(), "Appearance", citygml.getUri());
				if(appearance.getTheme()!=null&&appearance.getTheme().length()>0){
					gmlOut.format();
					out.writeStartElement(citygml.getPrefix(), "theme", citygml.getUri());
					out.writeCharacters(appearance.getTheme());
					out.writeEndElement();
				}
				Iterator<CitygmlSurfaceDataMember> surfaceDatas = appearance.iterator();
				while(surfaceDatas!=null&&surfaceDatas.hasNext()){
					// The check runs before any start tag is written, so skipping a member here
					// leaves no element open.
					try {
						attachXMLSurfaceDataMember(surfaceDatas.next());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				gmlOut.decreaseDomLevel();
				gmlOut.format();
				out.writeEndElement();
			gmlOut.decreaseDomLevel();
			gmlOut.format();
			out.writeEndElement();
			// The extra formatting step is emitted only between members, never after the last one.
			if(appearances.hasNext()){
				gmlOut.format();
			}
		}
	}
	
	/**
	 * A member with an href becomes an empty element holding only an xlink:href reference.
	 * Otherwise the surface data is written inline inside surfaceDataMember. A surface data type
	 * that matches none of the three branches yields an empty wrapper.
	 */
	public void attachXMLSurfaceDataMember(CitygmlSurfaceDataMember surfaceDataMember) throws XMLStreamException, URISyntaxException{
		if(surfaceDataMember.getHref()!=null){
			gmlOut.format();
			out.writeEmptyElement(citygml.getPrefix(), "surfaceDataMember", citygml.getUri());
			out.writeAttribute(xlink.getUri(), "href", surfaceDataMember.getHref());
			return;
		}
		CitygmlAbstractSurfaceData surfaceData = surfaceDataMember.getSurfaceData(); 
		// An image URL that is no URI throws here, before any start tag, so the output stays
		// well-formed when the member is skipped.
		if(surfaceData instanceof CitygmlAbstractTexture) {
			((CitygmlAbstractTexture)surfaceData).getImageURI().toURI();
		}
		gmlOut.format();
		gmlOut.increaseDomLevel();
		out.writeStartElement(citygml.getPrefix(), "surfaceDataMember", citygml.getUri());
		if(surfaceData instanceof CitygmlX3DMaterial) {
			attachXMLX3DMaterial((CitygmlX3DMaterial)surfaceData);
		} else if(surfaceData instanceof CitygmlGeoreferencedTexture) {
			attachXMLGeoreferencedTexture((CitygmlGeoreferencedTexture)surfaceData);
		} else if(surfaceData instanceof CitygmlParameterizedTexture) {
			attachXMLParameterizedTexture((CitygmlParameterizedTexture)surfaceData);
		}
		gmlOut.decreaseDomLevel();
		gmlOut.format();
		out.writeEndElement();
	}

	/**
	 * Writes an X3DMaterial element. The id attribute is the fragment of the material's gml ID, so
	 * an ID of file.gml#mat1 writes "mat1". isFront is written only when false, isSmooth only when
	 * true, and intensity, shininess and transparency only when above 0.0. Colours are written
	 * only when non-null, and each target string gets its own target element.
	 */
	public void attachXMLX3DMaterial(CitygmlX3DMaterial material ) throws XMLStreamException {
		gmlOut.format();
		gmlOut.increaseDomLevel();
		out.writeStartElement(citygml.getPrefix(), "X3DMaterial", citygml.getUri());
		// Attributes attach to the most recent start tag, so the id must be written before any
		// child element.
		if(material.getGmlID()!=null){
			out.writeAttribute(gml.getUri(), "id", material.getGmlID().getFragment());
		}
		if(!material.isFront()) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "isFront", citygml.getUri());
			out.writeCharacters(String.valueOf(material.isFront()));
			out.writeEndElement();
		}
		if(material.getAmbientIntensity()>0.0) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "ambientIntensity", citygml.getUri());
			out.writeCharacters(String.valueOf(material.getAmbientIntensity()));
			out.writeEndElement();
		}
		if(material.getDiffuseColor()!=null) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "diffuseColor", citygml.getUri());
			out.writeCharacters(getColorString(material.getDiffuseColor()));
			out.writeEndElement();
		}
		if(material.getEmissiveColor()!=null) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "emissiveColor", citygml.getUri());
			out.writeCharacters(getColorString(material.getEmissiveColor()));
			out.writeEndElement();
		}
		if(material.getSpecularColor()!=null) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "specularColor", citygml.getUri());
			out.writeCharacters(getColorString(material.getSpecularColor()));
			out.writeEndElement();
		}
		if(material.getShininess()>0.0) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "shininess", citygml.getUri());
			out.writeCharacters(String.valueOf(material.getShininess()));
			out.writeEndElement();
		}
		if(material.getTransparency()>0.0) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "transparency", citygml.getUri());
			out.writeCharacters(String.valueOf(material.getTransparency()));
			out.writeEndElement();
		}
		if(material.isSmooth()) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "isSmooth", citygml.getUri());
			out.writeCharacters(String.valueOf(material.isSmooth()));
			out.writeEndElement();
		}
		for(String target:material.getTargets()){
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "target", citygml.getUri());
			out.writeCharacters(target);
			out.writeEndElement();
		}
		gmlOut.decreaseDomLevel();
		gmlOut.format();
		out.writeEndElement();
	}

	/**
	 * Joins the three components with single spaces, so (1.0, 0.5, 0.0) becomes "1.0 0.5 0.0".
	 */
	private String getColorString(Color3f color){
		StringBuffer buffer = new StringBuffer();
		buffer.append(color.x);
		buffer.append(" ");
		buffer.append(color.y);
		buffer.append(" ");
		buffer.append(color.z);
		return buffer.toString();
	}
	
	/**
	 * Same as the three-component form with the fourth component appended, for example "1.0 0.5
	 * 0.0 1.0".
	 */
	private String getColorString(Color4f color){
		StringBuffer buffer = new StringBuffer();
		buffer.append(color.x);
		buffer.append(" ");
		buffer.append(color.y);
		buffer.append(" ");
		buffer.append(color.z);
		buffer.append(" ");
		buffer.append(color.w);
		return buffer.toString();
	}

	/**
	 * Writes into a texture element that the caller has just opened, because its first step may
	 * add the gml:id attribute to that start tag. imageURI, wrapMode and borderColor are always
	 * written; isFront, mimeType and textureType are written only when the checks below pass.
	 */
	public void attachXMLAbstarctTextureProperties(CitygmlAbstractTexture texture ) throws XMLStreamException, URISyntaxException {
		if(texture.getGmlID()!=null){
			out.writeAttribute(gml.getUri(), "id", texture.getGmlID().getFragment());
		}
		if(!texture.isFront()) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "isFront", citygml.getUri());
			out.writeCharacters(String.valueOf(texture.isFront()));
			out.writeEndElement();
		}
		gmlOut.format();
		out.writeStartElement(citygml.getPrefix(), "imageURI", citygml.getUri());
		// When an output target is set, the image is made relative to it: with target file:/out/
		// and image file:/out/tex/a.png, the result is "tex/a.png". URI.relativize returns the
		// image unchanged when it does not lie under the target. toASCIIString escapes any
		// non-ASCII characters.
		URI image = texture.getImageURI().toURI(); 
		if(gmlOut.getTarget()!=null){
			image = gmlOut.getTarget().relativize(image);
		}
		out.writeCharacters(image.toASCIIString());
		out.writeEndElement(); 
		if(texture.getMimeType()!=null&&texture.getMimeType().length()>0) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "mimeType", citygml.getUri());
			out.writeCharacters(texture.getMimeType());
			out.writeEndElement(); 
		}
		// Type 3 is left out entirely; 1 and 2 map to "typical" and "specific", and any other
		// value writes "unknown".
		if(texture.getTextureType()!=3) {
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "textureType", citygml.getUri());
			switch(texture.getTextureType()) {
			case 1:
				out.writeCharacters("typical");
				break;
			case 2:
				out.writeCharacters("specific");
				break;
			default:
				out.writeCharacters("unknown");
			}
			out.writeEndElement(); 
		}
		gmlOut.format();
		out.writeStartElement(citygml.getPrefix(), "wrapMode", citygml.getUri());
		// Always written; codes 2 to 5 map to named modes, and every other value, including 0 and
		// 1, writes "none".
		switch(texture.getWrapMode()){
		case 2:
			out.writeCharacters("wrap");
			break;
		case 3:
			out.writeCharacters("mirror");
			break;
		case 4:
			out.writeCharacters("clamp");
			break;
		case 5:
			out.writeCharacters("border");
			break;
		default:
			out.writeCharacters("none");
		}
		out.writeEndElement(); 
		gmlOut.format();
		out.writeStartElement(citygml.getPrefix(), "borderColor", citygml.getUri());
		// Formatted by whichever getColorString overload matches the declared border colour type.
		out.writeCharacters(getColorString(texture.getBorderColor()));
		out.writeEndElement(); 
	}
	
	/**
	 * Separates values with single spaces and adds no trailing space, so {1.0, 2.5} gives "1.0
	 * 2.5" and an empty array gives "".
	 */
	public String getDoubleArrayString(double[] array){
		StringBuffer arrayString = new StringBuffer();
		for(int i=0;i<array.length;i++) {
			arrayString.append(String.valueOf(array[i]));
			if(i<array.length-1){
				arrayString.append(" ");
			}
		}
		return arrayString.toString();
	}

	/**
	 * After the common texture properties, preferWorldFile is written only when false. The
	 * reference point becomes a gml:Point holding a gml:pos, the orientation is written as one
	 * space-separated list, and each target is a plain string element.
	 */
	public void attachXMLGeoreferencedTexture(CitygmlGeoreferencedTexture texture ) throws XMLStreamException, URISyntaxException {
		gmlOut.format();
		gmlOut.increaseDomLevel();
		out.writeStartElement(citygml.getPrefix(), "GeoreferencedTexture", citygml.getUri());
		attachXMLAbstarctTextureProperties(texture);
		if(!texture.isPreferWorldFile()){
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "preferWorldFile", citygml.getUri());
			out.writeCharacters(String.valueOf(texture.isPreferWorldFile()));
			out.writeEndElement();			
		}
		if(texture.getReferencePoint()!=null){
			gmlOut.format();
			// Three nested elements are opened here, and each increaseDomLevel is undone before
			// its matching end tag so that the following siblings return to texture depth.
			gmlOut.increaseDomLevel();
			out.writeStartElement(citygml.getPrefix(), "referencePoint", citygml.getUri());
				gmlOut.format();
				gmlOut.increaseDomLevel();
				out.writeStartElement(gml.getPrefix(), "Point", gml.getUri());
					gmlOut.format();
					out.writeStartElement(gml.getPrefix(), "pos", gml.getUri());
					out.writeCharacters(getDoubleArrayString(texture.getReferencePoint()));
					out.writeEndElement();
				gmlOut.decreaseDomLevel();
				gmlOut.format();
				out.writeEndElement();
			gmlOut.decreaseDomLevel();
			gmlOut.format();
			out.writeEndElement();
		}
		if(texture.getOrientation()!=null){
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "orientation", citygml.getUri());
			out.writeCharacters(getDoubleArrayString(texture.getOrientation()));
			out.writeEndElement();			
		}
		for(String target:texture.getTargets()){
			gmlOut.format();
			out.writeStartElement(citygml.getPrefix(), "target", citygml.getUri());
			out.writeCharacters(target);
			out.writeEndElement();
		}
		gmlOut.decreaseDomLevel();
		gmlOut.format();
		out.writeEndElement();
	}

	/**
	 * Writes a ParameterizedTexture with the common texture properties and then one target per
	 * association. An association with an href becomes an empty target element carrying xlink:href
	 * and an unprefixed uri attribute. Any other association gets an inline target whose parameter
	 * is written as TexCoordGen, or otherwise as TexCoordList.
	 */
	public void attachXMLParameterizedTexture(CitygmlParameterizedTexture texture ) throws XMLStreamException, URISyntaxException {
		gmlOut.format();
		gmlOut.increaseDomLevel();
		out.writeStartElement(citygml.getPrefix(), "ParameterizedTexture", citygml.getUri());
		attachXMLAbstarctTextureProperties(texture);
		Iterator<CitygmlTextureAssociation> targets = texture.getTargets();
		while(targets.hasNext()){
			CitygmlTextureAssociation target = targets.next();
			if(target.getHref()!=null){
				gmlOut.format();
				out.writeEmptyElement(citygml.getPrefix(), "target", citygml.getUri());
				out.writeAttribute(xlink.getUri(), "href", target.getHref());
				out.writeAttribute("uri", target.getTargetURI());
			}else{
				gmlOut.format();
				gmlOut.increaseDomLevel();
				out.writeStartElement(citygml.getPrefix(), "target", citygml.getUri());
				out.writeAttribute("uri", target.getTargetURI());
				if(target.getTextureParam() instanceof CitygmlTexCoordGen){
					gmlOut.format();
					gmlOut.increaseDomLevel();
					out.writeStartElement(citygml.getPrefix(), "TexCoordGen", citygml.getUri());
						gmlOut.format();
						out.writeStartElement(citygml.getPrefix(), "worldToTexture", citygml.getUri());
						// The world-to-texture values are written as a single space-separated
						// list, in the array's order.
						out.writeCharacters(getDoubleArrayString(((CitygmlTexCoordGen)target.getTextureParam()).getWorldToTexture()));
						out.writeEndElement();
					gmlOut.decreaseDomLevel();
					gmlOut.format();
					out.writeEndElement();
				}else{
					gmlOut.format();
					gmlOut.increaseDomLevel();
					out.writeStartElement(citygml.getPrefix(), "TexCoordList", citygml.getUri());
					Iterator<String> rings = ((CitygmlTexCoordList)target.getTextureParam()).getRings().iterator();
					Iterator<double[]> coords = ((CitygmlTexCoordList)target.getTextureParam()).getTextureCoordinates().iterator();
					// Rings and coordinate arrays are paired by position, and the loop stops at
					// the shorter list. With 3 rings and 2 coordinate arrays, 2 textureCoordinates
					// elements are written and the third ring is dropped.
					while(coords.hasNext() && rings.hasNext()){
						gmlOut.format();
						out.writeStartElement(citygml.getPrefix(), "textureCoordinates", citygml.getUri());
						out.writeAttribute("ring", rings.next());
						out.writeCharacters(getDoubleArrayString(coords.next()));
						out.writeEndElement();
					}
					gmlOut.decreaseDomLevel();
					gmlOut.format();
					out.writeEndElement();
				}
				gmlOut.decreaseDomLevel();
				gmlOut.format();
				out.writeEndElement();
			}
		}
		// Closes the ParameterizedTexture element opened at the start of this method, after every
		// target has been written.
		gmlOut.decreaseDomLevel();
		gmlOut.format();
		out.writeEndElement();
	}

}
