package ogc.gml;

import java.io.PrintWriter;

/**
 * This class is an {@code Element} that stores text content as a typed value.
 * 
 * @see ogc.gml.TypeDetection
 */
public class TextElement extends Element {

	private static final long serialVersionUID = -7506198322483468812L;
	
	private Object content;

  /**
   * Creates a new, uninitialized {@code TextElement} object. This element can 
   * be part of any tree element.
   */
  public TextElement( ) {}
  
  /**
   * Creates a new {@code TextElement} object. This element can be part of any 
   * tree element.
   * @param parent {@link Data} element defined as owner of the element to 
   * create.
   */
  public TextElement( Data parent ) {
    super( parent );
  }
  
  /**
   * The constructor with a content value.
   * @param parent Element defined as owner of the element to create.
   * @param value Base value to use
   * @see #TextElement( Data)
   */
  public TextElement( Data parent, String value ) {
    this( parent );
    setContent( value );
  }
  
  /**
   * Gives the content of this simple element. This function will return either
   * the content or an empty string if the element contains no content.
   * @return Content of this simple element or an empty string if none exists
   */
  public String getContent( ) {
    // A blank or null content is stored as null by TypeDetection, so it reads back as an empty
    // string.
    if( content == null ) {
      return "";
    }
    return content.toString();
  }
  
  public Object getTypedContent() {
    return this.content;
  }
  
  public void setContent( String content ) {
    // The string is parsed into a Boolean, number, Date or String, so getContent may return text
    // formatted differently from the input.
    this.content = TypeDetection.getTyped( content );
  }
  
  public void print( StringBuffer pre, char step, PrintWriter out, StringBuffer post ) {
    // A null content is printed as the text "null" here, unlike getContent.
    out.print( pre.toString() + content + post.toString() );
  }
  
}
