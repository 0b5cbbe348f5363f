/*
 * Stand-in for org.geotiff.image.jai.GeoTIFFDirectory of the GeoTIFF JAI codec, which no package
 * registry serves: reads one directory of a TIFF file with the JDK's TIFF reader (javax.imageio)
 * and gives its GeoTIFF tags and GeoKeys.
 */
package org.geotiff.image.jai;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStreamImpl;

import org.libtiff.jai.codec.XTIFFField;

/**
 * The tags of one image file directory of a TIFF file, with the GeoTIFF ones decoded.
 */
public class GeoTIFFDirectory {
	/** ModelPixelScaleTag: scale x, y, z. */
	private static final int MODEL_PIXEL_SCALE = 33550;
	/** ModelTiepointTag: raster i, j, k and model x, y, z for each tie point. */
	private static final int MODEL_TIEPOINT = 33922;
	/** ModelTransformationTag: a row-major 4x4 matrix. */
	private static final int MODEL_TRANSFORMATION = 34264;
	/** GeoKeyDirectoryTag: a header of four shorts, then four shorts for each key. */
	private static final int GEO_KEY_DIRECTORY = 34735;
	/** GeoDoubleParamsTag: double values of keys. */
	private static final int GEO_DOUBLE_PARAMS = 34736;
	/** GeoAsciiParamsTag: text values of keys, each ended by '|'. */
	private static final int GEO_ASCII_PARAMS = 34737;

	private final TIFFDirectory dir;

	/**
	 * Reads the directory with the given index from the start of the stream.
	 *
	 * @param stream the TIFF file
	 * @param directory index of the image file directory, 0 for the first
	 * @throws IOException if the stream holds no readable TIFF directory of that index
	 */
	public GeoTIFFDirectory(SeekableStream stream, int directory) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tif");
		if (!readers.hasNext())
			throw new IOException("No TIFF reader found.");
		ImageReader reader = readers.next();
		stream.seek(0);
		reader.setInput(new SeekableImageInputStream(stream), false, false);
		dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(directory));
		reader.dispose();
	}

	/** Returns the ModelPixelScaleTag values, or null without that tag. */
	public double[] getPixelScale() {
		return getDoubles(MODEL_PIXEL_SCALE);
	}

	/** Returns the ModelTiepointTag values, six for each tie point, or null without that tag. */
	public double[] getTiepoints() {
		return getDoubles(MODEL_TIEPOINT);
	}

	/** Returns the 16 ModelTransformationTag values, or null without that tag. */
	public double[] getTransformationMatrix() {
		return getDoubles(MODEL_TRANSFORMATION);
	}

	/** Returns the first value of a tag that must be present, e.g. 256 for the image width. */
	public long getFieldAsLong(int tag) {
		return dir.getTIFFField(tag).getAsLong(0);
	}

	/** Returns the numbers of all tags in this directory. */
	public int[] getTags() {
		TIFFField[] fields = dir.getTIFFFields();
		int[] tags = new int[fields.length];
		for (int i = 0; i < fields.length; i++)
			tags[i] = fields[i].getTagNumber();
		return tags;
	}

	/**
	 * Returns the GeoKeys of the GeoKeyDirectoryTag, each with its values taken from the key entry
	 * itself (TIFF_SHORT), from the GeoDoubleParamsTag (TIFF_DOUBLE), from the GeoAsciiParamsTag
	 * (TIFF_ASCII, one string without its '|') or from the key directory (TIFF_SHORT). Returns an
	 * empty array without a GeoKeyDirectoryTag.
	 */
	public XTIFFField[] getGeoKeys() {
		TIFFField keyDir = dir.getTIFFField(GEO_KEY_DIRECTORY);
		if (keyDir == null)
			return new XTIFFField[0];
		int[] keys = new int[keyDir.getCount()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = keyDir.getAsInt(i);
		double[] doubles = getDoubles(GEO_DOUBLE_PARAMS);
		TIFFField asciiField = dir.getTIFFField(GEO_ASCII_PARAMS);
		String ascii = asciiField == null ? null : asciiField.getAsString(0);

		XTIFFField[] geoKeys = new XTIFFField[keys[3]];
		for (int k = 0; k < geoKeys.length; k++) {
			int entry = 4 * (k + 1);
			int keyId = keys[entry];
			int location = keys[entry + 1];
			int count = keys[entry + 2];
			int offset = keys[entry + 3];
			if (location == 0) {
				geoKeys[k] = new XTIFFField(keyId, XTIFFField.TIFF_SHORT, new int[] {offset});
			} else if (location == GEO_DOUBLE_PARAMS) {
				geoKeys[k] = new XTIFFField(keyId, XTIFFField.TIFF_DOUBLE,
						Arrays.copyOfRange(doubles, offset, offset + count));
			} else if (location == GEO_ASCII_PARAMS) {
				String value = ascii.substring(offset, offset + count);
				if (value.endsWith("|"))
					value = value.substring(0, value.length() - 1);
				geoKeys[k] = new XTIFFField(keyId, XTIFFField.TIFF_ASCII, new String[] {value});
			} else {
				geoKeys[k] = new XTIFFField(keyId, XTIFFField.TIFF_SHORT,
						Arrays.copyOfRange(keys, offset, offset + count));
			}
		}
		return geoKeys;
	}

	/** Returns all values of a tag as doubles, or null without that tag. */
	private double[] getDoubles(int tag) {
		TIFFField field = dir.getTIFFField(tag);
		if (field == null)
			return null;
		double[] values = new double[field.getCount()];
		for (int i = 0; i < values.length; i++)
			values[i] = field.getAsDouble(i);
		return values;
	}

	/**
	 * Lets the TIFF reader read a SeekableStream, moving the stream's position along with its own.
	 */
	private static class SeekableImageInputStream extends ImageInputStreamImpl {
		private final SeekableStream stream;

		SeekableImageInputStream(SeekableStream stream) {
			this.stream = stream;
		}

		@Override
		public int read() throws IOException {
			bitOffset = 0;
			int b = stream.read();
			if (b >= 0)
				streamPos++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			bitOffset = 0;
			int n = stream.read(b, off, len);
			if (n > 0)
				streamPos += n;
			return n;
		}

		@Override
		public void seek(long pos) throws IOException {
			super.seek(pos);
			stream.seek(pos);
		}
	}
}
