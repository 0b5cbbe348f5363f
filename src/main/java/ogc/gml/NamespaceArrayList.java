package ogc.gml;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Die Klasse implementiert eine vereinfachte ArrayList für Namensräume. Es
 * werden jeweils eine Prefix und die zu verbundene URI als Namespace bezeichnet.
 */
public class NamespaceArrayList extends ObjectArrayList<Namespace> implements Serializable {

	private static final long serialVersionUID = 668761371132469865L;

	/**
	 * @return boolean - false, falls der Namespace bereits enthalten ist
	 */
	public boolean createNamespace( String prefix, String uri ) {
		
		Namespace tmp = new Namespace( prefix, uri );
		
		// Duplicates are found through contains, so Namespace equality decides whether a prefix
		// and URI pair is rejected.
		if( this.contains( tmp ) )
			return false;
		
		this.add( tmp );
		
		return true;
	}

	/**
	 * @param prefix
	 * @return Namespace - null falls prefix nicht gefunden wird
	 */
	public Namespace getNamespace( String prefix ) {

		// Returns the first match in insertion order; a prefix may occur more than once with
		// different URIs.
		Iterator<Namespace> iter = super.iterator( );
		while( iter.hasNext( ) ) {
			Namespace obj = iter.next( );
			if( obj.getPrefix( ).equals( prefix ) )
				return obj;
		}
		
		return null;
	}

	/**
	 * @param uri
	 * @return Namespace falls null, dann wurde URI nicht gefunden
	 */
	public Namespace getNamespaceByURI( String uri ) {

		Iterator<Namespace> iter = super.iterator( );
		while( iter.hasNext( ) ) {
			Namespace obj = iter.next( );
			if( obj.getUri( ).equals( uri ) )
				return obj;
		}

		return null;
	}

	/**
	 * Returns the prefix of the first namespace bound to the URI, or null when none is.
	 */
	public String getPrefix( String uri ) {

		Iterator<Namespace> iter = super.iterator( );
		while( iter.hasNext( ) ) {
			Namespace obj = iter.next( );
			if( obj.getUri( ).equals( uri ) )
				return obj.getPrefix( );
		}

		return null;
	}
}
