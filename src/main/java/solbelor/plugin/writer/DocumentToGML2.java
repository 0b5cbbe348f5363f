/*
 * Writes the exporter's GML document to the destination file with indentation and line breaks, and
 * asks first before an existing file is replaced. When the scene has an application catalogue, the
 * catalogue is passed to the outputter together with the document.
 */
package solbelor.plugin.writer;

import solbelor.plugin.AbstractSceneExporter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ogc.gml.output.GMLOutputter;

import tool.fileFilter.GenericFileFilter;

public class DocumentToGML2 
extends AbstractSceneExporter
{
	public DocumentToGML2() 
	{
	}

	public void writeDocument() 
	throws IOException, URISyntaxException
	{
  		File output;
  		GMLOutputter outputter = new GMLOutputter();

  		try
  		{	
    		output = new File( destination.getFile() );
      		int replaceFile = 0;
      		boolean overwrite = false;
      		// Repeats while the target exists and replacing it has not been confirmed. Cancel
      		// opens a chooser for another file, and cancelling that chooser asks again about the
      		// same file.
      		while( output.exists() && !overwrite )
      		{
      			replaceFile = JOptionPane.showConfirmDialog( getApplication(), "The file already exist!\n Replace?", output.getName(), 
      				JOptionPane.OK_CANCEL_OPTION );
      			
      			if( overwrite = replaceFile == JOptionPane.YES_OPTION )
      				break;
      			
    			JFileChooser fileChooser = new JFileChooser();
      	          
    			fileChooser.setAcceptAllFileFilterUsed( false );
    			fileChooser.setMultiSelectionEnabled( false );
    			fileChooser.setFileFilter( new GenericFileFilter( new String[]{ "gml", "xml" } ) );
    			// The chooser starts at the current target.
    			fileChooser.setCurrentDirectory( output );
    			if( fileChooser.showSaveDialog( getApplication() )== JFileChooser.APPROVE_OPTION )
    			{
    				output = fileChooser.getSelectedFile();
    			}
      		}
      		
      		outputter.setIndent( true );
      		outputter.setLineBreak( true );
      		if( getScene().getAppCatalogue()!= null )
      			outputter.output( getDocument(), getScene().getAppCatalogue(), output );
      		else
      			outputter.output( getDocument(), output );
    	}
    	catch( Exception e )
    	{
    		// IOException and URISyntaxException are rethrown as they are; any other exception is
    		// wrapped in an IOException, so callers only see the declared types.
    		e.printStackTrace();
    		if( e instanceof IOException )
    			throw (IOException) e;
    		if( e instanceof URISyntaxException )
    			throw (URISyntaxException) e;
    		throw new IOException( e );
    	}  		
	}
	
	/** @return a filter accepting gml and xml files */
	public GenericFileFilter getExportFilter()
	{
		return new GenericFileFilter( new String[]{ "gml", "xml" });
	}
}
