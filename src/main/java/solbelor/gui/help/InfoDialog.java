/*
 * Displays a single local HTML page in a dialog. Each call to display builds a new read-only
 * editor pane, loads the file's URL into it and swaps it into the scroll pane, so the latest call
 * wins. Clicked links are handed to BrowserLauncher. Closing only hides the dialog, so its owner
 * can reuse it.
 */
package solbelor.gui.help;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * <code>InfoDialog</code> shows a single HTML page.
 */
public class InfoDialog extends Dialog {
	private static final long serialVersionUID = -3701227576457749171L;
	private JScrollPane detailScroll;
	
	public InfoDialog(Frame owner) {
		super(owner,"Help - Solbelor3D ");
		
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(800, 600));
		// Stays empty until display is first called.
		detailScroll 	= new JScrollPane();
		add(detailScroll, BorderLayout.CENTER);
		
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
		
		pack();
	}
	
	public void display(String title, File file) throws MalformedURLException, IOException{
		JEditorPane jtp = new JEditorPane();
		jtp.setEditable(false);
		jtp.addHyperlinkListener(new HyperlinkListener(){
			public void hyperlinkUpdate(HyperlinkEvent event) {
				if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
					try {
						BrowserLauncher.openURL(event.getURL().toExternalForm());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		});
		// setPage throws if the file can't be read, and it runs before the swap into detailScroll,
		// so on failure the page shown earlier stays visible.
		jtp.setPage(file.toURI().toURL());
		
		detailScroll.setViewportView(jtp);
		jtp.setVisible(true);
		jtp.revalidate();
		jtp.repaint();		
	}
	
}
