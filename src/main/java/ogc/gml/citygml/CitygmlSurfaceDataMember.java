/*
 * Holds one surfaceDataMember of a CityGML appearance: either inline surface data (X3DMaterial,
 * ParameterizedTexture or GeoreferencedTexture) created in the constructor, or an href that
 * realizeLink() resolves later through the document registry. apply() only acts once surfaceData
 * is set, so a member that is only a link needs realizeLink() first.
 */
package ogc.gml.citygml;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import ogc.gml.Document;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;

/**
 * net.opengis.citygml._1_.SurfaceDataMember
 *
 */
public class CitygmlSurfaceDataMember
{
	private String href = null;
	private CitygmlAbstractSurfaceData surfaceData = null;
	private Document doc;
	
	public CitygmlSurfaceDataMember() {}
	
	public CitygmlSurfaceDataMember(NodeElement surfaceDataMemberNode, AppearanceCatalogue appCatalogue)
	{
		// Inline content is parsed only when the property is not a link.
		if (surfaceDataMemberNode instanceof GmlProperty &&
			!((GmlProperty) surfaceDataMemberNode).isLink()) {
			
			Iterator it = surfaceDataMemberNode.getChildren();
				// the following may fail. If so, it means that the
				// <surfaceDataMember> element had no object element, but only an empty
				// href attribute
			Object child = it.next();
			if (child instanceof NodeElement) {
				NodeElement surfaceDataNode = (NodeElement) child;
				
				// Any other local name leaves surfaceData null, so apply() does nothing.
				if (surfaceDataNode.getLocalName().contentEquals("X3DMaterial"))
					surfaceData = new CitygmlX3DMaterial(surfaceDataNode, appCatalogue);
				else
				if (surfaceDataNode.getLocalName().contentEquals("ParameterizedTexture"))
					surfaceData = new CitygmlParameterizedTexture(surfaceDataNode, appCatalogue);
				else
				if (surfaceDataNode.getLocalName().contentEquals("GeoreferencedTexture"))
					surfaceData = new CitygmlGeoreferencedTexture(surfaceDataNode, appCatalogue);
			}
		}
		
		// store the href
		href = surfaceDataMemberNode.getAttributeValue("href");
		// remember document
		doc = surfaceDataMemberNode.getDocument();
	}

	public void apply()
	{ 
		if (surfaceData != null)
			surfaceData.apply();
	}
	
	public void realizeLink()
	{
		if (surfaceData == null && href != null) {
			try {
				URI key = null;
				String gmlid = href;
				
				// A colon after the first character marks a scheme; file, http and https go
				// through URL, urn is taken as is, and any other scheme leaves key null.
				if (gmlid.indexOf(":") > 0) { // it is uri with schema:
					String schema = gmlid.substring(0, gmlid.indexOf(":")).trim();
					
					if (schema.equalsIgnoreCase("file"))
						key = (new URL(gmlid)).toURI();
					
					if (schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https"))
						key = (new URL(gmlid)).toURI();
						
					if (schema.equalsIgnoreCase("urn"))
						key = new URI(gmlid);
				} else { // no schema is given, assume local link
					// Without a scheme the id is a fragment of this document, e.g. "tex1" becomes
					// "#tex1" resolved against the base URI to give base#tex1.
					URL file = doc.getBaseURI().toURL();
									
					if (!gmlid.startsWith("#"))
						gmlid = "#" + gmlid;
						
					URL complete = new URL(file, gmlid);
					key = complete.toURI();
				}
				
				surfaceData = (CitygmlAbstractSurfaceData) doc.getRegistratedElement(key);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		// Inline or resolved, the surface data then realizes its own links.
		if (surfaceData != null)
			surfaceData.realizeLinks();
	}
	
	
	public String getHref() { return href; }
	public CitygmlAbstractSurfaceData getSurfaceData() { return surfaceData; }
}
