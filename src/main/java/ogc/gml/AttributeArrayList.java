/*
 * Keeps the attributes of one element in a list. It finds an attribute by a linear scan that
 * returns the first match, keyed by local name alone, by prefix and name, or by namespace object
 * and name.
 */
package ogc.gml;

import java.io.Serializable;
import java.util.Iterator;

/**
 * this class <code>AttributeArrayList</code> could be used to manage a list of
 * attributes
 * 
 */
public class AttributeArrayList extends ObjectArrayList<Attribute> implements
		Serializable {

	private static final long serialVersionUID = -4008289893869243635L;

	/**
	 * Matches on local name whatever the namespace, so if both gml:id and id are present, the one
	 * earlier in the list wins.
	 */
	public Attribute getAttribute( String name ) {
		Iterator<Attribute> iter = super.iterator();
		Attribute attribute;
		while ( iter.hasNext() ) {
			attribute = iter.next();
			if ( attribute.getLocalName().equals( name ) )
				return attribute;
		}
		return null;
	}

	public Attribute getAttribute( String prefix , String name ) {
		Iterator<Attribute> iter = super.iterator();
		Attribute attribute;
		while ( iter.hasNext() ) {
			attribute = iter.next();
			// An attribute without a namespace has a null prefix and is skipped.
			if ( attribute.getNamespacePrefix() != null
					&& attribute.getNamespacePrefix().equals( prefix )
					&& attribute.getLocalName().equals( name ) )
				return attribute;
		}
		return null;
	}

	/**
	 * A null namespace returns null at once; otherwise an attribute matches only if its namespace
	 * is non-null and equal to ns and its local name is the same.
	 */
	public Attribute getAttribute( Namespace ns , String name ) {
		Iterator<Attribute> iter = super.iterator();
		if(iter!=null && ns!=null) {
			while ( iter.hasNext() ) {
				Attribute object = iter.next();
				Namespace selected = object.getNamespace();
				String lName = object.getLocalName();
				if ( selected !=null && selected.equals( ns ) && lName!=null && lName.equals( name ) )
					return object;
			}
		}
		return null;
	}

}
