/*
 * Represents an element node whose content is either one text child, read as a string or typed
 * value, or nested Data children. It adds the source line and column for diagnostics, lookup of
 * descendants by a colon-separated path of local names, collection of child values and a display
 * label.
 */
package ogc.gml;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class Data extends NodeElement {

	private static final long serialVersionUID = -3069149784541546186L;

	// location within xml document
	private int xml_line;

	private int xml_column;

	public Data( Namespace namespace , String localName ,
			Attributes attributes , Document doc ) throws URISyntaxException {
		super( namespace , localName , attributes , doc );
	}

	public Data() {
		super();
	}

	public Data( String prefix , String uri , String localName ,
			Attributes attributes , Document doc ) throws URISyntaxException {
		super( prefix , uri , localName , attributes , doc );
	}

	public Data( String prefix , String uri , String localName ) {
		super( prefix , uri , localName );
	}

	public Data( Namespace namespace , String lName , Document doc )
			throws URISyntaxException {
		super( namespace , lName , doc );
	}

	public Data( Namespace namespace , String lName ) throws URISyntaxException {
		super( namespace , lName );
	}

	public Data( String lName ) {
		super( lName );
	}

	/**
	 * Returns text only when the sole child is a TextElement; no children, several children or a
	 * single non-text child all give null.
	 */
	public String getValue() {
		if ( this.countChildren() == 1 ) {
			Object c = getChildren().next();
			if ( c instanceof TextElement )
				return ( (TextElement) c ).getContent();
		}
		return null;
	}

	public Object getTypedValue() {
		if ( this.countChildren() == 1 ) {
			Object c = getChildren().next();
			if ( c instanceof TextElement )
				return ( (TextElement) c ).getTypedContent();
		}
		return null;
	}

	public void setXMLLocation( int line , int column ) {
		this.xml_line = line;
		this.xml_column = column;
	}

	public int getXMLLine() {
		return this.xml_line;
	}

	public int getXMLColumn() {
		return this.xml_column;
	}

	/**
	 * Replaces the text of a sole text child, or adds a new text child when there are none. With
	 * other children, a null or empty value is accepted silently, while any other value is logged
	 * and throws.
	 */
	public void setValue( String value ) throws Exception {
		if ( this.countChildren() == 1 ) {
			Object c = getChildren().next();
			if ( c instanceof TextElement ) {
				( (TextElement) c ).setContent( value );
				return;
			}
		}
		if ( this.countChildren() < 1 )
			this.addChild( new TextElement( this , value ) );
		else {
			if ( value != null && value.length() > 0 ) {
				System.err.println( " DATA with children and text ! ["
						+ this.getQualifiedName() + "]" );
				throw new Exception(
						"no string data allowed within this node !" );
			}
		}
	}

	public boolean isDataLeaf() {
		switch ( countChildren() ) {
		case 1:
			if ( getChildren().next() instanceof TextElement )
				return true;
			else
				return false;
		default:
			return false;
		}
	}

	/**
	 * Each level is a local name and levels are joined by colons, so a:b descends into every child
	 * named a and then collects each of its children named b. An empty path adds this node itself,
	 * and a path starting with a colon matches nothing.
	 */
	public void getNodes( String path , LinkedList nodes ) {
		if ( path == null || path.length() < 1 ) {
			nodes.add( this );
			return;
		}
		int index = path.indexOf( ":" );
		if ( index > 0 ) {
			Iterator iter = getChildren();
			String nextLevel = path.substring( index + 1 );
			String level = path.substring( 0 , index );
			while ( iter.hasNext() ) {
				Object next = iter.next();
				if ( next instanceof Data
						&& ( (Data) next ).getLocalName().equals( level ) )
					( (Data) next ).getNodes( nextLevel , nodes );
			}
		}
		if ( index < 0 ) {
			Iterator iter = getChildren();
			while ( iter.hasNext() ) {
				Object next = iter.next();
				if ( next instanceof Data
						&& ( (Data) next ).getLocalName().equals( path ) ) {
					( (Data) next ).getNodes( null , nodes );
				}
			}
		}
	}

	/**
	 * A single Data child yields that child's own value, and a single text child yields this
	 * node's text. With two or more children, the values of the Data children are joined, each
	 * followed by a space, and other children are skipped.
	 */
	public String getCollectedValue() {
		if ( countChildren() < 1 )
			return null;
		if ( countChildren() < 2 ) {
			Object c = getChildren().next();
			if ( c instanceof Data )
				return ( (Data) c ).getValue();
			else if ( c instanceof TextElement )
				return this.getValue();
			else
				return null;
		}
		StringBuffer collected = new StringBuffer();
		Iterator<Element> iter = getChildren();
		while ( iter.hasNext() ) {
			Object e = iter.next();
			if ( e instanceof Data ) {
				collected.append( ( (Data) e ).getValue() ).append( " " );
			}
		}
		return collected.toString();
	}

	public Data[] getDataElements() {
		Iterator iter = getChildren();
		ArrayList al = new ArrayList();
		while ( iter.hasNext() ) {
			Object next = iter.next();
			if ( next instanceof Data )
				al.add( next );
		}
		// Returns null rather than an empty array when no child is Data.
		if ( al.isEmpty() )
			return null;
		return (Data[]) al.toArray( new Data[al.size()] );
	}

	/**
	 * The label is the qualified name followed by the id in the GML namespace, or failing that an
	 * id found by local name only, in brackets; otherwise the name attribute in parentheses, for
	 * example gml:Point [p1].
	 */
	public String toString() {
		String value = getQualifiedName();
		String id;
		if ( ( id = getAttributeValue( getDocument().getGmlNamespace() , "id" ) ) != null )
			value = value + " [" + id + "]";
		else if ( ( id = getAttributeValue( "id" ) ) != null )
			value = value + " [" + id + "]";
		else {
			Attribute name;
			if ( ( name = getAttribute( "name" ) ) != null )
				value = value + " (" + name.getValue() + ")";
		}
		return value;
	}

}
