/*
 * Routes java.util.logging records into a Swing styled document, showing SEVERE records in red,
 * bold italics and WARNING records in blue, with every other level unstyled. Each record's raw
 * message is inserted at offset 0, so the most recent text appears at the top of the document.
 */
package solbelor.gui.tracking;

import java.awt.Color;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class DocumentHandler extends Handler {

	private DefaultStyledDocument out;
	private SimpleAttributeSet errorAttributeSet;
	private SimpleAttributeSet warningAttributeSet;
	
	public DocumentHandler(DefaultStyledDocument out){
		this.out = out;
		this.errorAttributeSet = new SimpleAttributeSet();
		StyleConstants.setForeground(this.errorAttributeSet, Color.RED);
		StyleConstants.setItalic(this.errorAttributeSet, true);
		StyleConstants.setBold(this.errorAttributeSet, true);
		this.warningAttributeSet = new SimpleAttributeSet();
		StyleConstants.setForeground(this.warningAttributeSet, Color.BLUE);
		StyleConstants.setItalic(this.warningAttributeSet, false);
		// Level ALL lets the handler pass every record it receives on to publish.
		this.setLevel(Level.ALL);
	}
	
	@Override
	public void close() throws SecurityException {
	}

	@Override
	public void flush() {
	}

	@Override
	public void publish(LogRecord logRecord) {
		try {
			// Levels are compared by identity, so only the exact SEVERE and WARNING constants get
			// their styles; a custom level with an equal value stays plain.
			if (logRecord.getLevel() == Level.SEVERE){
				this.out.insertString(0, logRecord.getMessage(), this.errorAttributeSet);
			}
			else {
				if (logRecord.getLevel() == Level.WARNING){
					this.out.insertString(0, logRecord.getMessage(), this.warningAttributeSet);
				}
				else {
					this.out.insertString(0, logRecord.getMessage(), new SimpleAttributeSet());
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

}
