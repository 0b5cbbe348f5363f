package solbelor.plugin.importer.w3ds;

import com.sun.j3d.loaders.Scene;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * interface for the W3DS-Plugin. a concrete W3DS plugin has to implement
 * these functions:
 * 
 * void consume(String)
 * <ul>to handle a <code>String</code> enterable within the <code>combobox</code>.
 * the consume() method will be called from the <code>W3DSPanel</code>, which
 * is using the <code>combobox</code>. this method will have to show any error,
 * occured by executing the supplied <code>String</code>. because this method
 * will be called from the EDT, it don't have to check on correctness modifying
 * a GUI component</ul>
 * 
 * void showResponse(Scene, String)
 * <ul>handles a response containing a VRML- or X3D-<code>Scene</code>, together
 * with the address it was loaded from. this <code>Scene</code> will have to
 * added to the A|ristoteles scene-list.</ul>
 * 
 * void showResponse(Document)
 * <ul>handles a response containing a xml-<code>Document</code>.
 * this method will show the plain xml-etc-document in an own dialog.</ul>
 * 
 * void showHTML(URL)
 * <ul>handles a html or plain text response, given by its <code>URL</code>.</ul>
 * 
 * void showException(String, Object)
 * <ul>handles an error: a short reason explaining the occured problem and
 * the details, either the caught exception or a <code>String[]</code>.</ul>
 */
public interface W3DSConnector {
  public void consume(String serviceString);
  /**
   * f is the address the scene was loaded from; ServiceStreamReader passes the service URL as a
   * string.
   */
  public void showResponse(Scene s, String f);
  public void showResponse(Document d);
  /**
   * u is the requested address, not the response body.
   */
  public void showHTML(URL u);
  /**
   * s is a Throwable or a String[], and may be null when a handler returned nothing without an
   * error.
   */
  public void showException(String e, Object s);
}
