/*
 * Queries a W3DS service through a dialog and presents what the service sends back. buildScene
 * shows a W3DSDialog that is created once; that dialog calls consume with a query URL, and consume
 * starts a ServiceStreamReader while a tracking dialog is visible. The reader reports through
 * showResponse(Document), showResponse(Scene, String), showHTML or showException, and each of
 * these first closes the tracking dialog. An XML response opens a DOM viewer with buttons to save,
 * save and import through GmlMultiSceneImporter, or cancel. A scene response is added to the
 * viewer and fitted. Labels loaded in setLocale are used for the dialogs built after that.
 */
package solbelor.plugin.importer;

import solbelor.gui.help.BrowserLauncher;
import solbelor.gui.tracking.TrackingDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.logging.Watchable;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.importer.w3ds.ServiceStreamReader;
import solbelor.plugin.importer.w3ds.W3DSConnector;
import solbelor.plugin.importer.w3ds.W3DSDialog;
import solbelor.portrayal.Web3dScene3d;

import com.sun.j3d.loaders.Scene;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tool.fileFilter.GenericFileFilter;
import tool.viewer.DOMViewer;

/**
 * This class let get W3DS request and implements the interface
 * to the W3DSDialog.
 */
public class W3DSClient extends AbstractSceneImporter implements W3DSConnector,Watchable {

	/**
	 * LOGGING
	 */
	private final static Logger log = Logger.getLogger(W3DSClient.class.getPackage().getName());
	
	/**
	 * Ressource for the labels
	 */
	private final static String RessourceLocation = "config.i18n.W3DSClient.labels";	
	
	/**
	 * Stays null until setLocale finds the bundle, and updateLabels does nothing while it is null.
	 */
	private ResourceBundle localizedLabels;	
	
	/**
	 * These default texts are replaced by updateLabels once a bundle has been loaded.
	 */
	private String trackingDialogTitle="W3DS - process query";
	private String trackingDialogMessage="";
	private String simpleName = "W3DS-Client 0.5 beta";
	private String description = "gain access to ogc.W3DS";
	private String htmlDialogTitle = "received service response";
	private String responseDialogTitle = "received service response";
	private String saveText = "save";
	private String saveAndShowText = "save & show";
	private String cancelText = "cancel";
	private String closeText = "close";
	/**
	 * Created on the first buildScene and reused afterwards, so its state carries over between
	 * queries.
	 */
	private W3DSDialog dialog;
	private TrackingDialog trackingDialog;
	/**
	 * Kept so that a dialog created after a setLocale call still gets the chosen locale.
	 */
	private Locale currentLocale = Locale.getDefault();	
	
	protected void buildScene() throws IOException, URISyntaxException {
		if (dialog==null) {
			// The configuration path is relative to the working directory.
			dialog = new W3DSDialog(this,"./config/ows/w3ds.xml");
			dialog.setLocale(currentLocale);
		}
		dialog.setVisible(true);		
	}

	/**
	 * Returns the description of this importer 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * This importer uses no file filter.
	 */
	public GenericFileFilter getImportFilter() {
		return null;
	}

	/**
	 * Returns a simplified human readable name for this importer
	 *
	 */
	public String getSimpleName() {
		return simpleName;
	}
	
	/**
	 * callback
	 */
	public void consume(String query) {
		try {
			// A malformed query is only printed: no tracking dialog appears and no request starts.
			URL server = new URL(query);
			ServiceStreamReader ssr = new ServiceStreamReader(this,server);
			// The field holds the tracking dialog so the result callbacks can stop and hide it. A
			// new query replaces any earlier reference.
			trackingDialog = new TrackingDialog(getSolbelor());
			trackingDialog.applyProcess(ssr);
			trackingDialog.startTimer();
			trackingDialog.setVisible(true);			
			// The tracking dialog is stored and shown before the reader starts, so whichever
			// callback ends the request finds it in trackingDialog.
			ssr.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * callback
	 */
	public void showResponse(Document doc) {
		// The null check lets this callback run even when another callback has already closed the
		// tracking dialog.
		if (trackingDialog != null) {
			trackingDialog.stopTimer();
			trackingDialog.setVisible(false);
			trackingDialog = null;
		}
		// test wfs:FeatureCollection -> bereich und loader festlegen (XML,GML)
		NodeList nl =doc.getElementsByTagNameNS("http://www.opengis.net/wfs", "FeatureCollection");
		// True only if the document declares a prefix for the GML namespace and holds at least one
		// wfs:FeatureCollection. A FeatureCollection without a GML prefix leaves "save & show"
		// disabled.
		final boolean gml = (doc.lookupPrefix("http://www.opengis.net/gml") != null && nl.getLength() > 0);
		// Non-modal, so the main window stays usable while the response is open.
		final JDialog responseDialog = new JDialog(getSolbelor(),responseDialogTitle, false);
		// Closing the window only hides it; the dialog is not disposed here.
		responseDialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				e.getComponent().setVisible(false);
			}

			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				e.getComponent().setVisible(false);
			}			
		});
		responseDialog.setLayout(new BorderLayout());
		
		// viewer
		DOMViewer viewer = new DOMViewer( doc );
		responseDialog.add(viewer,BorderLayout.CENTER);
		
		JPanel bp = new JPanel(new GridLayout(1,3));
		
		JButton save = new JButton(saveText);
		save.addActionListener(new SaveListener(responseDialog, doc) {});
		bp.add(save);
		
		JButton show = new JButton(saveAndShowText);
		show.setEnabled(gml);
		show.addActionListener(new ShowListener(responseDialog, doc) {});
		bp.add(show);
		
		JButton cancel = new JButton(cancelText);
		cancel.addActionListener(new CancelListener(responseDialog){});
		bp.add(cancel);

		responseDialog.add(bp,BorderLayout.SOUTH);
		
		responseDialog.pack();
		responseDialog.setVisible(true);	
	}
	
	/**
	 * Writes the response as pretty-printed XML to a chosen file and forces the name to end in
	 * ".xml".
	 */
	private class SaveListener implements ActionListener {

		private JDialog requester;
		private Document toSave;
		
		public SaveListener(JDialog requester, Document toSave)
		{
			this.requester = requester;
			this.toSave = toSave;
		}		
		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser dir = getJFileChooser();
			dir.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// choose dialog
			dir.setFileFilter(new GenericFileFilter("gml"));
			if (dir.showSaveDialog(requester)==JFileChooser.APPROVE_OPTION) {
				File selected = dir.getSelectedFile();
				
				String fn = selected.getAbsolutePath().replace('\\', '/');
				int lastSlash = fn.lastIndexOf("/");
				if (lastSlash < 0) lastSlash = 0;
				int dot = fn.lastIndexOf(".");
				// only a dot in the file name marks an extension
				if (dot < lastSlash) dot = -1;
				String extension = "";
				if (dot > -1) extension = fn.substring(dot);
				// For "C:\data\city.gml", the name becomes "C:/data/city.gml" and the extension is
				// ".gml", so it is cut off and the result is "C:/data/city.xml".
				if (!extension.equalsIgnoreCase(".xml")) {
					if (dot > -1) fn = fn.substring(0,dot);
					fn += ".xml";
					selected = new File(fn);
				}
				
				log.info("Saving "+fn);
				System.out.println(fn);
				// store results to file
				try {
					// The DOM is converted to JDOM for output. The dialog closes only after a
					// successful write, and an IOException leaves it open.
					new XMLOutputter(Format.getPrettyFormat()).output(new DOMBuilder().build(toSave), new FileOutputStream(selected));
					requester.setVisible(false);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}		
	}	
	/**
	 * Like SaveListener, but it keeps a ".gml" or ".xml" ending, appends ".gml" otherwise, and
	 * then imports the saved file as a scene.
	 */
	private class ShowListener implements ActionListener {

		private JDialog requester;
		private Document toSave;
		
		public ShowListener(JDialog requester, Document toSave) {
			this.requester = requester;
			this.toSave = toSave;
		}

		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser dir = getJFileChooser();
			dir.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// choose dialog
			dir.setFileFilter(new GenericFileFilter("gml"));
			if (dir.showSaveDialog(requester)==JFileChooser.APPROVE_OPTION) {
				File selected = dir.getSelectedFile();
				
				String fn = selected.getAbsolutePath().replace('\\', '/');
				int lastSlash = fn.lastIndexOf("/");
				if (lastSlash < 0) lastSlash = 0;
				int dot = fn.lastIndexOf(".");
				// only a dot in the file name marks an extension
				if (dot < lastSlash) dot = -1;
				String extension = "";
				if (dot > -1) extension = fn.substring(dot);
				if (!extension.equalsIgnoreCase(".gml") && !extension.equalsIgnoreCase(".xml")) {
					if (dot > -1) fn = fn.substring(0,dot);
					fn += ".gml";
					selected = new File(fn);
				}
				
				log.info("Saving & showing "+fn);
				System.out.println(fn);
				// store results to file
				try {
					new XMLOutputter(Format.getPrettyFormat()).output(new DOMBuilder().build(toSave), new FileWriter(selected));
					requester.setVisible(false);
				
					// The GML importer is looked up by class name in the viewer. If it is not
					// registered, the file is saved but nothing is shown.
					Object found = getSolbelor().getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName());
					if (found!=null) {
						GmlMultiSceneImporter importer = (GmlMultiSceneImporter)found;
						importer.executeImport(new File[]{selected}, false, true, true, false);
					}
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
	}	
	
	/**
	 * Only hides the given dialog; showHTML uses it for its close button as well.
	 */
	private class CancelListener implements ActionListener {

		private JDialog requester;
		public CancelListener(JDialog requester) {
			this.requester = requester;
		}
		
		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent e) {
			requester.setVisible(false);		
		}
		
	}
	
	/**
	 * callback
	 */
	public void showHTML(URL page) {
		if (trackingDialog != null) {
			trackingDialog.stopTimer();
			trackingDialog.setVisible(false);
			trackingDialog = null;
		}
		final JDialog htmlDialog = new JDialog(getSolbelor(),htmlDialogTitle, false);
		htmlDialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				e.getComponent().setVisible(false);
			}

			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				e.getComponent().setVisible(false);
			}			
		});
		htmlDialog.setLayout(new BorderLayout());
		
		JEditorPane jtp;
		htmlDialog.add(new JScrollPane(jtp = new JEditorPane()), BorderLayout.CENTER);
		
		JButton close = new JButton(closeText);
		close.addActionListener(new CancelListener(htmlDialog) {});
		htmlDialog.add(close,BorderLayout.SOUTH);
		
		jtp.setEditable(false);
		// An activated link opens in the external browser instead of inside the pane.
		jtp.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						BrowserLauncher.openURL(e.getURL().toExternalForm());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		
		// Load failures are only printed, and the dialog is still packed and shown, possibly
		// empty.
		try {
			jtp.setPage(page);
			jtp.setVisible(true);
			jtp.revalidate();
			jtp.repaint();
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (Exception e2) { 
			e2.printStackTrace();
		}
		
		htmlDialog.pack();
		htmlDialog.setVisible(true);
	}

	/**
	 * callback
	 */
	public int getCurrent() {
		// These are fixed values: no progress of the request is counted.
		return 0;
	}

	/**
	 * callback
	 */
	public int getLengthOfTask() {
		return -1;
	}

	/**
	 * callback
	 */
	public String getMessage() {
		return trackingDialogMessage;
	}

	/**
	 * callback
	 */
	public String getTitle() {
		return trackingDialogTitle;
	}

	/**
	 * The stack object becomes the message body and the reason becomes the window title.
	 */
	public void showException(String reason, Object stack) {
		if (trackingDialog != null) {
			trackingDialog.stopTimer();
			trackingDialog.setVisible(false);
			trackingDialog = null;
		}		
		JOptionPane.showMessageDialog(getSolbelor(), stack, reason,  JOptionPane.ERROR_MESSAGE);
	}

	
	/**
	 * Hides the tracking and query dialogs before building the scene. An error while building is
	 * printed, and the viewer is still refreshed and the canvas gets focus.
	 */
	public void showResponse(Scene scene, String serviceId) {
		if (trackingDialog != null) {
			trackingDialog.stopTimer();
			trackingDialog.setVisible(false);
			trackingDialog = null;
		}
		if (dialog!=null)
			dialog.setVisible(false);
		try {
			buildScene(scene,serviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}				
		getSolbelor().getViewer().revalidate();
		getSolbelor().getViewer().repaint();
		getSolbelor().getViewer().getCanvas().requestFocus();
	}
	
	/**
	 * Adds the received scene to the viewer and fits it.
	 * @param	loadedScene the scene received from the service
	 * @param	serviceId the id of the service
	 * @throws Exception 
	 */
	private void buildScene( Scene loadedScene, String serviceId) throws Exception
	{
		Web3dScene3d scene = null;
		
		// A quarter turn about the X axis, handed to scene.fit.
		Transform3D rot = new Transform3D();
		rot.rotX(Math.PI/2.0d);
		// Runs before the scene is added to the viewer, since Java 3D accepts capability changes
		// only on nodes that are not yet live.
		automateBounds(loadedScene.getSceneGroup());
		scene = new Web3dScene3d(getVisualWorld(), loadedScene, serviceId);
		
		 if (scene!=null) this.getSolbelor().getViewer().addScene(scene);
		 scene.fit(getSolbelor().getViewer(), rot);
		 // Once the scene is fitted, the light bounds and the navigation are adjusted to it.
		 getVisualWorld().fitLightBounds(this.getSolbelor().getViewer().parent);
		 getSolbelor().getViewer().fitNavigation(scene);
	}
	
	// sets capabilities and automatic bounds on the node and all its descendants
	private void automateBounds(Node root) {
		root.setCapability(Node.ALLOW_BOUNDS_READ);	
		root.setCapability(Node.ALLOW_BOUNDS_WRITE);
		root.setCapability(Node.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
		root.setCapability(Node.ALLOW_AUTO_COMPUTE_BOUNDS_WRITE);
		root.setBoundsAutoCompute(true);
		if (root instanceof Group) {
			Enumeration<?> walker = ((Group)root).getAllChildren();
			while (walker.hasMoreElements()) {
				Object child;
				if ((child = walker.nextElement()) instanceof Node) {
					automateBounds((Node)child);
				}
			}
		}
	}	
	
	public void cancle() {
		
	}
	
	public String getGroupId() {
		return null;
	}	
	
	public String getId() {
		return "file.import.w3ds";
	}	
	
	/**
	 * Keys are read in the order below. A missing key keeps the labels already assigned and leaves
	 * the later ones at their previous values.
	 */
	private void updateLabels() {
		if(localizedLabels!=null) {
			try {
				this.description = localizedLabels.getString("description");
				this.simpleName = localizedLabels.getString("simple_name");
				this.trackingDialogTitle = localizedLabels.getString("tracking_dialog_title");
				this.trackingDialogMessage = localizedLabels.getString("tracking_dialog_message");
				this.responseDialogTitle = localizedLabels.getString("response_dialog_title");
				this.htmlDialogTitle = localizedLabels.getString("html_dialog_title");
				this.saveText = localizedLabels.getString("save");
				this.saveAndShowText = localizedLabels.getString("saveAndShow");
				this.cancelText = localizedLabels.getString("cancel");
				this.closeText = localizedLabels.getString("close");
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * The locale is stored and also passed to an existing query dialog. A missing bundle keeps the
	 * earlier labels.
	 */
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		currentLocale = locale;
		if (dialog != null)
			dialog.setLocale(locale);
		try {
			this.localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}		
		updateLabels();
	}	
}
