/*
 * Reads GML documents stored as entries of a zip archive, creating one reader per entry whose last
 * extension is gml or xml in any letter case. Each reader picks its model registry when
 * constructed. It tries an archive entry named after the data entry plus ".xsa", then the model in
 * ./config/schema that matches the entry's default namespace, then ./config/schema/BaseGML.xml.
 * Unless an up-to-date .xsa entry was found, the model is extended by repeated
 * ModelDetectionHandler passes; an extended model is written back by rebuilding the archive in a
 * temporary file and swapping it in. The static schemaMap from namespace to model path is filled
 * once and shared by all readers.
 */
package ogc.gml.util.sax.reader;

import igg.aristoteles.registry.Registry;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.vecmath.Point3d;

import ogc.gml.Gml;
import ogc.gml.Namespace;
import ogc.gml.update.AppearanceModelRegistry;
import ogc.gml.update.ModelDetectionHandler;
import ogc.gml.update.ModelRegistry;
import ogc.gml.util.sax.NamespaceDocumentHandler;
import ogc.gml.util.sax.core.DocumentContentHandler;
import ogc.gml.util.sax.core.ErrorHandler;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ZipArchiveReader implements Reader
{
	/**
	 * Absolute path of the archive; each use reopens it by this name instead of keeping a ZipFile
	 * open.
	 */
	private String zipFileName;
	private String zipDataEntryName;
	private ModelRegistry model;
	private AppearanceModelRegistry appearanceModel;
	/**
	 * Namespace URI to model file path; null until getConfiguredSchema or fetchModel first fills
	 * it, and never reloaded afterwards.
	 */
	private static Hashtable<String, String> schemaMap = null;

	/**
	 * The model is resolved eagerly here, so construction opens the archive and may rewrite it on
	 * disk.
	 */
	private ZipArchiveReader(File zipFile, String zipDataEntryName, AppearanceModelRegistry appearanceModel)
	{
		this.zipFileName = zipFile.getAbsolutePath();
		this.zipDataEntryName = zipDataEntryName;
		this.appearanceModel = appearanceModel;
		this.model = fetchModel();
	}

	private ZipArchiveReader(String zipFile, String zipDataEntryName, AppearanceModelRegistry appearanceModel)
	{
		this.zipFileName = zipFile;
		this.zipDataEntryName = zipDataEntryName;
		this.appearanceModel = appearanceModel;
		this.model = fetchModel();
	}

	/**
	 * Returns null when the archive cannot be opened or holds no matching entries. The appearance
	 * registry is loaded once and shared by all returned readers.
	 */
	public static Reader[] createReader(File file, URI appearanceModelURI) throws Exception
	{
		//load appearance definition
		InputStream is = appearanceModelURI.toURL().openStream();
		AppearanceModelRegistry appearanceModel = loadAppearanceModel(is);
		is.close();
		return getReader(file, appearanceModel);
	}

	private static AppearanceModelRegistry loadAppearanceModel(InputStream stream) throws Exception
	{
		SAXBuilder db = createBuilder();
		return new AppearanceModelRegistry(db.build(stream));
	}

	private static void disableExternalEntities(XMLReader parser) throws SAXException
	{
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	private static SAXBuilder createBuilder()
	{
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	private static Reader[] getReader(File zipFile, AppearanceModelRegistry appearanceModel)
	{
		ZipFile zf;
		try
		{
			zf = new ZipFile(zipFile);
		}
		catch (ZipException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		Enumeration<? extends ZipEntry> entries = zf.entries();
		ArrayList<String> names = new ArrayList<String>();
		String archivename = zipFile.getAbsolutePath();
		// Tested against the text after the last dot: "dir/city.GML" yields "GML" and matches,
		// "a.gml.zip" yields "zip" and does not, and "dir.v2/readme" yields "v2/readme" and does
		// not.
		Pattern pattern = Pattern.compile("[gGxX][mM][lL]");
		while(entries.hasMoreElements())
		{
			ZipEntry entry = entries.nextElement();
			if (!entry.isDirectory())
			{
				String[] ext = entry.getName().split("[.]");
				if(pattern.matcher(ext[ext.length - 1]).matches())
					names.add(entry.getName());
			}
		}

		try
		{
			// The archive is closed before readers are built because each reader reopens it by
			// path.
			zf.close();
			zf = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		zipFile = null;
		ArrayList<ZipArchiveReader> reader = new ArrayList<ZipArchiveReader>();
		for(String name : names)
		{
			reader.add(new ZipArchiveReader(archivename, name, appearanceModel));
		}
		// An archive with no matching entries yields null, not an empty array.
		if(!reader.isEmpty())
		{
			ZipArchiveReader[] result = new ZipArchiveReader[reader.size()];
			return reader.toArray(result);
		}
		return null;
	}

	/**
	 * Maps each registry file's defaultns attribute to its path; a later file with the same
	 * namespace replaces the earlier one. A missing directory leaves the map empty.
	 */
	private static void loadSchemaMap(String schemaSearchPath)
	{
		File directoy = new File(schemaSearchPath);
		File[] files = directoy.listFiles();
		if(files == null)
			return;
		// Accepts files ending in xml or xsa in any case; files yielding no namespace and files
		// that fail to read are skipped, with the failures printed.
		Pattern regex = Pattern.compile("(([Xx][Mm][Ll])|([Xx][Ss][Aa]))");
		for(int i=0; i<files.length; i++)
		{
			String[] ext = files[i].getAbsolutePath().split("[.]");
			if(files[i].isFile() && regex.matcher(ext[ext.length - 1]).matches())
			{
				try
				{
					FileInputStream fis = new FileInputStream(files[i]);
					String ns = ZipArchiveReader.getDefaultModelNamespace(fis);
					fis.close();

					if(ns!=null && ns.length()>0)
						schemaMap.put(ns.trim(), files[i].getAbsolutePath().trim());

				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		System.out.println(schemaMap.toString());
	}


	private static String getSchemaPath(InputStream is) throws Exception
	{
		String uri = "http://www.opengis.net/gml";
		XMLReader xml = XMLReaderFactory.createXMLReader();
		disableExternalEntities(xml);
		NamespaceDocumentHandler ndr = new NamespaceDocumentHandler(xml);
		xml.parse(new InputSource(is));
		Namespace ns = ndr.nal.getNamespace("");
		if(ns!=null)
			uri = ns.getUri();
		return uri;
	}

	/**
	 * Returns the path of the model in config/schema whose defaultns is the file's default
	 * namespace, or null when there is none.
	 */
	public static String getConfiguredSchema(File file) throws Exception
	{
		if(schemaMap==null)
		{
			schemaMap = new Hashtable<String, String>();
			loadSchemaMap("./config/schema/");
		}
		InputStream is = new FileInputStream(file);
		String schema = getSchemaPath(is);
		is.close();
		// The lookup key is never null because getSchemaPath falls back to the GML namespace.
		return schemaMap.get(schema.trim());
	}

	/**
	 * Yields defaultns only when the root element is RegistryRoot; any other root, an absent
	 * attribute, or a read or parse failure gives null.
	 */
	private static String getDefaultModelNamespace(InputStream model)
	{
		String ns = null;
		try {

			SAXBuilder builder = createBuilder();
			Document doc = builder.build(model);
			Element root = doc.getRootElement();
			if(root.getName().equals("RegistryRoot"))
			{
				ns = root.getAttributeValue("defaultns");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return ns;
	}

	/**
	 * Returns null at once if the archive cannot be opened. Otherwise it tries three sources in
	 * order and stops at the first that yields a registry; each failure is printed and leads to
	 * the next step.
	 */
	private ModelRegistry fetchModel()
	{
		if(this.schemaMap==null)
		{
			this.schemaMap = new Hashtable<String, String>();
			this.loadSchemaMap("./config/schema/");
		}

		// For entry "data/city.gml" the model entry looked up is "data/city.gml.xsa".
		String schema = this.zipDataEntryName.concat(".xsa");
		ZipFile zipFile;
		try
		{
			zipFile = new ZipFile(new File(this.zipFileName));
		}
		catch (ZipException e1)
		{
			e1.printStackTrace();
			return null;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return null;
		}
		
		ZipEntry schemaEntry = zipFile.getEntry(schema);
		SAXBuilder builder = createBuilder();
		ModelRegistry registry = null;
		if (schemaEntry!=null)
		{
			try
			{
				InputStream is = zipFile.getInputStream(schemaEntry);
				registry = new ModelRegistry(builder.build(is));
				is.close();
				// A data entry modified later than its .xsa entry means the stored model may be
				// stale, so it is extended again. The archive is closed first because updateModel
				// may replace the file.
				if (zipFile.getEntry(this.zipDataEntryName).getTime() > schemaEntry.getTime())
				{

					//refresh schema
					zipFile.close();
					zipFile = null;
					try
					{
						updateModel(registry, this.zipFileName, this.zipDataEntryName);
					} catch (SAXException e)
					{
						e.printStackTrace();
					}
				}

			} catch (JDOMException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (registry == null)
		{
			// With no usable .xsa entry, the entry's default namespace selects a model from
			// schemaMap, which is then extended from the entry.
			try
			{
				InputStream is = zipFile.getInputStream(zipFile.getEntry(this.zipDataEntryName)); 
				schema = this.getSchemaPath(is);
				is.close();
				zipFile.close();
				zipFile = null;
				if(schema!=null)
					schema=schema.trim();
				// Hashtable.containsKey throws on a null key; schema is non-null here because
				// getSchemaPath falls back to a default.
				if(this.schemaMap.containsKey(schema))
				{
					registry = new ModelRegistry(builder.build(this.schemaMap.get(schema)));
					updateModel(registry, this.zipFileName, this.zipDataEntryName);
				}
			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// the archive may already have been closed for the schema refresh
				if (zipFile != null)
					zipFile.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		zipFile = null;
		// Last resort, resolved against the working directory; if it cannot be built, the reader
		// keeps a null model.
		if (registry == null)
		{
			try {
				schema = "./config/schema/BaseGML.xml";
				registry = new ModelRegistry(builder.build(schema));
				updateModel(registry, this.zipFileName, this.zipDataEntryName);
			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		return registry;
	}

	/**
	 * Same fixed-point loop as in DocumentReader, reading the entry from the archive on every
	 * pass. Returns false without parsing when the archive cannot be opened, and true only when
	 * some pass extended the model.
	 */
	private static boolean updateModel(ModelRegistry model, String archive, String document) throws SAXException, IOException
	{
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		parser.setFeature("http://apache.org/xml/features/validation/schema", false);
		disableExternalEntities(parser);
		ModelDetectionHandler handler = new ModelDetectionHandler(parser, model);
		parser.setContentHandler(handler);
		boolean updated = false;
		ZipFile zipFile;
		try
		{
			zipFile = new ZipFile(new File(archive));
		}
		catch (ZipException e1)
		{
			e1.printStackTrace();
			return false;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return false;
		}
		InputStream ds;
		do
		{
			// Reset per pass so the loop condition sees only this pass's additions.
			model.setExtended(false);
			ds = zipFile.getInputStream(zipFile.getEntry(document));
			parser.parse(new InputSource(ds));
			ds.close();
			updated |= model.wasExtened();
		}
		while(model.wasExtened());
		zipFile.close();
		zipFile = null;
		ds = null;
		parser = null;
		handler = null;

		if(updated)
		{
			// rewrite the archive into a temporary file with the updated schema entry, then replace the original
			ZipFile old = new ZipFile(archive);
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive.concat(".tmp"), false));
			ZipEntry ze;
			Enumeration<? extends ZipEntry> zes = old.entries();
			boolean written = false;
			while(zes.hasMoreElements())
			{
				ze = zes.nextElement();
				// The old model entry is replaced by the printed model and keeps its position.
				// Every other entry is copied in 1024-byte chunks under a new ZipEntry that keeps
				// only the name.
				if(ze.getName().equals(document.concat(".xsa")))
				{
					zos.putNextEntry(new ZipEntry(document.concat(".xsa")));
					model.print(zos);
					zos.closeEntry();
					written = true;
				}
				else
				{
					zos.putNextEntry(new ZipEntry(ze.getName()));
					InputStream source = old.getInputStream(ze);
					byte[] data = new byte[1024];
					int length;
					while((length=source.read(data, 0, 1024))!=-1)
					{
						zos.write(data, 0, length);
					}
					zos.closeEntry();
					source.close();
				}
			}
			// Without an existing model entry, the new one is appended after all copied entries.
			if(!written)
			{
				zos.putNextEntry(new ZipEntry(document.concat(".xsa")));
				model.print(zos);
				zos.closeEntry();
				written = true;
			}
			zos.close();
			zos = null; zes = null;
			old.close();
			old = null;
			// The original is deleted and the temporary file renamed over it; either failure is
			// only printed, and a failed delete leaves both files on disk.
			File remove = new File(archive);
			if(remove.exists())
			{
				boolean deleted = remove.delete();
				if(deleted)
				{
					File rename = new File(archive.concat(".tmp"));
					boolean renamed = rename.renameTo(remove);
					if(!renamed)
						System.out.println("tmp rename failed!");
				}
				else
				{
					System.out.println("zip delete failed!");
				}
			}
		}
		return updated;
	}

	/**
	 * The base URI treats the entry as a path below the archive: "/data/c.zip" and "a.gml" give
	 * file:/data/c.zip/a.gml. SAX and IO errors are printed and yield null.
	 */
	public ogc.gml.Document parse(Point3d origin, Registry<URI, Gml> registy, Component application)
	{
		ogc.gml.Document doc = null;
		try {
			doc = this.parse2(origin, registy, new File(this.zipFileName+"/"+this.zipDataEntryName).toURI(), application);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Mirrors DocumentReader's parse but streams the entry from the archive; returns null if the
	 * archive cannot be opened.
	 */
	private ogc.gml.Document parse2(Point3d origin,Registry<URI, Gml> registy, URI baseURI, Component application) throws SAXException, IOException
	{
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		parser.setFeature("http://apache.org/xml/features/validation/schema", false);
		disableExternalEntities(parser);
		ErrorHandler eh = new ErrorHandler(application);
		parser.setErrorHandler(eh);

		ogc.gml.Document doc;
		if(registy!=null)
			doc = new ogc.gml.Document(this.model, registy, this.appearanceModel);
		else
			doc = new ogc.gml.Document(this.model,this.appearanceModel);

		if(origin!=null)
		{
			System.out.println("DocumentReader.parse()->setOrigin()");
			doc.setOrigin(origin);
		}
		doc.setBaseURI(baseURI);

		DocumentContentHandler handler = new DocumentContentHandler(parser, doc);
		ZipFile zipFile;
		try
		{
			zipFile = new ZipFile(new File(this.zipFileName));
		}
		catch (ZipException e1)
		{
			e1.printStackTrace();
			return null;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return null;
		}
		parser.setProperty("http://xml.org/sax/properties/lexical-handler",handler);
		parser.setContentHandler(handler);

		ZipEntry zipDataEntry = zipFile.getEntry(this.zipDataEntryName);

		InputStream is = zipFile.getInputStream(zipDataEntry);
		InputSource source = new InputSource(is); 
		// The stream-only InputSource has no encoding yet, so null is passed here.
		doc.setEncoding(source.getEncoding());
		try
		{
			parser.parse(source);
		}
		finally
		{
			// Both the entry stream and the ZipFile opened above are closed here.
			is.close();
			zipFile.close();
		}
		// Reached only when parsing succeeds; on failure the exception propagates to parse, which
		// prints it.
		eh.getResponseLog().showResponse();
		return handler.getDoc();
	}
}
