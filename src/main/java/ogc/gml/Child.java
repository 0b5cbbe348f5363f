/*
 * Declares how a node reports, tests and changes its link to an enclosing Parent.
 */
package ogc.gml;

public interface Child {

	public Parent getParentElement();

	public boolean hasParent();

	public void setParent( Parent p );

}
