/*
 * Holds the text of an XML comment node and writes it back out as a comment, between the caller's
 * prefix and suffix buffers.
 */
package ogc.gml;

import java.io.PrintWriter;

/**
 * this class <code>AnnotationElement</code> contains a comment node
 * 
 */
public class AnnotationElement extends Element {

	private static final long serialVersionUID = 322434440575279203L;

	private String annotation;

	public AnnotationElement() {
		super();
	}

	public AnnotationElement( Parent parent ) {
		super( parent );
	}

	public String getAnnotation() {
		return this.annotation;
	}

	public void setAnnotation( String annotation ) {
		this.annotation = annotation;
	}

	/**
	 * The step argument is not used here, and a null annotation is printed by PrintWriter as the
	 * text null.
	 */
	public void print( StringBuffer pre , char step , PrintWriter out ,
			StringBuffer post ) {
		out.print( pre.toString() + "<!--" );
		out.print( annotation );
		out.print( "-->" + post.toString() );
	}

}
