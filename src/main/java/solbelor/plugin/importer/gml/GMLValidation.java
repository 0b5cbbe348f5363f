package solbelor.plugin.importer.gml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

import tool.thread.SwingWorker;

/**
 * A vaildation class to check a gml/xml file stored
 * within the file system. 
 * For this a DTD and a XML Schema can be used. Using an automatic
 * grammer detection method checks a GML file its own used DTD if
 * it is accessable as well. 
 */
public class GMLValidation extends SwingWorker {
	private URI xml;
	private PrintStream out;
	private PipedInputStream pis;
	private PipedOutputStream pos = new PipedOutputStream();
	private int error;
	private int fatalerror;
	private int warning;
	
	/**
	 * Common validation Consturcotr
	 * @param gml the URI address pointing to the file. No additional DTDs included.
	 * only standard entityresolver will be used.
	 * @throws URISyntaxException The given gml address is not an well formated URI.
	 * @throws IOException 
	 */
	public GMLValidation (String gml) throws URISyntaxException, IOException{
		this.pis = new PipedInputStream(this.pos);
		this.out = new PrintStream(this.pos); 
		this.error = 0;
		this.fatalerror = 0;
		this.warning =0;
		
		// pre-store check
		if (gml.indexOf("\\") > -1){
			System.out.println(gml);
			gml = gml.replace('\\', '/');
		}
		gml = gml.replaceAll(" ", "%20");

		// URL style management
		if (!(gml.startsWith("http:") || gml.startsWith("ftp:") || gml.startsWith("file:")) && gml.indexOf(":") < gml.indexOf("/")){
			// user entered a direct file, covert into url using the file protocol
			gml = "file:///"+gml;
		}
		this.xml = new URI(gml);
	}

	/**
	 * Validates against a schema named in the document with external entities turned off; problems
	 * are counted and written to the message stream rather than thrown.
	 */
	public void validate() throws ParserConfigurationException, SAXException, IOException{
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setValidating(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setXIncludeAware(false);
        SAXParser parser = parserFactory.newSAXParser();
        parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
        Logging handler = new Logging();
        // new File(URI) accepts only absolute file URIs, so http and ftp addresses fail here.
        parser.parse(new File(this.xml), handler);
	}

	public void vaildateAgainst(String offlineSchema){
		
	}

	
	
	
	private class Logging extends DefaultHandler2 {
		
		public Logging(){
      }

		public void error(SAXParseException ex){
            error++;
            handleProblem("ERROR", ex);
      }

		public void fatalError(SAXParseException ex){
			fatalerror++;
            handleProblem("FATAL ERROR", ex);
      }

		public void warning(SAXParseException ex){
			warning++;
            handleProblem("WARNING", ex);
      }

		private void handleProblem(String type, SAXParseException ex){
			int line   = ex.getLineNumber();
            int column = ex.getColumnNumber();
            String message = ex.getLocalizedMessage();

            // Writes into the pipe; a reader must drain getValidationMessageStream from another
            // thread or the writer blocks once the pipe buffer fills.
            out.println(type+": Line["+line+"] Column["+column+"]: "+message);
      }
		
		public void startDocument(){
			out.println("start validation");
			out.println("____________________________________________________________________________________________________");
		}
      
		public void endDocument(){
			out.println("____________________________________________________________________________________________________");
			out.println("reaching end of document");
			out.println("____________________________________________________________________________________________________");
			out.println("validation completed!");
			out.println("("+fatalerror+") fatal errors; ("+error+") errors; ("+warning+") warnings detected");
			// Closing here ends the reader's stream; finished closes it again if parsing stopped
			// before the end of the document.
			out.close();
      }
	}
	
	/**
	 * Read from a thread other than the validating one, since both ends of a pipe in one thread
	 * can deadlock.
	 */
	public InputStream getValidationMessageStream(){
		return this.pis;
	}
	
	@Override
	public Object construct() {
        try {
			this.validate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void finished() {
		out.close();
	}

}
