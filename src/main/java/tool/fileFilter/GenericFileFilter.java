package tool.fileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose extension is one of the given ones (case ignored).
 * The description lists them as *.a;*.b
 */
public class GenericFileFilter extends FileFilter
{
	private String[] extensions;

	public GenericFileFilter(String... extensions)
	{
		// Extensions are given without the dot, e.g. gml and xml; the description then reads
		// *.gml;*.xml.
		this.extensions = extensions;
	}

	public boolean accept(File f)
	{
		// Directories pass so the chooser can still browse into them.
		if (f.isDirectory()) return true;
		String extension = getExtension(f);
		for (String e : this.extensions) {
			if (e.equalsIgnoreCase(extension)) return true;
		}
		return false;
	}

	public String getDescription()
	{
		StringBuilder description = new StringBuilder();
		for (String e : this.extensions) {
			if (description.length() > 0) description.append(';');
			description.append("*.").append(e);
		}
		return description.toString();
	}

	/**
	 * @return the text after the last dot of the file's name, "" when there is none
	 */
	public static String getExtension(File f)
	{
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// E.g. map.tar.gz gives gz, and .profile gives profile.
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
