package ogc.gml.citygml;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.TexCoordGeneration;
import javax.vecmath.Point3f;
import javax.vecmath.Vector4f;

import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlRing;
import ogc.gml.NodeElement;

/**
 * net.opengis.citygml._1_.TexCoordList
 *
 */
public class CitygmlTexCoordList extends CitygmlAbstractTextureParameterization
{
	private List<double[]> textureCoordinates = null;
	private List<String> rings                = null;
	private TexCoordGeneration tcg            = null;
	
	public CitygmlTexCoordList() {}
	
	public CitygmlTexCoordList(NodeElement tclNode)
	{
		super(tclNode);
		textureCoordinates = new LinkedList<double[]>();
		rings              = new LinkedList<String>();
		
		List<Element> children = new LinkedList<Element>();
		tclNode.getChildrenByLocalName("textureCoordinates", children);
		
		for (Element child : children)
			if (child instanceof Data) {
				String ring = ((Data)child).getAttributeValue("ring");
				double[] texCoords = null;
				if (((Data) child).isDataLeaf())
					texCoords = CitygmlAbstractSurfaceData.parseDoubles(((Data) child).getValue());
				// only if both all are there, they are added to the list
				if (ring != null && texCoords != null) {
					textureCoordinates.add(texCoords);
					rings.add(ring);
					texCoords = null;
					ring = null;
				}
			}
	}

	@Override
	public TexCoordGeneration getTCG()
	{
		// The result is cached, so later ring or coordinate changes have no effect.
		if (tcg != null)
			return tcg;
		
		// do the following
		//set dimension to 2, 3 or 4:
		int dim = 2;
		// set u to 1 (plane through the origin), 3 (linear plane) or 4 (projective plane)
		int u = 4;
		
		// create an Object for the Texture-Coordinates-Generation
		switch (dim) {
			case 4:	tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_4);
			case 3:	tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_3);
			case 2:	tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2);
			default: tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2);
		}
		
		if (textureCoordinates.isEmpty() || rings.isEmpty())
			return tcg;
		
		// TODO: check if some ring-id is repeated!
		
		// Find appropriate ring-association: the first ring that is registered in the document
		Gml gml_ring = null;
		int k = 0;
		// k ends one past the matching ring, so k-1 picks its coordinates; if none match, k-1 is
		// the last entry and gml_ring stays null.
		while (gml_ring == null && k < rings.size())
			gml_ring = doc.getRegistratedElement(rings.get(k++));
		
		// for the arbitrarily determined selected texture coordinates and ...
		double[] texCoords = textureCoordinates.get(k-1);
		Point3f[] points   = null;
		
		// ... the selected ring the Points have to be prepared:
		if (gml_ring instanceof GmlRing) {
			try {
				points = ((GmlRing) gml_ring).getGeometry();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		int ringPointNum = 0;
		
		// Four points means a closed triangle, with the first point repeated last.
		if (points != null && points.length == 4) {
			// a triangle ring: add a fourth point completing the parallelogram
			Point3f point = new Point3f();
			Point3f[] temp = new Point3f[5];
			int i = 0;
			
			for (Point3f p3f : points)
				temp[i++] = p3f;
			
			// The added point is P0 + P2 - P1, so with P0=(0,0), P1=(1,0), P2=(1,1) it is (0,1).
			point.sub(points[2], points[1]); // == -P1 + P2
			point.add(points[0]);            // == -P1 + P2 + P0
			temp[4] = temp[3];
			temp[3] = point;                 // == P4
			
			points = temp;
			
			// Two values are added, and the closing coordinate pair is moved to the end.
			double[] tc = new double[texCoords.length+2];
			tc[texCoords.length]   = texCoords[texCoords.length-2];
			tc[texCoords.length+1] = texCoords[texCoords.length-1];
			for (int index = 0; index < texCoords.length-2; index+=2) {
				tc[index]   = texCoords[index];
				tc[index+1] = texCoords[index+1];
			}

			// Punkt P3 hat noch keine Koordinaten...
			tc[texCoords.length-2]   = texCoords[4]-texCoords[2]+texCoords[0];
			tc[texCoords.length-1] = texCoords[5]-texCoords[3]+texCoords[1];
			texCoords = tc;
		
		}
		
		// predefined a matrix to store the coefficients
		if (points != null && texCoords != null) {
			ringPointNum = points.length;

			// create Coefficients-Matrix 
			double[][] coefficients = new double[dim*(ringPointNum-1)][dim*u];
			for (int i = 0; i < ringPointNum-1; i++)
				for (int j = 0; j < dim; j++) {
					switch (u) {
						// Fall-through is deliberate: u=4 fills the constant, z, y and x columns
						// for this coordinate's plane.
						case 4:	coefficients[dim*i+j][u*j+3] = 1.0;
						case 3:	coefficients[dim*i+j][u*j+2] = points[i].z;
						case 2:	coefficients[dim*i+j][u*j+1] = points[i].y;
						case 1:	coefficients[dim*i+j][u*j+0] = points[i].x;
					}
				}
	
			// create Texture-Coordinates-Matrix L
			double[][] rhs = new double[dim*(ringPointNum-1)][1];
			for (int i = 0;i < ringPointNum-1; i++) {
				// Texture coordinates are read as u,v pairs, so the list needs at least
				// 2*(ringPointNum-1) values or this throws.
				rhs[dim*i][0] = texCoords[2*i];
				// homogeneous
				if (dim > 1)
					rhs[dim*i+1][0] = texCoords[2*i+1];
				if (dim == 3)
					rhs[dim*i+2][0] = 1.0;
				if (dim == 4) {
					rhs[dim*i+2][0] = 0.0;
					rhs[dim*i+3][0] = 1.0;
				}
			}
	
			// Singular Value Decomposition
			// A=U*S*V^T --> U^T*A*V=S
			// Generalized Inverse: A^+=V*S^+*U^T
			Matrix A = new Matrix(coefficients);
			Matrix L = new Matrix(rhs);
			SingularValueDecomposition svd = A.svd();
	
			Matrix V = svd.getV();
			// S
			Matrix S = svd.getS();
			// U
			Matrix U = svd.getU();
		
		
			// now calculate the pseudo inverse
			// S^+ - excludes approximations under a certain epsilon
			Matrix S_inv = new Matrix(S.getRowDimension(),S.getColumnDimension());
			// Singular values at or below 1E-5 are zeroed instead of inverted, so degenerate or
			// collinear rings give a least-squares solution and avoid a division blowup.
			double epsilon = 1E-5;
			for (int i = 0; i < S_inv.getColumnDimension(); i++) {
				double sigma_i = S.get(i,i);
				if (Math.abs(sigma_i) > epsilon)
					S_inv.set(i,i,1.0/sigma_i);
				else
					S_inv.set(i,i,0.0);
			}
		
			try {
				// now calculate the pseudo inverse
				Matrix result = V.times(S_inv);
				result = result.times(U.transpose());
				result = result.times(L);
	
				// AFFINE PLANE EQUATIONS
				// S/R: A*X+B*Y+C*Z+D
				// T/Q: E*X+F*Y+G*Z+H
				Vector4f planeS = new Vector4f();
				Vector4f planeT = new Vector4f();
				Vector4f planeR = new Vector4f();
				Vector4f planeQ = new Vector4f();
	
				// Fall-through is deliberate: dim=2 fills T from result rows 4 to 7 and S from
				// rows 0 to 3, while R and Q stay zero.
				switch (dim) {
					case 4:
						switch (u) {
							case 4:	planeQ.w = (float) result.get(3*u+3,0);
							case 3:	planeQ.z = (float) result.get(3*u+2,0);
							case 2:	planeQ.y = (float) result.get(3*u+1,0);
							case 1:	planeQ.x = (float) result.get(3*u+0,0);
						}
					case 3:
						switch (u) {
							case 4:	planeR.w = (float) result.get(2*u+3,0);
							case 3:	planeR.z = (float) result.get(2*u+2,0);
							case 2:	planeR.y = (float) result.get(2*u+1,0);
							case 1:	planeR.x = (float) result.get(2*u+0,0);
						}
					case 2:
						switch (u) {
							case 4:	planeT.w = (float) result.get(1*u+3,0);
							case 3:	planeT.z = (float) result.get(1*u+2,0);
							case 2:	planeT.y = (float) result.get(1*u+1,0);
							case 1:	planeT.x = (float) result.get(1*u+0,0);
						}
					case 1:
						switch (u) {
							case 4:	planeS.w = (float) result.get(3,0);
							case 3:	planeS.z = (float) result.get(2,0);
							case 2:	planeS.y = (float) result.get(1,0);
							case 1:	planeS.x = (float) result.get(0,0);
						}
				}
	
				tcg.setPlaneS(planeS);
				tcg.setPlaneT(planeT);
				tcg.setPlaneR(planeR);
				tcg.setPlaneQ(planeQ);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			return tcg;
		} else {
			System.out.println("CitygmlTexCoordList.getTCG() -> no TexCoordGeneration created:");
			System.out.println(
				"points = " + points + "  texCoords = " + texCoords + "  gml_ring = " + gml_ring
			);
		}
		
		return null;
	}
	
	public List<String> getRings() { return rings; }
	public List<double[]> getTextureCoordinates() { return textureCoordinates; }
}
