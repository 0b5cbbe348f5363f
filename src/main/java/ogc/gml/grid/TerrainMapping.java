/*
 * Manages the boundary regions drawn over a terrain grid. Regions are kept in a list, and their
 * geometry hangs under one TransformGroup inside the BranchGroup from getGeometryGroup.
 * activeRegion indexes the region receiving nodes, which is drawn white while the others are grey.
 * The first newRegion call pushes the grid's own polygons back in depth, and addNode,
 * removeLastNode and closeRegion forward to the active region, creating or discarding regions as
 * nodes come and go.
 */
package ogc.gml.grid;

import solbelor.portrayal.j3d.GmlShape3d;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;

import ogc.gml.GmlGrid;

/**
 * These classes ({@link TerrainMapping} and {@link TerrainMappingRegion}) provide functionality
 * for the map-terrain tool.
 * 
 */
public class TerrainMapping
{
	private List<TerrainMappingRegion> regions = null;
	private GmlGrid grid = null;
	private BranchGroup geometryGroup = null;
	private TransformGroup transformGroup = null;
	private int activeRegion = -1;	//-1=undefined
	private Appearance activatedApp = null;
	private Appearance inactivatedApp = null;
	
	private boolean isInitialized = false;
	
	public TerrainMapping() {}
	
	public TerrainMapping(GmlGrid grid)
	{
		regions = new LinkedList<TerrainMappingRegion>();
		this.grid = grid;
		
		geometryGroup = new BranchGroup();
		transformGroup = new TransformGroup();
		transformGroup.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_AUTO_COMPUTE_BOUNDS_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		geometryGroup.addChild(transformGroup);
		
		initAppearances();
	}

	/**
	 * Use if you want to set an active region. A region will become active anytime a node is added;
	 * it becomes inactive if a new region is added or a new activeRegion is set.
	 */
	public void newRegion()
	{
		// The offset of bias 2 and factor 1 is applied to the grid's shapes with the first region
		// only, shifting terrain depth so region lines lying on it can show.
		if(!isInitialized)
		{
			setPolygonOffset(2.0f, 1.0f);
			isInitialized = true;
		}
		
		if(activeRegion >= 0)
			regions.get(activeRegion).setAppearance(inactivatedApp);
		TerrainMappingRegion tmr = new TerrainMappingRegion(grid);
		tmr.setAppearance(activatedApp);
		regions.add(tmr);
		transformGroup.addChild(tmr.getGeometry());
		// The new region is the last element, so this index equals size()-1.
		activeRegion = regions.indexOf(tmr);
	}
	
	/**
	 * Use if you want to set an active region. A region will become active anytime a node is added;
	 * it becomes inactive if a new region is added or a new activeRegion is set.
	 */
	public void newRegion(int x, int y)
	{
		newRegion();
		addNode(x, y);
	}
	
	//TODO implement
	public void addRegion()
	{
		
	}
	
	public void removeActiveRegion()
	{
		if(activeRegion >= 0)
		{
			transformGroup.removeChild(regions.get(activeRegion).getGeometry());
			// After removal the first remaining region becomes active, not a neighbour of the
			// removed one.
			regions.remove(activeRegion);
			if(regions.isEmpty())
				activeRegion = -1;
			else
			{
				activeRegion = 0;
				regions.get(activeRegion).setAppearance(activatedApp);
			}
		}
	}
	
	public void closeRegion()
	{
		if(activeRegion >= 0)
			regions.get(activeRegion).closeRegion();
	}
	
	public void switchActiveRegion()
	{
		if(regions.isEmpty())
		{
			activeRegion = -1;
			return;
		}
		else
		{
			// This cycles round-robin, so with three regions the active index goes 0, 1, 2, 0.
			regions.get(activeRegion).setAppearance(inactivatedApp);
			
			if(activeRegion + 1 < regions.size())
				activeRegion ++;
			else
				activeRegion = 0;
			
			regions.get(activeRegion).setAppearance(activatedApp);
		}
	}
	
	public int numRegions()
	{
		if(regions != null)
			return regions.size();
		return 0;
	}
	
	public void addNode(int x, int y)
	{
		if(activeRegion >= 0)
			regions.get(activeRegion).addNode(x, y);
		else
			newRegion(x, y);
	}
	
	public void removeLastNode()
	{
		if(activeRegion >= 0)
		{
			regions.get(activeRegion).removeLastNode();
			// A region left without nodes is removed entirely, which activates region 0 if others
			// remain.
			if(regions.get(activeRegion).numNodes() <= 0)
				removeActiveRegion();
		}
	}
	
	public BranchGroup getGeometryGroup()
	{
		return geometryGroup;
	}
	
	private void initAppearances()
	{
		activatedApp = new Appearance();
		inactivatedApp = new Appearance();
		
		// Both appearances share one 3-pixel antialiased solid line style and differ only in
		// colour: white for the active region, light grey otherwise.
		LineAttributes la = new LineAttributes(3.0f, LineAttributes.PATTERN_SOLID, true);
		ColoringAttributes ca_activated = new ColoringAttributes(1.0f, 1.0f, 1.0f, ColoringAttributes.FASTEST);
		ColoringAttributes ca_inactivated = new ColoringAttributes(0.9f, 0.9f, 0.9f, ColoringAttributes.FASTEST);
		
		activatedApp.setLineAttributes(la);
		activatedApp.setColoringAttributes(ca_activated);
		inactivatedApp.setLineAttributes(la);
		inactivatedApp.setColoringAttributes(ca_inactivated);		
	}
	
	private void setPolygonOffset(float bias, float factor)
	{
		Node node = null;
		
		try
		{
			node = grid.getJ3DNode();
			List<Shape3D> shapes = new LinkedList<Shape3D>();
			
			// Only a BranchGroup is searched; a missing node or any other node type leaves the
			// grid unchanged.
			if(node == null || !(node instanceof BranchGroup))
				return;
			
			extractShapes((BranchGroup) node, shapes);
			
			// Any exception, such as a shape without appearance or polygon attributes, ends the
			// loop and is only printed, so region creation still goes on.
			for(Shape3D shape : shapes)
			{
				PolygonAttributes pa = shape.getAppearance().getPolygonAttributes();
				pa.setPolygonOffset(bias);
				pa.setPolygonOffsetFactor(factor);
			}
		}
		catch (Exception e)
		{
			System.err.println("setting polygon-offset for Grid failed.");
			e.printStackTrace();
		}
	}
	
	private void extractShapes(BranchGroup bg, List<Shape3D> collection)
	{
		// This recurses only into BranchGroup children and collects GmlShape3d leaves, skipping a
		// shape already in the list.
		Enumeration<?> nodes = bg.getAllChildren();
		Node node;
		
		while(nodes.hasMoreElements())
		{
			node = (Node) nodes.nextElement();
			if(node instanceof GmlShape3d){
				
				if( !collection.contains(node))
					collection.add((Shape3D) node);
			}
			else if(node instanceof BranchGroup)
				extractShapes((BranchGroup)node, collection);
		}
	}
}
