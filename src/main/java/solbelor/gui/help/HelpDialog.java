/*
 * Shows the application's help in a dialog split into two parts: a tab holding a tree of topics on
 * the left and a read-only HTML pane on the right. The constructor only builds this empty layout.
 * setLocale then loads the translated labels, renames the window and tab, and reads
 * config/help/index_<ISO3 language>.xml into the tree. Selecting a topic loads its detail file
 * into the shared editor pane. Paths are resolved against the index file's folder. Clicked links
 * are handed to BrowserLauncher and are not followed inside the pane.
 */
package solbelor.gui.help;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.adapters.XML4JDOMAdapter;
import org.jdom.input.DOMBuilder;

/**
 * <code>HelpDialog</code> is a <code>DialogBox</code> that displays the 
 * (help)-information for this application. 
 */
public class HelpDialog extends Dialog {
	private static final long serialVersionUID = -3701227576457749171L;
	
	private static final Logger log = Logger.getLogger(HelpDialog.class.getPackage().getName());
	/**
	 * Base name of the label bundle, loaded through CustomClassLoader; updateLabels reads the keys
	 * "title" and "hierarchy" from it.
	 */
	private static final String RessourceLocation = "config.i18n.HelpDialog.labels";

	/**
	 * Set by setLocale; if a later lookup fails, the bundle loaded earlier stays in use.
	 */
	private ResourceBundle localizedLabels;
	private JScrollPane detailScroll;
	private JScrollPane treeScroll;
	/**
	 * One pane serves every topic; each setPage replaces the page shown before.
	 */
	private JEditorPane jtp;
	private JTabbedPane accessTab;
	/**
	 * Read by the tree listener each time a topic is selected, so loadHelp stores it before it
	 * builds the tree that uses it.
	 */
	private File helpIndexFile;
	
	public HelpDialog(Frame owner) {
		super(owner,"Help - Solbelor3D ");
		
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(800, 600));
		

		treeScroll 	= new JScrollPane();
		accessTab 	= new JTabbedPane();
		accessTab.setPreferredSize(new Dimension(250,300));
		// Placeholder title; updateLabels renames tab index 0, so this tab must stay first.
		accessTab.addTab("hierarchie", treeScroll);
		
		detailScroll 	= new JScrollPane();
		
		JSplitPane master = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, accessTab, detailScroll);
		
		jtp = new JEditorPane();
		jtp.setEditable(false);
		detailScroll.setViewportView(jtp);
		jtp.addHyperlinkListener(new HyperlinkListener(){

			public void hyperlinkUpdate(HyperlinkEvent event) {
				// Only clicks count; hover events (ENTERED, EXITED) are ignored.
				if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
					try {
						BrowserLauncher.openURL(event.getURL().toExternalForm());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}});
		add(master, BorderLayout.CENTER);


		
		// Closing only hides the dialog; the object and its loaded tree survive so HelpMenuItem
		// can show it again.
		addWindowListener(new WindowAdapter() {
	        public void windowClosed(WindowEvent event) {
	            super.windowClosed(event);
	            setVisible(false);
	        }
	        
			public void windowClosing(WindowEvent event) {
				super.windowClosing(event);
				setVisible(false);				
			}
	    });
		
		// Sizes the dialog to the 800x600 preferred size set above.
		pack();
	}
	
	private void loadHelp(File helpIndexFile) throws IOException, JDOMException {		
		this.helpIndexFile = helpIndexFile;
		XML4JDOMAdapter adapter = new XML4JDOMAdapter();
		DOMBuilder builder = new DOMBuilder();
		// The second argument turns validation off, so the index only has to be well-formed XML.
		org.w3c.dom.Document d = adapter.getDocument(this.helpIndexFile, false);
		Document doc = builder.build(d);
		
		// Only direct "topic" children of the root become tree entries; each whole Element is
		// passed to TopicNode.
		List<?> topics = doc.getRootElement().getChildren("topic");
		// This root has no content and is hidden by setRootVisible(false), so the topics appear as
		// the top level.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for(Iterator<?> iterator = topics.iterator(); iterator.hasNext();){
			root.add(new TopicNode(root, (Element)iterator.next()));
		}
		// A new tree is built on every call and replaces the old one in treeScroll, so a change of
		// locale rebuilds the tree from scratch.
		JTree tree = new JTree(root);
		tree.addTreeSelectionListener(new TreeSelectionListener() { 
			public void valueChanged(TreeSelectionEvent event) { 
				Object selected 	= event.getPath().getLastPathComponent();
				// The hidden root is not a TopicNode and is skipped; a topic without a detail file
				// leaves the pane unchanged.
				if(selected instanceof TopicNode){
					TopicNode node 	= (TopicNode) selected;
					File detailFile = node.getDetailFile();
					if(detailFile == null){
						return;
					}
					
					// detail files are resolved relative to the directory of the index file
					String dir 		= HelpDialog.this.helpIndexFile.getAbsolutePath();
					// Turning backslashes into slashes lets lastIndexOf('/') find the folder on
					// Windows too. For example, C:\app\config\help\index_eng.xml becomes
					// C:/app/config/help/, and the detail file pages/intro.html then resolves to
					// C:/app/config/help/pages/intro.html.
					dir 			= dir.replace('\\', '/');
					dir				= dir.substring(0, dir.lastIndexOf('/'));
					dir 			+= "/";
					File file 		= new File(dir + detailFile.getPath());
					try {
						// If loading fails, the error is printed and the pane keeps its previous
						// page.
						jtp.setPage(file.toURI().toURL());
						jtp.setVisible(true);
						jtp.revalidate();
						jtp.repaint();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
		}); 
		tree.setRootVisible(false);
		treeScroll.setViewportView(tree);
		
		
		
		
	}

	/**
	 * The keys are looked up in turn; if "title" is missing, the exception skips the tab rename as
	 * well.
	 */
	private void updateLabels(){
		try{
			this.setTitle(localizedLabels.getString("title"));
			accessTab.setTitleAt(0, localizedLabels.getString("hierarchy"));
		} catch(MissingResourceException e){
			log.warning("There are missing translations. Check " + HelpDialog.RessourceLocation + " for key " + e.getKey());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs in a fixed order: load the bundle, relabel, then load the help. For example,
	 * Locale.GERMAN gives "deu" and the file config/help/index_deu.xml, resolved against the
	 * working directory. If the file is missing or cannot be parsed, a warning or stack trace is
	 * written and the tree already shown stays in place.
	 */
	public void setLocale(Locale locale){
		super.setLocale(locale);
		try{
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch(MissingResourceException e){
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		
		updateLabels();
		
		File file = new File("config/help/index_" + locale.getISO3Language() + ".xml").getAbsoluteFile();
		if(file != null){					
			if(file.exists()){
				try {
					loadHelp(file);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (JDOMException e1) {
					e1.printStackTrace();
				}
			} else {
				log.warning("help-config-file: " + file.getAbsolutePath() + " doesn't exist.");
			}
		} else {
			log.warning("Can't find help-config-file.");
		}
		
	}
	
}
