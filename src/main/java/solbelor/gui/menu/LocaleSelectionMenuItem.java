/*
 * Menu action with id "configuration.locale" that opens a LocaleSelectionDialog owned by the
 * Solbelor window. The dialog is created on the first activation and reused after that.
 */
package solbelor.gui.menu;

import solbelor.Solbelor;
import solbelor.gui.LocaleSelectionDialog;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class LocaleSelectionMenuItem extends AbstractAction implements GUIMenuItem {
	private static final long serialVersionUID = -7780568852166884058L;
	private Solbelor solbelor;
	private LocaleSelectionDialog dialog;

	public LocaleSelectionMenuItem() {}

	public Action getAction() {
		return this;
	}

	public String getGroupId() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	public String getId() {
		return "configuration.locale";
	}

	public int getType() {
		return 1;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	/**
	 * The locale is not stored here, so a dialog created later never receives locales passed in
	 * before it existed.
	 */
	public void setLocale(Locale locale) {
		if(dialog != null){
			dialog.setLocale(locale);
		}
	}

	/**
	 * Created once on first use and reused afterwards; nothing happens without an Solbelor
	 * owner.
	 */
	public void actionPerformed(ActionEvent event) {
		if(dialog == null && solbelor != null){
			dialog = new LocaleSelectionDialog(solbelor);
		}
		if(dialog != null){
			dialog.setVisible(true);
		}
	}
}
