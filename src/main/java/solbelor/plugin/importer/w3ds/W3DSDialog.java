/*
 * Loads an XML configuration file through Xerces into a JDOM document and builds one W3DSPanel for
 * each "ows" child of its root, listing them on the left; selecting an entry swaps that panel into
 * the centre. The create button asks for id, url and version, appends a matching "ows" element to
 * the configuration and writes the whole document back to the same file. setLocale reloads the
 * label bundle and, once the constructor has finished, relabels the dialog and passes the locale
 * on to every panel.
 */
package solbelor.plugin.importer.w3ds;

import solbelor.i18n.CustomClassLoader;
import solbelor.plugin.AbstractSceneImporter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XercesDOMAdapter;
import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class W3DSDialog extends JDialog {

  private static final Logger log = Logger.getLogger(W3DSDialog.class
      .getPackage().getName());

  private static final String RessourceLocation = "config.i18n.W3DSDialog.labels";

  private ResourceBundle localizedLabels;

  /**
   * Stays null when reading the configuration throws; then no panels are built and the create
   * button is disabled.
   */
  private Document configuration;

  private String configFileUrl;

  private JList serverList;

  private Collection<W3DSPanel> serverPanels;

  /**
   * Handed to every panel; the constructor also casts it to AbstractSceneImporter to find the
   * owner frame, so any other implementation makes the constructor throw ClassCastException.
   */
  private W3DSConnector asi;

  /**
   * The panel currently placed in CENTER, kept so it can be removed before the next selection is
   * added.
   */
  private JPanel currentServer;

  private JButton create;

  private TitledBorder serverBorder;

  /**
   * These defaults are used until updateLabels replaces them from the bundle.
   */
  private String createDialogTitle = "create new wfs";

  private String idText = "id";

  private String urlText = "url";

  private String versionText = "version";

  /**
   * Set only as the constructor's last step; setLocale uses it to skip relabelling while create,
   * serverBorder and serverPanels are still unassigned.
   */
  private boolean initialized = false;
  
  public W3DSDialog(W3DSConnector asi, String config) throws HeadlessException {
    super(((AbstractSceneImporter) asi).getSolbelor(), "W3DS Client PlugIn",
        false);

    this.asi = asi;
    this.configFileUrl = config;
    this.currentServer = null;
    try {
      DOMBuilder builder = new DOMBuilder();
      
      XercesDOMAdapter dom = new XercesDOMAdapter();
      // Parsed without validation.
      org.w3c.dom.Document d = dom.getDocument(
          new FileInputStream(config), false);
      
      // Converts the W3C DOM tree into the JDOM document that createServer and saveConfig work on.
      this.configuration = builder.build(d);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JDOMException e) {
      e.printStackTrace();
    }
    setLayout(new BorderLayout());
    JScrollPane jsp = new JScrollPane(this.serverList = new JList());
    this.serverBorder = new TitledBorder("server");
    jsp.setBorder(this.serverBorder);
    this.add(jsp, BorderLayout.WEST);
    this.serverPanels = new ArrayList<>();
    if (this.configuration != null) {
      // Only direct children of the root named "ows" become servers; deeper ones are ignored.
      Iterator i = this.configuration.getRootElement().getChildren("ows")
          .iterator();
      while (i.hasNext())
        this.serverPanels.add(new W3DSPanel(this, asi, (Element) i.next()));
    }
    // The list gets an array copy, so it has to be reset whenever serverPanels changes, as
    // createServer does.
    this.serverList.setListData(this.serverPanels.toArray());
    this.serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.serverList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent arg0) {
        // A cleared selection leaves the current panel in place.
        if (W3DSDialog.this.serverList.getSelectedValue() == null)
          return;
        if (W3DSDialog.this.currentServer != null)
          W3DSDialog.this.remove(W3DSDialog.this.currentServer);
        // The list holds W3DSPanel objects, shown directly as the centre component.
        W3DSDialog.this.add(W3DSDialog.this.currentServer = (JPanel) serverList
            .getSelectedValue(), BorderLayout.CENTER);
        // pack resizes the dialog to fit the newly selected panel.
        W3DSDialog.this.pack();
        W3DSDialog.this.repaint();
      }
    });
    create = new JButton("create new w3ds");
    create.setEnabled(this.configuration != null);
    
    this.add(create, BorderLayout.SOUTH);
    create.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        JPanel in = new JPanel(new GridLayout(3, 1));
        JTextField inputid = new JTextField("W3DS newbi");
        JTextField inputurl = new JTextField("http://");
        JTextField inputversion = new JTextField("1.0.0");
        TitledBorder bid = new TitledBorder(W3DSDialog.this.idText);
        TitledBorder burl = new TitledBorder(W3DSDialog.this.urlText);
        TitledBorder bversion = new TitledBorder(W3DSDialog.this.versionText);
        inputid.setBorder(bid);
        inputurl.setBorder(burl);
        inputversion.setBorder(bversion);
        in.add(inputid);
        in.add(inputurl);
        in.add(inputversion);
        int result = JOptionPane.showConfirmDialog(W3DSDialog.this, in,
            W3DSDialog.this.createDialogTitle, JOptionPane.YES_NO_OPTION);
        // Cancelling or closing the prompt creates nothing and leaves the file unchanged.
        if (result == JOptionPane.YES_OPTION) {
          W3DSDialog.this.createServer(inputid.getText(), inputurl.getText(),
              inputversion.getText());
          W3DSDialog.this.saveConfig();
        }
      }
    });
    this.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent arg0) {
        super.windowClosed(arg0);
        W3DSDialog.this.setVisible(false);
      }

      // Both close events only hide the dialog, so it can be shown again with its panels intact.
      public void windowClosing(WindowEvent arg0) {
        super.windowClosing(arg0);
        W3DSDialog.this.setVisible(false);
      }
    });
    this.pack();
    this.initialized = true;
  }

  public void createServer(String id, String url, String version) {
    Element newbi = new Element("ows");
    newbi.setAttribute("id", id);
    Element e;
    newbi.addContent(e = new Element("url"));
    e.setText(url);
    newbi.addContent(e = new Element("version"));
    e.setText(version);
    newbi.addContent(e = new Element("service"));
    e.setText("W3DS");
    W3DSPanel wfs;
    this.serverPanels.add(wfs = new W3DSPanel(this, this.asi, newbi));
    this.serverList.setListData(this.serverPanels.toArray());
    // Selecting the new entry fires the selection listener, which puts its panel in the centre.
    this.serverList.setSelectedValue(wfs, true);
    // Appended to the root so that saveConfig writes the new server and it is loaded again on the
    // next start.
    this.configuration.getRootElement().addContent(newbi);
    saveConfig();
  }

  public void saveConfig() {
    try {
      XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
      // Overwrites the file at the path given to the constructor with the pretty-printed
      // configuration.
      FileWriter writer = new FileWriter(this.configFileUrl);
      out.output(this.configuration, writer);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void updateLabels() {
    // Without a bundle every label keeps its default text.
    if (this.localizedLabels != null) {
      try {
        this.setTitle(this.localizedLabels.getString("title"));
        this.create.setText(this.localizedLabels.getString("create_new"));
        this.serverBorder.setTitle(this.localizedLabels.getString("server"));
        this.createDialogTitle = this.localizedLabels
            .getString("create_dialog_title");
        this.idText = this.localizedLabels.getString("id");
        this.urlText = this.localizedLabels.getString("url");
        this.versionText = this.localizedLabels.getString("version");
      } catch (MissingResourceException mre) {
        W3DSDialog.log
            .warning("There are missing translations. Check "
                + RessourceLocation + " for key " + mre.getKey());
        mre.printStackTrace();
      }
    }
  }

  public void setLocale(java.util.Locale locale) {
    super.setLocale(locale);
    try {
      // If no bundle is found, the previously loaded bundle, if any, stays in use.
      this.localizedLabels = ResourceBundle.getBundle(RessourceLocation,
          locale, CustomClassLoader.getInstance());
    } catch (MissingResourceException mre) {
      W3DSDialog.log.warning("Can't find Ressource for: " + RessourceLocation);
      mre.printStackTrace();
    }
    if (this.initialized) {
      this.updateLabels();
      Iterator i = this.serverPanels.iterator();
      while (i.hasNext()) {
        W3DSPanel w = (W3DSPanel) i.next();
        w.setLocale(locale);
      }
      this.repaint();
      // pack again because translated labels can change the needed size.
      this.pack();
    }
  }
}
