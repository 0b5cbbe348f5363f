package igg.ogc.gml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.util.FactoryException;

/**
 * Brings coordinates given in several reference systems into one target system. Names come as
 * EPSG:31467, urn:ogc:def:crs:EPSG::31467 or compound, urn:ogc:def:crs,crs:EPSG:31467,crs:EPSG:5783.
 * The first EPSG code of a name is its horizontal system; every further code adds a height.
 * Horizontal positions are transformed, heights pass through.
 */
public class ReferenceSystemUnifier
{
	/**
	 * Matches after runs of colons are collapsed, with an optional version before the code.
	 * "urn:ogc:def:crs:EPSG::31467" becomes "...EPSG:31467" and gives 31467; "EPSG:6.6:31467"
	 * gives 31467.
	 */
	private static final Pattern EPSG_CODE = Pattern.compile("EPSG:(?:[0-9.]+:)?([0-9]+)");

	private static final CRSFactory CRS_FACTORY = new CRSFactory();

	private String horizontalCode;

	private String verticalCode;

	private CoordinateReferenceSystem target;

	private Map<String, CoordinateTransform> transforms = new HashMap<String, CoordinateTransform>();

	/**
	 * @param targetSrsName the name of the system every coordinate is brought into
	 * @throws NoSuchAuthorityCodeException when the name holds no EPSG code
	 * @throws FactoryException when the horizontal system is unknown
	 */
	public ReferenceSystemUnifier(String targetSrsName) throws NoSuchAuthorityCodeException, FactoryException
	{
		List<String> codes = getCodes(targetSrsName);
		if (codes.isEmpty())
			throw new NoSuchAuthorityCodeException("no EPSG code in " + targetSrsName, "EPSG", targetSrsName);
		this.horizontalCode = codes.get(0);
		// Codes after the second are ignored.
		if (codes.size() > 1) this.verticalCode = codes.get(1);
		try {
			// proj4j reports an unknown name with an unchecked exception, turned here into the
			// declared FactoryException.
			this.target = CRS_FACTORY.createFromName("EPSG:" + this.horizontalCode);
		} catch (RuntimeException e) {
			throw new FactoryException("unknown reference system EPSG:" + this.horizontalCode, e);
		}
	}

	private static List<String> getCodes(String srsName)
	{
		List<String> codes = new ArrayList<String>();
		Matcher m = EPSG_CODE.matcher(srsName.replaceAll(":+", ":"));
		while (m.find()) codes.add(m.group(1));
		return codes;
	}

	/**
	 * @return the number of values per point in the target system
	 */
	public int getDimension()
	{
		return this.verticalCode == null ? 2 : 3;
	}

	/**
	 * @return the number of values per point in the named system
	 */
	public int getSourceDimension(String srsName)
	{
		return getCodes(srsName).size() > 1 ? 3 : 2;
	}

	/**
	 * @param srsName the system the coordinates are given in
	 * @param interleaved the coordinates, point after point
	 * @return the coordinates in the target system, laid out with the target dimension
	 */
	public double[] getUnifiedCoordinates(String srsName, double[] interleaved)
	{
		int stride = getSourceDimension(srsName);
		// When the values don't fit the source dimension, the target's is tried. A 2D name with 9
		// values and a 3D target reads 3 points of 3. If neither fits, the leftover values are
		// dropped: 7 values at stride 2 give 3 points.
		if (interleaved.length % stride != 0) stride = getDimension();
		int dimension = getDimension();
		int points = interleaved.length / stride;
		double[] result = new double[points * dimension];
		List<String> codes = getCodes(srsName);
		// A name without an EPSG code leaves the horizontal positions as they are.
		CoordinateTransform transform = codes.isEmpty() ? null : getTransform(codes.get(0));
		// Both coordinates are reused for every point.
		ProjCoordinate source = new ProjCoordinate();
		ProjCoordinate unified = new ProjCoordinate();
		for (int i = 0; i < points; i++) {
			source.x = interleaved[i * stride];
			source.y = interleaved[i * stride + 1];
			if (transform != null) transform.transform(source, unified);
			else unified.setValue(source.x, source.y);
			result[i * dimension] = unified.x;
			result[i * dimension + 1] = unified.y;
			for (int k = 2; k < dimension; k++)
				result[i * dimension + k] = k < stride ? interleaved[i * stride + k] : 0;
		}
		return result;
	}

	/**
	 * @return the transformation from the given horizontal system, null when it is the target's
	 *         or unknown
	 */
	private CoordinateTransform getTransform(String code)
	{
		if (code.equals(this.horizontalCode)) return null;
		if (!this.transforms.containsKey(code)) {
			CoordinateTransform transform = null;
			try {
				transform = new CoordinateTransformFactory().createTransform(CRS_FACTORY.createFromName("EPSG:" + code), this.target);
			} catch (RuntimeException e) {
				System.err.println("unknown reference system EPSG:" + code + ", coordinates kept");
			}
			// A null transform is cached too, so an unknown code is reported once and its
			// coordinates are always kept.
			this.transforms.put(code, transform);
		}
		return this.transforms.get(code);
	}

	/**
	 * @return the target system's name: EPSG:code, or the compound form
	 *         urn:ogc:def:crs,crs:EPSG:code,crs:EPSG:code when it has a height system
	 */
	public String getEpsgCode()
	{
		if (this.verticalCode == null) return "EPSG:" + this.horizontalCode;
		return "urn:ogc:def:crs,crs:EPSG:" + this.horizontalCode + ",crs:EPSG:" + this.verticalCode;
	}
}
