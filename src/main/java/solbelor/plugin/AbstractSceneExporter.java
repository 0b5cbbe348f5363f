package solbelor.plugin;

import solbelor.Solbelor;
import solbelor.gui.tracking.Counter;
import solbelor.gui.tracking.TrackingDialog;
import solbelor.logging.Watchable;
import solbelor.portrayal.GmlScene3d;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import ogc.gml.Document;

import tool.thread.SwingWorker;

/**
 * This is the abstract superclass for all exporter classes.
 * 
 */
public abstract class AbstractSceneExporter {

	private GmlScene3d scene;
	protected URL destination;
	private Solbelor aristo;
	private TrackingDialog progress;
	
	public final void setApplication(Solbelor app){
		this.aristo = app;
	}
	
	public final Solbelor getApplication(){
		return aristo;
	}
	
	/**
	 * writes the document
	 * 
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected abstract void writeDocument() throws IOException, URISyntaxException;
	
	public abstract FileFilter getExportFilter(); 
	
	/**
	 * set the document this exporter works on
	 * 
	 * @param scene
	 */
	public final void setScene(GmlScene3d scene){
		this.scene = scene;
	}
	
	/**
	 * gives the gml-scene back this exporter works on
	 * 
	 * @return the scene
	 */
	public final GmlScene3d getScene(){
		return scene;
	}
	
	/**
	 * gives the gml-document back this exporter works on
	 * 
	 * @return the gml-document
	 */
	public final Document getDocument(){
		return scene.getGml();
	}
	
	/**
	 * sets the destination for the exporter
	 * 
	 * @param url
	 */
	public final void setDestination(URL url){
		this.destination = url;
	}
	
	
	/**
	 * starts the export
	 */
	public final void start(){
		
		// The worker constructor resets the shared static Counter and reads the destination.
		// setDestination must therefore be called first, and a second export started meanwhile
		// overwrites the first one's progress.
		ExportWorker worker = new ExportWorker(this, aristo);
		progress = new TrackingDialog(aristo);
		
		progress.applyProcess(worker);
		progress.startTimer();
		// The dialog is shown before the worker starts.
		progress.setVisible(true);
		
		worker.start();

	}
	
	/**
	 * gives the path of the export destination back
	 * 
	 * @return the export destination
	 */
	public final String getDestination(){
		// Throws NullPointerException when no destination is set.
		return destination.getFile();
	}
	
	/**
	 * Clears progress, so a second call does nothing.
	 */
	private final void finished(){
		if(progress != null){		
			progress.stopTimer();
			progress.setVisible(false);
			progress = null;
		}
	}
	
	private class ExportWorker extends SwingWorker implements Watchable{

		private AbstractSceneExporter exporter;
		private Solbelor solbelor;
		
		public ExportWorker(AbstractSceneExporter exporter, Solbelor solbelor){
			this.exporter = exporter;
			this.solbelor = solbelor;
			Counter.current = 0L;
			Counter.lengthOfTask = -1L;
			Counter.description = "writing " + exporter.getDestination(); 
			Counter.message = "writing " + exporter.getDestination();
		}
		@Override
		public Object construct() {
			try {
				exporter.writeDocument();

			} catch (Exception e) {
				// Failures are shown and printed, not rethrown; finished() still closes the
				// dialog.
				JOptionPane.showMessageDialog(solbelor, e.getStackTrace(), e.getMessage(), JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void finished() {
			
			this.collectGarbage();
			
			exporter.finished();
		}

		@Override
		public String getTitle() {
			return "AbstractSceneExporter at work";
		}

		@Override
		public String getDescription() {
			return Counter.description;
		}

		@Override
		public String getMessage() {
			return Counter.message;
		}

		@Override
		public int getCurrent() {
			return (int) Counter.current;
		}

		@Override
		public int getLengthOfTask() {
			// Always 1000 above current, e.g. current 500 gives 1500, so the reported progress
			// never reaches the end.
			return (int)  Counter.current + 1000;
		}
		
		/**
		 * Delays closing the progress dialog by at least two seconds.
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
		public void cancle(){
			super.interrupt();
		}
		
	}

}
