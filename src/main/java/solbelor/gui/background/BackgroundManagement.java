package solbelor.gui.background;

import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;

import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.awt.image.RenderedImage;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;

import ogc.gml.citygml.ImageUser;

/**
 * Takes care of the management of the background, so the object 
 * {@link javax.media.j3d.Background} does not need to be managed anywhere in the code
 * by client code.
 * Client code just pushes a set of values to this class, which will then generate the
 * corresponding state of the background. 
 * Unknown values are logged and ignored.
 * The state of the background is valid, if all variables 
 * (type and content) are set so, that they sum up to a reasoned state.
 */
public class BackgroundManagement implements ImageUser {
  public static final Logger log = Logger.getLogger(BackgroundManagement.class.getPackage().getName());
  static {
    log.setLevel(Level.ALL);
  }
    
  
  /**
   * Indicates that the backgound type is a plane, positioned well to the back 
   * of the scene.
   */
  public static final int PLANE = 0;
  
  /**
   * Indicates that the backgound type is a cylinder, positioned well to the back 
   * of the scene.
   */
  public static final int CYLINDER = 1;
  
  /**
   * Indicates that the backgound type is a sphere, positioned well to the back 
   * of the scene.
   */
  public static final int SPHERE = 2;
  
  
  /**
   * Indicates that no background should be manifested behind the scene.
   * The background is set to black without an image.
   */
  public static final int NONE = 10;
  
  public static final int COLOR = 11;
  
  public static final int IMAGE = 12;
  
  /**
   * The background itself
   */
  private Background background;
  
  
  /**
   * The type of the background  
   */
  private int backgroundType;
  
  /**
   * The type of content to be used for the background  
   */
  private int contentType;
  
  /**
   * The color as used as the background's color in case a background is given by a color
   */
  private Color3f color;
  
  /**
   * The image as it is set to be used by 
   * a background that uses an image as it background's content
   */
  private String imageURI; 
  
  /**
   * A reference to the geometry that is used
   * in case the background type is set to {@link #CYLINDER}
   */
  private BranchGroup cylinderGeometry;
  
  /**
   * A reference to the geometry that is used
   * in case the background type is set to {@link #SPHERE}
   */
  private BranchGroup sphereGeometry;
  
  /**
   * The appearance that is used for each background geometry.
   */
  private Appearance appearance;
  
  /**
   * A reference to the image as it is set to be used by 
   * a background that uses an image as it background's content.
   */
  private RenderedImage imageRef;
  
  /**
   * A reference to the image-component or null
   */
  private ImageComponent2D imageComponent;
  
  /**
   * A reference to the texture-object or null, i.e. if
   * no image has been delivered.
   */
  private Texture texture;
  
  /**
   * Reference to the image-catalogue available from the external context.
   */
  private ExtendedImageCatalogue imageCatalogue;
   
  
  
  
  /**
   * Sets up the background management, building up the expected java3D structures
   * except for the application bounds, which need to be set later.
   */
  public BackgroundManagement(Background background, 
                              ExtendedImageCatalogue imageCatalogue) {
    this.background = background;
    this.imageCatalogue = imageCatalogue;
    
    // The appearance must exist before the geometries, because both the cylinder shape and the
    // sphere primitive take it at construction.
    initAppearance();
    initCylinderGeometry();
    initSphereGeometry();    
    
    // Defaults are set before the types, so that setContentType(IMAGE) finds a color stored and
    // the image already requested.
    setImageScaleMode(Background.SCALE_FIT_ALL);
    setColor(new Color3f(0.3f, 0.3f, 0.7f));
    setImage("./sky/sky.jpg");
    
    // If the catalogue has not delivered the image yet, the sphere stays untextured and the
    // background shows its color until deliverImage runs.
    setBackgroundType(SPHERE);
    setContentType(IMAGE);
  }
  
  /**
   * Sets the scope in which this background is active.
   */
  public void setApplicationBounds(Bounds bounds) {
    background.setApplicationBounds(bounds);
  }
  
  /**
   * Sets the image-URI that refers to an image that is used for the texturing of 
   * geometric background-objects.
   */
  public void setImage(String uri) {
    log.finest(uri);
    // A null URI leaves the previous image and binding unchanged.
    if (uri == null) { log.warning("image-uri == null"); return; }
    
    URI imageURI;
    File testFile = new File(uri);
    // Relative paths are resolved against the working directory so the catalogue is bound with an
    // absolute file URI.
    if (!testFile.isAbsolute()) {
      testFile = testFile.getAbsoluteFile();
    }
    imageURI = testFile.toURI();
    
    // The catalogue may call deliverImage on this instance, possibly during this call, so imageURI
    // is stored only after binding.
    imageCatalogue.bind(imageURI, this);
    
    this.imageURI = uri;
    log.finest("Bound this as ImageUser for " + imageURI.toString());
  }
  
  
  /**
   * Sets the image-scale-mode if the given scale-mode is well known, otherwise
   * this method does cancel execution and does not set the scaling to an unknown value.
   */
  public void setImageScaleMode(int imageScaleMode) {
    log.finest(" " + imageScaleMode);
    if (imageScaleMode == Background.SCALE_FIT_ALL ||
        imageScaleMode == Background.SCALE_FIT_MAX ||
        imageScaleMode == Background.SCALE_NONE || 
        imageScaleMode == Background.SCALE_FIT_MIN || 
        imageScaleMode == Background.SCALE_REPEAT || 
        imageScaleMode == Background.SCALE_NONE_CENTER) {
      background.setImageScaleMode(imageScaleMode);
    } else { log.warning("Unknown image-scale-mode " + imageScaleMode);}
  }
  
  
  /**
   * Sets the background-type.
   * If the background-type is unknown, a warning is logged 
   * and no background-type is set.  
   */
  public void setBackgroundType(int backgroundType) {
    Node tg, shape;
    Geometry geom;
    switch (backgroundType) {
      case PLANE: 
        log.finest("PLANE");        
        background.setGeometry(null);
        this.backgroundType = PLANE;
      break;
      case CYLINDER:
        log.finest("CYLINDER");
        
        tg = cylinderGeometry.getChild(0);
        if (tg instanceof TransformGroup) {
          shape = ((TransformGroup) tg).getChild(0);
          if (shape instanceof Shape3D) {
            
            geom = ((Shape3D) shape).getGeometry();
            if (geom instanceof GeometryArray) {
              int texCoordCount = ((GeometryArray) geom).getTexCoordSetCount();
              log.finest("retrieved geom0 has " + texCoordCount + "  tex-coord-sets.");
            } else {log.finest("geom0 not instanceof geometryArray");}
           
            // Geometry index 1 is only present because initCylinderGeometry adds body, bottom and
            // top to a single Shape3D; it is read here for logging alone.
            geom = ((Shape3D) shape).getGeometry(1);
            if (geom instanceof GeometryArray) {              
              int texCoordCount = ((GeometryArray) geom).getTexCoordSetCount();
              log.finest("retrieved geom1  has " + texCoordCount + "  tex-coord-sets.");
            } else {log.finest("geom1 not instanceof geometryArray");}            
          } else {log.finest("grandchild is not a Shape3D");}
        } else {log.finest("child is not a transform-group.");}
        // The branch group is attached whatever the checks above found; they only log the
        // structure and never block the switch.
        background.setGeometry(cylinderGeometry);
        this.backgroundType = CYLINDER;
      break;
      case SPHERE:
        log.finest("SPHERE");
        tg = sphereGeometry.getChild(0);
        if (tg instanceof TransformGroup) {
          shape = ((TransformGroup) tg).getChild(0);
          if (shape instanceof Shape3D) {
            geom = ((Shape3D) shape).getGeometry();
            if (geom instanceof GeometryArray) {
              int texCoordCount = ((GeometryArray) geom).getTexCoordSetCount();
              log.finest("retrieved geom  has " + texCoordCount + "  tex-coord-sets.");
            } else {log.finest("geom not instanceof geometryArray");}
           
            // For the sphere primitive, index 1 exists only if the primitive holds more than one
            // geometry; this lookup only feeds the log.
            geom = ((Shape3D) shape).getGeometry(1);
            if (geom instanceof GeometryArray) {              
              int texCoordCount = ((GeometryArray) geom).getTexCoordSetCount();
              log.finest("retrieved geom1  has " + texCoordCount + "  tex-coord-sets.");
            } else {log.finest("geom1 not instanceof geometryArray");}            
          } else {log.finest("grandchild is not a Shape3D");}
        } else {log.finest("child is not a transform-group.");}
        
        background.setGeometry(sphereGeometry);
        this.backgroundType = SPHERE;
      break;
      default:
        log.warning("BackgroundManagement.setBackgroundType()"+
            ": Unknown background type.");
    }
  }
  
  /**
   * Sets the content-type that is to be used.
   * Note that type {@link #IMAGE} is only shown once an image has been 
   * delivered by the image-catalogue.
   */
  public void setContentType(int contentType) {
    switch (contentType) {
      case NONE:
        log.finest("NONE");
        this.contentType = NONE;
        // The image must be cleared because a Background image is drawn over its color.
        background.setImage(null);
        background.setColor(0.0f, 0.0f, 0.0f);
      break;
      case COLOR:
        log.finest("COLOR");
        this.contentType = COLOR;
        background.setImage(null);
        background.setColor(color);
      break;
      case IMAGE:
        log.finest("IMAGE");
        this.contentType = IMAGE;
        // Without a delivered image nothing is shown yet; deliverImage applies the image later
        // because contentType is already set to IMAGE.
        if (imageRef != null) {
          synchronized (this){
            background.setImage(imageComponent);
            appearance.setTexture(texture);
          }
        }
      break;
      default:
        log.warning("Unknown content type.");
    }
  }
  
  /**
   * Sets the color for this background.
   * A null color is ignored. The color is always remembered, but only applied 
   * to the background immediately if the content-type is {@link #COLOR}.
   */
  public void setColor(Color3f color) {
    log.finest("setColor " + color);
    if (color != null) {
      this.color = color;
      // In any other content type the color is only stored and is applied when
      // setContentType(COLOR) is called.
      if (contentType == COLOR) {
        background.setColor(color);          
      }
    }
  }
  
  public int getBackgroundType() {return backgroundType;}
  public int getContentType() {return contentType;}
  public Color3f getColor() {return color;}
  public int getImageScaleMode() {return background.getImageScaleMode();}
  public String getImageURI() {return imageURI;}
  
  /**
   * Takes the given image and sets it to be used as the background's texture
   * and, if the content-type is {@link #IMAGE}, as the background's image. 
   */
  @Override
  public void deliverImage(RenderedImage image) {
    log.finest(String.valueOf(image));
    
    // Previous image state is cleared first so a null delivery leaves no stale texture or image
    // behind, even though the background and appearance keep whatever they were last given.
    imageRef = null;
    texture = null;
    imageComponent = null;
    if (image == null) { log.warning("delivered image == null"); return;}
    
    // Synchronized together with the IMAGE branch of setContentType so that image component and
    // texture are never applied half built.
    synchronized (this) {
      imageRef = image;           // Not required for further processing 
                                  // but maybe for check-ups
      
      int format = ImageComponent.FORMAT_RGB;   // or 1
      int formatTexture = Texture.RGB;          // or 5
      // Images with alpha get RGBA formats for both the image component and the texture, so
      // transparency is kept; otherwise RGB is used for both.
      if (image.getColorModel().hasAlpha()) {
        format = ImageComponent.FORMAT_RGBA;    // or 2
        formatTexture = Texture.RGBA;           // or 6
      } 
      else {
        format = ImageComponent.FORMAT_RGB;   
      }
      ImageComponent2D ic = new ImageComponent2D(format,
                                                 image.getWidth(), 
                                                 image.getHeight(), 
                                                 true, true);
      ic.set(image);
      imageComponent = ic;
      
      texture = new Texture2D(Texture.BASE_LEVEL,
                              formatTexture,
                              image.getWidth(), 
                              image.getHeight());
      // texture capability bits
      texture.setCapability(Texture.ALLOW_IMAGE_WRITE);
      texture.setCapability(Texture.ALLOW_IMAGE_READ);
      texture.setCapability(Texture.ALLOW_FORMAT_READ);
      // Level 0 is the only mipmap level, matching BASE_LEVEL above.
      texture.setImage(0,ic);
      
      log.finest("TextureLoader creation successful.");
      
      // The texture is always placed on the shared appearance, so cylinder and sphere pick it up
      // regardless of content type.
      appearance.setTexture(texture);
      
      // Only with content type IMAGE is the flat background image replaced; otherwise the color or
      // black stays visible until setContentType(IMAGE).
      if (contentType == IMAGE) {
        background.setImage(ic);
      }
    }
  }
  
  
  
  /**
   * Sets up appearance for a background that consists of a geometry, i.e.
   * one of CYLINDER, SPHERE.
   * The texture may be read and replaced later; faces are not culled.
   */
  private void initAppearance() {
    appearance = new Appearance();
    appearance.setCapability(Appearance.ALLOW_TEXTURE_READ);
    appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);    
    PolygonAttributes pa = new PolygonAttributes();
    // Culling is off because the background geometry is viewed from inside, where front faces
    // would otherwise be discarded.
    pa.setCullFace(PolygonAttributes.CULL_NONE);
    appearance.setPolygonAttributes(pa);    
  }  
  
  /**
   * Sets up a cylinder geometry to be used for the background, 
   * then this method sets the texture coordinates according 
   * to the geometry's geometry array.
   */
  private void initCylinderGeometry() {
    
    // Unit radius and height are enough, since background geometry is drawn at infinity and only
    // its directions matter.
    Cylinder cylinderPrimitive = new Cylinder(1.0f, 1.0f);
    
    // set up texturing of body
    Geometry bodyGeom = cylinderPrimitive.getShape(Cylinder.BODY).getGeometry();
    GeometryArray bodyTextured = setBodyTextureCoordinates(
        (TriangleStripArray) bodyGeom);    
    
    // set up texturing of bottom
    Geometry bottomGeom = cylinderPrimitive.getShape(Cylinder.BOTTOM).getGeometry();
    GeometryArray bottomTextured = setGroundTextureCoordinates(
        (TriangleFanArray) bottomGeom);
    
    // set up texturing of top
    Geometry topGeom = cylinderPrimitive.getShape(Cylinder.TOP).getGeometry();
    GeometryArray topTextured = setSkyTextureCoordinates(
        (TriangleFanArray) topGeom);        
    
    // Creation of the shape
    Shape3D cylinder = new Shape3D();
    cylinder.setAppearance(appearance);
              
    cylinder.addGeometry(bodyTextured);
    cylinder.addGeometry(bottomTextured);
    cylinder.addGeometry(topTextured);
    
    Transform3D rotation = new Transform3D();
    // Both primitives are built around the y axis; rotating a quarter turn about x puts their axis
    // along z, so the top and bottom caps become sky and ground in a z-up scene.
    rotation.rotX(Math.PI / 2.0d);
    TransformGroup transformGroup = new TransformGroup(rotation);
        
    cylinderGeometry = new BranchGroup();
    // Children may be read so setBackgroundType can inspect the transform group and shape beneath.
    cylinderGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    cylinderGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    cylinderGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    cylinderGeometry.setCapability(BranchGroup.ALLOW_DETACH);
    
    cylinderGeometry.addChild(transformGroup);
    transformGroup.addChild(cylinder);                  
  }
  
  
  /**
   * Sets up a spherical geometry to be used for the background.
   * Note, that the appearance as used by this intance is passed to the sphere primitive.
   */
  private void initSphereGeometry() {
    
    // The appearance is passed in so the sphere shares the texture set later by deliverImage.
    Sphere sphere = new Sphere(1.0f,
        79, // primitive flags
        45, // divisions
        appearance);    
    Transform3D rotation = new Transform3D();
    rotation.rotX(Math.PI / 2.0d);
    TransformGroup transformGroup = new TransformGroup(rotation);
    
    sphereGeometry = new BranchGroup();
    sphereGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    sphereGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    sphereGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    sphereGeometry.setCapability(BranchGroup.ALLOW_DETACH);
      
    sphereGeometry.addChild(transformGroup);
    transformGroup.addChild(sphere);        
  }
  
  
  /**
   * Set up of the texture coordinates of the body for a cylindrical like a skybox, that is mapped to the inside 
   * of the cylinder.
   * 
   * @param tsa cylinder
   */
  private GeometryArray setBodyTextureCoordinates(TriangleStripArray tsa) {    
    int count; float[] tCoord, cCoord;    
    tCoord = new float[(count = tsa.getVertexCount()) * 2];
    cCoord = new float[(count = tsa.getVertexCount()) * 3];
    
    tsa.getCoordinates(0, cCoord);
    
    // First tex-coord
    tCoord[0] = 0.0f;
    tCoord[1] = 0.7f;
    // With count vertices the strip holds count/2 columns, so count/2 - 1 steps span u from 0 to
    // 1; e.g. 34 vertices give 16 steps of 0.0625.
    float x_step = 1.0f / (((float) count) / 2.0f - 1.0f);   
    // Odd vertices repeat the previous u and sit on the lower row at v 0.3, even vertices advance
    // u and sit on the upper row at v 0.7, so the body maps the texture band between 0.3 and 0.7.
    for (int i = 1 ; i < count ; i++) {
      if (i % 2 == 0) {
        tCoord[2 * i]     = tCoord[2 * i - 2] + x_step;
        tCoord[2 * i + 1] = 0.7f;// HORIZON
      }
      else {
        tCoord[2 * i]     = tCoord[2 * i - 2];
        tCoord[2 * i + 1] = 0.3f;// HORIZON
      }
    }
    // Reassemble texture mapped cylinders
    int    [] texCoordSetMap = new int[1];                
    // The texture coordinates are attached through GeometryInfo, which rebuilds a new array; the
    // primitive's own array is left untouched and the caller must use the returned one.
    GeometryInfo gi = new GeometryInfo(tsa); 
    gi.setTexCoordSetMap(texCoordSetMap);
    // One texture coordinate set with two components, matching the u,v pairs in tCoord.
    gi.setTextureCoordinateParams(1, 2);
    gi.setTextureCoordinates(0, tCoord);    
    
    return gi.getGeometryArray();
  }
  
  
  /**
   * Sets up the texture-coordinates of the top.
   */
  private GeometryArray setSkyTextureCoordinates(TriangleFanArray tfa) {    
    int count; float[] tCoord, cCoord;    
    tCoord = new float[(count = tfa.getVertexCount()) * 2];
    cCoord = new float[(count = tfa.getVertexCount()) * 3];
    
    tfa.getCoordinates(0, cCoord);
    
    // First 2 tex-coords each
    tCoord[0] = 0.5f;
    tCoord[1] = 1.0f;
    tCoord[2] = 0.0f;
    tCoord[3] = 0.7f;// HORIZON
    // Vertex 0 is the fan centre and vertex 1 starts the rim at u 0, so count - 2 steps carry the
    // rim to u 1; e.g. 18 vertices give steps of 0.0625.
    float x_step = 1.0f / (((float) count) - 2.0f);
    // Each rim vertex advances u from its predecessor and stays on v 0.7, so the top uses the
    // texture band from 0.7 up to 1.0 at the centre.
    for (int i = 2 ; i < count ; i++) {
      tCoord[2 * i]     = tCoord[2 * i - 2] + x_step;
      tCoord[2 * i + 1] = 0.7f;// HORIZON
    }
    // Reassemble texture mapped cylinders
    int    [] texCoordSetMap = new int[1];                
    GeometryInfo gi = new GeometryInfo(tfa); 
    gi.setTexCoordSetMap(texCoordSetMap);
    gi.setTextureCoordinateParams(1, 2);
    gi.setTextureCoordinates(0, tCoord);    
    
    return gi.getGeometryArray();
  }
  
  /**
   * Sets up texture coordinates for the ground, 
   * which is initialized for the texture-area of linear interpolation of 0.0 .. 0.3.
   */
  private GeometryArray setGroundTextureCoordinates(TriangleFanArray tfa) {    
     
    int count; float[] tCoord, cCoord;    
    tCoord = new float[(count = tfa.getVertexCount()) * 2];
    cCoord = new float[(count = tfa.getVertexCount()) * 3];
    
    tfa.getCoordinates(0, cCoord);
    
    tCoord[0] = 0.5f;
    tCoord[1] =  0.0f;
    // The rim is filled from the last vertex backwards, so the bottom fan winds the other way
    // round from the top and u still runs from 0 at the last vertex up to 1 at vertex 1.
    tCoord[2 * (count - 1)] = 0.0f;
    tCoord[2 * (count - 1) + 1] = 0.3f; //HORIZON
    float x_step = 1.0f / (((float) count) - 2.0f);
    // Vertex 0 is skipped because it is the fan centre at v 0.0; every rim vertex lies on v 0.3,
    // which meets the lower edge of the body band.
    for (int i = count - 2 ; i > 0 ; i--) {
      tCoord[2 * i]     = tCoord[2 * i + 2] + x_step;
      tCoord[2 * i + 1] = 0.3f; // HORIZON
    }
    // Reassemble texture mapped cylinders
    int    [] texCoordSetMap = new int[1];                
    GeometryInfo gi = new GeometryInfo(tfa); 
    gi.setTexCoordSetMap(texCoordSetMap);
    gi.setTextureCoordinateParams(1, 2);
    gi.setTextureCoordinates(0, tCoord);    
    
    return gi.getGeometryArray();
  }  
}
