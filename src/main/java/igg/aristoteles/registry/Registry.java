package igg.aristoteles.registry;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registry of values bound to keys. The first binding of a key wins; rebind replaces it.
 */
public class Registry<K, V> implements Serializable
{
	private static final long serialVersionUID = -4168502310853735069L;

	/**
	 * Values keep the binding order; rebinding a bound key keeps its place.
	 */
	private Map<K, V> bindings = new LinkedHashMap<K, V>();

	/**
	 * @return false when the key is bound already (the binding stays as it was)
	 */
	public synchronized boolean bind(K key, V value)
	{
		if (this.bindings.containsKey(key)) return false;
		this.bindings.put(key, value);
		return true;
	}

	/**
	 * @return the value bound before, or null
	 */
	public synchronized V rebind(K key, V value)
	{
		return this.bindings.put(key, value);
	}

	public synchronized V lookup(K key)
	{
		return this.bindings.get(key);
	}

	/**
	 * @return the value removed, or null when the key was not bound
	 */
	public synchronized V unbind(K key)
	{
		return this.bindings.remove(key);
	}

	public synchronized int size()
	{
		return this.bindings.size();
	}

	public synchronized Collection<V> values()
	{
		// The collection is backed by the map and reflects later binds and unbinds.
		return this.bindings.values();
	}
}
