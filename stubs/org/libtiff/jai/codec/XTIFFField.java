/*
 * Stand-in for org.libtiff.jai.codec.XTIFFField of the libtiff/GeoTIFF JAI codec, which no
 * package registry serves: one tag (or GeoKey) with its TIFF type and values.
 */
package org.libtiff.jai.codec;

/**
 * A field of a TIFF directory or a GeoKey: a tag number, a TIFF type and its values. SHORT values
 * are held as int[], DOUBLE values as double[] and ASCII values as String[].
 */
public class XTIFFField {
	/** 8-bit unsigned integer. */
	public static final int TIFF_BYTE = 1;
	/** NUL-terminated text. */
	public static final int TIFF_ASCII = 2;
	/** 16-bit unsigned integer. */
	public static final int TIFF_SHORT = 3;
	/** 32-bit unsigned integer. */
	public static final int TIFF_LONG = 4;
	/** Two LONGs, numerator and denominator. */
	public static final int TIFF_RATIONAL = 5;
	/** 8-bit signed integer. */
	public static final int TIFF_SBYTE = 6;
	/** 8-bit byte of any meaning. */
	public static final int TIFF_UNDEFINED = 7;
	/** 16-bit signed integer. */
	public static final int TIFF_SSHORT = 8;
	/** 32-bit signed integer. */
	public static final int TIFF_SLONG = 9;
	/** Two SLONGs, numerator and denominator. */
	public static final int TIFF_SRATIONAL = 10;
	/** IEEE single precision float. */
	public static final int TIFF_FLOAT = 11;
	/** IEEE double precision float. */
	public static final int TIFF_DOUBLE = 12;

	private final int tag;
	private final int type;
	private final Object data;

	/**
	 * @param tag the tag or GeoKey number
	 * @param type one of the TIFF_* types
	 * @param data int[] for TIFF_SHORT, double[] for TIFF_DOUBLE, String[] for TIFF_ASCII
	 */
	public XTIFFField(int tag, int type, Object data) {
		this.tag = tag;
		this.type = type;
		this.data = data;
	}

	public int getTag() {
		return tag;
	}

	/** Returns one of the TIFF_* types. */
	public int getType() {
		return type;
	}

	/** Returns the text values of a TIFF_ASCII field. */
	public String[] getAsStrings() {
		return (String[]) data;
	}

	/** Returns the value at index of a TIFF_SHORT field, or of a TIFF_DOUBLE one cut to int. */
	public int getAsInt(int index) {
		if (data instanceof double[])
			return (int) ((double[]) data)[index];
		return ((int[]) data)[index];
	}
}
