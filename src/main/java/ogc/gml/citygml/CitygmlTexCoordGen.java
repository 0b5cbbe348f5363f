/*
 * Reads the worldToTexture values of a CityGML TexCoordGen and turns them into a Java 3D
 * TexCoordGeneration whose S, T and Q planes are filled from consecutive groups of four numbers.
 */
package ogc.gml.citygml;

import javax.media.j3d.TexCoordGeneration;
import javax.vecmath.Vector4f;

import ogc.gml.NodeElement;

/**
 * net.opengis.citygml._1_.TexCoordGen
 *
 */
public class CitygmlTexCoordGen extends CitygmlAbstractTextureParameterization
{
	/**
	 * Null when the element is missing or cannot be parsed; getTCG() then returns an unconfigured
	 * generator.
	 */
	private double[] worldToTexture = null;
	
	public CitygmlTexCoordGen() {}
	
	public CitygmlTexCoordGen(NodeElement tcgNode)
	{
		super(tcgNode);

		String content = tcgNode.getChildValueByLocalName("worldToTexture");
		if (content != null) {
			try {
				// A parse error is printed and leaves worldToTexture null.
				worldToTexture = CitygmlAbstractSurfaceData.parseDoubles(content);
			} catch (RuntimeException e) {
				System.out.println("Couldn't parse <worldToTexture>");
				e.printStackTrace();
			}
		}
	}

	@Override
	public TexCoordGeneration getTCG()
	{
		TexCoordGeneration tcg = new TexCoordGeneration();
		
		// Fewer than twelve values give a default generator, and values past the twelfth are
		// ignored. For example, the values 0 to 11 give S=(0,1,2,3), T=(4,5,6,7) and
		// Q=(8,9,10,11).
		if (worldToTexture != null && worldToTexture.length >= 12) {
			Vector4f planeS = new Vector4f(
				(float) worldToTexture[0],
				(float) worldToTexture[1],
				(float) worldToTexture[2],
				(float) worldToTexture[3]);
			Vector4f planeT = new Vector4f(
				(float) worldToTexture[4],
				(float) worldToTexture[5],
				(float) worldToTexture[6],
				(float) worldToTexture[7]);
			Vector4f planeQ = new Vector4f(
				(float) worldToTexture[8],
				(float) worldToTexture[9],
				(float) worldToTexture[10],
				(float) worldToTexture[11]);
			
			tcg.setPlaneS(planeS);
			tcg.setPlaneT(planeT);
			tcg.setPlaneQ(planeQ);
		}
		return tcg;
	}
	
	public double[] getWorldToTexture() { return worldToTexture; }
}
