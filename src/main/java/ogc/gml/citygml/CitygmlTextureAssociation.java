/*
 * Holds the texture parameterization for one target surface, read from a target node. The node's
 * uri attribute names the surface. If the node's first child is a TexCoordGen or TexCoordList
 * element, it becomes the parameterization at construction. Otherwise the href attribute is kept
 * so that realizeLinks can later look the parameterization up in the owning document's registry.
 * getTCG hands out the Java3D texture coordinate generation of whichever parameterization was
 * found, so for linked entries realizeLinks must run before getTCG.
 */
package ogc.gml.citygml;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.media.j3d.TexCoordGeneration;

import ogc.gml.Document;
import ogc.gml.NodeElement;

/**
 * The texture info as described by the citygml schema. It contains either the
 * proper texture parameterization
 * object or a class which builds the tcg.
 */
public class CitygmlTextureAssociation {

    /**
     * URI of the surface the texturing applies to, taken from the target node's uri attribute.
     */
    private String targetURI = null;

    /**
     * Link to a parameterization defined elsewhere; realizeLinks uses it only when no inline
     * parameterization was parsed.
     */
    private String href = null;

    private CitygmlAbstractTextureParameterization textureParam = null;

    /**
     * Owning document, needed by realizeLinks for its base URI and its element registry.
     */
    private Document doc = null;

    public CitygmlTextureAssociation() {
        super();
    }

    public CitygmlTextureAssociation(NodeElement targetNode) {
        super();
        targetURI = targetNode.getAttributeValue("uri");
        if (targetNode.hasChildren()) {
            // Only the first child is examined; a first child with any other local name leaves
            // textureParam null.
            NodeElement textureParamNode = (NodeElement) targetNode.getChildArray()[0];
            if (textureParamNode.getLocalName().contentEquals("TexCoordGen")) {
                textureParam = new CitygmlTexCoordGen(textureParamNode);
            }
            else if (textureParamNode.getLocalName().contentEquals("TexCoordList")) {
                textureParam = new CitygmlTexCoordList(textureParamNode);
            }
        }
        href = targetNode.getAttributeValue("href");
        doc = targetNode.getDocument();
    }

    /**
     * @return Returns the targetURI.
     */
    public String getTargetURI() {
        return targetURI;
    }

    /**
     * Return the Java3D representation of the texturing information.
     * 
     * @return the TexCoordGeneration object
     */
    public TexCoordGeneration getTCG() {
        // Yields null both for targets without a parameterization and for links that were never
        // resolved.
        if (textureParam == null) return null;

        return textureParam.getTCG();
    }

    /**
     * This method resolves linked texture coords.
     * 
     */
    public void realizeLinks() {
        // An inline parameterization takes precedence, so a parsed child is never overwritten by
        // the link.
        if ((textureParam == null) && (href != null)) {

            try {

                URI key = null;
                String gmlid = href;
                // A colon after the first character is read as a scheme prefix: file, http and
                // https go through URL to URI, urn is parsed directly, and any other scheme leaves
                // key null.
                if (gmlid.indexOf(":") > 0) {
                    String schema = gmlid.substring(0, gmlid.indexOf(":")).trim();
                    if (schema.equalsIgnoreCase("file")) key = new URL(gmlid).toURI();
                    if (schema.equalsIgnoreCase("http") || schema.equalsIgnoreCase("https")) key = new URL(gmlid).toURI();
                    if (schema.equalsIgnoreCase("urn")) key = new URI(gmlid);
                }
                else {
                    URL file = doc.getBaseURI().toURL();
                    // A bare id becomes a fragment resolved against the document's base URI, e.g.
                    // "tex1" with base file:/data/city.gml gives file:/data/city.gml#tex1.
                    if (!gmlid.startsWith("#")) gmlid = "#" + gmlid;
                    URL complete = new URL(file, gmlid);
                    key = complete.toURI();
                }

                // If the link is malformed, the exception is printed and textureParam stays null.
                textureParam = (CitygmlAbstractTextureParameterization) doc.getRegistratedElement(key);

            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @return the textureParam
     */
    public CitygmlAbstractTextureParameterization getTextureParam() {
        return textureParam;
    }

}
