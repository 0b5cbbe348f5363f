package solbelor.plugin;

import solbelor.Solbelor;
import solbelor.portrayal.VisualWorld;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public abstract class AbstractSceneImporter implements Comparable<AbstractSceneImporter>, GUIMenuItem {

	private Solbelor solbelor;
	/**
	 * One chooser shared by every importer, so directory and selection carry over between
	 * importers. setCurrentDirectory affects them all.
	 */
	private static JFileChooser open = new JFileChooser();

	/**
	 * Read once and never updated. Any setLocale call with a different locale creates a new
	 * chooser, dropping the shared directory and selection.
	 */
	private static Locale currentLocale = Locale.getDefault();
	private File home;
	private File automaticOpen;
	
	public File getHome() {
		return home;
	}
	
	public void setHome(File home){
		this.home = home;
	}
	
	/**
	 * sets the automatic open destination of
	 * this abstract scene importer to a source,
	 * which is preselected in the file chooser
	 * on the next call of getFile()
	 */
	public void setAutomaticOpenFile(File automaticOpen){
		this.automaticOpen = automaticOpen;  
	}
	
	/**
	 * returns the automatic open destination of
	 * this abstract scene importer, or null
	 * if none is set
	 */
	public File getAutomaticOpenFile(){
		return this.automaticOpen;
	}

	private SelectionAction action = new SelectionAction();

	/**
	 * sets the directory, the file chooser of this AbstractSceneImporter is 
	 * looking at.
	 * 
	 * @param file
	 */
	public final void setCurrentDirectory(File file){
		this.getJFileChooser().setCurrentDirectory(file);
	}
	
	public final VisualWorld getVisualWorld() {
		if(solbelor != null)
			return solbelor.getViewer().getWorld();

		return null;
	}
	
	protected abstract void buildScene()
			throws IOException, URISyntaxException;

	public abstract FileFilter getImportFilter();

	public abstract String getSimpleName();
	
	public abstract String getDescription();
	
	public final JFileChooser getJFileChooser() {
		return AbstractSceneImporter.open;
	}

	/**
	 * automaticOpen is preselected and cleared on approve and on cancel alike, so it applies to
	 * the next dialog only. Returns null unless the user approves.
	 */
	public final File getFile() {
	
		// set custom open file (was alt. set as wished, before calling this method)
		if(this.automaticOpen != null){
			this.getJFileChooser().setSelectedFile(this.automaticOpen);
		}
		
		if (this.getJFileChooser().showOpenDialog(this.solbelor) == JFileChooser.APPROVE_OPTION){
			
			// OPENING SUCCESSFULLY, THUS; CHANGE BACK TO ORIGINAL OPEN TARGET
			this.automaticOpen = null;
			return AbstractSceneImporter.open.getSelectedFile();
		}
		// OPENING FAILED, THUS; CHANGE BACK TO ORIGINAL OPEN TARGET
		this.automaticOpen = null;
		return null;
	}

	public final Solbelor getSolbelor() {
		return this.solbelor;
	}

	@Override
	public final void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	/**
	 * Runs buildScene on the calling thread, unlike the exporters and operators, which use a
	 * worker.
	 */
	public final void start() throws IOException, URISyntaxException {
		this.buildScene();
	}
	
	/**
	 * Needs an accessible no-argument constructor; on failure the trace is printed and null
	 * returned. Only solbelor is copied; home and automaticOpen start empty.
	 */
	@Override
	public Object clone() {
		AbstractSceneImporter asi = null;
		try {
			asi = (AbstractSceneImporter) this.getClass().newInstance();
			asi.setSolbelor(this.solbelor);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return asi;
	}

	/**
	 * This method implements the Java Comparable interface.
	 */
	@Override
	public int compareTo(AbstractSceneImporter asi) {
		// Ignores case, so names differing only in case compare as equal.
		return this.getSimpleName().compareToIgnoreCase(asi.getSimpleName());
	}

	@Override
	public Action getAction() {
		return action;
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public int getType() {
		return NORMAL;
	}
	
	private class SelectionAction extends AbstractAction {

		private static final long serialVersionUID = -5724534350485891107L;

		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {

				// Exceptions are only printed, so the menu action gives the user no feedback.
				buildScene();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void setLocale(Locale locale) {
		
		if(currentLocale.equals(locale)){
			return;
		}else{
			AbstractSceneImporter.open = new JFileChooser();
		}
		
	}

}
