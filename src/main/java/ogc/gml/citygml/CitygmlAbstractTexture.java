/*
 * Parses a CityGML texture element into an image URL, MIME type, texture type, wrap mode and
 * border colour, and binds itself under that URL in the appearance catalogue's image catalogue. An
 * image arrives later through deliverImage, which records the image's transparency, builds a Java
 * 3D Texture2D from it and then calls the subclass's setTexture. buildTexture reads the wrap mode
 * and border colour set by the constructor, so those must be parsed before any image is delivered.
 * setAppearanceCapabilities and applyImageTransparency are helpers that subclasses use to prepare
 * an Appearance for the texture.
 */
package ogc.gml.citygml;

import java.awt.Transparency;
import java.awt.image.RenderedImage;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color4f;

import ogc.gml.NodeElement;

/**
 * Abstract Texture which is common for 
 * <ul>
 *   <li>georeferenced Textures</li>
 *   <li>tileable textures</li>
 * </ul>
 * 
 */
public abstract class CitygmlAbstractTexture 
	extends CitygmlAbstractSurfaceData
	implements ImageUser
{
	/** texture type typical. */
	public static final int CITYGML_TEXTURETYPE_TYPICAL  = 1;
	/** texture type specific. */
	public static final int CITYGML_TEXTURETYPE_SPECIFIC = 2;
	/** texture type unknown. */
	public static final int CITYGML_TEXTURETYPE_UNKNOWN  = 3;

	/** undefined wrap mode. */
	public static final int CITYGML_WRAPMODE_NONE   = 1;
	/** wrapping active. */
	public static final int CITYGML_WRAPMODE_WRAP   = 2;
	/** mirroring texture. */
	public static final int CITYGML_WRAPMODE_MIRROR = 3;
	/** clamping texture. */
	public static final int CITYGML_WRAPMODE_CLAMP  = 4;
	/** paint border as well as clamp. */
	public static final int CITYGML_WRAPMODE_BORDER = 5;

	/** link to texture image. */
	protected URL imageURI = null;

	/** mime type of texture image. */
	protected String mimeType = null;

	/** 
	 * is specficied as typical, specific or unkown. 
	 */
	protected int textureType  = CITYGML_TEXTURETYPE_UNKNOWN;

	/** texture wrapping mode (see constants). */
	protected int wrapMode = CITYGML_WRAPMODE_WRAP;

	/** border color. */
	protected Color4f borderColor = null;

	/** referring a j3d texture object. */
	protected Texture texture = null;

	/**
	 * Last image handed to deliverImage; it stays null until then, and a failed delivery sets it
	 * back to null.
	 */
	protected RenderedImage imageRef = null;
	
	/** transparency type of the delivered image. */
	private int transparency = Transparency.OPAQUE;

	/**
	 * Keeps the field defaults: imageURI and borderColor stay null, since the grey default border
	 * is applied only by the parsing constructor.
	 */
	public CitygmlAbstractTexture() {
		// nothing to do
	}

  /** constructinator.
   * @param textureNode the xml node from xml document hosting this texture.
   * @param appCatalogue the appearance catalogue.
   */
	public CitygmlAbstractTexture(NodeElement textureNode, AppearanceCatalogue appCatalogue) {
		// The super constructor sets appCatalogue and registers this texture with the document;
		// the catalogue is needed below for the image binding.
		super(textureNode, appCatalogue );
		URL baseURL = null;
		try {
			// Relative image references are resolved against the document's directory; if this
			// fails, baseURL stays null and the image reference must be an absolute URL.
			baseURL = textureNode.getDocument().getDirectoryURI().toURL();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		String uriString  = textureNode.getChildValueByLocalName("imageURI");
		try {
			if ( baseURL!=null && !uriString.startsWith("http://") ) {
				this.imageURI = new URL(baseURL, uriString);
			} else {
				this.imageURI = new URL(uriString);
			}
			System.out.println("imageURI:  " + imageURI.toString());
			System.out.println(imageURI.getProtocol() + "  " + imageURI.getPath());
			try {
				// Binds this texture as an ImageUser under the image's URI; deliverImage is the
				// callback through which the image reaches it.
				this.appCatalogue.getImageCatalogue().bind(this.imageURI.toURI(), this);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			// On a malformed URL, imageURI stays null and nothing is bound in the image catalogue.
			System.out.println("Unresolvable texture-URL: " + uriString);
			e.printStackTrace();
		}
		this.mimeType = textureNode.getChildValueByLocalName("mimeType");
		String content = textureNode.getChildValueByLocalName("textureType");
		if ( content != null ) {
			// Matching is exact and case-sensitive; any other value keeps the default of unknown.
			if ( content.contentEquals("typical") ) this.textureType = CITYGML_TEXTURETYPE_TYPICAL;
			else if ( content.contentEquals("specific") ) this.textureType = CITYGML_TEXTURETYPE_SPECIFIC;
			else if ( content.contentEquals("unknown") ) this.textureType = CITYGML_TEXTURETYPE_UNKNOWN; 
		}
		content = textureNode.getChildValueByLocalName("wrapMode");
		if ( content != null ) {
			// The checks are independent, but at most one can match; an unrecognised value keeps
			// the default of wrap.
			if ( content.contentEquals("none") )   this.wrapMode = CITYGML_WRAPMODE_NONE;
			if ( content.contentEquals("wrap") )   this.wrapMode = CITYGML_WRAPMODE_WRAP;
			if ( content.contentEquals("mirror") ) this.wrapMode = CITYGML_WRAPMODE_MIRROR;
			if ( content.contentEquals("clamp") )  this.wrapMode = CITYGML_WRAPMODE_CLAMP;
			if ( content.contentEquals("border") ) this.wrapMode = CITYGML_WRAPMODE_BORDER;
		}
		content = textureNode.getChildValueByLocalName("borderColor");
		if ( content != null ) {
			// parseColorAndOpacity returns null for fewer than four numbers or for any component
			// outside 0..1, e.g. "1 0 0 1.5", and the grey default below then applies.
			this.borderColor = parseColorAndOpacity(content);
		}
		// default border color when none or an invalid one is given
		if ( borderColor == null ) {
			borderColor = new Color4f(0.8f, 0.8f, 0.8f, 0.8f);
		}
	}

	/**
	 * Rebuilds the texture field from each delivered image, so a later delivery replaces the
	 * earlier texture object.
	 */
	private void buildTexture(RenderedImage image) {
		if (image == null) return;
		
		// image format & transparency
		int format = ImageComponent2D.FORMAT_RGB;
		int formatTexture = Texture.RGB;
		// Images with an alpha channel, such as an ARGB PNG, get RGBA formats for both the image
		// component and the texture; all others use RGB.
		if (image.getColorModel().hasAlpha()) {
			format = ImageComponent2D.FORMAT_RGBA;
			formatTexture = Texture.RGBA;
		} else {
			format = ImageComponent2D.FORMAT_RGB;
		}
		// The last two arguments make the component refer to the image by reference rather than
		// copy it, with the y axis pointing up.
		ImageComponent2D ic =
			new ImageComponent2D(
					format,
					image.getWidth(),
					image.getHeight(),
					true,
					true);
		ic.set(image);

		texture = new Texture2D(
				Texture.BASE_LEVEL,
				formatTexture,
				image.getWidth(),
				image.getHeight());
		// texture capability bits
		texture.setCapability(Texture.ALLOW_IMAGE_WRITE);
		texture.setCapability(Texture.ALLOW_IMAGE_READ);
		texture.setCapability(Texture.ALLOW_FORMAT_READ);
		// The boundary colour is only visible in the clamp-to-boundary and clamp modes chosen
		// below.
		texture.setBoundaryColor(borderColor);
		texture.setImage(0, ic);

		// none lets areas outside the image show the border colour, clamp stretches the edge
		// texels, and border uses CLAMP; a wrapMode value outside the constants leaves the
		// texture's default boundary modes.
		switch (wrapMode) {
			case CITYGML_WRAPMODE_NONE:
				texture.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
				texture.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
				break;
			case CITYGML_WRAPMODE_WRAP:
				texture.setBoundaryModeS(Texture.WRAP);
				texture.setBoundaryModeT(Texture.WRAP);
				break;
			case CITYGML_WRAPMODE_MIRROR:
				texture.setBoundaryModeS(Texture.WRAP);
				texture.setBoundaryModeT(Texture.WRAP);
				break;
			case CITYGML_WRAPMODE_CLAMP:
				texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
				texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
				break;
			case CITYGML_WRAPMODE_BORDER:
				texture.setBoundaryModeS(Texture.CLAMP);
				texture.setBoundaryModeT(Texture.CLAMP);
				break;
		}
	}
	
	/**
	 * set Image and retreive texture object.
	 */
	@Override
	public void deliverImage(RenderedImage image) {
		// Stored before the null check so getImage always reflects the most recent delivery.
		this.imageRef = image;
		if (image != null ) {
			// The ColorModel reports OPAQUE, BITMASK or TRANSLUCENT; applyImageTransparency later
			// uses this value to decide how to blend.
			this.transparency = image.getColorModel().getTransparency();
			System.out.println("(" + transparency + ")imageURI :: " + imageURI.toExternalForm());
			// The texture must exist before setTexture runs, because the subclass attaches the
			// texture field built here.
			this.buildTexture(imageRef);
			this.setTexture();
		} else {
			System.out.println("deliver image failed!");
			if (imageURI != null ) System.out.println("imageURI :: " + imageURI.toExternalForm());
		}
	}

	/**
	 * set texture object.
	 */
	public abstract void setTexture();

	/**
	 * Capability bits must be set before the appearance becomes live.
	 * Polygon attributes are created when missing so their capabilities can be set too.
	 */
	protected void setAppearanceCapabilities(Appearance app) {
		// read and write capability bits of all appearance components
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		// Read and write bits allow each appearance component to be replaced or queried after the
		// appearance has been compiled or made live.
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_MATERIAL_READ);
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXGEN_READ);
		app.setCapability(Appearance.ALLOW_TEXGEN_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		if (app.getPolygonAttributes() == null) app.setPolygonAttributes(new PolygonAttributes());
		app.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_OFFSET_READ);
		app.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);
		app.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		app.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
	}

	/**
	 * Opaque images return at once and leave the appearance untouched; only bitmask or translucent
	 * images set up blending.
	 */
	protected void applyImageTransparency(Appearance app) {
		if (transparency != Transparency.BITMASK && transparency != Transparency.TRANSLUCENT) {
			return;
		}
		
		if (app.getTextureAttributes() == null) {
			// A newly created TextureAttributes uses REPLACE, so the texel colour and alpha
			// replace the surface colour instead of being modulated by it.
			TextureAttributes textureAttrib = new TextureAttributes();
			textureAttrib.setPerspectiveCorrectionMode(
					TextureAttributes.
					NICEST);
			textureAttrib.setTextureMode(
					TextureAttributes.
					REPLACE);
			app.setTextureAttributes(textureAttrib);
		}
		if (app.getPolygonAttributes() == null) {
			app.setPolygonAttributes(new PolygonAttributes());
			app.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_OFFSET_READ);
			app.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_OFFSET_WRITE);
		}
		// Filled polygons without face culling keep both sides of a see-through surface visible.
		app.getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);
		app.getPolygonAttributes().setCullFace(PolygonAttributes.CULL_NONE);
		if (app.getTransparencyAttributes() == null) {
			// A new TransparencyAttributes starts fully transparent (1.0); existing attributes
			// keep their value and only have their mode overwritten below.
			TransparencyAttributes ta = new TransparencyAttributes();
			ta.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
			ta.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
			ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
			ta.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
			ta.setTransparency(1.0f);
			app.setTransparencyAttributes(ta);
		}
		// Bitmask images use the FASTEST mode, while translucent images need BLENDED so partial
		// alpha values are mixed.
		if (transparency == Transparency.BITMASK) {
			app.getTransparencyAttributes().setTransparencyMode(TransparencyAttributes.FASTEST);
		}
		if (transparency ==  Transparency.TRANSLUCENT) {
			app.getTransparencyAttributes().setTransparencyMode(TransparencyAttributes.BLENDED);
		}
	}

	public Color4f getBorderColor() {
		return this.borderColor;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public Texture getTexture() {
		return this.texture;
	}

	public int getTextureType() {
		return this.textureType;
	}

	public int getWrapMode() {
		return this.wrapMode;
	}

	public URL getImageURI() {
		return this.imageURI;
	}

	/**
	 * Returns null before any delivery and after a failed one.
	 */
	public RenderedImage getImage() {
		return this.imageRef;
	}
	
	/**
	 * get transparency type.
	 * @return transparency type
	 */
	public int getTransparency() {
		// OPAQUE until an image with an alpha channel has been delivered.
		return transparency;
	}
} // _____ E O F _____
