/*
 * Builds a triangle mesh for a rectangular window of a GML grid's elevation raster. The
 * constructor stores the window bounds in grid index space, together with the grid's elevation
 * array and envelope origin. generateGeometry then lays out one vertex per grid cell and picks a
 * triangle winding from the grid's handedness and diagonal direction. It passes the indexed
 * triangles through Java 3D's normal generator and stripifier, and all sections share those two
 * static helpers.
 */
package ogc.gml.grid;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ogc.gml.GmlGrid;

public class GmlVirtualGridSection
{
	static NormalGenerator ng = new NormalGenerator();
	static Stripifier strip = new Stripifier();
	
	GmlGrid grid;
	int low1, high1, low2, high2;
	float[][] elevations;
	/**
	 * These are the envelope origin of the elevation array, subtracted from grid indices so that
	 * the envelope's low index maps to array position 0.
	 */
	int lowEnvelope1;
	int lowEnvelope2;
	
	public GmlVirtualGridSection(GmlGrid grid, int low1, int high1, int low2, int high2)
	{
		this.grid = grid;
		this.low1 = low1;
		this.high1 = high1;
		this.low2 = low2;
		this.high2 = high2;
		this.elevations = grid.getElevationArray();
		this.lowEnvelope1 = grid.getLowEnvelope1();
		this.lowEnvelope2 = grid.getLowEnvelope2();
	}
	
	public GeometryArray generateGeometry()
	{
		// Bounds are inclusive, so low1=2 and high1=4 give size1=3; a 3x2 window yields 6 points
		// and (2*1)*2=4 triangles, two per cell.
		int size1 = high1 - low1 + 1;
		int size2 = high2 - low2 + 1;
		int number_of_points  = size1 * size2;
		int number_of_triangles = (size1-1) * (size2-1) * 2;
		
		/*
		 * Creating coordinates representing grid points.
		 * Grid point coordinates are currently stored in 
		 * a 2-dimensional array.
		 */
		Point3f[][] gridCoordinates = new Point3f[size2][size1];
		
		for(int j = low2, l = 0; j <= high2; j ++, l++)
			for(int i = low1, k = 0; i <= high1; i ++, k++)
			{
				Point3f point;
				// Vertex x and y are the raw grid indices; the elevation array is indexed first by
				// the axis-1 offset, then by the axis-2 offset.
				point = new Point3f(i, j, elevations[i - lowEnvelope1][j - lowEnvelope2]);
				gridCoordinates[l][k] = point;
			}
		
		/*
		 * Normal vector.
		 * 
		 * Determining whether coordinate grid is right-handed or 
		 * left handed
		 */
		Vector3f n = new Vector3f(); 
		// The cross product of the offset vectors gives the grid's own orientation; a positive dot
		// with the grid normal means right-handed, while zero or negative counts as left-handed.
		n.cross(grid.getOffsetVector1(), grid.getOffsetVector2());
		float s = n.dot(grid.getNormal());
		boolean rightHanded;
		rightHanded = (s > 0);
		
		/*
		 * Creating indices representing triangles of grid.
		 * Triangle indices are currently stored as integer 
		 * vectors.
		 */
		int[] indexArray = new int[number_of_triangles*3];
		int index = 0;
		int lower_left, lower_right, upper_left, upper_right;
		
		if(rightHanded)
			for(int i = 1; i < size1; i ++)
				for(int j = 1; j < size2; j ++)
				{
					// Vertices are numbered row by row with size1 per row, so for size1=3 the cell
					// i=1, j=1 uses corners 0, 1, 3 and 4.
					lower_left = (j-1)*size1 + (i-1);
					lower_right = lower_left + 1;
					upper_left = j*size1 + (i-1);
					upper_right = upper_left + 1;
					
			        // The diagonal flag decides which corner pair the shared edge joins, and the
			        // corner order sets the winding for right-handed grids.
			        if(grid.isStandardDiagonal())
				    {
			        	indexArray[index ++] = lower_left;
			        	indexArray[index ++] = upper_right;
			        	indexArray[index ++] = upper_left;
			        	indexArray[index ++] = upper_right;
			        	indexArray[index ++] = lower_left;
			        	indexArray[index ++] = lower_right;
				    }
				    else
				    {
			        	indexArray[index ++] = lower_left;
			        	indexArray[index ++] = lower_right;
			        	indexArray[index ++] = upper_left;
			        	indexArray[index ++] = lower_right;
			        	indexArray[index ++] = upper_right;
			        	indexArray[index ++] = upper_left;
				    }
				}
			else
				for(int i = 1; i < size1; i ++)
					for(int j = 1; j < size2; j ++)
					{
						lower_left = (j-1)*size1 + (i-1);
						lower_right = lower_left + 1;
						upper_left = j*size1 + (i-1);
						upper_right = upper_left + 1;
						
				        // For left-handed grids each triangle reverses the right-handed corner
				        // order, so faces keep the same side towards the grid normal.
				        if(grid.isStandardDiagonal())
					    {
				        	
				        	indexArray[index ++] = lower_left;
				        	indexArray[index ++] = upper_left;
				        	indexArray[index ++] = upper_right;
				        	indexArray[index ++] = upper_right;
				        	indexArray[index ++] = lower_right;
				        	indexArray[index ++] = lower_left;
					    }
					    else
					    {
					    	
				        	indexArray[index ++] = lower_left;
				        	indexArray[index ++] = upper_left;
				        	indexArray[index ++] = lower_right;
				        	indexArray[index ++] = lower_right;
				        	indexArray[index ++] = upper_left;
				        	indexArray[index ++] = upper_right;
					    }
					}
		
		
		IndexedTriangleArray triangles = new IndexedTriangleArray(number_of_points, GeometryArray.COORDINATES, number_of_triangles * 3);
		
		int i = 0;
		for(Point3f[] s1 : gridCoordinates)
		{
			// Row l is copied at offset l*size1, matching the row-major numbering used by the
			// indices.
			triangles.setCoordinates(i * size1, s1);
			i ++;
		}
		triangles.setCoordinateIndices(0, indexArray);
		GeometryInfo gi = new GeometryInfo(triangles);
		// The geometry is made indexed, given generated normals and turned into strips, and
		// recomputeIndices reruns after each stage before the indexed array is fetched.
		gi.indexify();
		ng.generateNormals(gi);
		gi.recomputeIndices();
		
		strip.stripify(gi); 
		gi.recomputeIndices();
		GeometryArray result = gi.getIndexedGeometryArray();
		
		if(result != null)
		{
			result.setCapability(GeometryArray.ALLOW_COUNT_READ);
			result.setCapability(GeometryArray.ALLOW_FORMAT_READ);
			result.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
			result.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			result.setCapability(GeometryArray.ALLOW_TEXCOORD_READ);
			result.setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
			result.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			result.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
			result.setCapability(128);
			result.setCapability(512);
			
			result.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
			result.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
			result.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
			result.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_WRITE);
			
		}
		
		return result;
	}
}
