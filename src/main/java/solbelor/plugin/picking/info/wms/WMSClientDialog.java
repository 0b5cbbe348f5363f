/*
 * Builds a settings panel for a WMS GetMap request from a service's GetCapabilities document, and
 * turns those settings into a GetMap URL. setWebMapService fetches the capabilities, trying GET
 * first and an XML POST second. It parses the root Capability/Layer tree into the inner Layer
 * model and refills the layer check boxes and the SRS and format combo boxes. Each layer check box
 * reports to the Layer instance, which keeps the per-name tick state that createGetMapQuery later
 * reads along with the other widgets. setWebMapService must succeed before createGetMapQuery is
 * called, because the service URL, version and layer model are only set there.
 */
package solbelor.plugin.picking.info.wms;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dialog zur Konfiguration einer WMS-GetMap-Anfrage anhand der GetCapabilities des Dienstes.
 * Achtung: GetFeatureInfo wird derzeit nicht behandelt!
 */
public class WMSClientDialog extends JPanel {
    private static final long                   serialVersionUID    = 867789162234369855L;

    private static final Logger                 log                 = Logger.getLogger(WMSClientDialog.class.getCanonicalName());

    /**
     * Base name of the resource bundle loaded in setLocale; it is also named in the warning about
     * missing keys.
     */
    private static final String                 RessourceLocation   = "config.i18n.WMSClientDialog.labels";
    /**
     * Null until setLocale finds a bundle, and updateLabels does nothing while it is null; a
     * failed lookup keeps the previous bundle.
     */
    private ResourceBundle                      localizedLabels;
    /**
     * setLocale only calls updateLabels once this is true, because updateLabels touches borders
     * and check boxes made in the constructor.
     */
    private boolean                             initialized         = false;

    /**
     * Prefix of the unknown-host dialog message; updateLabels replaces it with the localized text.
     */
    private String                              serverErrorMessage  = "Der Server konnte nicht gefunden werden:\n";

    /**
     * Kept as fields so that updateLabels can retitle them after a locale change.
     */
    private TitledBorder                        mimeTypeBorder;
    private TitledBorder                        srsBorder;
    private TitledBorder                        layerBorder;

    private URL                                 webMapService;
    /**
     * Overwritten by every fetch in doGetCapabilities, even when the result is null or
     * setWebMapService later rejects it.
     */
    private Document                            capabilities;
    /**
     * Model of the layer tree of the last accepted capabilities; its tick state feeds the LAYERS
     * parameter.
     */
    private Layer                               layer;
    /**
     * Filled with the same trimmed formats as mimeTypeComboBox in setWebMapService.
     */
    private ArrayList<String>                   mimeTypes;
    private JComboBox                           mimeTypeComboBox;
    private JComboBox                           srsComboBox;
    private JPanel                              layerPanel;

    private JCheckBox                           transparency;
    private JCheckBox                           bgColorSelect;
    private JTextField                          bgColor;

    /**
     * Sent as VERSION in GetMap; taken from the root of the capabilities document, or 1.1.0 when
     * that attribute is absent.
     */
    private String                              version;

    public WMSClientDialog() {
        // Layout
        this.setLayout(new BorderLayout());

        JPanel general = new JPanel(new GridLayout(4, 1));
        // Bildformate der Rasterdaten
        mimeTypeComboBox = new JComboBox();
        mimeTypeBorder = new TitledBorder("response Mime-Type");
        mimeTypeComboBox.setBorder(mimeTypeBorder);
        general.add(mimeTypeComboBox);

        // Koordinatensysteme (SRS = Spatial Reference System)
        srsComboBox = new JComboBox();
        srsBorder = new TitledBorder("response SRS");
        srsComboBox.setBorder(srsBorder);
        general.add(srsComboBox);

        transparency = new JCheckBox("transparent map background");
        transparency.setSelected(false);
        general.add(transparency);

        bgColorSelect = new JCheckBox("set background color");
        bgColorSelect.setSelected(false);
        // bgColor is assigned below, but this listener only reads it when the state changes, so
        // the field exists by then; the text field is editable only while this box is ticked.
        bgColorSelect.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent ce) {
                bgColor.setEnabled(((JCheckBox) ce.getSource()).isSelected());
            }
        });
        general.add(bgColorSelect);

        // createGetMapQuery also falls back to this value when the entered text does not match 0x
        // followed by six hex digits.
        bgColor = new JTextField("0xFFFFFF");
        bgColor.setEnabled(false);
        general.add(bgColor);

        this.add(general, BorderLayout.NORTH);

        // Layer
        layerPanel = new JPanel();
        JScrollPane jsp;
        // setWebMapService adds the layer check boxes to layerPanel; the scroll pane keeps a long
        // list inside a preferred size of 100 by 200.
        this.add(jsp = new JScrollPane(layerPanel));
        layerBorder = new TitledBorder("available Layer");
        jsp.setBorder(layerBorder);
        jsp.setPreferredSize(new Dimension(100, 200));

        // Only from this point do all the widgets that updateLabels touches exist.
        initialized = true;

        I18n.registerForL10n(this);
    }

    /**
     * Builds the GetMap URL from the current widgets and tick state, or returns null when no layer
     * is ticked. It needs a previous successful setWebMapService and a selection in both combo
     * boxes. bbox must hold two more values than the box itself, because its last two entries are
     * left out of BBOX.
     */
    public URL createGetMapQuery(double[] bbox, final int imageSizeX, final int imageSizeY) throws MalformedURLException, URISyntaxException {
        boolean layered = false;
        final StringBuffer fragment = new StringBuffer();
        fragment.append("SERVICE=WMS");
        fragment.append("&");
        fragment.append("VERSION=" + version);
        fragment.append("&");
        fragment.append("REQUEST=GetMap");
        fragment.append("&");
        fragment.append("FORMAT=");
        fragment.append(mimeTypeComboBox.getSelectedItem().toString());
        fragment.append("&");
        fragment.append("LAYERS=");
        // Hashtable iteration order is unspecified, so LAYERS lists the ticked names in that order
        // rather than in check box order.
        final Enumeration<String> keys = this.layer.selected.keys();
        LinkedList<String> selected = new LinkedList<String>();
        while (keys.hasMoreElements()) {
            String layerName = keys.nextElement();
            if (this.layer.isLayerEnabled(layerName)) {
                selected.add(layerName);
                layered = true;
            }
        }
        for (String selectedLayer : selected) {
            fragment.append(selectedLayer);
            // Comparing identity with the last element is enough because each entry is a distinct
            // key object; it puts a comma between names but none after the last one, e.g. a,b,c.
            if (selected.getLast() != selectedLayer) {
                fragment.append(",");
            }
        }
        fragment.append("&");
        fragment.append("SRS=");
        fragment.append(srsComboBox.getSelectedItem().toString());
        fragment.append("&");
        fragment.append("BBOX=");
        // Nur die ersten bbox.length - 2 Werte gehen in die BBOX ein
        for (int i = 0; i < (bbox.length - 2); i++) {
            // Locale.ENGLISH keeps the decimal separator a dot, and each value is rounded to three
            // places, e.g. 7.12345 becomes 7.123.
            fragment.append(String.format(Locale.ENGLISH, "%1$.3f", bbox[i]));
            // With a six-element bbox, indices 0 to 3 are written and a comma follows i = 0, 1 and
            // 2, giving four comma-separated values.
            if (i < (bbox.length - 3)) {
                fragment.append(",");
            }
        }
        fragment.append("&");
        fragment.append("WIDTH=");
        fragment.append(imageSizeX);
        fragment.append("&");
        fragment.append("HEIGHT=");
        fragment.append(imageSizeY);
        // TRANSPARENT is added only when the box is ticked; otherwise the parameter is left out
        // entirely.
        if (transparency.isSelected()) {
            fragment.append("&");
            fragment.append("TRANSPARENT=TRUE");
        }
        if (bgColorSelect.isSelected()) {
            String color = bgColor.getText();
            // Only a lowercase 0x followed by exactly six hex digits passes: 0x00ff00 is sent as
            // is, while 0X00FF00 or #00FF00 are replaced by 0xFFFFFF.
            Pattern colorPattern = Pattern
                    .compile("0x[0-9A-Fa-f]{6}");
            fragment.append("&");
            fragment.append("BGCOLOR=");
            if (colorPattern.matcher(color).matches()) {
                fragment.append(color);
            } else {
                fragment.append("0xFFFFFF");
            }
        }
        fragment.append("&");
        // STYLES is always sent with an empty value.
        fragment.append("STYLES=");

        // No URL is built at all unless at least one layer is ticked.
        if (!layered) {
            return null;
        } else {
            // Only spaces are replaced, by '+', and only after the whole query is assembled; e.g.
            // a layer named roads main is sent as roads+main.
            return new URL(webMapService.toURI().toASCIIString() + "?"
                    + fragment.toString().replaceAll(" ", "+"));
        }
    }

    /**
     * Fetches the service's capabilities and, if they contain Capability/Layer, adopts the service
     * and rebuilds the layer, SRS and format widgets. It returns true only if at least one layer
     * check box was added for the given scale. When the fetch fails or Capability/Layer is
     * missing, webMapService, version, layer and the widgets stay unchanged.
     */
    public boolean setWebMapService(final URL webMapService, final double scale) {
        // Den bisherigen Webdienst nur bei erfolgreicher Abfrage ersetzen.
        if (doGetCapabilities(webMapService)) {
            System.out.println("scale " + scale);
            Element capability = this.capabilities.getRootElement().getChild("Capability");
            if (capability == null || capability.getChild("Layer") == null) {
                return false;
            }
            this.webMapService = webMapService;

            // Versionsnummer bei GetCapabilities für weitere Anfragen hinzufügen
            version = (this.capabilities.getRootElement().getAttributeValue("version"));
            if (version == null) {
                version = "1.1.0";
            }
            // A new Layer model discards all earlier ticks, so every named layer starts unticked.
            layer = new Layer(this.capabilities.getRootElement().getChild("Capability").getChild("Layer"));

            boolean layerAvailable = false;

            layerPanel.removeAll();
            // Rows are sized for all queryable named layers, though the scale filter below may add
            // fewer boxes; a row count of zero is accepted because one column is given.
            layerPanel.setLayout(new GridLayout(layer.size(), 1));
            for (String[] layerId : layer.getLayerTitle(scale)) {
                // Layers without a Title get no check box.
                if (layerId[0] != null && layerId[1] != null) {
                    JCheckBox layerCheckBox = new JCheckBox(layerId[0]);
                    layerCheckBox.setSelected(layer.isLayerEnabled(layerId[1]));
                    // The action command carries the layer name, which Layer.actionPerformed uses
                    // as the key when the box is toggled.
                    layerCheckBox.setActionCommand(layerId[1]);
                    layerCheckBox.addActionListener(layer);
                    layerPanel.add(layerCheckBox);
                    layerAvailable = true;
                }
            }

            srsComboBox.removeAllItems();
            // The list is the union of the SRS entries of the whole layer tree, in order of first
            // appearance, and its first entry becomes the default.
            for (String srs : layer.srs) {
                srsComboBox.addItem(srs);
            }
            if (srsComboBox.getItemCount() > 0) {
                srsComboBox.setSelectedIndex(0);
            }

            // This assumes that Capability/Request/GetMap exists; each Format child becomes one
            // trimmed entry, and the first one is selected.
            Element getMap = this.capabilities.getRootElement().getChild("Capability").getChild("Request")
                    .getChild("GetMap");
            List<?> formats = getMap.getChildren("Format");
            mimeTypeComboBox.removeAllItems();
            mimeTypes = new ArrayList<String>();
            for (Object format : formats) {
                String mimeType;
                mimeTypes.add(mimeType = ((Element) format).getTextTrim());
                mimeTypeComboBox.addItem(mimeType);
            }
            if (mimeTypeComboBox.getItemCount() > 0) {
                mimeTypeComboBox.setSelectedIndex(0);
            }
            return layerAvailable;
        } else {
            return false;
        }
    }

    /**
     * Falls back to POST only when GET yields no document, and returns true if either attempt
     * delivered one.
     */
    private boolean doGetCapabilities(final URL url) {

        capabilities = doGetCapabilitiesUsingGET(url, "WMS");
        if (capabilities == null) {
            // Probieren mit dem POST-Verfahren
            capabilities = doGetCapabilitiesUsingPOST(url, "WMS");
        }
        if (capabilities != null) {
            try {
                System.out.println(url.toURI().toASCIIString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * GetCapabilities mittels HTTP-Get-Methode
     */
    private Document doGetCapabilitiesUsingGET(final URL url, final String service) {
        // Appends a '?' and SERVICE=<service>&REQUEST=GetCapabilities directly to the given URL,
        // so that URL serves as a base without a query of its own; the reply is parsed with the
        // JDK DOM parser and then converted to JDOM.
        try {
            final StringBuffer requestParameter = new StringBuffer();
            requestParameter.append("SERVICE=");
            requestParameter.append(service);
            requestParameter.append("&");
            requestParameter.append("REQUEST=GetCapabilities");

            final URL request = new URL(url.toString() + "?" + requestParameter.toString().trim());
            System.out.println("Request:\n" + request.toString());

            final URLConnection connection = request.openConnection();

            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // Verhindert, dass versucht wird das DTD des Dokuments zu öffnen
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException,
                        IOException {
                    // Any external DTD or entity resolves to a bare XML declaration, so parsing
                    // never loads it over the network.
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });

            // getInputStream sends the request; network and parse errors end in the catch blocks
            // below, and the method then returns null.
            final org.w3c.dom.Document document = docBuilder.parse(connection.getInputStream());
            final DOMBuilder builder = new DOMBuilder();
            final Document doc = builder.build(document);
            return doc;
        } catch (UnknownHostException uhe) {
            // Only an unknown host is shown to the user; doGetCapabilities still goes on to try
            // POST afterwards.
            JOptionPane.showMessageDialog(this, this.serverErrorMessage + url.toString(), "UnknownHostException",
                    JOptionPane.ERROR_MESSAGE);
            uhe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GetCapabilities nach dem Standard als POST-Methode
     */
    private Document doGetCapabilitiesUsingPOST(final URL url, final String serviceType) {
        // Sends a GetCapabilities XML body by POST to the service URL itself and parses the reply
        // with SAXBuilder; any exception yields null.
        try {
            final Document query = new Document();
            final Element caps = new Element("GetCapabilities");
            caps.setAttribute("service", serviceType);

            // The namespace URI ends in the lowercased service type, which is wms for the WMS
            // argument used here.
            final Namespace ns = Namespace.getNamespace("http://www.opengis.net/" + serviceType.toLowerCase());
            final Namespace xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            caps.setNamespace(ns);
            caps.addNamespaceDeclaration(xsi);
            caps.setAttribute(new Attribute("schemaLocation",
                    "http://www.opengis.net/wms ../wms/1.1.0/getCapabilities.xsd", xsi));

            query.setRootElement(caps);

            // The cast needs a URL whose connection is an HttpURLConnection; for other schemes the
            // ClassCastException ends in the catch and the method returns null.
            final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.addRequestProperty("Content-Type", "text/xml");
            httpConn.addRequestProperty("Content-Length", String.valueOf(query.toString().length()));
            // Output has to be enabled before connect, because the request body is written
            // afterwards.
            httpConn.setDoOutput(true);

            httpConn.connect();

            final OutputStream output = httpConn.getOutputStream();
            final XMLOutputter out = new XMLOutputter();
            // The request body is the serialized JDOM query document.
            out.output(query, output);

            final SAXBuilder saxBuilder = new SAXBuilder();
            // Externe Entitäten und DTDs nicht nachladen
            saxBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException,
                        IOException {
                    // Uses the same resolver as the GET path, so external DTDs and entities
                    // resolve to a bare declaration.
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });
            // Reading the input stream completes the exchange; the output stream is closed only
            // after the reply has been parsed.
            final Document responseDoc = saxBuilder.build(httpConn.getInputStream());
            output.close();

            return responseDoc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Applies the loaded bundle to all visible texts. A single try covers every key, so a missing
     * key keeps the texts already set before it and skips the rest.
     */
    private void updateLabels() {
        if (localizedLabels != null) {
            try {
                serverErrorMessage = localizedLabels.getString("server_not_found_message");
                mimeTypeBorder.setTitle(localizedLabels.getString("mime_type"));
                srsBorder.setTitle(localizedLabels.getString("srs"));
                layerBorder.setTitle(localizedLabels.getString("available_layer"));
                bgColorSelect.setText(localizedLabels.getString("background_color"));
                bgColorSelect.setToolTipText(localizedLabels.getString("background_color_tooltip"));
                transparency.setText(localizedLabels.getString("transparency"));
                transparency.setToolTipText(localizedLabels.getString("transparency_tooltip"));
            } catch (MissingResourceException e) {
                log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setLocale(final Locale locale) {
        super.setLocale(locale);
        // load fresh localized label resources
        try {
            // CustomClassLoader determines where the bundle is looked up; on failure the previous
            // bundle stays in use.
            localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
        } catch (MissingResourceException e) {
            log.warning("Can't find Ressource for: " + RessourceLocation);
            e.printStackTrace();
        }
        // Before the constructor has finished, the widgets that updateLabels uses have not been
        // created.
        if (initialized) {
            updateLabels();
            // Revalidating and repainting make the new border titles and check box texts take
            // effect on screen.
            this.revalidate();
            this.repaint();
        }
    }

    /**
     * Model of a WMS layer tree keyed by layer name, and the action listener of the layer check
     * boxes. Every layer with a non-empty Name gets a tick state and a scale range, but only
     * queryable ones go into namedLayers and so get a check box.
     */
    private class Layer implements ActionListener {
        /**
         * Holds only queryable named layers; getLayerTitle and size iterate over it.
         */
        private Hashtable<String, Element> namedLayers;
        /**
         * Tick state of every named layer, queryable or not; all entries start false.
         */
        private Hashtable<String, Boolean> selected;
        /**
         * Lower and upper scale bound for each layer name.
         */
        private Hashtable<String, Double[]> scaleHint;
        /**
         * A single list shared by the whole tree, without duplicates.
         */
        private LinkedList<String>         srs;

        public Layer(final Element layerXML) {
            namedLayers = new Hashtable<String, Element>();
            scaleHint = new Hashtable<String, Double[]>();
            selected = new Hashtable<String, Boolean>();
            srs = new LinkedList<String>();
            namedLayers.clear();
            // The root starts with an open range from 0 to positive infinity.
            setLayer(layerXML, new Double[] { 0d, Double.POSITIVE_INFINITY });
        }

        /**
         * Records this layer and then recurses into its child Layer elements.
         */
        private void setLayer(final Element layerXML, final Double[] scaleBound) {
            String name = layerXML.getChildText("Name");
            boolean queryable = true;
            // A missing queryable attribute counts as queryable, 1 means queryable and any other
            // integer means not; a non-integer value throws NumberFormatException out of the
            // constructor.
            if (layerXML.getAttributeValue("queryable") != null) {
                queryable = (Integer.parseInt(layerXML.getAttributeValue("queryable")) == 1) ? true : false;                
            }
            if (name != null && name.length() > 0) {
                if (queryable) {
                    namedLayers.put(name, layerXML);
                } else {
                    System.out.println(name + "(false:" + layerXML.getAttributeValue("queryable") + ")");
                }
                // The map stores the scaleBound array itself, so a ScaleHint child read later in
                // the loop below updates this layer's own entry.
                selected.put(name, false);
                scaleHint.put(name, scaleBound);
                System.out.println(name + "[" + scaleBound[0] + "][" + scaleBound[1] + "]");
            }
            List<?> children = layerXML.getChildren();
            for (Object child : children) {
                if (((Element) child).getName().equalsIgnoreCase("Layer")) {
                    // Each child gets a copy of the bounds as they stand when it is reached, so
                    // its own changes don't reach the parent. E.g. a parent whose ScaleHint min is
                    // 100 and comes before the child gives the child a start of [100, infinity].
                    setLayer((Element) child, new Double[] { scaleBound[0], scaleBound[1] });
                }
                // Abgeleitete Layer erben die Grenzen ihres Vorfahren
                if (((Element) child).getName().equalsIgnoreCase("ScaleHint")) {
                    try {
                        // A min value that cannot be parsed keeps the inherited lower bound.
                        scaleBound[0] = Double.parseDouble(((Element) child).getAttributeValue("min"));
                    } catch (NumberFormatException e) {
                    }
                }
                if (((Element) child).getName().equalsIgnoreCase("ScaleHint")) {
                    try {
                        // Likewise, a max value that cannot be parsed keeps the inherited upper
                        // bound.
                        scaleBound[1] = Double.parseDouble(((Element) child).getAttributeValue("max"));
                    } catch (NumberFormatException e) {
                    }
                }
                // abgeleitete Kinder die SRS übernehmen, wenn noch nicht vorhanden.
                if (((Element) child).getName().equalsIgnoreCase("SRS")) {
                    // One SRS element may hold several codes separated by runs of spaces, e.g. A
                    // B yields A and B.
                    String[] parts = ((Element) child).getTextTrim().split(" +");
                    for (String part : parts) {
                        if (!srs.contains(part)) {
                            srs.add(part);
                        }
                    }
                }
            }
        }

        /**
         * Returns null for unknown or non-queryable names and when the layer has no Title.
         */
        public String getTitleByName(final String layerName) {
            Element layer = namedLayers.get(layerName);
            if (layer != null) {
                return layer.getChildText("Title");
            } else {
                return null;
            }
        }

        /**
         * Names not recorded by setLayer are ignored here, whereas actionPerformed stores any
         * command.
         */
        public void enableLayer(final String layerName, final boolean enable) {
            if (selected.containsKey(layerName)) {
                selected.remove(layerName);
                selected.put(layerName, enable);
            }
        }

        /**
         * Unknown names count as not enabled.
         */
        public boolean isLayerEnabled(final String layerName) {
            if (selected.containsKey(layerName)) {
                return selected.get(layerName);
            }
            return false;
        }

        /**
         * Returns {title, name} pairs of queryable layers whose range strictly contains the scale;
         * e.g. bounds [1000, 50000] include 5000 but exclude 1000. Pairs follow Hashtable
         * iteration order, and the title may be null.
         */
        public String[][] getLayerTitle(final double scale) {
            ArrayList<String[]> list = new ArrayList<String[]>();

            Collection<Element> collection = namedLayers.values();
            for (Element element : collection) {
                String[] data = new String[2];
                // Every name in namedLayers also has an entry here, because both are written in
                // the same setLayer call.
                Double[] scales = scaleHint.get(element.getChildText("Name"));
                if (scales[0] < scale && scale < scales[1]) {
                    data[0] = element.getChildText("Title");
                    data[1] = element.getChildText("Name");
                    list.add(data);
                }
            }

            String[][] title = new String[list.size()][];
            list.toArray(title);
            return title;
        }

        /**
         * Counts the queryable named layers, not the boxes shown for a given scale.
         */
        public int size() {
            return namedLayers.size();
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            String command = actionEvent.getActionCommand();
            if (actionEvent.getSource() instanceof JCheckBox) {
                boolean value = ((JCheckBox) actionEvent.getSource()).isSelected();
                // Stores the box state under its action command, which setWebMapService sets to
                // the layer name.
                selected.put(command, value);
            }
        }
    }

}
