/*
 * Menu entry that opens the level-of-detail dialog; the plugin host hands in the application
 * through setSolbelor, and the entry serves as its own Swing action.
 */
package solbelor.lod;

import solbelor.Solbelor;
import solbelor.plugin.GUIMenuItem;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/** a GUIMenuItem for controlling LevelOfDetail component */
public class LoDControlMenuItem extends AbstractAction implements GUIMenuItem {

    private static final long serialVersionUID = -8521313855263389567L;

    /** an instance of the application */
    private Solbelor solbelor;

    /** a LoDDialog */
    private LoDDialog lod;

    @Override
    public Action getAction() {
        return this;
    }

    @Override
    public String getGroupId() {
        return null;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getId() {
        return "configuration.lod";
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void setSolbelor( Solbelor solbelor ) {
        this.solbelor = solbelor;
    }

    @Override
    public void actionPerformed( ActionEvent event ) {

        // The dialog is built once, on the first click after the application and its viewer exist;
        // until then clicks do nothing.
        if ( lod == null && solbelor != null && solbelor.getViewer() != null ) {
            lod = new LoDDialog( solbelor );
        }

        if ( lod != null ) {
            // Every click forwards to the dialog, which rebuilds its panels from the current
            // control state and shows itself.
            lod.actionPerformed( event );
        }

    }

    @Override
    public void setLocale( Locale locale ) {
    }

}
