/*
 * Background thread that reads an input stream line by line until end of stream. Each line is
 * echoed with a type prefix to an optional output and passed to the addStatement method of a
 * solbelor Logger. showLog places that Logger, which is an AWT component, in a new dialog with a
 * close button so the collected lines can be viewed.
 */
package solbelor.gui.tracking;

import solbelor.logging.Logger;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

public class GUIStreamWatch extends Thread {
	    
    private Dialog gui;
    
    private Logger log;
    
    private InputStream is;
    
    private PrintStream out;
    
    private String type;
    
    public GUIStreamWatch(InputStream is, String type, OutputStream out){
    	this.is = is;
    	this.type = type;
    	// A null output only turns off echoing; lines still go to the log.
    	if (out != null){
    		this.out = new PrintStream(out);
    	}
    	else {
    		this.out = null;
    	}
        this.log = new Logger(1000);
    }
    
	public void run() {
		try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line=null;
            while ( (line = br.readLine()) != null){
            	if (out != null){
            		// With type "stderr" and the line "abc", the echoed text is "stderr>abc".
            		out.println(new StringBuilder(String.valueOf(this.type)).append(">").append(line).toString());
                }
                log.addStatement(line);
            }
    	} catch (IOException ioe) {
    	    // A read failure ends the thread after printing the stack trace; lines read before it
    	    // remain in the log.
    	    ioe.printStackTrace();  
    	}
	}

	public void showLog(Frame owner, String title, boolean modal) {
		// Each call builds a fresh dialog; since an AWT component has only one parent, adding the
		// Logger here takes it out of any dialog built by an earlier call.
		this.gui = new Dialog(owner, title, modal);
		final Dialog dialog = this.gui;
		this.log.setPreferredSize(new Dimension(480,400));
		this.gui.setLayout(new BorderLayout());
		this.gui.add(this.log, BorderLayout.CENTER);
		Button close = new Button("close");
		this.gui.add(close, BorderLayout.SOUTH);
		close.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				dialog.setVisible(false);
				// Clears the field only if it still refers to this dialog, so closing an older
				// dialog does not forget a newer one.
				if (GUIStreamWatch.this.gui == dialog) {
					GUIStreamWatch.this.gui = null;
				}
			}
		});
		this.gui.pack();
		this.gui.setVisible(true);
	}
	
}
