/*
 * A horizontal status strip shows a title, a description and a percentage progress bar for one
 * Watchable task. A Swing Timer fires every 100 ms and reads the task's current values into these
 * widgets. The caller sets the task with applyProcess, then calls startTimer, which reads the
 * task's length. reset, or a tick that finds no task, stops the polling.
 */
package solbelor.logging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

public class StateBar  extends JPanel{

	private JProgressBar progress;
	private JLabel description;
	private JLabel title;
	private Watchable process;
	private Timer timer;
	/**
	 * Task length read once in applyProcess. The percentage shown in the bar divides by this
	 * value, not by a fresh value from the task.
	 */
	private int lengthOfTask;

	private static final long serialVersionUID = -7784843658290126719L;

	public StateBar(){
		super();
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setPreferredSize(new Dimension(100, 26));
		//divider
		JSeparator seperator = new JSeparator(SwingConstants.VERTICAL);
		seperator.setPreferredSize(new Dimension(10000,25));
		add(seperator);
		//title
		title = new JLabel();
		title.setBorder(new LineBorder(Color.black, 1));
		title.setMinimumSize(new Dimension(300, 25));
		title.setPreferredSize(new Dimension(300, 25));
		title.setHorizontalAlignment(JLabel.RIGHT);
		add(title);
		//description
		description = new JLabel();
		description.setBorder(new BevelBorder(BevelBorder.LOWERED));
		description.setMinimumSize(new Dimension(300,25));
		description.setPreferredSize(new Dimension(300,25));
		add(description);
		//progress
		progress = new JProgressBar();
		progress.setBorder(new LineBorder(Color.black, 1));
		progress.setMinimumSize(new Dimension(100,25));
		progress.setPreferredSize(new Dimension(100,25));
		progress.setStringPainted(true);
		add(progress);
		timer = new Timer(100, new TimerListener());
		// reset calls timer.stop(), so the timer has to be created on the line above before this
		// call.
		reset();
	}

	public void applyProcess(Watchable process){
		if(process!=null){
			timer.stop();
		}
		this.process=process;
		lengthOfTask=this.process.getLengthOfTask();
	}
	public void reset(){
		process=null;
		timer.stop();
		description.setText(" ");
		progress.setString("");
		progress.setValue(0);
		progress.setMaximum(0);
	}

	public void startTimer(){
		// Reads from process without a null check, so applyProcess must have been called with a
		// task first.
		progress.setMaximum(process.getLengthOfTask());
		timer.start();
	}

	public void stopTimer(){
		timer.stop();
	}

	private class TimerListener implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent ae) {
			if(process == null){
				timer.stop();
				return;
			}
			progress.setValue(process.getCurrent());
			// The guard avoids division by zero for a task of unknown length. The integer
			// arithmetic truncates: current 37 of 200 gives 3700/200 = 18%.
			if(lengthOfTask>0){
				progress.setString(process.getCurrent()*100/lengthOfTask+"%");
			}
			progress.revalidate();
			description.setText(process.getDescription());
			title.setText(process.getTitle());
			description.revalidate();
			title.revalidate();
			repaint();
		}
	}
}
