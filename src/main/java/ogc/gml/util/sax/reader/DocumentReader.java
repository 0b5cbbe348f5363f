/*
 * Loads a GML file from disk into an ogc.gml.Document through a Xerces SAX parser driven by
 * DocumentContentHandler. createReader first reads a model registry and an appearance registry
 * with JDOM. When learning is requested, it re-parses the file through ModelDetectionHandler until
 * the model stops growing, and may save the result. Each parse call then builds a fresh Document
 * from the stored file and registries and streams the file into it. Every parser and builder here
 * has external entities and external DTD loading turned off.
 */
package ogc.gml.util.sax.reader;

import igg.aristoteles.registry.Registry;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.Gml;
import ogc.gml.update.AppearanceModelRegistry;
import ogc.gml.update.ModelDetectionHandler;
import ogc.gml.update.ModelRegistry;
import ogc.gml.util.sax.core.DocumentContentHandler;
import ogc.gml.util.sax.core.ErrorHandler;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DocumentReader implements Reader
{
	/**
	 * Set only by the private constructor, so instances come from createReader and every parse
	 * reuses the same registries.
	 */
	private File              file;
	private ModelRegistry     model;
	private AppearanceModelRegistry appearanceModel;

	private DocumentReader(File file, ModelRegistry model, AppearanceModelRegistry appearanceModel)
	{
		this.file = file;
		this.model = model;
		this.appearanceModel = appearanceModel;
	}

	/**
	 * Not part of Reader; passes a null origin and registry, so the Document is built with its
	 * two-argument constructor.
	 */
	public Document parse(Component application) throws SAXException, IOException
	{
		return parse(this.file, this.model,this.appearanceModel, application);
	}
	
	public Document parse(Point3d origin, Registry<URI, Gml> registy, Component application) throws SAXException, IOException
	{
		Document parsed = parse(this.file, this.model, this.appearanceModel, origin, registy, application);
		return parsed;
	}

	/**
	 * Both registry URIs are opened as URLs, so they must be non-null. With learn false the model
	 * is used as loaded; with learn true it is extended from this file, and also written to
	 * saveModelURI when one is given and the model changed.
	 */
	public static DocumentReader createReader(File file, URI modelURI, boolean learn, URI saveModelURI, URI appearanceModelURI, Component application) throws Exception
	{
		InputStream is = modelURI.toURL().openStream();
		//load xsa (for old citygml)
		ModelRegistry model = loadModel(is);
		is.close();
		if(learn && saveModelURI==null)
		{
			updateModel(model, file.toURI().toURL(), application);
			System.out.println("update data schema (xsa) done!");
		}
		if(learn && saveModelURI!=null)
		{
			updateModel(model, file.toURI().toURL(), saveModelURI, application);
			System.out.println("update data schema (xsa) done!");
		}
		//load appearance definition (for old citygml)
		InputStream appearanceStream = appearanceModelURI.toURL().openStream();
		AppearanceModelRegistry appearanceModel = loadAppearanceModel(appearanceStream);
		System.out.println("loaded appearance definition file (old citygml) done!");
		appearanceStream.close();
		return new DocumentReader(file, model,appearanceModel);
	}

	
	private static Document parse(File file, ModelRegistry model, AppearanceModelRegistry appearanceModel, Component application)
	throws SAXException, IOException
	{
		return parse(file, model,appearanceModel, null,null, application);
	}

	private static Document parse(File file, ModelRegistry model, AppearanceModelRegistry appearanceModel, Point3d origin,Registry<URI, Gml> registy, Component application)
	throws SAXException, IOException
	{
		// Xerces is requested by class name, so it must be on the classpath or createXMLReader
		// throws SAXException.
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		parser.setFeature("http://apache.org/xml/features/validation/schema", false);
		disableExternalEntities(parser);
		ErrorHandler eh = new ErrorHandler(application);
		parser.setErrorHandler(eh);
		
		Document doc;
		if(registy!=null)
			doc = new Document(model, registy, appearanceModel);
		else
			doc = new Document(model,appearanceModel);
		
		if(origin!=null)
		{
			System.out.println("DocumentReader.parse()->setOrigin()");
			doc.setOrigin(origin);
		}
		// A bad base URI is only printed; parsing still proceeds without it.
		try {
			doc.setBaseURI(file.toURI().toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// The same handler receives content and lexical events, and the result comes from its
		// getDoc rather than the local doc.
		DocumentContentHandler handler = new DocumentContentHandler(parser, doc);
		parser.setProperty("http://xml.org/sax/properties/lexical-handler",handler);
		parser.setContentHandler(handler);
		
		InputStream is = new FileInputStream(file);
		InputSource source = new InputSource(is);
		// An InputSource built from a byte stream carries no encoding until one is set, so the
		// value passed here is null.
		doc.setEncoding(source.getEncoding());
		parser.parse(source);
		is.close();
		// Reached only when parse returns normally; a SAX or IO exception propagates before the
		// collected responses are shown.
		eh.getResponseLog().showResponse();
		
		return handler.getDoc();
	}

	
	/**
	 * Turns off external general and parameter entities and external DTD loading, so entity
	 * references and DOCTYPE files are not fetched.
	 */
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

	private static ModelRegistry loadModel(InputStream stream) throws IOException, JDOMException
	{
		SAXBuilder db = createBuilder();
		return new ModelRegistry(db.build(stream));
	}
	
	private static AppearanceModelRegistry loadAppearanceModel(InputStream stream) throws Exception
	{
		SAXBuilder db = createBuilder();
		return new AppearanceModelRegistry(db.build(stream));
	}
	
	/**
	 * Repeats full passes over the document until a pass no longer extends the model. Example:
	 * pass one adds definitions, so wasExtened is true and pass two runs; pass two adds nothing,
	 * so the loop stops and true is returned. If pass one adds nothing, one pass runs and the
	 * result is false.
	 */
	private static boolean updateModel(ModelRegistry model, URL url, Component application) throws SAXException, IOException
	{
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		ErrorHandler eh = new ErrorHandler(application);
		parser.setErrorHandler(eh);
		parser.setFeature("http://apache.org/xml/features/validation/schema", false);
		disableExternalEntities(parser);
		ModelDetectionHandler handler = new ModelDetectionHandler(parser, model);
		parser.setContentHandler(handler);
		
		boolean updated = false;
		InputStream documentStream;
		do
		{
			// Cleared before each pass so wasExtened reflects only that pass.
			model.setExtended(false);
			documentStream = url.openStream();
			parser.parse(new InputSource(documentStream));
			documentStream.close();
			updated |= model.wasExtened();
		}
		while(model.wasExtened());

		parser = null;
		handler = null;
		eh.getResponseLog().showResponse();
		return updated;
	}

	/**
	 * The model file is written only when some pass extended it; new File(URI) requires an
	 * absolute file: URI.
	 */
	private static boolean updateModel(ModelRegistry model, URL url, URI saveModelURI, Component application) throws SAXException, IOException
	{
		boolean updated = updateModel(model, url, application);
		if(updated)
		{
			FileOutputStream fos = new FileOutputStream(new File(saveModelURI));
			model.print(fos);
			fos.close();
		}
		
		return updated;
	}
}
