/*
 * Holds one boundary polyline traced over a terrain grid and keeps a Java 3D shape in step with
 * it. Nodes are grid cells with their terrain elevation as z. addNode(x, y) rasterises a line from
 * the last node to the new cell, so the boundary stays a chain of adjacent cells, and every change
 * rebuilds the shape through refreshGeometry. The shape sits under a detachable BranchGroup and a
 * TransformGroup that is moved away from identity only to place the single-node marker.
 */
package ogc.gml.grid;

import solbelor.portrayal.j3d.GmlShape3d;

import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ogc.gml.GmlGrid;

/**
 * These classes ({@link TerrainMapping} and {@link TerrainMappingRegion}) provide functionality
 * for the map-terrain tool.
 * 
 */
public class TerrainMappingRegion
{
	private List<Point3f> boundaryCoordinates = null;
	private GmlGrid grid = null;
	
	private BranchGroup bg = null;
	private TransformGroup tg = null;
	private GmlShape3d s3d = null;
	
	public TerrainMappingRegion() {}
	
	public TerrainMappingRegion(GmlGrid grid)
	{
		boundaryCoordinates = new LinkedList<Point3f>();
		s3d = new GmlShape3d();
		s3d.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		s3d.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		s3d.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		s3d.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		s3d.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		s3d.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		
		bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		
		tg = new TransformGroup();
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		bg.addChild(tg);
		tg.addChild(s3d);
		
		this.grid = grid;
	}
	
	public TerrainMappingRegion(GmlGrid grid, Point3f node)
	{
		this(grid);
		boundaryCoordinates.add(node);
		refreshGeometry();
	}
	
	public TerrainMappingRegion(GmlGrid grid, Point3f[] nodes)
	{
		this(grid);
		for(Point3f node : nodes)
			boundaryCoordinates.add(node);
		refreshGeometry();
	}
	
	public TerrainMappingRegion(GmlGrid grid, List<Point3f> nodes)
	{
		this(grid);
		// The caller's list object becomes the boundary, so later changes through either reference
		// affect the same nodes.
		boundaryCoordinates = nodes;
		refreshGeometry();
	}
	
	public void addNode(Point3f node)
	{
		boundaryCoordinates.add(node);
		refreshGeometry();
	}
	
	public void addNode(int x, int y)
	{	
		/*
		 * Create raster-line(s) to last node, if available.
		 * (Harris-Bresenham or
		 * Bresenham, Alan J. 1965: Algorithm for Computer 
		 * Control of a Digital Plotter; IBM Systems Journal 4(1):25-30 )
		 */
		if(boundaryCoordinates != null)
			if(boundaryCoordinates.size() >= 1)
			{
				// The previous node's x and y are truncated to ints; the raster walk starts at
				// that cell, so it is appended once more before the new cells.
				Point3f prev = boundaryCoordinates.get(boundaryCoordinates.size() - 1);
				rasterLine((int)prev.x, (int)prev.y, x, y, grid.isStandardDiagonal());
			}
			else
			{
				/*
				 * create a single new node at (x, y), setting elevation
				 * based on terrain raster.
				 */
				float elevation = grid.getElevation(x, y);
				boundaryCoordinates.add(new Point3f(x, y, elevation));
			}
		refreshGeometry();
	}
	
	/**
	 * 
	 * @param standardDiagonal set TRUE if diagonals in grid are strung from the 
	 * upper left to the lower right corner, FALSE if the diagonals are
	 * oriented the other way around. (Used for quasi-symmetric bresenham.)
	 */
	private void rasterLine(int xP, int yP, int xQ, int yQ, boolean standardDiagonal)
	{
		/*
		 * Bresenham-Algorithm using Harris version
		 */
		
		int x = xP;
		int y = yP;
		int D = 0;
		int HX = xQ - xP;
		int HY = yQ - yP;
		int c = 1;
		int M = 1;
		int xInc = 1;
		int yInc = 1;
		boolean diagonalsAllowed;
		
		// Diagonal steps are allowed only when the line runs parallel to the grid's triangle
		// diagonals: same-sign deltas follow standardDiagonal, mixed signs its inverse, and a zero
		// delta counts as positive.
		if(HX < 0)
			if(HY < 0)
				diagonalsAllowed = standardDiagonal;
			else
				diagonalsAllowed = !standardDiagonal;
		else
			if(HY < 0)
				diagonalsAllowed = !standardDiagonal;
			else
				diagonalsAllowed = standardDiagonal;

		if(HX < 0)
		{
			xInc = -1;
			HX = -HX;
		}
			
		if(HY < 0)
		{
			yInc = -1;
			HY = -HY;
		}
		
		// In the shallow case x steps every time; for P=(0,0) and Q=(2,1), HX=2, HY=1, c=4 and
		// M=2, so (0,0) and (1,0) are added, then D reaches 4 > 2, y steps and (2,1) follows, and
		// without diagonals (2,0) is inserted first.
		if(HY <= HX)
		{
			c = 2 * HX;
			M = 2 * HY;
			while(true)
			{	boundaryCoordinates.add(new Point3f(x, y, grid.getElevation(x, y)));
				if(x == xQ)
					break;
				x += xInc;
				D += M;
				if(D > HX)
				{
					// The extra cell at the new x and old y replaces the diagonal move with two
					// axis-aligned ones along grid edges.
					if(!diagonalsAllowed)
						boundaryCoordinates.add(new Point3f(x, y, grid.getElevation(x, y)));
					y += yInc;
					D -= c;
				}
			}
		}
		else
		{
			c = 2 * HY;
			M = 2 * HX;
			// The steep case mirrors the shallow one with x and y swapped; the loop stops before
			// adding Q, so Q is appended after it.
			while(y != yQ)
			{	boundaryCoordinates.add(new Point3f(x, y, grid.getElevation(x, y)));
				y += yInc;
				D += M;
				if(D > HY)
				{
					if(!diagonalsAllowed)
						boundaryCoordinates.add(new Point3f(x, y, grid.getElevation(x, y)));
					x += xInc;
					D -= c;
				}
			}
			// the end point is part of the line as well
			boundaryCoordinates.add(new Point3f(x, y, grid.getElevation(x, y)));
		}
		
	}
	
	public void removeLastNode()
	{
		if(boundaryCoordinates.size() > 0)
		{
			boundaryCoordinates.remove(boundaryCoordinates.size() - 1);
			refreshGeometry();
		}
	}
	
	public void closeRegion()
	{
		// Only a boundary of at least three nodes whose last node differs from the first by more
		// than 0.01 in some coordinate is closed, by rastering back to the first node's cell.
		if(boundaryCoordinates.size() >= 3 && 
				!boundaryCoordinates.get(0).epsilonEquals(boundaryCoordinates.get(boundaryCoordinates.size() - 1), 1e-2f))
		{
			addNode((int)boundaryCoordinates.get(0).x, (int)boundaryCoordinates.get(0).y);
			refreshGeometry();
		}
	}
	
	public void setAppearance(Appearance app)
	{
		if(s3d != null)
			s3d.setAppearance(app);
	}
	
	private void refreshGeometry()
	{
		// The transform is reset first because only the single-node marker uses it; line strips
		// are built in absolute coordinates.
		tg.setTransform(new Transform3D());
		
		if(boundaryCoordinates == null)
		{
			s3d.removeAllGeometries();
			return;
		}
		else if(boundaryCoordinates.size() == 0)
		{
			s3d.removeAllGeometries();
			return;
		}
		else if(boundaryCoordinates.size() == 1)
		{
			Point3f location = boundaryCoordinates.get(0);
			float height = location.z;
			// A single node is drawn as a 1.5-unit square centred on the origin at the node's
			// elevation, then moved to the node's x and y by the transform.
			float quadsize = 0.75f;
			
			Point3f[] planeCoords =
			{
					new Point3f(-quadsize, -quadsize, height),
					new Point3f(-quadsize,  quadsize, height),
					new Point3f( quadsize,  quadsize, height),
					new Point3f( quadsize, -quadsize, height),
			};
			
			Transform3D trans = new Transform3D();
			Vector3f offset = new Vector3f(location.x, location.y, 0);
			trans.setTranslation(offset);
			tg.setTransform(trans);
			
			try
			{
				s3d.createSimpleShape(planeCoords);
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
				// If the simple shape is refused, the same four corners are tried as a line strip;
				// if that fails too, the shape is emptied.
				try
				{
					s3d.createLineStripShape(planeCoords);
				} catch (IllegalAccessException e1)
				{
					e1.printStackTrace();
					s3d.removeAllGeometries();
				}
			}
			
			return;
		}
		else if(boundaryCoordinates.size() > 1)
		{
			// Two or more nodes become one line strip through all nodes in list order; a failure
			// is only printed.
			Point3f[] line = boundaryCoordinates.toArray(new Point3f[0]); 
			try
			{
				s3d.createLineStripShape(line);
			} catch (IllegalAccessException e)
			{
				//TODO try different return, e.g., points
				e.printStackTrace();
				return;
			}
					
		}
	}
	
	public int numNodes()
	{
		if(boundaryCoordinates != null)
			return boundaryCoordinates.size();
		return 0;
	}
	
	public BranchGroup getGeometry()
	{
		return bg;
	}

}
