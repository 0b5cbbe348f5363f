package solbelor.lod;

import solbelor.Solbelor;
import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import igg.ogc.gml.citygml.lod.LevelOfDetailControl;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * a small dialog to set LoD configuration
 * 
 */
public class LoDDialog extends JDialog implements ItemListener, ActionListener {

    private static final long serialVersionUID = -3030569020217680592L;

    /** the logger */
    private static final Logger log = Logger.getLogger( LoDDialog.class.getPackage().getName() );

    /** location of the localized labels */
    private static final String RessourceLocation = "config.i18n.LoDDialog.labels";

    /**
     * I18n
     */
    private ResourceBundle localizedLabels;

    /** enables dynamic LoD selection */
    private JCheckBox cbEnableDynamix;

    /**
     * * customizing for base size to select default ranges
     */
    private javax.swing.JComboBox baseType;

    /**
     * panel holding the LoDPanels
     */
    private JPanel staticlod;

    /** the last created LoDPanel */
    private LoDPanel first;

    /** save Weights at Startup*/
    private double[] weightsAtStartup;

    private double[] actualWeights;

    private boolean[] lodsAtStartup;
    
    private boolean[] actualLods;

    /** an instance of the application */
    private Solbelor solbelor;

    /** correct initialized and configured */
    private boolean initialized = false;

    public LoDDialog( Solbelor solbelor_ ) {
        super( solbelor_ );

        solbelor = solbelor_;
        getContentPane().setLayout( new BorderLayout() );
        LevelOfDetailControl lodc = solbelor.getViewer().getWorld().getLodControl();

        baseType = new javax.swing.JComboBox();
        baseType.addItem( "mean scene size" );
        baseType.addItem( "median scene size" );
        baseType.addItem( "mean object size" );
        baseType.addItem( "median object size" );
        baseType.addItem( "fixed ranges" );
        baseType.addItem( "infinity" );
        // The combo index is used as the base type in both directions, so the items must stay in
        // this order, 0 to 5.
        baseType.setSelectedIndex( lodc.getBaseType() ); // 0 = mittlere Szenengröße als Basis
        baseType.addActionListener( e -> lodc.setLoDWeights( lodc.getWeights(), baseType.getSelectedIndex() ) );

        cbEnableDynamix = new JCheckBox( "dynamic lod enabled" );
        cbEnableDynamix.setSelected( lodc.isDynamicLoDSelection() );
        cbEnableDynamix.addItemListener( this );

        JPanel first = new JPanel( new GridLayout( 2, 1 ) );
        first.setBorder( new TitledBorder( "" ) );
        first.add( cbEnableDynamix );
        first.add( baseType );

        setTitle( "Dynamic LoD Selection" );
        getContentPane().add( first, BorderLayout.NORTH );
        getContentPane().add( staticlod = new JPanel(), BorderLayout.CENTER );
        staticlod.setLayout( new BoxLayout( staticlod, BoxLayout.Y_AXIS ) );

        // This is set before registering because registerForL10n calls setLocale immediately, and
        // that should update labels and pack.
        initialized = true;
        // The dialog is registered through the Component overload. I18n then calls the overridden
        // setLocale below.
        I18n.registerForL10n( this );
    }

    public void itemStateChanged( ItemEvent e ) {
        LevelOfDetailControl lodc = solbelor.getViewer().getWorld().getLodControl();

        if ( e.getSource() == cbEnableDynamix ) {
            lodc.enableDynamicLoDSelection(cbEnableDynamix.isSelected());
            // When switching to static mode, the current checkbox selection is pushed to the
            // control. actualLods is only set by actionPerformed, which also shows the dialog, so
            // it exists by the time the checkbox can be clicked.
            if (!cbEnableDynamix.isSelected()) {
                lodc.setStaticLoDSelection(getActualLods());
                // The control's own weights are reapplied with the base type chosen in the combo.
                lodc.setLoDWeights(lodc.getWeights(), getBaseType().getSelectedIndex());
            }
            // The per-LoD weights and buttons are editable only in dynamic mode, the checkboxes
            // only in static mode.
            for(int i=0;i<staticlod.getComponentCount();i++) {
                if (staticlod.getComponent(i) instanceof LoDPanel) {
                    ((LoDPanel)staticlod.getComponent(i)).setEnabled(cbEnableDynamix.isSelected());
                    ((LoDPanel)staticlod.getComponent(i)).setCBoxEnabled(!cbEnableDynamix.isSelected());
                }
            }
            return;
        }
    }

    /**
     * Called each time the dialog is opened. It rebuilds the panels and takes a new snapshot,
     * which Undo returns to.
     */
    public void actionPerformed( ActionEvent event ) {
        LevelOfDetailControl lodc = solbelor.getViewer().getWorld().getLodControl();

        staticlod.removeAll();
        staticlod.setLayout( new BoxLayout( staticlod, BoxLayout.Y_AXIS ) ); // Vertikal-BoxLayout

        weightsAtStartup = new double[lodc.getAvailableLoDs().length];

        // The clones keep the dialog's arrays separate from the array returned by the control.
        lodsAtStartup = lodc.getAvailableLoDs().clone();
        actualLods = lodc.getAvailableLoDs().clone();
        for ( int i = 0; i < lodc.getAvailableLoDs().length; i++ ) {
            if ( lodc.getAvailableLoDs()[i] ) {
                weightsAtStartup[i] = lodc.getWeights()[i];

                LoDPanel panel = new LoDPanel( i, lodc, this );
                staticlod.add( panel ); // zur Box hinzufuegen
                panel.setVisible( true );
                // Ends up holding the last created panel.
                first = panel;
            } else {
                // Unavailable LoDs get weight 0 and no panel. The arrays keep one slot per LoD, so
                // a panel's index addresses its own slot.
                weightsAtStartup[i] = 0.0;
            }
        }

        actualWeights = weightsAtStartup.clone();
        pack();
        setVisible( true );
        setAlwaysOnTop( true );
    }

    /**
     * Acess Method
     * @return the baseType
     */
    public JComboBox getBaseType() {
        return baseType;
    }

    /**
     * Acess Method
     * @return the int-representation of the selected BaseType
     */
    public int getBaseRangeType() {

        return baseType.getSelectedIndex();
    }

    /**
     * returns Weights at Startup
     * @return the LoD Weights at startup
     */
    public double[] getWeightsAtStartup() {

        return weightsAtStartup;
    }

    /**
     * Acess Method
     * @return returns the actual Weights
     */
    public double[] getActualWeights() {

        return actualWeights;
    }
    
    /**
     * Access Method
     * @return the actual lods
     */
    public boolean[] getActualLods(){
        return actualLods;
    }
    
    /**
     * Access method
     * @return the lods at startup
     */
    public boolean[] getLodsAtStartup(){
        return lodsAtStartup;
    }

    /**
     * set a new actual Weight
     * @param weight set at the given index 
     * @param index weight to set
     */
    public void setActualWeights( double weight, int index ) {

        // index must be within the arrays built by actionPerformed. Before the first call the
        // arrays are null.
        actualWeights[index] = weight;
    }
    
  
    public void setActualLods(boolean value,int index){
        actualLods[index] = value;
    }
    
    /** sets the actual labels to be used */
    private void updateLabels() {
        if ( localizedLabels != null ) {
            try { // to avoid missing label problems
                // If a key is missing, the labels before it are applied and those after it are
                // not.
                setTitle( localizedLabels.getString( "title" ) );
                cbEnableDynamix.setText( localizedLabels.getString( "dynamic_lod_enabled" ) );
            } catch ( MissingResourceException e ) {
                log.warning( "There are missing translations. Check " + LoDDialog.RessourceLocation + " for key " + e.getKey() );
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setLocale( Locale locale ) {
        super.setLocale( locale );
        try {
            // load labels
            localizedLabels = ResourceBundle.getBundle( LoDDialog.RessourceLocation, locale, CustomClassLoader.getInstance() );
        } catch ( MissingResourceException e ) {
            log.warning( "Can't find Ressource for: " + LoDDialog.RessourceLocation );
            e.printStackTrace();
        }

        // Guards against setLocale calls before the components exist.
        if ( initialized ) {
            updateLabels();
            pack();
            repaint();
        }
    }
}
