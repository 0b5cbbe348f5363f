/*
 * Shows one level-of-detail group as a row with an activation checkbox, a weight field, a hidden
 * range label and apply and undo buttons. It edits the owning LoDDialog's shared actualWeights and
 * actualLods arrays at its own index and then pushes the whole arrays to the LevelOfDetailControl,
 * so all panels of one dialog combine into a single setting. The dialog switches which controls
 * are usable when dynamic mode changes, and I18n relabels the row through setLocale.
 */
package solbelor.lod;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * panel for each lod group, also (de-)activates groups
 * 
 * 
 */
public class LoDPanel extends JPanel implements ItemListener, ActionListener {

    private static final long serialVersionUID = -2183289734928833773L;

    /** the logger */
    private static final Logger log = Logger.getLogger( LoDPanel.class.getCanonicalName() );

    /** location of the localized labels */
    private static final String RessourceLocation = "config.i18n.LoDPanel.labels";

    /**
     * I18n
     */
    private ResourceBundle localizedLabels;

    /** correct initialized and configured */
    private boolean initialized = false;

    /** level of detail control component */
    private LevelOfDetailControl LoDC;

    /**
     * Position of this group in the control's per-LoD arrays and in the owner's weight and lod
     * arrays.
     */
    private int index;

    private JCheckBox CBox;

    private JFormattedTextField FTFWeight;

    private JLabel LRange;

    private JButton BtApply;

    private JButton BtUndo;

    private LoDDialog owner;
    
    private TitledBorder loDPanelBorder;

    /**
     * constructor
     * 
     * @param index
     *            the index to leg-lod-groups
     * @param lodc
     *            the LevelOfDetailControl
     * @param dialog
     *            the Parent
     */
    public LoDPanel( int index, LevelOfDetailControl lodc, LoDDialog dialog ) {

        owner = dialog;
        LoDC = lodc;
        this.index = index;
        lodc.getBaseType();
        loDPanelBorder = new TitledBorder( lodc.getAvailableLoDNames()[index] );
        setBorder( loDPanelBorder );
        this.setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );

        CBox = new JCheckBox();
        CBox.setSelected( true );
        CBox.addItemListener( this );

        FTFWeight = new JFormattedTextField();
        FTFWeight.setColumns( 5 );
        FTFWeight.addActionListener( this );
        FTFWeight.setValue( new Double( LoDC.getWeights()[index] ) );
        FTFWeight.setToolTipText( "Select weight for " + LoDC.getAvailableLoDNames()[index] + ". " );

        LRange = new JLabel( "0" );
        LRange.setVisible( false );

        BtApply = new JButton( "apply" );
        BtApply.addActionListener( this );

        BtUndo = new JButton( "undo" );
        BtUndo.addActionListener( this );

        this.add( CBox );
        this.add( FTFWeight );
        this.add( LRange );
        this.add( BtApply );
        this.add( BtUndo );

        // Weight and buttons serve dynamic mode, the checkbox static mode; the dialog switches both
        // when the mode changes.
        setEnabled( lodc.isDynamicLoDSelection() );
        // Must follow setEnabled, which also switched the checkbox; in dynamic mode
        // setEnabled(true) enables it and this line disables it again.
        CBox.setEnabled( !lodc.isDynamicLoDSelection() );

        // Set before registering, because registerForL10n calls setLocale at once and only an
        // initialized panel updates its labels.
        initialized = true;
        I18n.registerForL10n( this );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {

        // The weight field fires on Enter too, so typing a value and pressing Enter applies it
        // like the button.
        if ( e.getSource() == BtApply || e.getSource() == FTFWeight ) {
            try {
                // Parses the typed text into the field's value; unparsable text throws before
                // anything is stored.
                FTFWeight.commitEdit();
                // Typing 3 for index 2 stores 3.0 in the owner's actualWeights[2], then all
                // weights go to the control with the dialog's selected base type.
                owner.setActualWeights( (Double) FTFWeight.getValue(), index );
                LoDC.setLoDWeights( owner.getActualWeights(), owner.getBaseRangeType() );

            } catch ( ParseException exc ) {
                exc.printStackTrace();
                // On bad input the field shows 0, but neither the owner's array nor the control is
                // changed.
                FTFWeight.setValue( new Double( 0 ) );

            }
        }

        if ( e.getSource() == BtUndo ) {
            // Restores only the field, to the weight captured when the dialog last rebuilt its
            // panels; the control keeps the applied weight until apply runs again.
            FTFWeight.setValue( new Double( owner.getWeightsAtStartup()[index] ) );
        }

    }

    @Override
    public void itemStateChanged( ItemEvent e ) {
        if ( e.getSource() == CBox ) {
            owner.setActualLods( CBox.isSelected(), index );
            LoDC.setStaticLoDSelection( owner.getActualLods() );
            // doClick runs the apply path of actionPerformed only while that button is enabled.
            BtApply.doClick();
        }

    }

    /**
     * Access Method
     * 
     * @return the int which represents the LoDGroup-index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Access Method
     * 
     * @return the currently used Apply Button
     */
    public JButton getApplyButton() {

        return BtApply;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Switches only the child components, not the panel's own enabled flag, so the checkbox is
        // switched as well.
        for(int i=0;i<super.getComponentCount();i++) {
            super.getComponent(i).setEnabled(enabled);
        }
    }
    
    public void setCBoxEnabled(boolean enabled) {
        CBox.setEnabled(enabled);
    }

    /** sets the actual labels to be used */
    private void updateLabels() {
        if ( localizedLabels != null ) {
            // Keys are read in order, so a missing key leaves that label and every later one with
            // its previous text.
            try { // to avoid missing label problems
                BtApply.setText( localizedLabels.getString( "apply" ) );
                BtApply.setToolTipText( localizedLabels.getString( "apply_tooltip" ) );
                BtUndo.setText( localizedLabels.getString( "undo" ) );
                BtUndo.setToolTipText( localizedLabels.getString( "undo_tooltip" ) );
                String weightToolTip = localizedLabels.getString( "weight_tooltip" );
                FTFWeight.setToolTipText( weightToolTip + " " + LoDC.getAvailableLoDNames()[index] + ". " );
            } catch ( MissingResourceException e ) {
                log.warning( "There are missing translations. Check " + LoDPanel.RessourceLocation + " for key " + e.getKey() );
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setLocale( Locale locale ) {
        super.setLocale( locale );
        // Labels are looked up through CustomClassLoader, whose findResource maps a resource name
        // to a file path under the working directory; a failed load keeps the previous bundle, or
        // null on the first load, and then updateLabels changes nothing.
        try {
            // load labels
            localizedLabels = ResourceBundle.getBundle( LoDPanel.RessourceLocation, locale, CustomClassLoader.getInstance() );
        } catch ( MissingResourceException e ) {
            log.warning( "Can't find Ressource for: " + LoDPanel.RessourceLocation );
            e.printStackTrace();
        }

        if ( initialized ) {
            updateLabels();
            repaint();
        }
    }
}
