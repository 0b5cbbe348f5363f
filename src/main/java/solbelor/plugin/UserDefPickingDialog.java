/*
 * A modal dialog that shows picking operators in two lists, applied on the left and available on
 * the right, and moves them between the lists with buttons or a double click. setPickings splits
 * the operators by isActiveOnStartUp into two DefaultListModels. applyOperators and
 * rejectOperators call apply or reject on each selected operator, move it from one model to the
 * other and then copy both models into the JLists with setListData. The JLists hold copied arrays,
 * not the models, so every change to a model is followed by setListData. setPickings must run
 * before applyOperators or rejectOperators, because those use the models it creates. setLocale
 * loads a resource bundle and relabels the title, buttons and borders.
 */
package solbelor.plugin;

import solbelor.SolbelorViewer;
import solbelor.SelectionManagement;
import solbelor.i18n.CustomClassLoader;
import solbelor.portrayal.VisualWorld;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserDefPickingDialog extends java.awt.Dialog {

    private static final long serialVersionUID = -7170347029331229300L;
    private static final Logger log = Logger.getLogger(UserDefPickingDialog.class.getPackage().getName());
    /**
     * Base name of the label bundle, also quoted in the log warnings.
     */
    private static final String RessourceLocation = "config.i18n.UserDefPickingDialog.labels";
    private ResourceBundle localizedLabels;
    /**
     * Working store of the applied operators; the applied JList only ever gets an array copied
     * from it.
     */
    private DefaultListModel appliedList;
    /**
     * Working store of the operators not applied; copied into the available JList.
     */
    private DefaultListModel availableList;
    //picking lists
    private JList applied;
    private JList available;
    private TitledBorder appliedBorder;
    private TitledBorder availableBorder;
    //picking control buttons
    private JButton apply;
    private JButton reject;
    private JButton close;
    //operator description
    private JTextArea description;
    private TitledBorder descriptionBorder;

    public UserDefPickingDialog(java.awt.Frame arg0) {
        super(arg0);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Frame arg0, boolean arg1) {
        super(arg0, arg1);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Frame arg0, String arg1) {
        super(arg0, arg1);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Frame arg0, String arg1, boolean arg2) {
        super(arg0, arg1, arg2);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Frame arg0, String arg1, boolean arg2, java.awt.GraphicsConfiguration arg3) {
        super(arg0, arg1, arg2, arg3);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Dialog arg0) {
        super(arg0);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Dialog arg0, String arg1) {
        super(arg0, arg1);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Dialog arg0, String arg1, boolean arg2) {
        super(arg0, arg1, arg2);
        this.initialize();
    }

    public UserDefPickingDialog(java.awt.Dialog arg0, String arg1, boolean arg2, java.awt.GraphicsConfiguration arg3) {
        super(arg0, arg1, arg2, arg3);
        this.initialize();
    }

    /**
     * Layout is the description at NORTH, applied list at WEST, the apply/reject buttons at
     * CENTER, the available list at EAST and close at SOUTH. The borders are kept in fields so
     * updateLabels can retitle them later.
     */
    private void initialize() {
        this.setTitle("picking customization");
        this.setModal(true);
        this.setLayout(new BorderLayout());
        this.setPreferredSize(new Dimension(700,300));

        // operator description
        description = new JTextArea();
        descriptionBorder = new TitledBorder("description");
        description.setBorder(descriptionBorder);
        description.setEditable(false);
        description.setLineWrap(true);
        description.setAutoscrolls(true);
        JScrollPane jsp;
        this.add(jsp = new JScrollPane(description), BorderLayout.NORTH);
        jsp.setPreferredSize(new Dimension(300,70));
        //similar preferredScrollSize for applied list and available list
        Dimension preferredScrollSize = new Dimension(250,300);
        
        // applied
        applied = new JList();
        applied.setMinimumSize(new Dimension(250,200));
        appliedBorder = new TitledBorder("applied");
        applied.setBorder(appliedBorder);
        // setListData clears the selection after each move and fires this with nothing selected,
        // so the early return avoids reading a null value.
        applied.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent event) {
                 if (applied.isSelectionEmpty()) return;
                 AbstractPickingOperator apo = (AbstractPickingOperator)applied.getSelectedValue();
                 description.setText(apo.getDescription());
                 UserDefPickingDialog.this.pack();
            }
        });
        applied.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent event) {
                // A double click rejects the item the first click selected, the same as pressing
                // reject.
                if (event.getClickCount()>1) UserDefPickingDialog.this.rejectOperators();
            }
            public void mousePressed(MouseEvent event) {
            }
            public void mouseReleased(MouseEvent event) {
            }
            public void mouseEntered(MouseEvent event) {
            }
            public void mouseExited(MouseEvent event) {
            }
        });
	this.add(jsp = new JScrollPane(applied),BorderLayout.WEST);
	jsp.setPreferredSize(preferredScrollSize);
        
        // available
        available = new JList();
        available.setMinimumSize(new Dimension(250,200));
        availableBorder = new TitledBorder("available");
        available.setBorder(availableBorder);
        available.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent event) {
                if (available.isSelectionEmpty()) return;
                AbstractPickingOperator apo = 
                	(AbstractPickingOperator)available.getSelectedValue();
                description.setText(apo.getDescription());
                UserDefPickingDialog.this.pack();
            }
        });
        available.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent event) {
                // A double click applies the item the first click selected, the same as pressing
                // apply.
                if (event.getClickCount()>1) UserDefPickingDialog.this.applyOperators();
            }
            public void mousePressed(MouseEvent event) {
            }
            public void mouseReleased(MouseEvent event) {
            }
            public void mouseEntered(MouseEvent event) {
            }
            public void mouseExited(MouseEvent event) {
            }
        }); 
        this.add(jsp = new JScrollPane(available),BorderLayout.EAST);
        jsp.setPreferredSize(preferredScrollSize);
        
        // control buttons
        JPanel tmp = new JPanel();
        // Two rows and one column stack apply above reject between the two lists.
        tmp.setLayout(new GridLayout(2,1));
        apply = new JButton("<- apply");
        apply.setToolTipText("apply selected available picking");
        apply.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                UserDefPickingDialog.this.applyOperators();
            }
        });
        tmp.add(apply);
        reject = new JButton("reject ->");
        reject.setToolTipText("reject selected applied picking");
        reject.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                UserDefPickingDialog.this.rejectOperators();
            }
        });
        tmp.add(reject);  
        this.add(tmp, BorderLayout.CENTER);
        
        // close this dialog
        close = new JButton("close");
        close.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                UserDefPickingDialog.this.setVisible(false);
            }
        });
        this.add(close,BorderLayout.SOUTH);

        //window listener
        this.addWindowListener(new WindowAdapter(){
            // Packs again once the window is open so the layout fits the current list contents.
            public void windowOpened(WindowEvent event) {
                UserDefPickingDialog.this.setVisible(true);
                UserDefPickingDialog.this.pack();
            }
            public void windowClosing(WindowEvent event) {
                UserDefPickingDialog.this.setVisible(false);
            }
            public void windowClosed(WindowEvent event) {
                UserDefPickingDialog.this.setVisible(false);
            }
        });
        this.pack();
    }

    /**
     * Builds fresh list models each call; the operators marked active on startup, which the viewer
     * applied, are placed in the applied list, the others in the available list.
     */
    public void setPickings(Collection<AbstractPickingOperator> operators, SolbelorViewer viewer,
			VisualWorld world, SelectionManagement selectionManagement) throws Exception {
		availableList = new DefaultListModel<AbstractPickingOperator>();
        appliedList = new DefaultListModel<AbstractPickingOperator>();
    	Iterator<AbstractPickingOperator> iter = operators.iterator();
        while (iter.hasNext()) {
            AbstractPickingOperator apo = iter.next();
            // the viewer initialized every operator and applied those active on startup already
            if (apo.isActiveOnStartUp()) {
                appliedList.addElement(apo);
            } else {
                availableList.addElement(apo);
            }
        }
        // setListData runs only for a non-empty group, so on a repeated call a group that is now
        // empty keeps the entries the JList showed before, although its model is new and empty.
        if (!appliedList.isEmpty()) {
            applied.setListData(appliedList.toArray());
        }
        if (!availableList.isEmpty()) {
            available.setListData(availableList.toArray());
        }
    }

    /**
     * Nothing happens without a selection. All selected entries are taken; if that array is null
     * or empty the single selected value is used instead. Example: available A,B,C with A and C
     * selected gives applied ...,A,C and available B. apply is called on each operator before it
     * moves.
     */
    public void applyOperators() {
        if (available.isSelectionEmpty()) return;
        Object[] operator = available.getSelectedValues();
        if (operator==null || operator.length==0) {
        	operator = new Object[] {available.getSelectedValue()};
        	if (operator[0]==null) operator = new Object[0];
        }
        for (int i=0;i<operator.length;i++) {
            ((AbstractPickingOperator)operator[i]).apply();
            // Appended at the end of the applied model; removeElement removes only the first equal
            // entry from the available model.
            appliedList.addElement(operator[i]);
            availableList.removeElement(operator[i]);
        }
        // Both lists are refreshed from the models, which also clears their selections.
        applied.setListData(appliedList.toArray());
        available.setListData(availableList.toArray());
    }

    /**
     * Mirror of applyOperators: reject is called on each selected applied operator, which then
     * moves to the end of the available model.
     */
    public void rejectOperators() {
        if (applied.isSelectionEmpty()) return;
        Object[] operator = applied.getSelectedValues();
        if (operator==null || operator.length==0) {
        	operator = new Object[] {applied.getSelectedValue()};
        	if (operator[0]==null) operator = new Object[0];
        }
        for (int i=0;i<operator.length;i++) {
            ((AbstractPickingOperator)operator[i]).reject();
            appliedList.removeElement(operator[i]);
            availableList.addElement(operator[i]);
        }
        applied.setListData(appliedList.toArray());
        available.setListData(availableList.toArray());
    }
    
    /**
	 * Set the labels for this component
	 */
	private void updateLabels(){
		// Does nothing until setLocale has loaded a bundle. The keys are read in order, so a
		// missing key leaves every label after it unchanged while those before it are already
		// translated.
		if (localizedLabels!=null){	
			try {
				setTitle(localizedLabels.getString("title"));
				apply.setText(localizedLabels.getString("apply"));
				reject.setText(localizedLabels.getString("reject"));
				close.setText(localizedLabels.getString("close"));
				apply.setToolTipText(localizedLabels.getString("apply_tooltip"));
				reject.setToolTipText(localizedLabels.getString("reject_tooltip"));
				close.setToolTipText(localizedLabels.getString("close_tooltip"));
				appliedBorder.setTitle(localizedLabels.getString("applied"));
				availableBorder.setTitle(localizedLabels.getString("available"));
				descriptionBorder.setTitle(localizedLabels.getString("description"));
			
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Set the locale for localising the labels in the GUI
	 */
	public void setLocale(Locale l){
		super.setLocale(l);
		try {
			// Standard ResourceBundle lookup falls back from the given locale to the default
			// locale and then to the base bundle, loaded through CustomClassLoader.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,l, CustomClassLoader.getInstance() );
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
