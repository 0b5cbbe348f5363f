package solbelor.gui.preferences;

import solbelor.Solbelor;
import solbelor.LastSceneImporter;
import solbelor.plugin.NavigationUnitInterface;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Light;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import tool.kdTree.PseudoOctreeNode;

/**
 * Modal-less preferences window: a tree of preference sections on the left and the selected
 * section's editor on the right, backed by one XML document that is read from and written back to
 * the same URL.
 */
public class PreferencesDialog extends Dialog{
	private static final long serialVersionUID = -3450243409308615550L;
	private JTree tree;
    private JScrollPane treeScroll,
                        detailScroll; 
    private JSplitPane splitpane;
    private DefaultMutableTreeNode root;
    private Document file;
    private URL url;
    private JPanel dp;
    
    private LastSceneImporter[] lsi;
    
    /**
     * Creates a new <code>PreferencesDialog</code>
     *
     * @param   owner
     *          The frame that shall be the owner of the PreferencesDialog 
     * @param   url
     *          The URL of the configuration file
     * @exception IOException
     *          Initializing of the PreferencesDialog was not possible. The given URL was invalid.
     * @exception JDOMException
     *          Something is wrong with the given configuration file. 
     */
    public PreferencesDialog(Frame owner, URL url) throws IOException, JDOMException {
        super(owner, "preferences");
        setLayout(new BorderLayout());
        
        this.url = url;
        
        treeScroll = new JScrollPane();
        root = new DefaultMutableTreeNode();
        tree = new JTree(root);
        tree.setRootVisible(false);
        treeScroll.setViewportView(tree);
        
        detailScroll = new JScrollPane();
        dp = new JPanel(new BorderLayout());
        detailScroll.setViewportView(dp);
        
        splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, detailScroll);
        splitpane.setOneTouchExpandable(true);
        // A proportional location only takes effect once the split pane has a size; the preferred
        // size below gives it one after pack().
        splitpane.setDividerLocation(0.5);
        splitpane.setPreferredSize(new Dimension(400, 250));
        
    	this.addWindowListener(new WindowAdapter(){
    	    public void windowOpened(WindowEvent e){
    	    	setVisible(true);
    	    }
    	    
    	    public void windowClosing(WindowEvent e){
            	setVisible(false);
    	    }
    	    
    	    public void windowClosed(WindowEvent e){
            	setVisible(false);
    	    }
    	});
    	
        add(splitpane, BorderLayout.CENTER);
        
        JButton close = new JButton("close");
        close.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
            	setVisible(false);
            }
        });
        add(close, BorderLayout.SOUTH);
        
        // load() must run before setPositionEpsilon(), which reads the freshly parsed document and
        // needs Quality/minimumPointDistance to be present.
        load();
        setPositionEpsilon();
        
        pack();
    }
    
    /**
     * Loads and parses the configuration file
     *
     * @exception IOException
     *          Loading of the configuration file was not possible. The given URL was invalid.
     * @exception JDOMException
     *          Something is wrong with the given configuration file. 
     */
    public void load() throws IOException, JDOMException{
        SAXBuilder builder = new SAXBuilder();
        // external entities are not resolved
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Replaces the whole in-memory document; elements handed out earlier by getFirstElementOf
        // belong to the old document afterwards.
        file = builder.build(url);
        
        // Clearing first makes load() repeatable, as setConfigFile relies on, without duplicating
        // sections.
        root.removeAllChildren();
        for (Iterator i = file.getRootElement().getChildren().iterator(); i.hasNext();){
            Element elem = (Element) i.next();

            // A section that fails to build is only logged, so the remaining sections still
            // appear; generate returning null means the element gets no tree node.
            try{
        		PreferenceNode pn = PreferenceNode.generate(this, null, elem, false);
        		if (pn!=null){
        			addPreferenceNode(pn);
        			pn.setParent(root);
        			tree.addTreeSelectionListener(pn);
        		}
            }catch (Exception e){
            	e.printStackTrace();
            }
        }
        
        ((DefaultTreeModel) tree.getModel()).reload();
        tree.expandPath(new TreePath(root.getPath()));
    }
    
    /**
     * Saves the configuration file
     *
     * @exception FileNotFoundException
     *          The configuration file could not be opened for writing.
     * @exception IOException
     *          Somthing was wrong with saving of the configuration file.
     */
    public void save() throws FileNotFoundException, IOException{
        XMLOutputter out = new XMLOutputter();
        Format format;
        out.setFormat(format = Format.getPrettyFormat());
        
        // The file is written as ISO-8859-1 whatever encoding it was read with.
        format.setEncoding("ISO-8859-1");
        
        // Only "%20" is turned back into a space; other percent escapes in the URL path stay as
        // they are, so the URL must point to a local file.
        FileOutputStream fos = new FileOutputStream(new File(url.getFile().replaceAll("%20", " ")).getAbsoluteFile());
        out.output(file, fos);
        fos.close();
        
        // Saving also pushes the stored point distance into PseudoOctreeNode.EPSILON and asks the
        // owner to rebuild its lights, so every edit that saves takes effect at once. The owner
        // must be an Solbelor.
        setPositionEpsilon();
        ((Solbelor) getOwner()).refreshLights();
    }
    
    /**
     * Sets a new configuration file
     *
     * @param   url
     *          The URL of the configuration file
     * @exception IOException
     *          Loading of the configuration file was not possible. The given URL was invalid.
     * @exception JDOMException
     *          Something is wrong with the given configuration file. 
     */
    public void setConfigFile(URL url) throws IOException, JDOMException{
        this.url = url;
        load();
    }
    
    /**
     * Sets the content of the detail panel
     *
     * @param   panel
     *          The new content
     */
    public void setInputPanel(JPanel panel){
        dp.removeAll();
        dp.add(panel, BorderLayout.NORTH);
        dp.revalidate();
        dp.repaint();
    }
    
    /**
     * Adds a node to the PreferencesTree
     *
     * @param   pn
     *          The new node
     */
    public void addPreferenceNode(PreferenceNode pn){
        root.add(pn);
        tree.addTreeSelectionListener(pn);
    }
    
    /**
     * Searches for a given node and returns its value
     *
     * @param   path
     *          The path to the searched value
     */
    public String getFirstValueOf(String[] path){
        if ((path == null) || (path.length < 1)){
            return null;
        }
        else{
            Element elem = file.getRootElement().getChild(path[0]);
            if (elem == null){
            	return null;
            }
            
            for (int i=1; path.length>i; i++){
                elem = elem.getChild(path[i]);
                if (elem == null){
                	return null;
                }
            }
            
            return elem.getText();
        }
    }
    
    public Element getFirstElementOf(String[] path){
        if ((path == null) || (path.length < 1)){
            return null;
        }
        else{
            Element elem = file.getRootElement().getChild(path[0]);
            if (elem == null){
                return null;
            }
            
            for (int i=1; path.length>i; i++){
                elem = elem.getChild(path[i]);
                
                if (elem == null){
                	return null;
                }
            }
            
            return elem;
        }
    }
    
    /**
     * Throws if minimumPointDistance is missing or not a number; the value is narrowed from double
     * to float.
     */
    public void setPositionEpsilon(){
    	String s = getFirstValueOf(new String[]{"Quality", "minimumPointDistance"});
    	PseudoOctreeNode.EPSILON = (float) Double.parseDouble(s.trim());
    }
    
    /**
     * Falls back to Handling/home when no last directory is stored or it is empty.
     */
    public File getLastDirectory(){
    	String s = getFirstValueOf(new String[]{"Customized", "lastDirectory"});
    	if ((s == null) || (s.length() < 1)){
    		s = getFirstValueOf(new String[]{"Handling", "home"});
    	}
    	return new File(s);
    }
    
    public File getHomeDirectory(){
    	String s = getFirstValueOf(new String[]{"Handling", "home"});
    	return new File(s);
    }
    
    /**
     * Records an opened file as the newest entry of Customized/lastFile, stores its directory,
     * saves, and has the importers rebuilt. Customized/lastDirectory and Customized/lastFile must
     * exist.
     */
    public void setLastFile(File file, String importerClassName, Solbelor solbelor) throws FileNotFoundException, IOException{
    	//set dir
    	String f = file.getAbsolutePath().replace('\\', '/');
    	String d = f.substring(0, f.lastIndexOf("/")+1);
    	Element e = getFirstElementOf(new String[]{"Customized", "lastDirectory"});
    	
    	e.setText(d);
    	
    	//set file
    	e = getFirstElementOf(new String[]{"Customized", "lastFile"});
    	Iterator i = e.getChildren().iterator();
    	Element h = null;
    	// An entry already holding this path is taken out so it can be appended again at the end,
    	// keeping each path only once.
    	while (i.hasNext()){
    		Element f2 = (Element) i.next();
    		if (f2.getTextTrim().equals(f)){
    			e.removeContent(f2);
    			h = f2;
    			break;
    		}
    	}
    	
    	Element tmp = getFirstElementOf(new String[]{"Customized", "lastFile"});
    	// For a new path the first "uri" child is reused and overwritten, so the number of entries
    	// never grows; the oldest slot, or one emptied by buildLSImport, is recycled.
    	if (h==null){
    		h = getFirstElementOf(new String[]{"Customized", "lastFile", "uri"});
    		
    		tmp.removeContent(h);
    		
    		h.setText(f);
    	}
		h.setAttribute("importer", importerClassName);
		tmp.addContent(h);
		
		save();
		// Dropping the cache forces getLSImporter to rebuild from the changed list.
		lsi = null;
		solbelor.refreshLSImporters();
    }
    
    public String getDefaultControl(){
    	Element tmp = getFirstElementOf(new String[]{"Handling", "defaultControl"});
    	return tmp.getText().trim();
    }
    
    public Light[] getWorldLights(){
    	Light[] ret = null;
    	for (int i=0, p=root.getChildCount(); p>i; i++){
    		if (((PreferenceNode) root.getChildAt(i)).getDisplay() instanceof WorldLights){
    			ret = ((WorldLights) (((PreferenceNode) root.getChildAt(i)).getDisplay())).createJ3DLightNodes();
    			break;
    		}
    	}
    	return ret;
    }

	/**
	 * Returns clones bound to the given owner, so callers never share the cached importers. Empty
	 * slots stay null.
	 */
	public LastSceneImporter[] getLSImporter(Solbelor solbelor) {
		buildLSImport();
		
		LastSceneImporter[] clon = new LastSceneImporter[lsi.length];
    	for (int p=0; lsi.length>p; p++){
    		if (lsi[p] != null){
    			clon[p] = (LastSceneImporter) lsi[p].clone();
    			clon[p].setOwner(solbelor);
    		}else{
    			clon[p] = null;
    		}
    	}
		return clon;
	}
	
	/**
	 * Builds one importer per lastFile child in reverse document order: the last child, the most
	 * recently used, lands at index 0. Blank entries leave a null slot.
	 */
	private void buildLSImport(){
		Element e = getFirstElementOf(new String[]{"Customized", "lastFile"}); 
		lsi = new LastSceneImporter[e.getChildren().size()];
    	Iterator i = e.getChildren().iterator();
    	Element f;
    	LinkedList ll = new LinkedList();
    	for (int p=lsi.length; i.hasNext();){
    		f = (Element) i.next();
    		p--;
    		if ((f.getText() == null) ||
				(f.getTextTrim().length() <= 0)){
    		}else if ((f.getText() == null) ||
    				  (new File(f.getTextTrim()).exists())){
    			lsi[p] = new LastSceneImporter(f.getAttributeValue(
    													"importer"), 
    											f.getTextTrim(),
    											getHomeDirectory());
    		}else{
    			ll.add(f);
    		}
    	}
    	
    	// Entries whose file no longer exists are removed and replaced by empty "uri" elements at
    	// the front, keeping the list length fixed and marking those slots as the first to be
    	// reused.
    	if (!ll.isEmpty()){
    		i = ll.iterator();
    		while (i.hasNext()){
    			e.removeContent((Element) i.next());
    			e.addContent(0, new Element("uri"));
    		}
    		try {
				save();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}
	}

	public void setNavigationtypes(Collection<NavigationUnitInterface> navigationUnits) {
		for (int i=0; root.getChildCount()>i; i++){
			if (((PreferenceNode) root.getChildAt(i)).getName().equals("Handling")){
				((Handling) ((PreferenceNode) root.getChildAt(i)).getDisplay()).setControls(navigationUnits);
			}
		}
	}
}
