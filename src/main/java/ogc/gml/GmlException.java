/*
 * Declares an empty class in the gml package with no fields or methods.
 */
package ogc.gml;

public class GmlException
{
}
