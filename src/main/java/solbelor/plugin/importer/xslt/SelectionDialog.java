package solbelor.plugin.importer.xslt;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

/**
 * Instances of this class represent a dialog for selecting xslt-sheets.
 *
 */
public class SelectionDialog extends JDialog {

	private static final long serialVersionUID = 5375814892162320236L;

	/**
	 * Construct a new SelectionDialog with the given parameters.
	 * @param arg0 the owning frame or null, if there is no owner. 
	 * @param arg1 the title of the dialog
	 * @param arg2 whether the dialog is modal
	 * @throws HeadlessException if the environment has no display
	 */
	public SelectionDialog(Frame arg0, String arg1, boolean arg2) throws HeadlessException {
		// Owner, title and modality are handed straight to JDialog; a null owner yields an
		// ownerless dialog.
		super(arg0, arg1, arg2);
	}

	/**
	 * Construct a new SelectionDialog with the give parameters.
	 * @param arg0 the owning dialog or null, if there is no owner.
	 * @param arg1 the title of the dialog
	 * @param arg2 whether the dialog is modal
	 * @throws HeadlessException if the environment has no display
	 */
	public SelectionDialog(Dialog arg0, String arg1, boolean arg2) throws HeadlessException {
		super(arg0, arg1, arg2);
	}
	
	/**
	 * Opens the dialog against a fresh, unshown Frame owner, so it can be tried in isolation
	 * without the rest of the application.
	 */
	public static void main(String[] args) {
		SelectionDialog dS = new SelectionDialog(new Frame(),"XSLT Selection",false);
		dS.setVisible(true);
	}

}
