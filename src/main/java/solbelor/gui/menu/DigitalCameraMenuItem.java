/*
 * Menu action that saves a JPEG screenshot of the 3D view. takePicture asks for a target file in a
 * chooser limited to jpg/jpeg. It then renders the viewer's View once into an off-screen Canvas3D
 * whose screen matches the on-screen one, writes the buffer with ImageIO and detaches the
 * off-screen canvas again. The chooser and the canvas are created lazily and kept between shots.
 * Nothing happens without a Solbelor or when the save dialog is cancelled.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.SolbelorViewer;
import solbelor.plugin.GUIMenuItem;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Screen3D;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import tool.fileFilter.GenericFileFilter;

public class DigitalCameraMenuItem extends AbstractAction implements GUIMenuItem {
	private static final long serialVersionUID = -2572372922679133741L;
	private Solbelor solbelor;
	private JFileChooser chooser;
	/**
	 * Reused for every shot, but attached to the View only for the length of one capture.
	 */
	private Canvas3D offscreen;
	
	public DigitalCameraMenuItem() {}

	public void actionPerformed(ActionEvent e) {
		takePicture();
	}

	public Action getAction() {
		return this;
	}

	public Icon getIcon() {
		// The icon path is resolved against the working directory.
		return new ImageIcon("icon/camera.gif");
	}

	public String getId() {		
		return "tools.screenshot:screenshot";
	}

	public String getGroupId() {
		return null;
	}
	
	public int getType() {
		return 1;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
		
	}

	public void takePicture() {
		if(solbelor != null){
			SolbelorViewer viewer = solbelor.getViewer();
			if(chooser == null){
		        chooser = new JFileChooser();
		        chooser.setFileFilter(new GenericFileFilter("jpg", "jpeg"));
		        chooser.setMultiSelectionEnabled(false);
		        // With the accept-all filter turned off, the jpg/jpeg filter is the only choice.
		        chooser.setAcceptAllFileFilterUsed(false);
		        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}	 

			if(chooser.showSaveDialog(solbelor) == JFileChooser.APPROVE_OPTION){
				
				Screen3D onScreen = viewer.getCanvas().getScreen3D();
				// The pixel size of the on-screen Screen3D sets the size of both the image and the
				// off-screen screen, so the two always agree.
				Dimension size = onScreen.getSize();
			
				if(offscreen == null){					
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					GraphicsDevice device = ge.getDefaultScreenDevice();
					GraphicsConfigTemplate3D devconfig = new GraphicsConfigTemplate3D();
					GraphicsConfiguration config = device.getBestConfiguration(devconfig);
					// The true argument makes this an off-screen canvas, which renders into a
					// buffer instead of a window.
					offscreen = new Canvas3D(config, true);
				}
				
				Screen3D offScreen = offscreen.getScreen3D();
				// An off-screen Screen3D needs its pixel size and physical size set before
				// rendering; they are copied so the projection matches the on-screen view.
				offScreen.setSize(onScreen.getSize());
				offScreen.setPhysicalScreenWidth(onScreen.getPhysicalScreenWidth());					
				offScreen.setPhysicalScreenHeight(onScreen.getPhysicalScreenHeight());	
				// Joining the same View makes the shot use the same scene and viewpoint as the
				// screen.
				viewer.getCanvas().getView().addCanvas3D(offscreen);
				
				BufferedImage image = new BufferedImage(size.width,size.height,BufferedImage.TYPE_INT_RGB);
		
				// ALLOW_IMAGE_READ lets buffer.getImage() be read back after the buffer has been
				// rendered into.
				ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGB, image);
				buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
				offscreen.setOffScreenBuffer(buffer);
				offscreen.renderOffScreenBuffer();
				// Blocks until the frame is finished, so the image is complete before it is
				// written.
				offscreen.waitForOffScreenRendering();
				
				File file = chooser.getSelectedFile();	
				int index;
				// Any other extension is replaced: shot.png becomes shot.jpg, and a name without a
				// dot gets ".jpg" appended; a dot in a folder name is no extension.
				if(file.getAbsolutePath().toLowerCase().endsWith(".jpg") || file.getAbsolutePath().toLowerCase().endsWith(".jpeg")){
					// already has a jpeg extension
					;
				} else if(((index = file.getAbsolutePath().lastIndexOf(".")) > file.getAbsolutePath().lastIndexOf(File.separatorChar))){
					file = new File(file.getAbsolutePath().substring(0, index) + ".jpg");			
				} else {
					file = new File(file.getAbsolutePath() + ".jpg");
				}
				
				try {
					// Any write error is only printed and the method carries on, so the canvas is
					// still detached below.
					ImageIO.write(buffer.getImage(), "jpg", file);
				} catch (IOException e) {
					e.printStackTrace();
				}
				viewer.getCanvas().getView().removeCanvas3D(offscreen);
			}		
		}
	}

	/**
	 * Only an existing chooser is updated; one created later starts with its default locale.
	 */
	public void setLocale(Locale locale) {
		if(chooser != null){
			chooser.setLocale(locale);
			chooser.revalidate();
			chooser.repaint();
		}
	}
}
