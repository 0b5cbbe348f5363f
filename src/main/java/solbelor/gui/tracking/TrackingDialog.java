/*
 * Shows the progress of a Watchable process in an AWT dialog and cancels that process when the
 * window is closed. applyProcess stores the process and copies its title, description, message and
 * progress once. startTimer then starts a 100 ms Swing timer whose RefreshTracking listener
 * re-reads the same values on every tick. The timer stops itself on the first tick that finds no
 * process, which happens after removeProcess or stopTimer clears the field. Two check boxes add or
 * remove a logging pane and a memory panel, and setLocale swaps every visible label for text from
 * a resource bundle.
 */
package solbelor.gui.tracking;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.logging.Watchable;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

public class TrackingDialog 
	extends Dialog {

	/** generated serial version uid. */
	private static final long serialVersionUID = 5058353621757460095L;
	
	/**
	 * Class logger used for timer trace messages, translation warnings and the statements passed
	 * to addErrorStatement and addWarningStatement.
	 */
	private static final Logger log = Logger.getLogger(TrackingDialog.class.getCanonicalName());
	
	/**
	 * Base name of the resource bundle loaded in setLocale and named in the missing-translation
	 * warnings.
	 */
	private final static String RessourceLocation = "config.i18n.TrackingDialog.labels";
	
	private ResourceBundle localizedLabels;
	
	/**
	 * Stays false until every widget exists, so setLocale can skip updateLabels, which
	 * dereferences those widgets, when it is called earlier.
	 */
	private boolean initialized;

	private JPanel tracking;
	private JLabel description;
	private JLabel message;
	private JLabel title;
	private JProgressBar progress;
	/**
	 * Last task length applied to the progress bar; RefreshTracking compares against it so that
	 * the maximum is reset only when the process reports a new length.
	 */
	private int lengthOfTask;
	
	private JCheckBox showError;
	private JCheckBox showMemory;

	private JScrollPane loggingScroll;
	private JTextPane loggingScreen;

	private JPanel memory;
	private JLabel freeMemory;
	private JLabel maxMemory;
	private JLabel usedMemory;

	private TitledBorder trackingBorder;
	private TitledBorder titleBorder;
	private TitledBorder descriptionBorder;
	private TitledBorder messageBorder;
	private TitledBorder loggingBorder;
	private TitledBorder memoryBorder;
	private TitledBorder freeMemoryBorder;
	private TitledBorder usedMemoryBorder;
	private TitledBorder maxMemoryBorder;

	/** timer that refreshs tracking/memory panel */
	private Timer timer;
	
	/** watched process */
	private Watchable process;
	
	public TrackingDialog(Frame owner){
		super(owner);
		this.initialized = false;
		this.setTitle("tracking process:");
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		// GUI showing progress bar and short description of performed action
		this.tracking = new JPanel();
		this.tracking.setLayout(new GridBagLayout());
		this.trackingBorder = new TitledBorder("perform action");
		this.tracking.setBorder(this.trackingBorder);
		tracking.setPreferredSize(new Dimension(300,200));
		// One constraints object is reused: rows 0 to 3 span both columns with gridwidth 2, while
		// row 4 puts one check box in each column.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.5;
		gbc.weighty = 0.5;
		gbc.gridheight = 1;
		this.title = new JLabel();
		this.titleBorder = new TitledBorder("title");
		this.title.setBorder(this.titleBorder);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		this.tracking.add(this.title, gbc);
		this.description = new JLabel();
		this.descriptionBorder = new TitledBorder("description");
		this.description.setBorder(this.descriptionBorder);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		this.tracking.add(this.description, gbc);
		this.message = new JLabel();
		this.messageBorder = new TitledBorder("message");
		this.message.setBorder(this.messageBorder);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		this.tracking.add(this.message, gbc);
		this.progress = new JProgressBar();
		this.progress.setBorderPainted(true);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		this.tracking.add(this.progress, gbc);
		
		this.showError = new JCheckBox("error msgs");
		this.showError.addActionListener(new CheckBoxListener());
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = 1;
		this.tracking.add(this.showError, gbc);
		this.showMemory= new JCheckBox("memory info");
		this.showMemory.addActionListener(new CheckBoxListener());
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.gridwidth = 1;
		this.tracking.add(this.showMemory, gbc);

		
		// The logging pane and memory panel are built here, but only CheckBoxListener adds them to
		// the dialog.
		this.loggingScreen = new JTextPane();
		this.loggingScroll = new JScrollPane(loggingScreen);
		this.loggingBorder = new TitledBorder("warning/error");
		this.loggingScroll.setBorder(this.loggingBorder);
		this.loggingScroll.setPreferredSize(new Dimension(175,250));
		
		this.memory = new JPanel(new GridLayout(1,3));
		this.memoryBorder = new TitledBorder("java virtual maschine (RAM)");
		this.memory.setBorder(this.memoryBorder);
		this.freeMemory = new JLabel();
		this.freeMemoryBorder = new TitledBorder("free");
		this.freeMemory.setBorder(this.freeMemoryBorder);
		this.memory.add(this.freeMemory);
		this.usedMemory = new JLabel();
		this.usedMemoryBorder = new TitledBorder("in use");
		this.usedMemory.setBorder(this.usedMemoryBorder);
		this.memory.add(this.usedMemory);
		this.maxMemory = new JLabel();
		this.maxMemoryBorder = new TitledBorder("maximum");
		this.maxMemory.setBorder(this.maxMemoryBorder);
		this.memory.add(this.maxMemory);
		
		// Fires every 100 ms once started, and its listener runs on the Swing event thread.
		this.timer = new Timer(100, new RefreshTracking());
		
		this.add(tracking);

		// Both closing events hide the dialog and cancel any watched process, so closing the
		// window also stops the work it shows.
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosed(WindowEvent event){
				TrackingDialog.this.setVisible(false);
				if (TrackingDialog.this.process != null){
					TrackingDialog.this.process.cancle();
				}
				super.windowClosed(event);
			}
			@Override
			public void windowClosing(WindowEvent event){
				TrackingDialog.this.setVisible(false);
				if (TrackingDialog.this.process != null){ 
					TrackingDialog.this.process.cancle();
				}
				super.windowClosing(event);
			}
		});
		
		// The dialog is sized and marked initialized before it registers for localization, so a
		// later setLocale can update the labels at once.
		pack();
		this.initialized = true;
		I18n.registerForL10n(this);
	}

	public void applyProcess(Watchable process){
		// set a new watchable object
		this.process = process;
		// set title and description of the current process to show on the gui
		this.title.setText(process.getTitle());
		this.description.setText(process.getDescription());
		this.message.setText(process.getMessage());
		// Assigns the cached length and tests it in one step. For a positive length, the bar shows
		// a whole percent from integer division, e.g. current 37 of 200 gives "18"; a length of
		// zero or less switches to an indeterminate bar instead.
		if ((this.lengthOfTask = process.getLengthOfTask()) > 0){
			this.progress.setIndeterminate(false);
			this.progress.setStringPainted(true);
			this.progress.setString(String.valueOf(100 * process.getCurrent() / this.lengthOfTask));
			this.progress.setMaximum(this.lengthOfTask);
			this.progress.setValue(process.getCurrent());
		}
		else {
			this.progress.setIndeterminate(true);
			this.progress.setStringPainted(false);
		}
		this.repaint();
	}
	
	/**
	 * if no process is currently observed, tracking dialog won't remove
	 * current values, but stop listen for another watchable object and 
	 * does not allow for possible listener to cancle the observed process.
	 * the only change is that description and the progress bar is in
	 * infinite loop.
	 */
	public void removeProcess(){
		// Clearing the field also makes the next RefreshTracking tick stop the timer.
		this.process = null;
		this.progress.setStringPainted(false);
		this.progress.setIndeterminate(true);
		this.description.setText("");
	}
	
	/**
	 * starts the refresh timer and resets the logging document.
	 */
	public void startTimer(){
		this.pack();
		this.timer.start();
		// A fresh document discards any text from a previous run that was shown in the pane.
		DefaultStyledDocument loggingDocument = new DefaultStyledDocument();
		this.loggingScreen.setStyledDocument(loggingDocument);
		TrackingDialog.log.finer("execute tracking dialog");
	}
	
	public void stopTimer(){
		// The guard makes repeated calls harmless; clearing the process afterwards also means
		// closing the dialog later cancels nothing.
		if (this.timer.isRunning()){
			this.timer.stop();
		}
		this.process = null;
		TrackingDialog.log.finer("terminate tracking dialog");
	}

	public void addErrorStatement(Object statement) throws BadLocationException {
		if (this.loggingScreen == null) {
			// logging Screen is not created.
			return;
		}
		// The statement goes to the class logger at SEVERE rather than straight into the pane; the
		// pane is only revalidated here.
		TrackingDialog.log.severe(statement.toString());
		// TODO: colored output
		this.loggingScreen.revalidate();
	}

	public void addWarningStatement(Object statement) throws BadLocationException {
		if (this.loggingScreen == null) {
			// logging Screen is not created.
			return;
		}
		// Takes the same route as addErrorStatement, at WARNING level.
		TrackingDialog.log.warning(statement.toString());
		// TODO: colored output
		this.loggingScreen.revalidate();
	}
	

	/** will listen for clicks on checkbox, and update GUI. */
	private class CheckBoxListener 
		implements ActionListener {
		
		/* toggles visibility of widgets */
		@Override
		public void actionPerformed(ActionEvent event) {
			// Rebuilds the content in a fixed order (tracking panel, then logging pane, then
			// memory panel), so that order holds whichever box is toggled; pack then resizes the
			// dialog to what is now shown.
			TrackingDialog.this.removeAll();
			TrackingDialog.this.add(TrackingDialog.this.tracking);
			if (TrackingDialog.this.showError.isSelected()){
				TrackingDialog.this.loggingScroll.setVisible(true);
				TrackingDialog.this.add(TrackingDialog.this.loggingScroll);
			}
			if (TrackingDialog.this.showMemory.isSelected()){
				TrackingDialog.this.add(TrackingDialog.this.memory);
			}
			TrackingDialog.this.pack();
		}
		
	};
	
	/** updates the labels from the localized resource bundle. */
	private void updateLabels() {
		// Without a loaded bundle, the default texts set in the constructor stay in place.
		if (this.localizedLabels != null){
			try {
				this.setTitle(this.localizedLabels.getString("title"));
				this.showError.setText(this.localizedLabels.getString("show_logging"));
				this.showMemory.setText(this.localizedLabels.getString("show_memory"));
				this.trackingBorder.setTitle(this.localizedLabels.getString("tracking"));
				this.titleBorder.setTitle(this.localizedLabels.getString("current_action"));
				this.descriptionBorder.setTitle(this.localizedLabels.getString("description"));
				this.messageBorder.setTitle(this.localizedLabels.getString("message"));
				this.loggingBorder.setTitle(this.localizedLabels.getString("logging"));
				this.memoryBorder.setTitle(this.localizedLabels.getString("memory"));
				this.freeMemoryBorder.setTitle(this.localizedLabels.getString("free"));
				this.usedMemoryBorder.setTitle(this.localizedLabels.getString("used"));
				this.maxMemoryBorder.setTitle(this.localizedLabels.getString("maximum"));
			}
			catch (MissingResourceException e){
				TrackingDialog.log.warning(new StringBuilder("There are missing translations. Check ")
				.append(TrackingDialog.RessourceLocation).append(" for key ").append(e.getKey()).toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {
			// Loaded through CustomClassLoader's shared instance; if loading fails, the previous
			// bundle, if any, is kept and still applied below.
			this.localizedLabels = ResourceBundle.getBundle(TrackingDialog.RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			TrackingDialog.log.warning(new StringBuilder("Can't find Ressource for: ").append(TrackingDialog.RessourceLocation).toString());
			e.printStackTrace();
		}
		if (this.initialized){
			this.updateLabels();
		}
	}

	/** write current state of the process of type Watchable to the tracking dialog. */
	private class RefreshTracking
		implements ActionListener {
	
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Stops the timer on the first tick after the process is cleared, so an idle dialog
			// does no periodic work; a new applyProcess needs another startTimer call before
			// refreshing resumes.
			if (TrackingDialog.this.process == null){
				TrackingDialog.this.timer.stop();
				return;
			}
			
			TrackingDialog.this.title.setText(TrackingDialog.this.process.getTitle());
			TrackingDialog.this.description.setText(TrackingDialog.this.process.getDescription());
			TrackingDialog.this.message.setText(TrackingDialog.this.process.getMessage());
			
			// Maximum and mode change only when the reported length differs from the cached one;
			// for example, going from 0 to 50 switches to a determinate bar with maximum 50.
			if (TrackingDialog.this.process.getLengthOfTask() != TrackingDialog.this.lengthOfTask){
				TrackingDialog.this.lengthOfTask = TrackingDialog.this.process.getLengthOfTask();
				if (TrackingDialog.this.lengthOfTask > 0){
					TrackingDialog.this.progress.setIndeterminate(false);
					TrackingDialog.this.progress.setMaximum(TrackingDialog.this.lengthOfTask);
				}
				else {
					TrackingDialog.this.progress.setIndeterminate(true);
				}
			}
			// Each tick with a positive length shows the percent with a " %" suffix, e.g. current
			// 37 of 200 gives "18 %".
			if (TrackingDialog.this.lengthOfTask > 0){
				TrackingDialog.this.progress.setIndeterminate(false);
				TrackingDialog.this.progress.setStringPainted(true);
				TrackingDialog.this.progress.setString(new StringBuilder(String.valueOf(100 * TrackingDialog.this.process.getCurrent() / TrackingDialog.this.lengthOfTask)).append(" %").toString());
				TrackingDialog.this.progress.setValue(TrackingDialog.this.process.getCurrent());
			}
			else {
				TrackingDialog.this.progress.setIndeterminate(true);
				TrackingDialog.this.progress.setStringPainted(false);
			}
			
			if (TrackingDialog.this.showMemory.isSelected()) {
				// calculate memory parameters:
				Runtime rt = Runtime.getRuntime();
				// Each value is converted from bytes to MB and cut to two decimals by the int
				// cast, which truncates toward zero; e.g. 123.456 MB becomes 123.45.
				float max  = (float)((int)(rt.maxMemory()/1024.0/1024.0*100)/100.0);
				float allocated  = (float)((int)(rt.totalMemory()/1024.0/1024.0*100)/100.0);
				float free  = (float)((int)(rt.freeMemory()/1024.0/1024.0*100)/100.0);
				// Used is the allocated heap minus its free part; free is then widened to include
				// the heap not yet allocated. With max 1024, allocated 256 and free 64, the labels
				// show 192 MB used and 832 MB free.
				float used = (float)((int)((allocated-free)*100 )/100.0);
				free = (int)((free+max-allocated)*100 )/100.0f;
				
				TrackingDialog.this.maxMemory.setText(new StringBuilder(String.valueOf(max)).append("MB").toString());
				TrackingDialog.this.usedMemory.setText(new StringBuilder(String.valueOf(used)).append("MB").toString());
				TrackingDialog.this.freeMemory.setText(new StringBuilder(String.valueOf(free)).append("MB").toString());
	
			}
			
			// validate lays the panels out again in case the new label texts changed their sizes.
			TrackingDialog.this.validate();

			TrackingDialog.this.repaint();
		}
		
	};
	
}
