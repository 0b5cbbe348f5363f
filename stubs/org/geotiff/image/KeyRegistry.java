/*
 * Stand-in for org.geotiff.image.KeyRegistry of the GeoTIFF JAI codec, which no package registry
 * serves: named tables that give the name of a GeoKey (or key value) number.
 */
package org.geotiff.image;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Tables of key names by number, each loaded from a properties file of lines NAME = number.
 */
public class KeyRegistry {
	/** Name of the table of GeoKeys. */
	public static final String GEOKEY = "GEOKEY";

	private static final Map<String, Map<Integer, String>> maps = new HashMap<String, Map<Integer, String>>();

	/**
	 * Loads the table with the given name from a properties file, looked up on the class path
	 * first and then as a file path.
	 *
	 * @throws IOException if the file cannot be found or read
	 */
	public static void addKeyMap(String name, String propertiesFile) throws IOException {
		Properties properties = new Properties();
		InputStream in = KeyRegistry.class.getClassLoader().getResourceAsStream(propertiesFile);
		if (in == null)
			in = new FileInputStream(propertiesFile);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		Map<Integer, String> keys = new HashMap<Integer, String>();
		for (String key : properties.stringPropertyNames())
			keys.put(Integer.valueOf(properties.getProperty(key).trim()), key);
		maps.put(name, keys);
	}

	/**
	 * Returns the name of the number in the named table, or null if the table or number is
	 * unknown.
	 */
	public static String getKey(String name, int code) {
		Map<Integer, String> keys = maps.get(name);
		return keys == null ? null : keys.get(code);
	}
}
