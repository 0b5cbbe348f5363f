/*
 * Menu action with id "info.about" that shows an about page in an InfoDialog. The dialog is
 * created on the first activation and filled from config/about/about_<ISO3 language>.html for the
 * current locale. setLocale always records the locale but reloads the page only once a dialog
 * exists. setSolbelor must be called before the first activation, because the dialog needs the
 * Solbelor window as its owner.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.help.InfoDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class AboutMenuItem extends AbstractAction implements GUIMenuItem {

	private static final long serialVersionUID = 258615745039689989L;
	private static final Logger log = Logger.getLogger(AboutMenuItem.class.getPackage().getName());
	
	private Solbelor solbelor;
	private InfoDialog infoDialog;
	/**
	 * Starts as the JVM default; it stores locales set before the dialog exists so that the first
	 * load uses the latest one.
	 */
	private Locale currentLocale;
	
	public AboutMenuItem() {
		currentLocale = Locale.getDefault();
	}
	
	public Action getAction() {		
		return this;
	}

	public Icon getIcon() {
		return null;
	}
	public String getId() {		
		return "info.about";
	}
	public String getGroupId(){
		return null;
	}
 
	public int getType() {
		return 1;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	/**
	 * The dialog is created lazily on first use; without an Solbelor owner no dialog exists and
	 * nothing is shown.
	 */
	public void actionPerformed(ActionEvent event) {
		if(infoDialog == null){
			if(solbelor != null){
				infoDialog = new InfoDialog(solbelor);
			}
			// The page loads only in the pass that creates the dialog; later clicks reuse what is
			// already shown.
			updateContent(currentLocale);
		}
		if(infoDialog != null){
			infoDialog.setVisible(true);
		}
	}
	
	private void updateContent(Locale locale){
		// For example, Locale.ENGLISH gives "eng" and config/about/about_eng.html, resolved
		// against the working directory. If the file does not exist, nothing is loaded and no
		// warning is logged.
		File file = new File("config/about/about_" + locale.getISO3Language() + ".html");
		log.fine("Help-File = " + file.getAbsolutePath());
		if(file != null){
			if(file.exists()){
				try {
					infoDialog.display("Aristoteles3D", file);
				} catch (MalformedURLException e) {
					log.warning("Malformed URL: " + file.getAbsolutePath() + "\n Message: " + e.getLocalizedMessage());
					e.printStackTrace();					
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}
	}

	public void setLocale(Locale locale) {
		this.currentLocale = locale;
		log.fine("ISO3Language = " + locale.getISO3Language());
		if(infoDialog != null){
			updateContent(locale);
		}
	}

}
