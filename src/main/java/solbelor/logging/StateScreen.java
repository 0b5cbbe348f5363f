/*
 * A titled panel shows one Watchable task's title, description and progress, plus the JVM's memory
 * figures. A Swing Timer fires every 100 ms, refreshes the labels from the task and from Runtime,
 * and passes the task description to the optional Logger. applyProcess loads a task and shows its
 * first values. startTimer begins polling, and stopTimer or removeProcess clears the task. After
 * removeProcess, the next tick finds no task and stops the timer itself.
 */
package solbelor.logging;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class StateScreen extends JPanel{

	private static final long serialVersionUID = 4043349104285215788L;
	protected JLabel maxMemory;
	protected JLabel totalMemory;
	protected JLabel freeMemory;
	protected JLabel usedMemory;
	protected JLabel message;
	protected JLabel description;
	protected JProgressBar progress;
	protected Timer timer;
	protected Logger logger;
	protected Watchable process=null;
	public String title;

	public StateScreen(String title,Logger logger){
		this.title=title;
		this.setLayout(new BorderLayout());
		this.setBorder(new TitledBorder(title));
		//Main
		JPanel main = new JPanel(new GridLayout(3,1));
		main.add(description=new JLabel());
		main.add(message=new JLabel());
		main.add(progress = new JProgressBar());
		add(main,BorderLayout.CENTER);
		//Details
		JPanel panel = new JPanel(new GridLayout(4,1));
		panel.setBorder(new TitledBorder("details"));
		panel.add(maxMemory=new JLabel("-"));
		panel.add(totalMemory=new JLabel("-"));
		panel.add(usedMemory=new JLabel("-"));
		panel.add(freeMemory=new JLabel("-"));
		add(panel,BorderLayout.SOUTH);
		//border
		message.setBorder(new EtchedBorder());
		description.setBorder(new EtchedBorder());
		//Timer
		timer = new Timer(100,new TimerListener());
		// The bar starts as indeterminate (animated, with no fixed value), and no method here sets
		// it back to determinate mode.
		progress.setIndeterminate(true);
		this.logger=logger;
	}

	public void applyProcess(Watchable process){
		this.process=process;
		description.setText(process.getTitle());
		message.setText(process.getDescription());
		progress.setMaximum(process.getLengthOfTask());
		progress.setValue(process.getCurrent());
			progress.setString("0");
			progress.setStringPainted(true);
		repaint();
	}

	/*
	 * Timer
	 */
	public void startTimer(){
		timer.start();
	}

	public void stopTimer(){
		timer.stop();
		// Clearing the task here also means a later startTimer stops again on its first tick
		// unless applyProcess is called first.
		process=null;
	}

	public void removeProcess(){
		process=null;
		progress.setStringPainted(false);
		description.setText("");
		message.setText("");
		progress.setMaximum(0);
		progress.setValue(0);
	}

	public void setMessage(String message){
		this.message.setText(message);
		// Setting the maximum to the current value makes the bar draw as full at its present
		// position.
		this.progress.setMaximum(progress.getValue());
		this.progress.repaint();
	}
	
	private class TimerListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if(process == null){
				timer.stop();
				return;
			}
			progress.setValue(process.getCurrent());
			progress.revalidate();
			progress.setString(String.valueOf(process.getCurrent()));
			description.setText(process.getTitle());
			message.setText(process.getDescription());
			Runtime rt = Runtime.getRuntime();
			// Bytes become MiB, and the cast to int after multiplying by 100 truncates to two
			// decimals. Example: 1,500,000 bytes gives 1.4305 MiB, then 143.05, then 143, then
			// 1.43.
			float max=(float)(((int)(rt.maxMemory()/1024.0/1024.0*100.0))/100.0);
			float total=(float)(((int)(rt.totalMemory()/1024.0/1024.0*100.0))/100.0);
			float free=(float)(((int)(rt.freeMemory()/1024.0/1024.0*100.0))/100.0);
			// Used memory is computed from the already rounded total and free values, and then
			// truncated again to two decimals.
			float used=(float)(((int)((total-free)*100.0F))/100.0);
			maxMemory.setText("limit :  "+String.valueOf(max)+"MB");
			totalMemory.setText("allocated :  "+String.valueOf(total)+"MB");
			usedMemory.setText("used :  "+String.valueOf(used)+"MB");
			freeMemory.setText("free :  "+String.valueOf(free)+"MB");
			if(logger!=null){
				// This runs on every tick, so the logger gets a line every 100 ms even when the
				// description has not changed.
				logger.addStatement(process.getDescription());
			}
			repaint();
		}
	}
}
