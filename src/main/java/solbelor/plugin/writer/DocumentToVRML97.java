/*
 * Saves the scene's Java 3D root branch group to the destination with VRML97Saver; any failure is
 * printed and rethrown as an IOException that keeps the cause.
 */
package solbelor.plugin.writer;

import solbelor.plugin.AbstractSceneExporter;

import java.io.IOException;

import cv97.j3d.VRML97Saver;

import tool.fileFilter.GenericFileFilter;

public class DocumentToVRML97
extends AbstractSceneExporter
{
	public DocumentToVRML97()
	{
	}

	protected void writeDocument() 
	throws IOException
	{
  	try
  	{
  		VRML97Saver saver = new VRML97Saver();
  		saver.setBranchGroup( getScene().getRoot() );
  		saver.save( getDestination() );
  	}
  	catch( Exception e )
    {
    	e.printStackTrace();
    	throw new IOException( e );
    }  		
	}

	/** @return a filter accepting wrl and x3d files */
	public GenericFileFilter getExportFilter()
	{
		return new GenericFileFilter( new String[]{ "wrl", "x3d" });
	}	
}
