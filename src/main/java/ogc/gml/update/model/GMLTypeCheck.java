package ogc.gml.update.model;

import java.io.Serializable;

 /**
  * This class represents a type check on a feature
  */
public class GMLTypeCheck implements Serializable 
{
	/**
	 * Shares the serialVersionUID of ModelRegistry; the two classes are independent, so the value
	 * only has to stay stable per class.
	 */
	private static final long serialVersionUID = -8275589547784752246L;
		
	/**
	 * Private constructor: the class only holds constants and static checks and is never
	 * instantiated.
	 */
	private GMLTypeCheck() 
	{

	}
	
	/**
	 * Document type
	 */
	public static final int DOCUMENT = 0;	
	
	/**
	 * Type of element: FEATURE
	 */
	public static final int FEATURE = 10;	
	
	/**
	 * Type of element: GEOMETRY
	 */
	public static final int GEOMETRY = 20;
	
	/**
	 * Type of element: GRID
	 */
	public static final int GRID = 21;
	
	/**
	 * Type of element: SURFACE
	 */
	public static final int SURFACE = 22;
	
	/**
	 * Type of element: CURVE
	 */
	public static final int CURVE = 23;
	
	/**
	 * Type of element: MULTIPOINT
	 */
	public static final int MULTIPOINT = 24;

	/**
	 * Type of element: RING
	 */
	public static final int RING = 30;
	
	/**
	 * Type of element: GRID ENVELOPE
	 */
	public static final int GRIDENVELOPE = 31;
	
	/**
	 * Type of element: SURFACE PATCH
	 */
	public static final int SURFACEPATCH = 32;
	
	/**
	 * Type of element: CURVE SEGMENT
	 */
	public static final int CURVESEGMENT = 33;
	
	/**
	 * Type of element: FEATURE PROPERTY
	 */
	public static final int FEATUREPROPERTY = 50;
	
	/**
	 * Type of element: GEOMETRY PROPERTY
	 */
	public static final int GEOMETRYPROPERTY = 60;
	
	/**
	 * Type of element: GRID PROPERTY
	 */
	public static final int GRIDPROPERTY = 61;
	
	/**
	 * Type of element: SURFACE PROPERTY
	 */
	public static final int SURFACEPROPERTY = 62;
	
	/**
	 * Type of element: CURVE PROPERTY
	 */
	public static final int CURVEPROPERTY = 63;

	/**
	 * Type of element: MULTIPOINT PROPERTY
	 */
	public static final int MULTIPOINTPROPERTY = 64;
	
	/**
	 * Type of element: RING PROPERTY
	 */
	public static final int RINGPROPERTY = 70;
	
	/**
	 * Type of element: GRID ENVELOPE PROPERTY
	 */
	public static final int GRIDENVELOPEPROPERTY = 71;
	
	/**
	 * Type of element: SURFACE PATCH PROPERTY
	 */
	public static final int PATCHPROPERTY = 72;
	
	/**
	 * Type of element: CURVE SEGMENT PROPERTY
	 */
	public static final int SEGMENTPROPERTY = 73;
	
	/**
	 * Type of element: POINT PROPERTY
	 */
	public static final int POINTPROPERTY = 80;
	
	/**
	 * Type of element: POINT
	 */
	public static final int POINT = 90;
			
	/**
	 *  Type of element: LOCATION
	 */
	public static final int LOCATION = 98;
	
	/**
	 * Type of element: DATA ELEMENT
	 */
	public static final int DATA = 99;
			
	/**
	 * Method checks if the given element type is a property
	 * @param elementType
	 * @return	<code> true </code> if the param is a property
	 * <code> false </code> if the param isn't a property
	 */	
	public static boolean isProperty(int elementType) 
	{
		// The codes match those in ModelRegistry, so values can be passed between the two; a new
		// property code has to be added to both lists.
		if(elementType == GMLTypeCheck.FEATUREPROPERTY ||
				elementType == GMLTypeCheck.GEOMETRYPROPERTY ||
				elementType == GMLTypeCheck.SURFACEPROPERTY ||
				elementType == GMLTypeCheck.CURVEPROPERTY ||
				elementType == GMLTypeCheck.GRIDPROPERTY ||
				elementType == GMLTypeCheck.GRIDENVELOPEPROPERTY ||
				elementType == GMLTypeCheck.PATCHPROPERTY ||
				elementType == GMLTypeCheck.SEGMENTPROPERTY ||
				elementType == GMLTypeCheck.RINGPROPERTY ||
				elementType == GMLTypeCheck.MULTIPOINTPROPERTY ||
				elementType == GMLTypeCheck.POINTPROPERTY)
			return true;
		else
			return false;
	}
	
	/**
	 * Method checks if the given element type is a feature or a feature property
	 * @param elementType
	 * @return	<code> true </code> if the param is a feature or a feature property
	 * <code> false </code> otherwise
	 */
	public static boolean isFeatureOrFeatureProperty(int elementType) 
	{
		// Only these two exact codes count; features nested in other property kinds do not.
		if(elementType == FEATURE || elementType == FEATUREPROPERTY)
			return true;
		else
			return false;
	}
	
	/**
	 * Method checks if the given element type is a data element
	 * @param elementType
	 * @return	<code> true </code> if the param is a data element
	 * <code> false </code> if the param isn't a data element
	 */
	public static boolean isData(int elementType) 
	{
		if(elementType == DATA)
			return true;
		else
			return false;
	}
	
	/**
	 * Method checks if the given element type is a location
	 * @param elementType
	 * @return	<code> true </code> if the param is a location
	 * <code> false </code> if the param isn't a location
	 */
	public static boolean isLocation(int elementType) 
	{
		if(elementType == LOCATION)
			return true;
		else
			return false;
	}
	
	
}
