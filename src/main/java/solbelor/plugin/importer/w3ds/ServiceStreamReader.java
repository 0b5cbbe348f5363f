package solbelor.plugin.importer.w3ds;

import solbelor.logging.Watchable;

import com.sun.j3d.loaders.Scene;

import cv97.j3d.loader.VRML97Loader;
import cv97.j3d.loader.X3DLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.w3c.dom.Document;

import tool.thread.SwingWorker;

/**
 * this class is to be used from the W3DSPanel, to read data from a given
 * http-URL. It is instanced with the <code>W3DSConnector</code>, to which
 * it will send the result.<br>
 * because this class is intended to retrieve the scene's data, it's
 * implementing the <code>swingWorker</code> to be capable of running outside
 * the EDT, so updating GUI components will not freeze the <em>A|ristoteles</em>
 * application.
 */
public class ServiceStreamReader extends SwingWorker implements Watchable {
  /**
   * Holds the parsed response only after an XML response; cleared for VRML, X3D and failures.
   */
  private Document doc;

  private W3DSConnector operator;

  private URL service;

  private Scene scene;

  private String reason;

  /**
   * Either the caught exception or a String[] of details, whichever is passed to showException;
   * null for html and text responses.
   */
  private Object stack;
  
  private String mimeType;

  public ServiceStreamReader(W3DSConnector operator, URL service) {
    this.operator = operator;
    this.service = service;
    setPriority(3);
    scene = null;
  }

  /**
   * the <code>SwingWorker</code>'s <code>construct()</code> method<br>
   * this method will get data from the supplied URL's inputStream to
   * either a <code>Scene</code> or a <code>Document</code> object, or return
   * the URL itself for html and plain text responses. It will
   * use the response's content-type to decide, which loader to use to create
   * the response object.<br>
   * in case any error occures, <code>null</code> will be returned and the
   * error reason and details are kept for <code>finished()</code>. <br>
   * this return value will be processed in the <code>finished()</code> method.
   * @see tool.thread.SwingWorker#construct()
   */
  public Object construct() {
    try {
      URLConnection connection = service.openConnection();    
      mimeType = connection.getContentType();
      InputStream in = connection.getInputStream();
      mimeType = connection.getContentType();
      // Default reason: if the XML branch returns null without throwing, the full content type is
      // reported with it.
      reason = mimeType;
      // Drops parameters, e.g. "text/xml; charset=UTF-8" becomes "text/xml". Without a ';' the
      // index is -1 and the type is left unchanged.
      if (mimeType.indexOf(";") > mimeType.indexOf("/"))
        mimeType = mimeType.substring(0, mimeType.indexOf(";"));
      // on text/html show html in dialog
      if (mimeType.equalsIgnoreCase("text/html")) {
          stack = null;
          // The address is passed on, not the body, so the connector shows the page from the URL.
          return service;
      }
      // on text/plain show text/plain in dialog
      if (mimeType.equalsIgnoreCase("text/plain")) {
          stack = null;
          return service;
      }
      // respond text/xml or application/xml means
      // a xml-doc to be parsed as a dom document
      if (mimeType.equalsIgnoreCase("application/xml") || mimeType.equalsIgnoreCase("text/xml")) {
        // Only one of scene and doc holds a result at a time.
        scene = null;
        try {
          // false switches off validation of the document.
          doc = (new XercesDOMAdapter()).getDocument(in,false);
          in.close();
        } catch (JDOMException e) {
          doc = null;
          // fillInStackTrace returns the exception itself, so stack holds the exception object.
          stack = (Object) e.fillInStackTrace();
          reason = "StreamReader::DOMException ";          
        }
        // May be null after a parse error; finished then reports reason and stack.
        return doc;
      }
      // respond model/vrml or x-world/x-vrml means
      // a .wrl/VRML http-data, so parse ist to 3D-scene
      if ((mimeType.equalsIgnoreCase("x-world/x-vrml")) || (mimeType.equalsIgnoreCase("model/vrml"))) {
        doc = null;
        VRML97Loader vrml = new VRML97Loader();
        // -1 sets every bit, so every load flag of the loader is on.
        vrml.setFlags(-1);
        // The reader decodes with the platform default charset.
        scene = vrml.load(new InputStreamReader(in));
        in.close();
        return scene;
      }
      // respond model/x3d means
      // a .x3d http-data, so parse ist to 3D-scene
      if ((mimeType.equalsIgnoreCase("model/x3d+xml")) || (mimeType.equalsIgnoreCase("model/x3d+vrml"))) {
        doc = null;
        X3DLoader x3d = new X3DLoader();
        x3d.setFlags(-1);
        scene = x3d.load(new InputStreamReader(in));
        in.close();
        return scene;
      }
    } catch (IOException e) {
      doc = null;
      scene = null;
      stack = (Object) e.fillInStackTrace();
      reason = "StreamReader::IOException ";
      return null;
    } catch (Exception e) {
      doc = null;
      scene = null;
      stack=(Object)e.fillInStackTrace();
      reason = "StreamReader ::" + e.getClass().getSimpleName();
      return null;
    }
    // Reached only when no handler matched the content type.
    reason = "unknown response mimeType";
    stack = new String[]{mimeType, "no handler defined", "cancle import without result"};
    return null;
  }

  /**
   * the <code>SwingWorker</code>'s <code>finished()</code> method<br>
   * this method will called from the EDT after finishing <code>construct()</code>.<br>
   * the result of <code>construct()</code> is forwarded to the supplied
   * <code>W3DSConnector</code>: a <code>Scene</code> or <code>Document</code>
   * as response, a <code>URL</code> to be shown as html.<br>
   * if <code>construct()</code> returned nothing, the saved reason and details
   * (the caught exception or a <code>String[]</code>) are moved to the supplied
   * <code>W3DSConnector</code>'s dialog.
   * @see tool.thread.SwingWorker#finished()
   */
  public void finished() {
    // The value returned by construct().
    Object processed = get();
    
    if (processed == null) {
      // file or service unknown
      operator.showException(reason, stack);
    } else if (processed instanceof Scene) {
      operator.showResponse((Scene)processed, service.toString());
    } else if (processed instanceof Document) {
      operator.showResponse((Document)processed);
    } else if (processed instanceof URL) {
        operator.showHTML((URL)processed);
    } else {
      if (stack != null) {
        operator.showException(reason, stack);
      }
    }
  }

  /**
   * defined by <code>Watchable</code>, not by SwingWorker
   * @see solbelor.logging.Watchable#getCurrent()
   */
  public int getCurrent() {
    return(0);
  }

  /**
   * defined by <code>Watchable</code>, not by SwingWorker
   * @see solbelor.logging.Watchable#getDescription()
   */
  public String getDescription() {
    return("reading service response");
  }

  /**
   * defined by <code>Watchable</code>, not by SwingWorker
   * @see solbelor.logging.Watchable#getLengthOfTask()
   */
  public int getLengthOfTask() {
    return(-1);
  }

  /**
   * defined by <code>Watchable</code>, not by SwingWorker
   * @see solbelor.logging.Watchable#getMessage()
   */
  public String getMessage() {
    return(null);
  }

  /**
   * defined by <code>Watchable</code>, not by SwingWorker
   * @see solbelor.logging.Watchable#getTitle()
   */
  public String getTitle() {
    return("ServiceStreamReader");
  }

  /**
   * defined by <code>Watchable</code>, not by SwingWorker
   * @see solbelor.logging.Watchable#cancle()
   */
  public void cancle() {
    // Stops the worker through SwingWorker's interrupt.
    super.interrupt();
  }
}
