/*
 * Builds a Swing editor over a JDOM element that describes one W3DS service. The element's url,
 * service and version children head the panel. Each request child becomes a tab, and each of its
 * parameter children becomes a row with a checkbox and an editable value list. Edits in any row
 * are written straight back into the same element tree; the owning Request then rebuilds its query
 * string and calls the owner dialog's saveConfig. The execute button hands that string to the
 * connector, and setLocale loads a resource bundle and, once construction has finished, relabels
 * the panel and every request tab.
 */
package solbelor.plugin.importer.w3ds;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

public class W3DSPanel extends JPanel
{
    private static final long serialVersionUID = 3177074727558355684L;

    /**
     * One row bound to a parameter element: the checkbox state is mirrored in the element's
     * selected attribute, and the value list in its value children.
     */
    private class Parameter extends JPanel
    {
        private static final long serialVersionUID = -7434059614452601904L;

        private Element parameter;
        private JCheckBox selected;
        private JLabel id;
        private JComboBox value;
        private Request parent;
        /**
         * Trimmed texts already in the combo box, used to tell a newly typed value from an
         * existing one.
         */
        private ArrayList<String> values;

        public Parameter(Request parent, Element root)
        {
            super();
            parameter = root;
            this.parent = parent;

            setLayout(new BorderLayout());

            selected = new JCheckBox();
            // Only a selected attribute that parses as true (case-insensitive) pre-checks the box;
            // a missing attribute or any other value leaves it unchecked.
            if(root.getAttributeValue("selected")!=null && Boolean.parseBoolean(root.getAttributeValue("selected")))
            {
                selected.setSelected(true);
            }
            
            add(selected,BorderLayout.EAST);

            id = new JLabel(root.getAttributeValue("id"));
            id.setEnabled(selected.isSelected());
            id.setPreferredSize(new Dimension(100, 28));
            add(id,BorderLayout.WEST);

            value = new JComboBox();
            values = new ArrayList<String>();
            for(Object current: root.getChildren("value"))
            {
                value.addItem(((Element)current).getTextTrim());
                values.add(((Element) current).getTextTrim());
                // Any value child that carries a selected attribute, whatever its content, becomes
                // the shown item; if several carry it, the last one wins.
                if(((Element)current).getAttributeValue("selected")!=null)
                {
                    value.setSelectedItem(((Element)current).getTextTrim());
                }
            }
            value.setEditable(true);
            value.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent ae)
                    {
                        String text = (String) value.getSelectedItem();

                        // A typed text that isn't known yet is appended to the combo box, to the
                        // values list and to the element as a new value child, so it persists and
                        // is offered again later.
                        if(!values.contains(text.trim()))
                        {
                            values.add(text.trim());
                            value.addItem(text.trim());
                            value.setSelectedItem(text.trim());
                            Element newbi = new Element("value");
                            newbi.setText(text.trim());
                            parameter.addContent(newbi);
                        }
                        
                        // Moves the selected marker to the value child whose trimmed text matches
                        // the chosen one and clears it on the others, so the element records which
                        // value was chosen.
                        for(Object current: parameter.getChildren("value"))
                        {
                            Element v = (Element) current;
                            if(v.getTextTrim().equals(text.trim()))
                            {
                                v.setAttribute("selected", "true");
                            }
                            else
                            {
                                v.removeAttribute("selected");
                            }
                        }

                        // Rebuilds the owning request's query line after every value change.
                        parent.queryChanged();
                    }
                });
            // The label and combo box stay greyed out while the box is unchecked; the checkbox
            // listener below keeps them in step.
            value.setEnabled(selected.isSelected());
            add(value,BorderLayout.CENTER);

            selected.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent arg0)
                    {
                        if(selected.isSelected())
                        {
                            parameter.setAttribute("selected", "true");
                        }
                        else
                        {
                            parameter.removeAttribute("selected");
                        }
                        value.setEnabled(selected.isSelected());
                        id.setEnabled(selected.isSelected());
                        parent.queryChanged();
                    }
                });
        }

        /**
         * Deep-copies the element so the copy's values and selection can change without touching
         * the original; the copy is tied to the same Request and has no parent yet, which lets
         * addParameter(Parameter) append it.
         */
        @Override
        public Parameter clone()
        {
            return new Parameter(parent, (Element) parameter.clone());
        }

        /**
         * The id text is what the clone dialog's combo box shows for each entry.
         */
        @Override
        public String toString()
        {
            return id.getText();
        }

        /**
         * A checked parameter with no value children is still left out of the query.
         */
        public boolean isActive()
        {
            if(values.isEmpty())
            {
                return false;
            }
            return selected.isSelected();
        }

        /**
         * Yields, for example, "FORMAT=y" for id FORMAT with y chosen; the id and value are joined
         * as they stand.
         */
        public String toHTTPParameter()
        {
            return id.getText()+"="+value.getSelectedItem();
        }
    }


    private static final Logger log = Logger.getLogger(W3DSPanel.class.getPackage().getName());
    private static final String RessourceLocation = "config.i18n.W3DSPanel.labels";
    private ResourceBundle localizedLabels;

    private Element root;
    private JLabel url;
    private JLabel service;
    private JLabel version;
    private JTabbedPane requestPane;
    private W3DSConnector consumer;
    private W3DSDialog owner;
    private boolean initialized = false;
    /**
     * Kept as fields so updateLabels can retitle them after a locale change.
     */
    private TitledBorder urlBorder,  serviceBorder,  versionBorder,  requestBorder;
    private JButton createRequest;
    /**
     * Prompt text, replaced by the localized one once a bundle has been loaded and applied.
     */
    private String enterRequestNameText = "please type request name";

    public W3DSPanel(W3DSDialog owner, W3DSConnector consumer, Element root)
    {
        super();
        this.root = root;
        this.consumer = consumer;
        this.owner = owner;
        setLayout(new BorderLayout());

        JPanel base = new JPanel(new GridLayout(3, 1));

        url = new JLabel(root.getChildTextTrim("url"));
        urlBorder = new TitledBorder("URL");
        url.setBorder(urlBorder);
        base.add(url);

        service = new JLabel(root.getChildTextTrim("service"));
        serviceBorder = new TitledBorder("SERVICE");
        service.setBorder(serviceBorder);
        base.add(service);

        version = new JLabel(root.getChildTextTrim("version"));
        versionBorder = new TitledBorder("VERSION");
        version.setBorder(versionBorder);
        base.add(version);

        add(base,BorderLayout.NORTH);

        // requestPane must exist before the loop below, because addRequest adds each tab to it.
        requestPane = new JTabbedPane();
        requestBorder = new TitledBorder("REQUEST");
        requestPane.setBorder(requestBorder);
        add(requestPane,BorderLayout.CENTER);

        // Request elements already in the tree are wrapped as tabs; addRequest(Element) sees that
        // they have a parent and doesn't append them again.
        for(Object current: root.getChildren("request"))
        {
            addRequest((Element)current);
        }

        createRequest = new JButton("create new request type");
        add(createRequest,BorderLayout.SOUTH);
        
        createRequest.addActionListener(new ActionListener(){
                public void actionPerformed(final ActionEvent arg0)
                {
                    // showInputDialog returns null on cancel, so only a confirmed entry, even an
                    // empty one, creates a request and triggers saveConfig.
                    String input = JOptionPane.showInputDialog(enterRequestNameText);
                    if(input!=null)
                    {
                        addRequest(input);
                        owner.saveConfig();
                    }
                }
            });

        // Set last so that setLocale only relabels once all borders, buttons and tabs exist.
        initialized = true;
    }

    @Override
    public String toString()
    {
        return root.getAttributeValue("id");
    }

    /**
     * Builds the base of every query; for example, url "u", service "s" and version "v" give
     * "u?SERVICE=s&VERSION=v".
     */
    public String getWFS_HTTP()
    {
        return url.getText()+"?SERVICE="+service.getText()+"&VERSION="+version.getText();
    }

    private void addRequest(String id)
    {
        Element req = new Element("request");
        req.setAttribute("id", id);
        addRequest(req);
    }

    /**
     * A parentless element, such as one made by addRequest(String), is first attached to root so
     * the new request becomes part of the tree.
     */
    private void addRequest(Element request)
    {
        if(request.getParent()==null)
        {
            root.addContent(request);
        }
        addRequest(new Request(request));
    }

    /**
     * The tab title is the request's id attribute.
     */
    private void addRequest(Request request)
    {
        requestPane.addTab(request.getTitle(), request);
    }

    /**
     * One tab bound to a request element, holding its parameter rows, the query line built from
     * them, and buttons to run the query and to add or clone parameters.
     */
    private class Request extends JPanel
    {
        private static final long serialVersionUID = 2983745958181316395L;

        private Element request;
        private Collection<Parameter> parameterSet;
        private JTextField query;
        private JPanel parameterPanel;
        private GridLayout grid;
        private JButton clone;
        private JScrollPane query_jsp, parameter_jsp;
        private TitledBorder parameterPanelBorder, queryBorder;
        private JButton execute,  create;
        private String enterParameterNameText ="please type parameter name";

        public Request(Element root)
        {
            super();
            setLayout(new BorderLayout());
            request = root;
            // Keeps insertion order; queryChanged walks it, so parameters appear in the query in
            // the order they were added.
            parameterSet = new ArrayList<Parameter>();

            query = new JTextField("");
            query.setEditable(false);
            queryBorder = new TitledBorder("query");
            query.setBorder(queryBorder);

            // With zero rows the grid can grow; addParameter sets the row count to the number of
            // parameters so that each gets one row.
            parameterPanel = new JPanel(grid = new GridLayout(0, 1));
            parameterPanelBorder = new TitledBorder("parameter");
            parameterPanel.setBorder(parameterPanelBorder);

            JPanel bp = new JPanel(new BorderLayout());
            execute = new JButton("execute Query");
            execute.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent arg0)
                    {
                        // Passes the query line, exactly as shown, to the connector.
                        consumer.consume(query.getText());
                    }
                });
            execute.setPreferredSize(new Dimension(150, 75));
            bp.add(query_jsp = new JScrollPane(query),BorderLayout.CENTER);
            bp.add(execute,BorderLayout.EAST);
            add(bp,BorderLayout.NORTH);
            add(parameter_jsp = new JScrollPane(parameterPanel),BorderLayout.CENTER);
            parameter_jsp.setPreferredSize(new Dimension(500, 300));

            bp = new JPanel(new BorderLayout());


            create = new JButton("create new Parameter");
            create.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent arg0)
                    {
                        String input = JOptionPane.showInputDialog(enterParameterNameText);
                        if(input != null)
                        {
                            Element para = new Element("parameter");
                            para.setAttribute("id", input);
                            addParameter(para);
                        }
                    }
                });


            clone = new JButton("clone Parameter");
            clone.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent arg0)
                    {
                        JComboBox box = new JComboBox();
                        for(Parameter current: parameterSet)
                        {
                            box.addItem(current);
                        }
                        // The picker lists each Parameter by its id; only OK together with a
                        // chosen entry clones it.
                        if(JOptionPane.showConfirmDialog(owner, box) == JOptionPane.OK_OPTION)
                        {
                            if(box.getSelectedItem()!=null)
                            {
                                addParameter(((Parameter)box.getSelectedItem()).clone());
                            }
                        }
                    }
                });
            // parameterSet is still empty here, so clone starts disabled and addParameter enables
            // it when the first row arrives.
            if(parameterSet.isEmpty())
            {
                clone.setEnabled(false);
            }
            bp.add(create,BorderLayout.WEST);
            bp.add(clone,BorderLayout.EAST);

            add(bp,BorderLayout.SOUTH);
            
            // Runs after grid, clone and parameterPanel exist, because addParameter uses all
            // three.
            for(Object child: root.getChildren("parameter"))
            {
                addParameter((Element)child);
            }
            // Builds the first query line; queryChanged also needs query_jsp, which is created
            // above.
            queryChanged();
        }

        /**
         * Attaches the element to the request only if it isn't already a child, so loaded
         * parameters aren't duplicated while new ones from the create button are added.
         */
        private void addParameter(Element parameter)
        {
            if(request.indexOf(parameter)<0)
            {
                request.addContent(parameter);
            }
            Parameter add = new Parameter(this, parameter);
            parameterSet.add(add);
            parameterPanel.add(add);
            grid.setRows(parameterSet.size());
            clone.setEnabled(true);
            this.revalidate();
        }


        /**
         * Variant for a ready-made Parameter, used for clones; unlike the element variant, it
         * calls saveConfig itself.
         */
        private void addParameter(Parameter parameter)
        {
            if(request.indexOf(parameter.parameter)<0)
            {
                request.addContent(parameter.parameter);
            }
            parameterSet.add(parameter);
            parameterPanel.add(parameter);
            grid.setRows(parameterSet.size());
            clone.setEnabled(true);
            this.revalidate();
            owner.saveConfig();
        }

        /**
         * Example: title GetScene with active rows CRS=x and FORMAT=y gives getWFS_HTTP() +
         * "&REQUEST=GetScene&CRS=x&FORMAT=y"; unchecked rows and rows without values are skipped.
         */
        public void queryChanged()
        {
            String extend = "&REQUEST=" + getTitle();

            for(Parameter current: parameterSet)
            {
                if(current.isActive())
                {
                    extend += "&" + current.toHTTPParameter();
                }
            }
            query.setText(W3DSPanel.this.getWFS_HTTP() + extend);
            //TODO: only save if it was changed
            owner.saveConfig();
            query_jsp.setPreferredSize(new Dimension(450, 75));
        }

        public String getTitle()
        {
            return request.getAttributeValue("id");
        }

        /**
         * Uses the outer panel's bundle; a missing key stops at that key, so the labels after it
         * keep their old text, though repaint still runs.
         */
        private void updateLabels()
        {
            if(localizedLabels!=null)
            {
                try
                {
                    parameterPanelBorder.setTitle(localizedLabels.getString("parameter"));
                    queryBorder.setTitle(localizedLabels.getString("query"));
                    clone.setText(localizedLabels.getString("clone_parameter"));
                    execute.setText(localizedLabels.getString("execute"));
                    create.setText(localizedLabels.getString("create_parameter"));
                    enterParameterNameText =localizedLabels.getString("enter_parameter_name");
                }
                catch (MissingResourceException e)
                {
                    log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
                    e.printStackTrace();
                }
                repaint();
            }
        }
    }
    
    /**
     * Applies the bundle to the header borders and the create button; as in Request, a missing key
     * leaves the labels after it unchanged.
     */
    private void updateLabels()
    {
    	if(localizedLabels!=null)
    	{
	    	try
			{
				urlBorder.setTitle(localizedLabels.getString("url"));
				serviceBorder.setTitle(localizedLabels.getString("service"));
				versionBorder.setTitle(localizedLabels.getString("version"));
				requestBorder.setTitle(localizedLabels.getString("request"));
				createRequest.setText(localizedLabels.getString("create_request"));
				enterRequestNameText = localizedLabels.getString("enter_request_name");
			}
	    	catch (MissingResourceException e)
			{
	    		log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
	    		e.printStackTrace();
			}
    		repaint();
    	}
    }
	@Override
	public void setLocale(Locale locale)
	{
		super.setLocale(locale);
		try
		{
			// If the lookup fails, localizedLabels keeps whatever it held before, possibly null,
			// in which case both updateLabels methods do nothing.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		}
		catch(MissingResourceException e)
		{
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		// Before construction ends, the borders and buttons may still be null, so relabeling waits
		// for initialized.
		if(initialized)
		{
			updateLabels();
			// Every tab is a Request, since addRequest(Request) is the only place tabs are added,
			// so the cast below holds.
			for(int i = 0; i < requestPane.getTabCount(); i++)
			{
				((Request)requestPane.getComponentAt(i)).updateLabels();
			}
		}
	}
}
