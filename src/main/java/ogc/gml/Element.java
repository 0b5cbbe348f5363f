package ogc.gml;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 *
 * Root abstract for originating GML info (root provider)
 * 
 */
public abstract class Element implements Child, Serializable
{
    /**
     * Base of every document node; holds only the parent link, which is null until set.
     */
    private static final long serialVersionUID = -5991212152425100541L;
    private Parent parent;
    public static boolean debug=false;

    /**
     * protected element constructor
     */
    protected Element() {
        this.parent= null;
    }

    /**
     * protected element constructor
     * @param parentElement
     */
    protected Element(Parent parentElement) {
        this.parent= parentElement;
    }

    /**
     * Has any parentElement
     * @return true if any parentElement
     */
    public boolean hasParent(){
        if ( this.parent== null){
            return false;
        }
        return true;
    }

    /**
     * returns the parentElement
     * @return the parentElement. may be null.
     */
    public Parent getParentElement(){
        return this.parent;
    }

    /**
     * sets the parent
     * @param p
     */
    public void setParent(Parent p){
    	this.parent=p;
    }

    /**
     * Writes this element; pre, step and post are passed on as given by the caller, with post
     * written after the XML declaration in Document.print.
     */
    public abstract void print(StringBuffer pre, char step, PrintWriter out, StringBuffer post);
}
