/*
 * Declares switching a geometry between stored and compiled forms, and reading its Point3f points,
 * srs name and dimension.
 */
package ogc.gml;

import javax.vecmath.Point3f;

/**
 * this interface describes the compile method
 * 
 */
public interface Compilable {

	public void compile() throws Exception;

	public void decompile() throws Exception;

	public boolean isCompiled();

	public int countPoint3f();

	public Point3f[] getGeometry() throws Exception;

	public byte getSrsDimension();

	public String getSrsName();

}
