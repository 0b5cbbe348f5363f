/*
 * Receives SAX parse problems of all three severities, prints each to standard output with its
 * stack trace, and publishes it to a ReaderResponse created for the given parent component.
 */
package ogc.gml.util.sax.core;

import java.awt.Component;

import ogc.gml.util.sax.reader.ReaderResponse;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorHandler implements org.xml.sax.ErrorHandler {

	/**
	 * getter implementation of responseLog
	 * 
	 * @return responseLog
	 */
	public ReaderResponse getResponseLog() {
		return responseLog;
	}

	private ReaderResponse responseLog;

	/**
	 * constructor of {@link ErrorHandler} initializes responseLog
	 */
	public ErrorHandler(Component parent) {
		// Each handler gets its own ReaderResponse for the given parent component.
		responseLog = new ReaderResponse(parent);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException spe) throws SAXException {
		System.out.println("error " + spe);
		spe.printStackTrace();
		// fillInStackTrace returns the same exception with its trace reset to this call. None of
		// the three methods rethrows, so whether parsing goes on after a report is left to the
		// parser.
		responseLog.publish(spe.fillInStackTrace());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException spe) throws SAXException {
		System.out.println("fatalError " + spe);
		spe.printStackTrace();
		responseLog.publish(spe.fillInStackTrace());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException spe) throws SAXException {
		System.out.println("warning " + spe);
		spe.printStackTrace();
		responseLog.publish(spe.fillInStackTrace());
	}

}
