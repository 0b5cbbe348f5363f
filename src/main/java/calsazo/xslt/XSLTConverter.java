/*
 * Applies an XSLT stylesheet to an XML file and writes the result to an output file. convert first
 * makes sure the output file exists, then builds SAX sources for both the input and the stylesheet
 * through createSource, compiles the stylesheet into a Transformer and streams the result to the
 * output path. Parser setup errors are printed and end the call without a result, while stylesheet
 * compile and transform errors are rethrown as RuntimeException so callers can detect a failed
 * run.
 */
package calsazo.xslt;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLTConverter {
	
	public void convert(String xmlfile, String xsltfile, String outfile) {
		File xmlFile = new File(xmlfile);
		File xsltFile = new File(xsltfile);
		File outputFile = new File(outfile);
		
	    // Only a missing path is created here; a creation failure is printed and the method still
	    // goes on to the transform.
	    if (!outputFile.exists()){
	      try{
	        outputFile.createNewFile();
	      } catch (IOException e){
	        e.printStackTrace();
	      }
	    }
	      
	    Source xmlSource;
	    Source xsltSource;
	    try {
	    	xmlSource = createSource(xmlFile);
	    	xsltSource = createSource(xsltFile);
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
	    	return;
	    } catch (SAXException e) {
	    	e.printStackTrace();
	    	return;
	    }
	    
	    TransformerFactory transFact = SAXTransformerFactory.newInstance();
	    Transformer trans = null;
	    try {
	    	trans = transFact.newTransformer(xsltSource);
	    	try {
				trans.transform(xmlSource, new StreamResult(new File(outfile)));
	    	} catch (TransformerException e) {
	    		// Wrapping in an unchecked exception keeps convert free of checked exceptions;
	    		// XSLTConverterDialog catches RuntimeException to show the failure.
	    		throw new RuntimeException(e);
	    	}
	    } catch (TransformerConfigurationException e) {
	      throw new RuntimeException(e);
	    }
	}

	private Source createSource(File file) throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// XSLT elements are recognised by namespace, so namespace awareness is required; the three
		// features stop the parser from reading external general or parameter entities and
		// external DTDs.
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		// Passing the file as a URI system ID lets relative references inside the document resolve
		// against the file's own location.
		return new SAXSource(reader, new InputSource(file.toURI().toString()));
	}
}
