package ogc.gml;

import solbelor.portrayal.j3d.Portrayal;

import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import ogc.gml.update.AppearanceModel;

/**
 * This class is an implementation of {@code Element} class to use in the Java3D
 * scene this class contains synthetic data only in form of type-specific 
 * portrayal data - if available for the element or it's sub-components.
 * 
 * @see ogc.gml.Element
 */
public class PortrayalElement extends Element {
	
	private static final long serialVersionUID = 9035290630764841100L;
	
	private ArrayList<Portrayal> content;
	private AppearanceModel definition;
	private URI imageURI;
	
  /**
   * Creates a new, uninitialized {@code PortrayalElement} object without a 
   * definition and with an empty content list.
   */
  public PortrayalElement( ) {
  	this.content = new ArrayList<Portrayal>( );
  }
  
  /**
   * The constructor with the application schema definition of the appearance 
   * parts. The content is created from the given parent by the definition.
   * @param parent Element defined as owner of the element to create
   * @param definition {@link AppearanceModel} object defining the application 
   * specific properties of the used document
   */
  public PortrayalElement( Gml parent, AppearanceModel definition ) throws Exception {
  	super( parent );
  	this.definition = definition;
  	this.content = new ArrayList<Portrayal>( );
  	setContent( parent );
  }
  
  /**
   * Returns the first portrayal of this element.
   * 
   * @return First {@link Portrayal} of the content or {@code null} if none 
   * exists
   */
  public Portrayal getContent( ) {
    // Only the first portrayal is returned even when several exist.
    if (!this.content.isEmpty()) return this.content.get(0);
    else return null;
  }
  
  /**
   * Add new content in a new {@link Portrayal} to the value list of the 
   * {@link ogc.gml.PortrayalElement} object.
   * @param content {@link Portrayal} value to add
   */
  public void addContent( Portrayal content ) {
    this.content.add( content );
  }
  
  public void addContent(Portrayal content, Document doc) {
    this.content.add( content );
  }
  
  /**
   * Creates portrayals from the given GML object using the definition and adds 
   * them to the content of this portrayal element.
   * @param content {@link Gml} object to create the portrayals from
   */
  public void setContent( Gml content ) throws Exception {
    ArrayList<Portrayal> portrayals = definition.create( content );
    // The portrayals are appended to the existing content, not swapped in for it.
    if( portrayals != null && !portrayals.isEmpty() ) this.content.addAll( portrayals );
  }
  
  public boolean isValid( ) {
    
  // content is only ever set to a new list, so this is always true.
  if( content == null ) return false;
    
  return true;
  }
  
  /**
   * Validates content of an {@code PortrayalElement} object according to a 
   * special source URI. This function returns the possibility of the content 
   * {@link Portrayal} objects. If a texture URI definition exists it is checked
   * for in-place content to be valid. Texture URIs can be identified by the 
   * metadata key {@code texture:uri}.
   * @param directory Base URI where to find the data that is to be tested
   */
  public boolean isRealizable( URI directory ) {
    
    // The result is true if any one portrayal is realizable; an empty content list gives false.
    boolean realizable = false;
    try {
    	for( Portrayal content: this.content ) {
    		if( content != null && content.getMetadataByQName("texture:uri") != null ) {
    			
    			boolean valid = false;
    			String tURI;
    			if( (tURI = ((String)content.getMetadataByQName("texture:uri"))).startsWith("http://") || tURI.startsWith("https://") ) {
    				try {
    					URL url = new URL( tURI );
    					// Opening the stream is the check that the resource is reachable.
    					url.openStream().close();
    					valid = true;
    				}
    				catch( IOException e ) {
    				}
    			}
    			else {
    				URL url = new URL(directory.toURL(), tURI);
    				File check;
    				try {
    					check = new File( url.toURI() );
    					if( check.exists( ) ) { valid = true; }
    				}
    				catch( URISyntaxException e ) {
    				}
    			}
    			
    			if( valid ) realizable = true;
    		}
    		else {
    			// A portrayal without a texture URI needs no external data and so counts as
    			// realizable.
    			realizable = true;
    		}
    	}
    }
    catch( Exception e ) {
      e.printStackTrace( );
      // Any unexpected failure, such as a null directory, makes the whole element unrealizable.
      realizable = false;
    }
    
    return realizable;
  }
  
  /**
   * Returns the URI information of the local content.
   * @param directory Base URI where to find the data that is to be tested
   * @return List of URIs to the content of the {@link Portrayal} value list
   */
  public ArrayList<URL> getTextureURI( URI directory ) {
    try {
    	ArrayList<URL> tURI = new ArrayList<URL>( );
    	
    	URL base = directory.toURL( );
    	for( Portrayal content: this.content ) {
    		if( content != null && content.getMetadataByQName("texture:uri") != null ) {
    			tURI.add(new URL(base, (String)content.getMetadataByQName("texture:uri")));
    		}
    	}
    	
    	// With no textured portrayals this returns null, not an empty list.
    	if( !tURI.isEmpty() ) return tURI;
    	else return null;
    } 
    catch (Exception e) {
    	e.printStackTrace();
    }
    return null;
  }
  
  public void print( StringBuffer pre, char step, PrintWriter out, StringBuffer post ) {
    
    try {
    	Data appear;
    	for( Portrayal current: content ) {
    	  appear = definition.recreate( current );
    	  appear.print( pre, step, out, post );
	    }
	  }
	  catch( Exception e ) {
	    e.printStackTrace( );
	  }
  }
  
  public AppearanceModel getDefinition() {
    return this.definition;
  }
  
  public void setDefinition(AppearanceModel definition) {
    this.definition = definition;
  }
  
  public String getAppearanceRootLocalName() {
    return this.definition.getPropertyLocalName();
  }
  
  /**
   * Resolves the texture URIs of the content against the document URI and 
   * attaches them to the portrayals as user data.
   * @param tc Image catalogue
   * @param docURI URI of the document to resolve the texture URIs against
   */
  public void tryTextureCreation(ExtendedImageCatalogue tc, URI docURI) {
  	try {
    	for( Portrayal content: this.content ) {
    		if( content != null && content.getMetadataByQName("texture:uri") != null ) {
    			// imageURI keeps only the URI resolved last when several portrayals have textures.
    			imageURI = docURI.resolve( content.getMetadataByQName("texture:uri").toString() );
    			content.setUserData(imageURI);
    		}
    	}
    }
    catch( Exception e ) {
      e.printStackTrace( );
    }
  }
}
