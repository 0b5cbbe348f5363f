/*
 * Contract for a navigation unit: while active it receives every key, mouse, motion and wheel
 * event of the canvas, and NavigationManagment sets its home transform, calls activate, registers
 * it as listener and then calls integrateTransforms.
 */
package solbelor.plugin;

import solbelor.navigation.NavigationListener;

import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;

public interface NavigationUnitInterface extends MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	
	
	public void setViewer(Canvas3D canvas, ViewingPlatform platform);
	public Object getDescription();
	public String getSimpleName();
	public boolean[] getDegreesOfFreedom();
	public double[] getScales();
	public void setScales(double[] scales);	
	public void setNUIHomeTransform(Transform3D transform);
	/**
	 * Read when the unit is replaced and handed to the next unit as its home, so the view keeps
	 * its position.
	 */
	public Transform3D getNUIHomeTransform();
	public void goHome();
	public void activate();
	public Object clone();
	public void setEnable(boolean enabled);// just zur aktiv bzw. deaktivierung des objekts an sich
	public void integrateTransforms();
	public void addNavigationListener(NavigationListener navigationListener);
}
