/*
 * A modal dialog in which the user chooses a scene and a scene operator, types '@'-separated
 * parameters and runs that operator on that scene. setEditors and setScenes fill two
 * LinkedHashMaps keyed by exactly the objects shown in the two combo boxes (operator id, scene
 * base URI), so the current combo selection is the lookup key. Choosing an operator shows its
 * description, and execute splits the parameter text, binds the chosen scene to the operator and
 * calls start before hiding the dialog. Both setters fill the maps that execute reads, so they run
 * before the dialog is shown.
 */
package solbelor.plugin;

import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class UserDefOperatorDialog extends java.awt.Dialog {

    private static final long serialVersionUID = -890631473450038626L;
    /**
     * Operator id to operator, in the same order as the items of the operator combo box.
     */
    private LinkedHashMap<String,AbstractSceneOperator> editorMap;
    /**
     * Scene base URI to scene; setScenes stores only GmlScene3d instances here.
     */
    private LinkedHashMap<URI,VisualScene3d> sceneMap;
    private JComboBox editoren;
    private JLabel description;
    private JTextField parameter;
    private JComboBox scenes;
    private JButton cancel;
    private JButton execute;

    public UserDefOperatorDialog(java.awt.Frame arg0) {
        super(arg0);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Frame arg0, boolean arg1) {
        super(arg0, arg1);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Frame arg0, String arg1) {
        super(arg0, arg1);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Frame arg0, String arg1, boolean arg2) {
        super(arg0, arg1, arg2);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Frame arg0, String arg1, boolean arg2, java.awt.GraphicsConfiguration arg3) {
        super(arg0, arg1, arg2, arg3);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Dialog arg0) {
        super(arg0);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Dialog arg0, String arg1) {
        super(arg0, arg1);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Dialog arg0, String arg1, boolean arg2) {
        super(arg0, arg1, arg2);
        this.initialize();
    }

    public UserDefOperatorDialog(java.awt.Dialog arg0, String arg1, boolean arg2, java.awt.GraphicsConfiguration arg3) {
        super(arg0, arg1, arg2, arg3);
        this.initialize();
    }

    /**
     * Layout is the scene combo at NORTH, a panel with operator combo, description and parameter
     * field at CENTER, and the two buttons at SOUTH. The maps are created after the listeners are
     * registered, which works because the listeners only read them when an event arrives.
     */
    private void initialize() {
        this.setTitle("user defined");
        this.setModal(true);
        this.setLayout(new BorderLayout());
        
        JPanel ep = new JPanel();
        ep.setLayout(new BorderLayout());
        this.add(ep,BorderLayout.CENTER);
        
        scenes = new JComboBox();
        scenes.setBorder(new TitledBorder("select scene"));
        this.add(scenes,BorderLayout.NORTH);
        
        editoren = new JComboBox();
        editoren.setBorder(new TitledBorder("select operator"));
        // JComboBox fires this on every change of the selected item, also when removeAllItems
        // empties the list or addItem puts the first item into an empty list; the item count check
        // skips the empty case.
        editoren.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                if (editoren.getItemCount()>0) {
                    AbstractSceneOperator ase = editorMap.get(editoren.getSelectedItem());
                    description.setText(ase.getDescription());
                    // Re-packs so the dialog grows or shrinks to fit the new description text.
                    UserDefOperatorDialog.this.pack();
                }
            }
        });
        ep.add(editoren,BorderLayout.NORTH);
        
        description = new JLabel();
        description.setBorder(new TitledBorder("operator description"));
        description.setAutoscrolls(true);
        ep.add(new JScrollPane(description),BorderLayout.CENTER);
        
        parameter = new JTextField();
        parameter.setBorder(new TitledBorder("operator parameter"));
        parameter.setAutoscrolls(true);
        ep.add(new JScrollPane(parameter),BorderLayout.SOUTH);
        
        JPanel bp = new JPanel();
        bp.setLayout(new GridLayout(1,2));
        
        cancel = new JButton("cancel");
        cancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                UserDefOperatorDialog.this.setVisible(false);
            }
        });
        bp.add(cancel);
        
        execute = new JButton("execute");
        execute.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                
                // parameters are separated by '@'
                StringTokenizer tokens = new StringTokenizer(parameter.getText(),"@");
                // StringTokenizer drops empty tokens, so "a@@b" gives {"a","b"} and an empty field
                // gives a zero-length array.
                int i = 0;
                String[] args = new String[tokens.countTokens()];
                while (tokens.hasMoreTokens()) {
                    args[i++] = tokens.nextToken();
                }
                
            	AbstractSceneOperator aso = editorMap.get(editoren.getSelectedItem());
				// The cast holds because setScenes stores only GmlScene3d values in sceneMap.
				aso.setScene((GmlScene3d)sceneMap.get(scenes.getSelectedItem()));
            	aso.start(args);
                UserDefOperatorDialog.this.setVisible(false);
            }
        });
        bp.add(execute);
        
        this.add(bp, BorderLayout.SOUTH);
        
        editorMap = new LinkedHashMap<String,AbstractSceneOperator>();
        sceneMap = new LinkedHashMap<URI, VisualScene3d>();
        this.pack();
        
        this.addWindowListener(new WindowAdapter(){
            public void windowOpened(WindowEvent event) {
                UserDefOperatorDialog.this.setVisible(true);
            }
            public void windowClosing(WindowEvent event) {
                UserDefOperatorDialog.this.setVisible(false);
            }
            public void windowClosed(WindowEvent event) {
                UserDefOperatorDialog.this.setVisible(false);
            }
        });
    }
    
    /**
     * Each list element is cast to AbstractSceneOperator. With duplicate ids the map keeps the
     * last operator while the combo lists the id twice, so both entries resolve to that last one.
     */
    public void setEditors(LinkedList editList) {
        Iterator iter = editList.iterator();
        editorMap.clear();
        editoren.removeAllItems();
        while (iter.hasNext()) {
            AbstractSceneOperator ase = (AbstractSceneOperator)iter.next();
            // The map entry goes in before addItem because adding the first item selects it and
            // fires the listener, which looks the id up in editorMap.
            editorMap.put(ase.getId(),ase);
            editoren.addItem(ase.getId());
        }
    	// With no operators both execute and the operator combo are disabled, so nothing can be
    	// run.
    	if (editorMap.isEmpty()) {
    		execute.setEnabled(false);
    		editoren.setEnabled(false);
    	} else {
    		execute.setEnabled(true);
    		editoren.setEnabled(true);
    	}
    }

    /**
     * Consumes the given iterator and skips every element that is not a GmlScene3d. A base URI
     * seen twice keeps the last scene in the map but appears twice in the combo. Unlike
     * setEditors, this does not enable or disable anything when no scene is added.
     */
    public void setScenes(Iterator sceneList) {
        Iterator iter = sceneList;
        sceneMap.clear();
        scenes.removeAllItems();
        while (iter.hasNext()) {
        	Object s3d = iter.next();
        	if (s3d instanceof GmlScene3d) {
        		sceneMap.put(((GmlScene3d)s3d).getGml().getBaseURI(),(VisualScene3d)s3d);
        		scenes.addItem(((GmlScene3d)s3d).getGml().getBaseURI());
        	}
        }
    }
}
