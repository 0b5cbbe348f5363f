/*
 * Keeps a rolling list of recent text lines and shows it in a scrollable text area. Each added
 * statement is appended, the oldest lines are dropped once the list exceeds quantity (50 by
 * default), and the whole area is then redrawn from the list.
 */
package solbelor.logging;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Logger extends JScrollPane{

	private static final long serialVersionUID = 8010411146275592001L;
	private JTextArea text_display;
	private LinkedList<String> statements;
	/**
	 * Upper bound on the lines kept. Negative values are clamped to 0, and with 0 each added line
	 * is removed again at once, so the area stays empty.
	 */
	private int quantity=50;
	private boolean active;

	public Logger(){
		super();
		statements = new LinkedList<String>();
		active=true;
		this.setViewportView(text_display=new JTextArea());
		text_display.setAutoscrolls(true);
		text_display.setVisible(true);
	}


	public Logger(int quantity){
		this();
		if(quantity<0){quantity=0;}
		this.quantity=quantity;
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setQuantity(int quantity){
		if(quantity<0){quantity=0;}
		this.quantity=quantity;
	}

	public void addStatement(String statement){
			statements.addLast(statement);
			if(statements.size()>quantity){
				statements.removeFirst();
			}
			display();
	}

	public void addStatement(StackTraceElement[] statement){
			statements.addLast("StackTrace-Output");
			for(int i=0;i<statement.length;i++){
				statements.addLast(statement[i].toString());
			}
			// A trace can push the list past the limit by many lines, so trimming loops. Example:
			// quantity 50, 40 stored, 20 frames gives 61 lines, and the 11 oldest are removed.
			while(statements.size()>quantity){
				statements.removeFirst();
			}
			display();
	}

	public void resetStatements(){
		statements = new LinkedList<String>();
		display();
	}

	public void display(){
		// Rebuilds the full text from every stored line on each call rather than appending, so
		// lines trimmed from the list also vanish from the display.
		String full_text = "";
		Iterator<String> iter = statements.iterator();
		while(iter.hasNext()){
			full_text += iter.next();
			full_text += "\n\r";
		}
		text_display.setText(full_text);
		text_display.repaint();
	}
}
