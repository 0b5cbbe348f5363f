/*
 * Saves the current 3D view as a JPEG file picked by the user. After the save dialog is approved,
 * an offscreen Canvas3D sized like the onscreen screen is attached to the viewer's View and
 * rendered into an RGB buffer. The image is written, and the canvas is then detached again. The
 * chooser and the offscreen canvas are created on first use and reused for later pictures; as an
 * ActionListener the class runs the same capture from any action event.
 */
package solbelor;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Screen3D;
import javax.swing.JFileChooser;

import tool.fileFilter.GenericFileFilter;

public class DigitalCamera implements ActionListener{
    private SolbelorViewer viewer;
    private JFileChooser chooser;
    private Canvas3D offscreen;
    
    public DigitalCamera(SolbelorViewer viewer){
        this.viewer = viewer;
    }
    
    public void takePicture(){
        
        if(chooser == null){
            chooser = new JFileChooser();
            chooser.setFileFilter(new GenericFileFilter("jpg","jpeg"));
            chooser.setMultiSelectionEnabled(false);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        
        // A cancelled dialog does nothing, so no canvas is created or attached.
        if(chooser.showSaveDialog(viewer.parent) == JFileChooser.APPROVE_OPTION){
            
            Screen3D sOn = viewer.getCanvas().getScreen3D();
            Dimension size = sOn.getSize();
 
            if(offscreen == null){
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice gs = ge.getDefaultScreenDevice();
                GraphicsConfigTemplate3D devconfig= new GraphicsConfigTemplate3D();
                GraphicsConfiguration config = gs.getBestConfiguration(devconfig);
                offscreen = new Canvas3D(config, true);
            }
            Screen3D sOff = offscreen.getScreen3D();   
            // Copying the pixel size and physical size of the onscreen screen gives the offscreen
            // rendering the same size and proportions as the visible view.
            sOff.setSize(sOn.getSize());
            sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
            sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());
            // Offscreen rendering works only on a canvas attached to a View; this one is removed
            // again after writing.
            viewer.getCanvas().getView().addCanvas3D(offscreen);
            
            BufferedImage bImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGB, bImage);
            // The capability lets buffer.getImage read the rendered image back when the file is
            // written.
            buffer.setCapability( ImageComponent2D.ALLOW_IMAGE_READ);
            offscreen.setOffScreenBuffer(buffer);
            offscreen.renderOffScreenBuffer();
            // Blocks until rendering finishes, so the buffer is complete before it is saved.
            offscreen.waitForOffScreenRendering();
            File iFile = chooser.getSelectedFile();
            
            // enforce the .jpg extension
            if(!iFile.getAbsolutePath().toLowerCase().endsWith(".jpg") &&
                    !iFile.getAbsolutePath().toLowerCase().endsWith(".jpeg")){
                int index;
                // Only a dot in the file name counts, not one in a directory name.
                if((index = iFile.getAbsolutePath().lastIndexOf(".")) > iFile.getAbsolutePath().lastIndexOf(File.separatorChar)){
                    // "/home/u/shot.png" becomes "/home/u/shot.jpg", while "/data.v2/shot" falls
                    // to the else branch and becomes "/data.v2/shot.jpg".
                    iFile = new File(iFile.getAbsolutePath().substring(0, index) + ".jpg");
                }else{
                    iFile = new File(iFile.getAbsolutePath() + ".jpg");
                }
            }
            
            try{
                ImageIO.write(buffer.getImage(), "jpg", iFile);
            }catch(IOException e){
                e.printStackTrace();
            }
            // Runs whether or not writing succeeded, because the IOException is only printed.
            viewer.getCanvas().getView().removeCanvas3D(offscreen);
        }
    }

    public void actionPerformed(ActionEvent arg0) {
        this.takePicture();        
    }
}
