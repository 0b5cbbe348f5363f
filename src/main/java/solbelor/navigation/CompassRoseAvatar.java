package solbelor.navigation;

import solbelor.plugin.NavigationUnitInterface;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.ViewerAvatar;

import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Viewer avatar that draws a small N/S/E/W rose with a coordinate cross in the top right corner of
 * the first canvas and counter-rotates it so it keeps its world orientation while the view turns.
 */
public class CompassRoseAvatar extends ViewerAvatar implements NavigationListener, ComponentListener
{        
    private View             view;
    
    private NavigationManagment manager;
    
    private TransformGroup   tgTransScale;
    private TransformGroup   tgRot;
    
    private List<TransformGroup> updateOnRotChange;
    
    
    public CompassRoseAvatar(NavigationManagment manager, View view)
    {
        super();
        
        this.view = view;
        this.manager = manager;
        
        tgTransScale        = new TransformGroup();
        tgRot               = new TransformGroup();
        updateOnRotChange   = new LinkedList<TransformGroup>();
        
        // Assumes the view already has a canvas at index 0; resizing it re-fits the rose via
        // componentResized.
        this.view.getCanvas3D(0).addComponentListener(this);
        
        tgTransScale.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tgTransScale.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tgRot.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tgRot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        tgTransScale.addChild(tgRot);
        addChild(tgTransScale);
        
        // Runs before the geometry is attached; it only sets tgTransScale, so the order with the
        // text geometry does not matter.
        updateTransScale();
        
        tgRot.addChild(createTextGeometry());
        
        manager.addNavigationListener(this);
        //add the rotation group for updating its rotation on change of view rotation
        updateOnRotChange.add(tgRot);
    }
    
    /**
     * Applies the inverse of the view rotation to every registered group, cancelling it so the
     * rose stays aligned with the world axes. The view platform's transform is read, which already
     * holds the reported move; the head transform is only updated with the next frame.
     */
    private void updateRotation()
    {       
        Transform3D transform = new Transform3D();
        manager.getTargetTransformation(transform);
        
        Matrix3f rotation = new Matrix3f();
        transform.getRotationScale(rotation);
        // Removes any scale from the view transform so that the transpose below is the true
        // inverse of the rotation.
        rotation.normalize();
        // For an orthonormal rotation the transpose equals the inverse.
        rotation.transpose();
        
        Transform3D newTrans = new Transform3D();
        newTrans.setRotation(rotation);
        
        Iterator<TransformGroup> iter = updateOnRotChange.iterator();
        while (iter.hasNext())
        {
            iter.next().setTransform(newTrans);
        }
    }
    
    /**
     * Places and scales tgTransScale so the rose sits near the top right of canvas 0 at any canvas
     * size and field of view.
     */
    private void updateTransScale()
    {
        //tgRot must be scaled to fit the screensize and moved to top right hand
        double borderTendency = 0.9; //tendency to move the cube to top right. Smaller for alignment border-top right
        double sizeRelativeToFOV = 0.15;
        
        // Without a canvas there is no pixel size to derive the aspect ratio from, so the
        // transform is left unchanged.
        if (view.numCanvas3Ds() <= 0)
        {
            return;
        }
        
        Canvas3D canvas  = view.getCanvas3D(0);
        
        double width    = view.getFieldOfView();                          //horizontal fovx
        int pixelWidth  = canvas.getWidth();                                 //width in pixel
        int pixelHeight = canvas.getHeight();                                //height in pixel
        
        // A canvas of height 0 gives an infinite or NaN ratio; the multiplication by 1.0 forces
        // floating point division.
        double aspectRatio = pixelWidth * 1.0 / pixelHeight;                //aspectRatio: needed to scale height according to fov
        // Worked example: a fov of 0.785 rad on an 800x600 canvas gives a ratio of 1.333 and a
        // vertical fov of about 0.589 rad.
        double height      = width / aspectRatio;                           //fovy
        
        //to calculate points of viewing frustum, the angle-dependent value
        //must be devided by 2 because we calculate the extreme point of the unit-frustum
        //we multiply the ratio with this because we want to position the cube at top right
        double remappedX   = (borderTendency * Math.sin(width / 2)); 
        // The Y offset is positive, so the offset is applied upward in view space.
        double remappedY   = (borderTendency * Math.sin(height / 2));   
        double remappedZ   = -1;
        double remappedSize;
        
        //we must adopt the size for canvas-width < canvas-height
        if (pixelWidth > pixelHeight)
        {
            // The size follows the smaller of the two fov extents, so the rose fits the shorter
            // side of the canvas.
            remappedSize = sizeRelativeToFOV * Math.sin(height / 2);       
        }
        else
        {
            remappedSize = sizeRelativeToFOV * Math.sin(width / 2);       
        }
        
        //since the far-plane must not be considered, we have to squeeze the compass-rose
        //to the area between the 1.0 and the sqrt(1/3) (sqrt(2)/2 without far plane) or 0.5
        //since the canvas panel is not 'ideal', we have to adjust this value by incrementation
        //otherwise the navigation-compass in the corner is only a point or cut off when rotating
        remappedSize *= 0.585;
        remappedX    *= 0.585;
        remappedY    *= 0.585;
        remappedZ    *= 0.585;
        
        Transform3D transScale = new Transform3D();
        // The geometry spans about one unit at scale 1, so it is halved here.
        transScale.setScale(remappedSize * 0.5); //standardsize without transformations is one
        transScale.setTranslation(new Vector3d(remappedX, remappedY, remappedZ));
        
        tgTransScale.setTransform(transScale);
    }
    
    private Node createTextGeometry()
    {
        Appearance textApp = new Appearance();
        ColoringAttributes textColor = new ColoringAttributes();
        textColor.setColor(1.0f, 0.0f, 0.0f);
        textApp.setColoringAttributes(textColor);
        textApp.setMaterial(new Material());
        
        Font3D textFont = new Font3D(new Font("Helvetica", Font.PLAIN, 1), new FontExtrusion());
        
        BranchGroup bg = new BranchGroup();
        
        bg.addChild(createTextNode("N", new Vector3f(0.0f, 1.0f, 0.0f), textFont, textApp));
        bg.addChild(createTextNode("S", new Vector3f(0.0f, -1.0f, 0.0f), textFont, textApp));
        bg.addChild(createTextNode("E", new Vector3f(1.0f, 0.0f, 0.0f), textFont, textApp));
        bg.addChild(createTextNode("W", new Vector3f(-1.0f, 0.0f, 0.0f), textFont, textApp));
        bg.addChild(createCoordCross(0.5f));
        return bg;
    }
    
    /**
     * Builds the label chain world -> rot -> bbox -> shape; the bbox translation shifts the text
     * so its centre sits on location.
     */
    private Node createTextNode(String text, Vector3f location, Font3D font, Appearance app)
    {
        Text3D    text3d;
        Shape3D   shape;
        BoundingBox bbox;
        Transform3D transWorld;
        Transform3D transRot;
        Transform3D transBBOX;
        Vector3d bboxCenter;
        TransformGroup tgBBOX;
        TransformGroup tgWorld;
        TransformGroup tgRot;
        
        text3d = new Text3D(font, text);
        text3d.setAlignment(Text3D.ALIGN_CENTER);
        shape = new Shape3D(text3d, app);
        
        //create boundig-box for centering the up left corner
        bbox = new BoundingBox();
        text3d.getBoundingBox(bbox);
        
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        
        bbox.getLower(lower);
        bbox.getUpper(upper);
        
        
        bboxCenter = new Vector3d();
        bboxCenter.x  = (upper.x + lower.x) / 2;
        bboxCenter.y  = (upper.y + lower.y) / 2;
        bboxCenter.z  = (upper.z + lower.z) / 2;
        
        // Negated so the translation moves the text's centre to the origin.
        bboxCenter.scale(-1);
        
        transWorld = new Transform3D();
        transRot   = new Transform3D();
        transBBOX  = new Transform3D();
        
        transWorld.setTranslation(location);
        transBBOX.setTranslation(bboxCenter);
        
        tgWorld = new TransformGroup(transWorld);
        tgRot   = new TransformGroup(transRot);
        tgBBOX  = new TransformGroup(transBBOX);
        
        // Lets the label's rotation be written after the node goes live; tgRot is never added to
        // updateOnRotChange here.
        tgRot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        tgWorld.addChild(tgRot);
        tgRot.addChild(tgBBOX);
        tgBBOX.addChild(shape);
        
        return tgWorld;
    }
    
    /**
     * Cross of three arrows: the first along +Y, the rotX one along +Z, and the rotZ(-pi/2) one
     * along +X.
     */
    private Node createCoordCross(float size)
    {
        BranchGroup       bg;
        Transform3D           trans1;
        Transform3D           trans2;
        Transform3D           trans3;
        TransformGroup        tgArrow1;
        TransformGroup        tgArrow2;
        TransformGroup        tgArrow3;
        
        bg = new BranchGroup();
        trans1 = new Transform3D();
        trans2 = new Transform3D();
        trans3 = new Transform3D();
        
        trans2.rotX(Math.PI / 2);
        trans3.rotZ(-Math.PI / 2);
        
        tgArrow1 = new TransformGroup(trans1);
        tgArrow2 = new TransformGroup(trans2);
        tgArrow3 = new TransformGroup(trans3);
        
        tgArrow1.addChild(createArrow(size));
        tgArrow2.addChild(createArrow(size));
        tgArrow3.addChild(createArrow(size));
        
        bg.addChild(new Sphere(size * 0.2f));
        
        bg.addChild(tgArrow1);
        bg.addChild(tgArrow2);
        bg.addChild(tgArrow3);
        
        return bg;
    }
    
    /**
     * Arrow along +Y: a cylinder from 0 to size and a cone centred at 1.25*size, so the cone's
     * base meets the cylinder's end.
     */
    private Node createArrow(float size)
    {
        BranchGroup bg = new BranchGroup();
        
        float cylinderRadius = 0.1f;
        float cylinderHeight = 1.0f;
        float coneRadius     = 0.25f;
        float coneHeight     = 0.5f;
        
        Transform3D transCone = new Transform3D();
        Transform3D transCylinder = new Transform3D();
        
        transCone.setTranslation(new Vector3f(0.0f, 1.25f * size, 0.0f));
        transCylinder.setTranslation(new Vector3f(0.0f, 0.5f * size, 0.0f));
        
        TransformGroup tgCone = new TransformGroup(transCone);
        TransformGroup tgCylinder = new TransformGroup(transCylinder);
        
        tgCone.addChild(new Cone(size * coneRadius,         size * coneHeight));
        tgCylinder.addChild(new Cylinder(size * cylinderRadius,  size * cylinderHeight));
        
        bg.addChild(tgCone);
        bg.addChild(tgCylinder);
        
        return bg;
    }

    @Override
    public void reportRotation(NavigationUnitInterface nui)
    {
        updateRotation();
    }

    @Override
    public void reportTranslation(NavigationUnitInterface nui) {}

    @Override
    public void reportZoom(NavigationUnitInterface nui) {}

    @Override
    public void componentHidden(ComponentEvent arg0) {}

    @Override
    public void componentMoved(ComponentEvent arg0) {}

    /**
     * Keeps the rose in the corner when the canvas aspect ratio changes.
     */
    @Override
    public void componentResized(ComponentEvent arg0)
    {
        updateTransScale();
    }

    @Override
    public void componentShown(ComponentEvent arg0) {}
}
