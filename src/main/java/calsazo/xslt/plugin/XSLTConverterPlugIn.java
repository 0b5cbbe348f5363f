/*
 * Imports a scene by showing a converter dialog rather than reading a file. buildScene builds the
 * dialog on its first call and only shows it again on later calls. setLocale keeps the locale so a
 * dialog built later starts with it, and passes it on at once to a dialog that already exists.
 */
package calsazo.xslt.plugin;

import solbelor.plugin.AbstractSceneImporter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import calsazo.xslt.gui.XSLTConverterDialog;

public class XSLTConverterPlugIn extends AbstractSceneImporter {
	
	private XSLTConverterDialog dialog;
	private Locale currentLocale = Locale.getDefault();
	
	public String getDescription() {
		return "Convert via XSLT from one xml-schema to another";
	}

	protected void buildScene() throws IOException, URISyntaxException {
		
		// The dialog is created once and reused, so it keeps its state between imports.
		if (dialog == null) {
			dialog = new XSLTConverterDialog(getSolbelor());
			dialog.setLocale(currentLocale);
			
			dialog.addWindowListener(new WindowAdapter() {

				public void windowClosed(WindowEvent e) {
					super.windowClosed(e);
				}

				public void windowClosing(WindowEvent e) {
					super.windowClosing(e);
				}
				
			});
			
			dialog.pack();
		}
		
		dialog.setVisible(true);
	}

	public FileFilter getImportFilter() {
		return null;
	}

	public String getSimpleName() {
		return "Converter";
	}

	public String getId() {
		return "file.import.xslt-converter";
	}

	public String getGroupId() {
		return null;
	}
	
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		currentLocale = locale;
		
		if (dialog != null)
			dialog.setLocale(locale);
	}
}
