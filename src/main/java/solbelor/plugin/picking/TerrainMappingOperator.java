/*
 * Lets the user edit boundary regions on a terrain grid with the mouse and the keyboard. Each
 * click first picks the closest shape under the pointer to find a GmlGrid and keeps it as
 * activeGrid, which the R, N and C keys then act on. The same click picks again with intersection
 * data and, by button, adds a node, switches the active region or removes the last node of that
 * grid's terrain mapping. Both picks reconfigure the one PickCanvas built in initializeSubclass,
 * which must run before any event arrives.
 */
package solbelor.plugin.picking;

import solbelor.plugin.AbstractPickingOperator;
import solbelor.portrayal.j3d.GmlShape3d;

import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.pickfast.PickIntersection;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import ogc.gml.GmlGrid;
import ogc.gml.Visualizable;

public class TerrainMappingOperator extends AbstractPickingOperator {

	/**
	 * Operation codes passed to pickGridAndEdit; only ADD_NODE, REMOVE_NODE and SWITCH_REGION have
	 * a case there, while new, remove and close region are reached through keyPressed.
	 */
	private static final int OPERATION_ADD_NODE = 1;
	private static final int OPERATION_REMOVE_NODE = 2;
	private static final int OPERATION_SWITCH_REGION = 3;
	private static final int OPERATION_NEW_REGION = 4;
	private static final int OPERATION_REMOVE_REGION = 5;
	private static final int OPERATION_CLOSE_REGION = 6;
	
	private PickCanvas pickfastCanvas = null;
	private GmlGrid activeGrid = null;
    private Logger logging = Logger.getLogger(this.getClass().getCanonicalName());
    
    public TerrainMappingOperator() {
    	logging.setLevel(Level.FINEST);
    }
    
	@Override
	public void initializeSubclass() {
		try {
			// Picking runs over the viewer's canvas and the root of its world, so the viewer must
			// already have both when this is called.
			pickfastCanvas = new PickCanvas(this.getViewer().getCanvas(), this.getViewer().getWorld().getRoot());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Bounds mode with zero tolerance is only the starting setting; each pick helper switches
		// to geometry picking before it picks.
		pickfastCanvas.setMode(PickInfo.PICK_BOUNDS);
		pickfastCanvas.setTolerance(0.0f);
	}

	@Override
	public Object clone() {
		TerrainMappingOperator tmo = new TerrainMappingOperator();
		tmo.activateOnStartUp(this.isActiveOnStartUp());
		return tmo;
	}

	@Override
	public String getDescription() {
		return "mapping in Digital Terrain Models (=creating boundaries)";
	}

	@Override
	public String toString() {
		return "TerrainMappingOperator";
	}

	public void mouseClicked(MouseEvent me) {
		
		// Try to find and use a DTM
		activeGrid = pickGridNode(me);
		
		int buttonId = me.getButton();
		// Left button adds a node, middle switches region, right removes the last node; any other
		// button only updates activeGrid.
		switch(buttonId) {
		case MouseEvent.BUTTON1:
			System.out.println("Button1");
			pickGridAndEdit(me, OPERATION_ADD_NODE);
			break;
		case MouseEvent.BUTTON2:
			System.out.println("Button2");
			pickGridAndEdit(me, OPERATION_SWITCH_REGION);
			break;
		case MouseEvent.BUTTON3:
			System.out.println("Button3");
			pickGridAndEdit(me, OPERATION_REMOVE_NODE);
			break;
		}
	}

	public void mousePressed(MouseEvent e) {
		
	}

	public void mouseReleased(MouseEvent e) {
		
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void keyTyped(KeyEvent e) {
		
	}

	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Every key action works on the grid of the last click and is skipped when there is none.
		switch(keyCode) {
		// remove active region
		case KeyEvent.VK_R:
			if (activeGrid != null) {
				activeGrid.getTerrainMapping().removeActiveRegion();
				System.out.println("TerrainMappingACTION: REMOVE");
			}
			break;
		// create other region
		case KeyEvent.VK_N:
			if (activeGrid != null) {
				activeGrid.getTerrainMapping().newRegion();
				System.out.println("TerrainMappingACTION: NEW");
			}
			
			break;
		// close region
		case KeyEvent.VK_C:
			if (activeGrid != null) {
				activeGrid.getTerrainMapping().closeRegion();
				System.out.println("TerrainMappingACTION: CLOSE");
			}
		}
	}

	public void keyReleased(KeyEvent e) {
		
	}
	
	/**
	 * Picks the closest geometry under the pointer and, only if it is a GmlShape3d showing a
	 * GmlGrid, applies the operation to that grid's terrain mapping; a miss or any other shape
	 * does nothing.
	 */
	private void pickGridAndEdit(MouseEvent me, int operation) {
		pickfastCanvas.setShapeLocation(me);
		pickfastCanvas.setMode(PickInfo.PICK_GEOMETRY);
		// Node, local-to-world transform and closest intersection geometry info are all needed to
		// build the PickIntersection for adding a node.
		pickfastCanvas.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD
				| PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.CLOSEST_GEOM_INFO);
		PickInfo pickInfo = pickfastCanvas.pickClosest();
		if (pickInfo != null) {
			Node pickNode = pickInfo.getNode();
			System.out.println("pickNode: " + pickNode.getName() + " " + pickNode.toString());
			
			if (pickNode instanceof GmlShape3d) {
				GmlShape3d pickShape = (GmlShape3d) pickNode;
				Visualizable vis = pickShape.getVisualizable();
				System.out.println("picked " + vis.getClass() + "   " + vis.toString());
				
				if (vis instanceof GmlGrid) {
					GmlGrid grid = (GmlGrid) vis;
					switch (operation) {
						case OPERATION_ADD_NODE: {
								PickInfo.IntersectionInfo closestIntersectionInfo[] = pickInfo.getIntersectionInfos();
								Transform3D localToVWorld = pickInfo.getLocalToVWorld();
								PickIntersection pickIntersection = new PickIntersection(localToVWorld, closestIntersectionInfo[0]);
								// The vertex of the hit geometry nearest the intersection, in the
								// shape's local coordinates, not the exact hit point.
								Point3d intersectionCoordinates = pickIntersection.getClosestVertexCoordinates();
								// Casting truncates toward zero, so a vertex at (12.7, -0.4)
								// becomes node (12, 0).
								int x = (int) intersectionCoordinates.x;
								int y = (int) intersectionCoordinates.y;
								
								// A first region is created on demand so a node always has a
								// region to join.
								if (grid.getTerrainMapping().numRegions() <= 0) {
									grid.getTerrainMapping().newRegion();
								}
								grid.getTerrainMapping().addNode(x, y);
							}
							break;
						case OPERATION_REMOVE_NODE: {
								grid.getTerrainMapping().removeLastNode();
							}
							break;
						case OPERATION_SWITCH_REGION: {
								// As with adding, a region is created first when there is none, so
								// switching always has a target.
								if (grid.getTerrainMapping().numRegions() <= 0) {
									grid.getTerrainMapping().newRegion();
								}
								grid.getTerrainMapping().switchActiveRegion();
							}
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Lighter pick asking only for the node; returns the grid shown by the closest GmlShape3d, or
	 * null for a miss or another kind of shape.
	 */
	private GmlGrid pickGridNode(MouseEvent me) {
		pickfastCanvas.setShapeLocation(me);
		pickfastCanvas.setMode(PickInfo.PICK_GEOMETRY);
		pickfastCanvas.setFlags(PickInfo.NODE);
		PickInfo pickInfo = pickfastCanvas.pickClosest();
		if (pickInfo != null) {
			Node pickNode = pickInfo.getNode();
			if (pickNode instanceof GmlShape3d) {
				GmlShape3d pickShape = (GmlShape3d) pickNode;
				Visualizable vis = pickShape.getVisualizable();
				if (vis instanceof GmlGrid) {
					return (GmlGrid) vis;
				}
			}
		}
		return null;
	}
}
