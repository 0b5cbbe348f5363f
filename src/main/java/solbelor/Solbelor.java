package solbelor;

import solbelor.gui.background.BackgroundManagement;
import solbelor.gui.menu.management.MenuManager;
import solbelor.gui.preferences.PreferencesDialog;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.plugin.managment.PluginLoader;

import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jdom.JDOMException;

/**
 * The Solbelor class is the base of the application. It contains other classes for managing the
 * application, including the menu (MenuManager), the user preferences (PreferencesDialog), the currently
 * active viewer (SolbelorViewer) and the user plugins (Plugin-Loaders).
 */
public class Solbelor extends JFrame {

	private static final long serialVersionUID = -450264450602305974L;
	
	/**
	 * The root logger; a file handler writing to solbelor3d.log is attached to it.
	 */
	private static final Logger log = Logger.getLogger("");
	
	private InitializeViewer initialize;
	
	private PluginLoader pluginLoader;

	private SolbelorViewer viewer;
	
	private MenuManager menuManager;
	
	private PreferencesDialog preferencesDialog;

	private ExtendedImageCatalogue textureCatalogue;

	public Solbelor() throws HeadlessException, IOException, ClassNotFoundException {
		super();
		initialize();
	}

	public Solbelor(GraphicsConfiguration gc) throws IOException, ClassNotFoundException {
		super(gc);
		initialize();
	}

	public Solbelor(String title) throws HeadlessException, IOException, ClassNotFoundException {
		super(title);
		initialize();
	}

	public Solbelor(String title, GraphicsConfiguration gc) throws IOException, ClassNotFoundException {
		super(title, gc);
		initialize();
		
	}
	
	private void initialize() throws IOException, ClassNotFoundException {
		//configure the application logging
		long time = System.currentTimeMillis();
		System.out.println("logging :: "+( System.currentTimeMillis() - time));
		try {
			// The handler goes on the root logger, so every logger in the application, LOGGER of
			// SolbelorViewer included, also writes to this file. If it cannot be opened, the
			// trace is printed and startup continues with no file log.
			FileHandler fHandler = new FileHandler(new File("solbelor3d.log").getAbsolutePath());
			fHandler.setEncoding("ISO-8859-1");
			fHandler.setFormatter(new SimpleFormatter());
			fHandler.setLevel(Level.ALL);
			log.addHandler(fHandler);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("logging :: "+( System.currentTimeMillis() - time));
		//use a border layout for the frame
		setLayout(new BorderLayout());
		//set the preferences as default size.
		setPreferredSize(new Dimension(640, 480));
		System.out.println("logging :: "+( System.currentTimeMillis() - time));
		// This frame is only shown while addViewer builds the viewer, and hidden again afterwards.
		initialize = new InitializeViewer(new Frame());
		System.out.println("initializeViewer :: "+( System.currentTimeMillis() - time));
		//initialize the texture catalogue with the parent Solbelor
		textureCatalogue = new ExtendedImageCatalogue(this);
		System.out.println("tc :: "+( System.currentTimeMillis() - time));
		//add plug-ins
		pluginLoader = new PluginLoader("config/plugin.xml", this);
		System.out.println("pl :: "+( System.currentTimeMillis() - time));
		//load and set an icon for the application
		setIconImage(new ImageIcon("icon/solbelor_ico.gif").getImage());
		//load the preferences, before adding the menu and the viewer.
		try {
			// Preferences must load before the menu and the viewer. SolbelorViewer reads the
			// world lights and the default navigation control from this dialog. If loading fails
			// here, preferencesDialog stays null.
			File preferenceFile = new File("config/solbelor.xml").getAbsoluteFile();
			log.info(preferenceFile.toString());
			log.info(preferenceFile.toURI().toURL().toString());
			preferencesDialog = new PreferencesDialog(this, preferenceFile.toURI().toURL());
			// The navigation units come from the plugin loader, so the plugin loader must be built
			// first.
			preferencesDialog.setNavigationtypes(pluginLoader.getNavigationUnits());
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JDOMException e1) {
			e1.printStackTrace();
		}
		//prepare and set up menu.
		File configFile = new File("config/menu/menu.xml").getAbsoluteFile();
		try {
			// If the menu file cannot be parsed, menuManager stays null and the frame has no menu
			// bar.
			menuManager = new MenuManager (configFile, pluginLoader.getGUIMenuItems());
			setJMenuBar(menuManager.getMenuBar());
		} catch (JDOMException e) {
			System.err.println("Error creating Menubar: ");
			e.printStackTrace();
			
		}
		System.out.println("menu :: "+( System.currentTimeMillis() - time));
		//set up the window
		addWindowListener( new WindowListener_Impl());
		
		// pack() sizes the frame to the 640x480 preferred size before it is maximized. That size
		// applies once the window leaves the maximized state.
		pack();
		//set current frame to maximum available space.
		setExtendedState(Frame.MAXIMIZED_BOTH);
	}

	/**
	 * Builds the single SolbelorViewer. A second call only prints an error, since only one
	 * viewer is held. Any Exception or Error while building is shown in a dialog rather than
	 * thrown. The progress frame is hidden in every case.
	 */
	public void addViewer() {
		//check if one viewer is displayed
		if (viewer == null ){
			
			initialize.setVisible( true );
			initialize.validate();
			initialize.repaint();
			try{
				//create export and import lists for the viewer.
				Collection<AbstractSceneExporter> exporter = new LinkedList<AbstractSceneExporter>();
				exporter.addAll(pluginLoader.getWriters());
				Collection <AbstractSceneImporter> importer = new LinkedList<AbstractSceneImporter>();
				importer.addAll(pluginLoader.getImporter());
				//load the modifiers
				Collection <AbstractSceneOperator> edit = pluginLoader.getOperator();
				//load the picking operators.
				Collection <AbstractPickingOperator> pick = pluginLoader.getPicking();
				//load the available navigation units.
				Collection <NavigationUnitInterface> navigationUnits = pluginLoader.getNavigationUnits();
				
				viewer = new SolbelorViewer(this, importer, exporter, edit, pick, navigationUnits);
				add(viewer, BorderLayout.CENTER);
				
				// Runs only after the viewer is in the frame, because preselected menu actions may
				// act on the viewer.
				menuManager.activatePreselected();

			}
			catch(Exception ex){

				JOptionPane.showMessageDialog(this, ex.getStackTrace(), ex.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
			catch(Error err){

				JOptionPane.showMessageDialog(this, err.getStackTrace(), err.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				err.printStackTrace();
			}
			initialize.setVisible(false);
			validate();
		} else {

			System.err.print("Solbelor.addViewer(): " +
					"Can't add new Viewer.");
			System.err.println("Solbelor can only hold one instance of SolbelorViewer");
		}
	}
	
	/**
	 * If a viewer already exists, nothing happens and the file is not opened. A directory only
	 * creates the viewer.
	 */
	public void addViewer(File open){
		if (viewer != null) return;
		addViewer();
		if ( open.isDirectory() ) return;
		Collection<AbstractSceneImporter> importer = pluginLoader.getImporter();
		// Every importer whose filter accepts the file is started, not just the first one.
		// Failures are printed and the loop goes on.
		for ( AbstractSceneImporter asi : importer){
			if ( ( asi.getImportFilter() != null ) && ( asi.getImportFilter().accept( open ) ) ){
				// The viewer's instance is looked up by canonical class name. Its automatic-open
				// file is set on that instance.
				AbstractSceneImporter selected = viewer.getImporterByClassPath(asi.getClass().getCanonicalName());
				selected.setAutomaticOpenFile( open );
				try {
					selected.start();
				} catch ( IOException e ) {
					e.printStackTrace();
				} catch ( URISyntaxException e ) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	public void refreshLights(){
		if ( viewer != null ){
			viewer.refreshLights();
		}
	}

	public void refreshLSImporters(){
		if ( viewer != null ){
			viewer.refreshLSImporters();
		}
	}
	
	public PreferencesDialog getPreferencesDialog(){
		return preferencesDialog;
	}

	public ExtendedImageCatalogue getTextureCatalogue(){
		return textureCatalogue;
	}

	/**
	 * @return the viewer
	 */
	public SolbelorViewer getViewer() {
		return viewer;
	}

	/**
	 * @return the pluginLoader
	 */
	public PluginLoader getPluginLoader() {
		return pluginLoader;
	}

	/**
	 * @return the backgroundManagement
	 */
	public BackgroundManagement getBackgroundManagement() {
		// Needs addViewer to have run first, since it dereferences the viewer directly.
		return viewer.getBackgroundManagement();
	}

	/**
	 * Ends the program when the main window is closed, as file > exit does; the Java 3D threads
	 * would keep it running otherwise.
	 */
	private class WindowListener_Impl extends java.awt.event.WindowAdapter {

		public void windowClosing(java.awt.event.WindowEvent e) {
			System.exit(0);
		}
	}

}
