/*
 * Checked exception for a DEM file in an unsupported format; its four constructors pass message
 * and cause straight to Exception.
 */
package ogc.gml.grid;

public class NoSupportedDEMFileFormatException extends Exception
{
	private static final long serialVersionUID = 8927574789316054459L;

	public NoSupportedDEMFileFormatException()
	{
		super();
	}
	
	public NoSupportedDEMFileFormatException(String message)
	{
		super(message);
	}
	
	public NoSupportedDEMFileFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NoSupportedDEMFileFormatException(Throwable cause)
	{
		super(cause);
	}
}
