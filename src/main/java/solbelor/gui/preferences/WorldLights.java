/*
 * Lists the light elements under one node of the preferences document and turns them into Java 3D
 * lights. setContent binds the panel to that node and copies its children into the lights model
 * and the visible list. The remove, edit and create buttons change the document, reload the list
 * where needed, and ask the master dialog to save. createJ3DLightNodes builds one Light per entry
 * of the lights model, so the model must be current before lights are built. setMaster must be
 * called before any button is used, since each action saves through it.
 */
package solbelor.gui.preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.jdom.Element;

public class WorldLights extends JPanel implements PreferencePanel{
	private static final long serialVersionUID = -4499462449832944264L;
	private JList lightList;
    private JButton editLight,
                    createLight,
                    removeLight;
    /**
     * This is the parent element whose children are the lights. The same object lives in the
     * master's document, so removing or adding children here edits what save writes.
     */
    private Element lightRoot;
    /**
     * Mirrors lightRoot's children as of the last setContent; createJ3DLightNodes reads from this,
     * not from lightRoot.
     */
    private DefaultListModel lights;
    /**
     * Parent component for the option dialogs; null until setOwner runs.
     */
    private Component owner;
    private PreferencesDialog master;
    
    /**
     * Creates a new <code>WorldLights</code>
     *
     */
    public WorldLights(){
        super();
        setLayout(new BorderLayout());
        
        lightList = new JList();
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
            buttonPanel.add(removeLight = new JButton("remove"));
            buttonPanel.add(editLight = new JButton("edit"));
            buttonPanel.add(createLight = new JButton("create"));
            
        JPanel appliedPanel = new JPanel(new BorderLayout());
        appliedPanel.setBorder(new TitledBorder("applied"));
        	appliedPanel.add(new JScrollPane(lightList), BorderLayout.CENTER);
            appliedPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(appliedPanel, BorderLayout.CENTER);
        
        lights = new DefaultListModel();
        
        removeLight.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if (lightList.isSelectionEmpty()){
                    return;
                }
                
                Element light = (Element) lightList.getSelectedValue();
                
                // The Element itself is passed as the dialog message, so the prompt shows its
                // string form.
                if (JOptionPane.showConfirmDialog(owner, light, "remove light", JOptionPane.YES_NO_OPTION, 
                							      JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.YES_OPTION){
                    lightRoot.removeContent(light);
                    // Reloading keeps the list and the lights model in step with lightRoot before
                    // save runs, and save also asks the owner to refresh its lights.
                    setContent(lightRoot);
                    try {
						master.save();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
        });
        
        editLight.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                LightEditorPanel lep = new LightEditorPanel(owner);
                
                if (lightList.isSelectionEmpty()){
                    return;
                }
                
                // The editor gets the selected element itself. Once the dialog closes, the
                // document is saved whatever happened in it, and the list is not reloaded.
                lep.setContent((Element) lightList.getSelectedValue());
                
                JOptionPane.showMessageDialog(owner, lep, "edit light", JOptionPane.ERROR_MESSAGE);
                try {
					master.save();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });
        
        createLight.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                LightCreationPanel lcp = new LightCreationPanel(owner, lightRoot);
                
                JOptionPane.showMessageDialog(owner, lcp, "crate lights", JOptionPane.ERROR_MESSAGE);
                // The list is reloaded from lightRoot after the dialog closes, so children added
                // there show up and are part of the save.
                setContent(lightRoot);
                try {
					master.save();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });
        
    }
    
    /**
     * Fills the model with node's children in document order. setListData gets an array snapshot,
     * so the list only changes when setContent runs again.
     */
    public void setContent(Element node){
        lightRoot = node;
        
        Iterator i = node.getChildren().iterator();
        lights.removeAllElements();
        while (i.hasNext()){
            lights.addElement(i.next());
        }
        
        lightList.setListData(lights.toArray());
        revalidate();
        repaint();
    }
    
    public void setMaster(PreferencesDialog pd){
    	master = pd;
    }
    
	public void setOwner(Component owner) {
		this.owner = owner;
	}
	
	/**
	 * The result has one slot per model entry, in list order, and each element's name selects the
	 * Light subclass.
	 */
	public Light[] createJ3DLightNodes(){
		Light[] ln = new Light[lights.getSize()];
			
		for (int i=0; lights.getSize()>i; i++){
			// Vector values are three floats separated by single spaces, so "1 0.5 0" gives
			// Color3f(1, 0.5, 0). A repeated space yields an empty token, which parseFloat
			// rejects. Every light, whatever its type, needs a color child.
			String[] cv = ((Element) lights.get(i)).getChild("color").getText().trim().split(" ");
			Color3f c3f = new Color3f(Float.parseFloat(cv[0]),
										Float.parseFloat(cv[1]),
										Float.parseFloat(cv[2]));
			
		
			if (((Element) lights.get(i)).getName().equals("ambientLight")){
				ln[i] = new AmbientLight(c3f);
			}
		
			if (((Element) lights.get(i)).getName().equals("directionalLight")){
				cv = ((Element) lights.get(i)).getChild("direction").getText().trim().split(" ");
				Vector3f v3f = new Vector3f(Float.parseFloat(cv[0]),
											Float.parseFloat(cv[1]),
											Float.parseFloat(cv[2]));
				ln[i] = new DirectionalLight(c3f, v3f);
			}
		
			if (((Element) lights.get(i)).getName().equals("pointLight")){
				cv = ((Element) lights.get(i)).getChild("position").getText().trim().split(" ");
				Point3f p3f = new Point3f(Float.parseFloat(cv[0]),
											Float.parseFloat(cv[1]),
											Float.parseFloat(cv[2]));
				// The three attenuation values are the constant, linear and quadratic terms, which
				// Java 3D takes as a Point3f.
				cv = ((Element) lights.get(i)).getChild("attenuation").getText().trim().split(" ");
				Point3f att3f = new Point3f(Float.parseFloat(cv[0]),
											Float.parseFloat(cv[1]),
											Float.parseFloat(cv[2]));
				ln[i] = new PointLight(c3f, p3f, att3f);
			}
		
			if (((Element) lights.get(i)).getName().equals("spotLight")){
				float angle,
					  concentrate;
				
				cv = ((Element) lights.get(i)).getChild("direction").getText().trim().split(" ");
				Vector3f v3f = new Vector3f(Float.parseFloat(cv[0]),
											Float.parseFloat(cv[1]),
											Float.parseFloat(cv[2]));
				cv = ((Element) lights.get(i)).getChild("position").getText().trim().split(" ");
				Point3f p3f = new Point3f(Float.parseFloat(cv[0]),
											Float.parseFloat(cv[1]),
											Float.parseFloat(cv[2]));
				cv = ((Element) lights.get(i)).getChild("attenuation").getText().trim().split(" ");
				Point3f att3f = new Point3f(Float.parseFloat(cv[0]),
											Float.parseFloat(cv[1]),
											Float.parseFloat(cv[2]));
				// Spread angle and concentration are single floats; Java 3D reads the spread angle
				// in radians.
				angle = Float.parseFloat(((Element) lights.get(i)).getChild("spreadangle").getText().trim());
				concentrate = Float.parseFloat(((Element) lights.get(i)).getChild("concentration").getText().trim());
				
				ln[i] = new SpotLight(c3f, p3f, att3f, v3f, angle, concentrate);
			}
			
			// Java 3D capability bits
			ln[i].setCapability(Light.ALLOW_BOUNDS_READ);
			// Without these bits, reading or writing these properties once the light is live or
			// compiled throws a CapabilityNotSetException.
			ln[i].setCapability(Light.ALLOW_COLLIDABLE_READ);
			ln[i].setCapability(Light.ALLOW_COLOR_READ);
			ln[i].setCapability(Light.ALLOW_COLOR_WRITE);
			ln[i].setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
			ln[i].setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
			ln[i].setCapability(Light.ALLOW_SCOPE_READ);
			ln[i].setCapability(Light.ALLOW_SCOPE_WRITE);
			ln[i].setCapability(Light.ALLOW_STATE_READ);
			ln[i].setCapability(Light.ALLOW_STATE_READ);
			
		}
		
		return ln;
	}
}
