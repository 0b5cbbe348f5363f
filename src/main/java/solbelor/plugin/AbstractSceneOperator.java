package solbelor.plugin;

import solbelor.Solbelor;
import solbelor.SelectionManagement;
import solbelor.gui.tracking.Counter;
import solbelor.logging.Watchable;
import solbelor.navigation.NavigationManagment;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualWorld;

import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import ogc.gml.Document;

import tool.thread.SwingWorker;

/**
 * This is the abstract class for all scene-operator plug-in.<br/><br/>
 * For binding an own import, export, or manipulation operation to
 * Solbelor implement execute() and work on the gml document
 * of the scene set by setScene(GmlScene3d).
 * <br/><br/>
 * A free parameter interface is implemented in order to provide direct
 * parameters to such functions, see start(String[]).
 * 
 */
public abstract class AbstractSceneOperator extends AbstractAction implements GUIMenuItem {

	private static final long serialVersionUID = -3429701426975492506L;

	/**
	 * Returns the SelectionManagement of the current session. This Management handels all
	 * current selections, i.e., pickings.
	 * 
	 * @return the curent SelectionManagement
	 */
	public final SelectionManagement getSelectionManagement(){
		if(solbelor != null)
			return solbelor.getViewer().getSelectionManagement();
		
		return null;
	}
	
	/**
	 * Returns the NavigationManagment of the current session to alter the parameters.
	 * 
	 * @return the current NavigationManagment
	 */
	public final NavigationManagment getViewerNavigationManagment() {
		
		if(solbelor != null)
			return solbelor.getViewer().getNavigationManagment();
		
		return null;
	}
	
	/**
	 * gives the VisualWorld back this AbstractSceneOperator will work on.
	 * 
	 * @return the visual world this SceneOperator works on
	 */
	public final VisualWorld getViewerWorld() {
		
		if(solbelor != null)
			return solbelor.getViewer().getWorld();
		
		return null;
	}
	
	/**
	 * Returns the ExtendedImageCatalog of the current session.
	 * 
	 * @return the current texture catalog
	 */
	public final ExtendedImageCatalogue getTextureCatalogue() {
		
		if(solbelor != null)
			return solbelor.getTextureCatalogue();
		
		return null;
	}
	
	
	/** The scene this operator works on */
	protected GmlScene3d scene = null;
	
	/** Free parameters if needed */
	protected String[] parameter;

	private Solbelor solbelor;
	
	protected SelectionManagement selectionManagement;
	
	
	/**
	 * Use this method to implement your editing via gml-iteration.
	 * 
	 * @return true, if the document manipulation was successfull, else false.
	 */
	protected abstract boolean execute();
	
	/**
	 * Returns the curent Frame of this Solbelor Session
	 * 
	 * @return frame current frame
	 */
	public final Frame getFrame() {

		// The Solbelor instance serves as the frame; null until setSolbelor is called.
		return solbelor;
	}
	
	/**
	 * Sets the scene this operator works on.
	 * 
	 * @param scene
	 */
	public final void setScene(GmlScene3d scene) {
		this.scene = scene;
	}

	/**
	 * Returns the Document which is set by setScene(GmlScene3d) as current
	 * Document of the Solbelor Session.
	 * 
	 * @return current Document of this Solbelor Session, or null if no scene is set
	 */
	public final Document getDocument() {
		
		if(scene != null)
			return scene.getGml();
		
		return null;
	}

	/**
	 * This string will be used in the Solbelor-GUI to describe this AbstractSceneOperator
	 * to the user. For example a good description is "topology tester", "geometry
	 * simplificator", "index creator" and "document stat".
	 * 
	 * @return description of this abstract SceneOperator
	 */
	public abstract String getDescription();
	
	/**
	 * Calls execute() to start manipulation of iterating over doc and manipulate it.
	 * Does nothing if no scene is set.
	 * 
	 * @param parameter the parameter list
	 */
	public final void start(String[] parameter) {
		// Without a scene this variant does nothing. start() has no such check and runs execute
		// with scene null.
		if(scene == null)
			return;
		
		// Stored in a shared field before the worker starts, so a start call made meanwhile
		// overwrites it.
		this.parameter = parameter;
		
		EditorWorker worker = new EditorWorker(this, solbelor);
		worker.start();
	}

	/**
	 * Calls execute() to start manipulation of iterating over the gml-document and manipulate it.
	 * By calling this method instead of start(String[]) the operator is called without parameter.
	 */
	public final void start() {
		this.parameter = null;
		EditorWorker worker = new EditorWorker(this, solbelor);
		worker.start();
	}

	/**
	 * Empty hook the worker calls after execute and garbage collection.
	 */
	private void finished() {
	}

	private class EditorWorker extends SwingWorker implements Watchable{

		private AbstractSceneOperator editor;
		private Solbelor solbelor;
		
		public EditorWorker(AbstractSceneOperator editor, Solbelor solbelor){
			this.editor = editor;
			this.solbelor = solbelor;
			// Resets the shared static Counter; an operator or exporter running meanwhile loses
			// its progress. lengthOfTask is left as it was.
			Counter.current = 0L;
			Counter.description = "executing " +  editor.getId();
			Counter.message = "writing " + editor.getId();
		}
		@Override
		public Object construct() {
			try {
				// The boolean result is ignored. Exceptions go to an error dialog and the trace is
				// printed.
				editor.execute();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(solbelor, e.getStackTrace(), e.getMessage(), JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void finished() {
			
			this.collectGarbage();
			
			editor.finished();
		}

		@Override
		public String getTitle() {
			return "SceneOperator at work";
		}

		@Override
		public String getDescription() {
			return Counter.description;
		}

		@Override
		public int getCurrent() {
			return (int) Counter.current;
		}

		@Override
		public int getLengthOfTask() {
			// Always 1000 above current, so progress never shows as complete.
			return (int)  Counter.current + 1000;
		}
		
		/**
		 * Delays finished() by at least two seconds.
		 */
		private void collectGarbage(){
			try {
				System.gc();
				Thread.sleep(1000);
				System.runFinalization();
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		@Override
		public String getMessage() {
			return Counter.message;
		}
		
		@Override
		public void cancle(){
			super.interrupt();
		}
		
	}

	@Override
	public int getType() {
		return NORMAL;
	}

	@Override
	public Action getAction() {
		// The operator is its own Action; a menu click reaches actionPerformed and calls start()
		// without parameters.
		return this;
	}
	

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.start();
	}
}
