package ogc.gml;

import java.io.Serializable;

/**
 * A namespace: a prefix bound to a URI. The empty prefix stands for the default namespace.
 * Two namespaces are equal when prefix and URI are.
 */
public class Namespace implements Serializable
{
	private static final long serialVersionUID = 2391862637474930471L;

	private String prefix;
	private String uri;

	public Namespace(String prefix, String uri)
	{
		// A null prefix is stored as "", so null and "" prefixes are equal and the prefix is never
		// null below.
		this.prefix = prefix == null ? "" : prefix;
		this.uri = uri;
	}

	public String getPrefix()
	{
		return this.prefix;
	}

	public String getUri()
	{
		return this.uri;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Namespace)) return false;
		Namespace other = (Namespace) o;
		// URIs are compared null-safely: two null URIs are equal.
		return this.prefix.equals(other.prefix) && (this.uri == null ? other.uri == null : this.uri.equals(other.uri));
	}

	public int hashCode()
	{
		return this.prefix.hashCode() * 31 + (this.uri == null ? 0 : this.uri.hashCode());
	}

	/**
	 * @return the declaration as it stands on an element: xmlns:prefix="uri", or xmlns="uri"
	 */
	public String toString()
	{
		// For prefix "gml" this gives xmlns:gml="uri".
		return (this.prefix.length() > 0 ? "xmlns:" + this.prefix : "xmlns") + "=\"" + this.uri + "\"";
	}
}
