/*
 * Serializable typed list of elements; Document.getChildren puts its single root in one to return
 * an iterator.
 */
package ogc.gml;

import java.io.Serializable;

public class ElementArrayList extends ObjectArrayList<Element> implements Serializable
{
	private static final long serialVersionUID = -7258407449414439244L;
}
