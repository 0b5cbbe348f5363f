package ogc.gml;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A generic parent.
 *
 *
 */
public interface Parent {

	/**
	 * @param child Child to add
	 * @throws Exception When an error occurs 
	 */
	public void addChild(Element child) throws Exception;
	
	/**
	 * @param children Children to add
	 * @throws Exception 
	 */
	public void addChildren(Collection<Element> children) throws Exception;
		
	/**
	 * @return int number of children
	 */
	public int countChildren();
	
	/**
	 * @param id ID of child to remove
	 */
	public boolean removeChildById(String id);
	
	/**
	 * @param child Child to remove
	 * @return boolean true if something was removed
	 */
	public boolean removeChild(Element child);
	
	/**
	 * @param localName
	 * @return boolean true if something was removed
	 */
	public boolean removeFirstChild(String localName);
	
	/**
	 * @param namespace
	 * @return boolean true if something was removed
	 */
	public boolean removeFirstChild(Namespace namespace);
	
	/**
	 * @param localName
	 * @param namespace
	 * @return boolean true if something was removed
	 */
	public boolean removeFirstChild(String localName, Namespace namespace);
	
	/**
	 * @param localName
	 * @return boolean true if something was removed
	 */
	public boolean removeChildren(String localName);
	
	/**
	 * @param namespace
	 * @return boolean true if something was removed
	 */
	public boolean removeChildren(Namespace namespace);
	
	/**
	 * @param localName
	 * @param namespace
	 * @return boolean true if something was removed
	 */
	public boolean removeChildren(String localName, Namespace namespace);
	
	/**
	 * @param children Childs to remove
	 * @return boolean true if something was removed
	 */
	public boolean removeChildren(Collection<Element> children);

	/**
	 * @return Child Iterator
	 */
	public Iterator<Element> getChildren();
	
	/**
	 * @param id ID of child to get
	 * @return Child the child with the given id, null if not found
	 */
	public Child getChildById(String id);
	
	/**
	 * @param localName
	 * @return Element first child with the given name, null if not found
	 */
	public Element getFirstChild(String localName);
	
	/**
	 * @param localName
	 * @param namespace
	 * @return Element first child with the given name, null if not found
	 */
	public Element getFirstChild(String localName, Namespace namespace);
	
	/**
	 * <p>Gets the Children from the list that should be found. Matches are appended to the given list.
	 */
	public void getChildrenByLocalName(String localName, List<Element> list);

	/**
	 * <p>Gets children matching local name and namespace and adds them to the given List.</p>
	 */
	public void getChildren(String targetLocal, Namespace targetNs, List<Element> list);

	/**
	 * <p>Gets children from the DOMElement and adds them to the given List.</p>
	 * @param targetNs Namespace to be filtered
	 * @param list List to add matching children to
	 */
	public void getChildrenByNamespace(Namespace targetNs, List<Element> list);
	
}
