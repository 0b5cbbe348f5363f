package ogc.gml.citygml;

import solbelor.registry.Registerable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.media.j3d.TexCoordGeneration;

import ogc.gml.Document;
import ogc.gml.Namespace;
import ogc.gml.NodeElement;

/**
 * Base class of Citygml TextureParameterization.
 * 
 */
public abstract class CitygmlAbstractTextureParameterization implements
		Registerable {
	/** owning document. */
	protected Document doc;
	
	/** absolute id. */
	protected URI gmlID;

	/** this parameterization's id. */
	private String id;

	/** empty constructor. */
	public CitygmlAbstractTextureParameterization() {
		// do nothing
	}

	/**
	 * constructor; register to document.
	 * @param texParamNode xml node.
	 */
	public CitygmlAbstractTextureParameterization(NodeElement texParamNode) {
		// Unlike surface data, no fallback id is generated. Without an id or a document nothing is
		// registered and gmlID stays null.
		this.doc = texParamNode.getDocument();
		id = texParamNode.getAttributeValue("id");
		if (id != null && doc != null) {
			try {
				this.gmlID = this.getKeyURI();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// Registration happens even if building the key URI threw.
			this.doc.registerElement(this);
		}

	}

	/**
	 * provides gml ID of texture Parameterization ID.
	 * 
	 * @return gml ID of Texture ID
	 */
	public String getGmlID() {
		// Returns the plain id attribute in every case.
		Namespace gmlNs = null;
		if (doc != null) {
			gmlNs = doc.getGmlNamespace();
		}
		if (gmlNs != null) {
			return id;
		}
		return id;
	}

	/**
	 * generate key URI.
	 * 
	 * @return a URI identifying this parameterization
	 */
	@Override
	public URI getKeyURI() throws URISyntaxException {
		// This resolves the id exactly like CitygmlAbstractSurfaceData.getKeyURI, and the result
		// is cached. Example: "param1" under base "file:/data/city.gml" gives
		// "file:/data/city.gml#param1".
		if (this.gmlID == null) {
			String gmlid = getGmlID();
			if (gmlid.indexOf(":") > 0) {
				String schema = gmlid.substring(0, gmlid.indexOf(":")).trim();
				if (schema.equalsIgnoreCase("file")) {
					try {
						gmlID = new URL(gmlid).toURI();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				if (schema.equalsIgnoreCase("http")
						|| schema.equalsIgnoreCase("https")) {
					try {
						gmlID = new URL(gmlid).toURI();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				if (schema.equalsIgnoreCase("urn")) {
					gmlID = new URI(gmlid);
				}
			} else {
				URL file = null;
				if (this.doc.getBaseURI() != null) {
					try {
						file = new URL(this.doc.getBaseURI().toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					try {
						file = new File("default.xml").getAbsoluteFile().toURI()
								.toURL();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				if (!gmlid.startsWith("#")) {
					gmlid = "#" + gmlid;
				}
				try {
					if (file != null) {
						URL complete = new URL(file, gmlid);
						gmlID = complete.toURI();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		return gmlID;
	}

	/**
	 * get java 3d Texture Coordinate Generation Object
	 * 
	 * @return a java 3d Texture Coordinate Generation Object
	 */
	public abstract TexCoordGeneration getTCG();

} // _____ E O F _____
