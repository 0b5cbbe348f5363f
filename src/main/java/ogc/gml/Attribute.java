/*
 * Represents one XML attribute as a local name, an optional namespace and a value, and builds the
 * prefixed name used for output and comparison. Names and character data go through JDOM's
 * Verifier, and values set later are converted to typed objects.
 */
package ogc.gml;

import java.io.Serializable;

import org.jdom.Verifier;

/**
 * this class describes a <code>Attribute</code> (name-value pair)
 * 
 */
public class Attribute implements Serializable {

	private static final long serialVersionUID = -5285842968554613560L;

	/**
	 * Holds the String given to the constructor but whatever TypeDetection returns after setValue,
	 * so getValue goes through toString.
	 */
	private Object value;

	private String localName;

	private Namespace namespace;

	public Attribute( Namespace namespace , String name , String value ) {
		Verifier.checkAttributeName( name );
		Verifier.checkCharacterData( value );
		this.namespace = namespace;
		this.localName = name;
		this.value = value;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * A blank or whitespace-only prefix counts as no prefix, so prefix gml with name id gives
	 * gml:id, while prefix "" gives just id.
	 */
	public String getQualifiedName() {
		if ( namespace != null ) {
			String ns = namespace.getPrefix();
			if ( ns != null && ns.trim().length() > 0 )
				return ns + ":" + localName;
		}
		return localName;
	}

	public void setLocalName( String name ) {
		this.localName = name;
	}

	public Namespace getNamespace() {
		return this.namespace;
	}

	public String getNamespacePrefix() {
		if ( namespace == null )
			return null;
		return namespace.getPrefix();
	}
	
	public String getNamespaceUri() {
		if ( namespace == null )
			return null;
		return namespace.getUri();		
	}

	public void setNamespace( Namespace namespace ) {
		this.namespace = namespace;
	}

	public String getValue() {
		if ( value == null )
			return null;
		return value.toString();
	}
	
	public Object getTypedValue() {
		return this.value;
	}

	public void setValue( String value ) {
		Verifier.checkCharacterData( value );
		this.value = TypeDetection.getTyped( value );
	}

	/**
	 * Takes an Attribute, so it overloads Object.equals rather than overriding it; matching
	 * compares qualified names only and ignores values.
	 */
	public boolean equals( Attribute attribute ) {
		if ( getQualifiedName().equals( attribute.getQualifiedName() ) )
			return true;
		return false;
	}

	public String toString() {
		return this.getQualifiedName() + "=\"" + this.getValue() + "\"";
	}

}
