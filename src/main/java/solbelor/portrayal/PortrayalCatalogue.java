package solbelor.portrayal;

import solbelor.portrayal.j3d.Portrayal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XML4JDOMAdapter;
import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** provides portrayals for j3d and other portrayalservices */
public class PortrayalCatalogue 
implements Serializable  
{
	private static final long serialVersionUID = 315234039351984654L;
	private Map< String, Portrayal > portrayal;
	/**
	 * Filled only through getPortrayal, so it lists names that were asked for, not every stored
	 * portrayal.
	 */
	private List< String > activePortrayals; // holds only used portrayalIds
	
	public PortrayalCatalogue()
	{
		Portrayal groundPortrayal;
		
		portrayal = new LinkedHashMap< String, Portrayal >();
		activePortrayals = new LinkedList< String >();
		// The ground portrayal is stored first; the linked map keeps insertion order, so it is
		// also saved first.
		portrayal.put( "GROUND_PLANE", groundPortrayal = new Portrayal() );
		if( groundPortrayal.getMaterial()== null )
		{
			groundPortrayal.setMaterial( new Material() );
			groundPortrayal.getMaterial().setSpecularColor( new Color3f( 0.0f, 0.0f, 0.0f ) );
			groundPortrayal.setPolygonAttributes( new PolygonAttributes( PolygonAttributes.POLYGON_FILL,
																			PolygonAttributes.CULL_BACK, 
																			0.0f ));
		}
	}
	
	/** @return true, if portrayal descriptor is known */
	public boolean existsPortrayal( String localName )
	{
		if( portrayal.get( localName ) != null )
			return true;
		else
			return false;
	}
	
	/** @return a contained portrayal associated with the given reference */
	public Portrayal getPortrayal( String localName )
	{
		// Each name is recorded once as in use, even if no portrayal exists for it yet.
		if( !activePortrayals.contains( localName ))
			activePortrayals.add( localName );
				
		Portrayal existing; 
		if(( existing = portrayal.get( localName ))== null )
		{
			// A missing portrayal is created with a default material, so this never returns null
			// for a new name.
			generatePortrayal( localName );
			existing = portrayal.get( localName );			
		}
		
		return existing;
	}
	
	/** remove portrayal associated with the given 'localname' */
	public void removePortrayal( String localName )
	{
		portrayal.remove( localName );
	}
				
	public void clear()
	{
		// The ground portrayal is removed too, and the in-use list is left untouched.
		portrayal.clear();
		System.gc();
	}

	/** returns all used portrayal-reference ids */
	public List< String > getPortrayalIdsInUse()
	{
		// The live list is returned, so changes by the caller affect this catalogue.
		return activePortrayals;
	}
	
	/**
	 *  returns an unsorted iterator over the 
	 * portrayal-localnames fetched from the gml featurecollection
	 */
	public Iterator< String > getPortrayalIds()
	{
		return portrayal.keySet().iterator();
	}
	
	/**
	 * generate a default GML Portrayal, if none exists yet. A portrayal generated derivates by the localName
	 * of the feature
	 * @param localName name of the portrayal
	 */
	public void generatePortrayal( String localName )
	{
		Portrayal existing; 
		// An existing portrayal is kept; the other generate methods overwrite it.
		if(( existing = portrayal.get( localName ))!= null )
			return;
		
		Portrayal individual = new Portrayal();
		individual.setMaterial( new Material() );
		
		individual.setName( localName );
		portrayal.put( localName, individual );
	}

	/**
	 * generate a GML Portrayal. A portrayal generated derivates by the localName
	 * of the feature
	 * @param localName name of the portrayal
	 * @param material defining the individual portrayal look
	 */
	public void generatePortrayal( String localName, Material material )
	{
		Portrayal individual = new Portrayal();
		individual.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ );
		individual.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE );		
		individual.setMaterial( material );
		
		individual.setName( localName );
		portrayal.put( localName, individual );
	}
		
	/**
	 * Generate a GML portrayal. A portrayal generated derivates by the localName
	 * of the feature
	 * @param localName name of the portrayal
	 * @param texture the texture to be used as appearance
	 * @param ta the texture attributes
	 */
	public void generatePortrayal( String localName, Texture texture, TextureAttributes ta )
	{
		Portrayal individual = new Portrayal();
		individual.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ );
		individual.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE );		
		individual.setTexture( texture );
		individual.setTextureAttributes( ta );
		
		individual.setName( localName );
		portrayal.put( localName, individual );
	}	
	
	/** 
	 * generate a portrayal with id set by appearance name.
	 * @param appearance the appearance to be used
	 */
	public void generatePortrayal( Appearance appearance )
	{
		Portrayal individual = new Portrayal( appearance );
		// The appearance name is the key, so appearances with the same name replace each other.
		portrayal.put( appearance.getName(), individual );
	}	
	
	/**
	 * loads portrayal descriptors
	 * @param catalogue the file holding portrayal descriptor xml
	 */
	public void load( File catalogue )
	throws IOException, JDOMException
	{
		XML4JDOMAdapter reader = new XML4JDOMAdapter();
		DOMBuilder db = new DOMBuilder();
	    Document doc = db.build( reader.getDocument( catalogue, false ));
	       
	    List elements = doc.getRootElement().getChildren( "Portrayal" );
	    Iterator iter = elements.iterator();
	    Portrayal receive;
	    Element element;
	    while( iter.hasNext() )
	    {
	    	receive = new Portrayal();
			receive.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ );
			receive.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE );	    	
	    	receive.setFromXML( element= ( ( Element ) iter.next() ));
	    	// Portrayals read from file replace those with the same id, the ground plane included.
	    	portrayal.put( element.getAttributeValue( "id" ), receive);
	    }
	}
	
	/**
	 * saves the portrayal descriptors into a xml file
	 * @param catalogue the file receiving the portrayal descriptors
	 */
	public void save( File catalogue )
	throws FileNotFoundException, IOException
	{
		Iterator< Map.Entry< String, Portrayal > > iter = portrayal.entrySet().iterator();
		
		Element root = new Element( "Catalogue" );
		
    	Map.Entry< String, Portrayal > entry;
    	Object key;
    	Element toExport;
    	while( iter.hasNext() )
    	{
    		entry = iter.next();
    		key = entry.getKey();
    		toExport = entry.getValue().toXML();
        	// The map key is written as id, which load reads back as key.
        	toExport.setAttribute( "id", ( String ) key );
    		root.addContent( toExport );
    	}
    	
	    Document doc = new Document();
	    doc.setRootElement( root );
	    XMLOutputter out = new XMLOutputter();
	    out.setFormat( Format.getPrettyFormat() );
	    try( FileOutputStream stream = new FileOutputStream( catalogue.getAbsoluteFile() ) )
	    {
	    	out.output( doc, stream );
	    }
		
	}
	
}
