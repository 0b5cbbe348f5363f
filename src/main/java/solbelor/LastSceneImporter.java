/*
 * Menu item that reopens a recently used scene with the importer class that loaded it. The label
 * is a shortened form of the scene path, and choosing the item runs the importer on that file.
 * setOwner must be called first, because the action needs both the owner and its viewer.
 */
package solbelor;

import solbelor.plugin.AbstractSceneImporter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class LastSceneImporter extends JMenuItem implements ActionListener{
    private static final long serialVersionUID = -6118475492988786241L;
    private String loaderClass;
    private String scene;
    private Solbelor owner;
    private SolbelorViewer viewer;
    private File home;
    
    public LastSceneImporter(String loader, String sceneURI, File home){
        // Without any '/', the first part is empty and the second is the whole string, so the
        // text reads "..." followed by it.
        String shortUri = sceneURI.substring(0, sceneURI.indexOf("/") + 1) +
                "..." + sceneURI.substring(Math.max(0, sceneURI.lastIndexOf("/")));
        this.setText(shortUri);
        this.loaderClass = loader;
        this.scene = sceneURI;
        this.home = home;
        // The item listens to itself, so each instance carries its own scene and loader.
        this.addActionListener(this);
    }
    
    public void setOwner(Solbelor owner){
        this.owner = owner;
        // The viewer is taken from the owner here; actionPerformed then uses it without a null
        // check.
        viewer = owner.getViewer();
    }
    
    @Deprecated
    public void setViewer(SolbelorViewer viewer){
        this.viewer = viewer;
        // Sets both fields as setOwner does, but starting from the viewer and taking the owner
        // from its parent field.
        this.owner = viewer.parent;
    }

    public void actionPerformed(ActionEvent ae) {
        try{
            // An importer the viewer already holds for this class name is reused; only otherwise
            // is a new one created by its no-argument constructor through the system class loader.
            AbstractSceneImporter asi = viewer.getImporterByClassPath(loaderClass);
            if(asi == null){
                asi = (AbstractSceneImporter)ClassLoader.getSystemClassLoader().
                    loadClass(loaderClass).newInstance();
            }
            asi.setSolbelor(owner);
            asi.setHome(home);
            // The stored scene string is used directly as a file path.
            asi.setAutomaticOpenFile(new File(scene));
            // The importer is set up first, with owner, home directory and file to open, and only
            // then started.
            asi.start();
        }catch(IOException e){
            if(owner != null){
                // Each checked failure is shown in a dialog when an owner is set and is always
                // printed to the console.
                JOptionPane.showMessageDialog(owner, e.fillInStackTrace());
            }
            e.printStackTrace();
        }catch(URISyntaxException e){
            if(owner != null){
                JOptionPane.showMessageDialog(owner, e.fillInStackTrace());
            }
            e.printStackTrace();
        }catch(InstantiationException e){
            if(owner != null){
                JOptionPane.showMessageDialog(owner, e.fillInStackTrace());
            }
            e.printStackTrace();
        }catch(IllegalAccessException e){
            if(owner != null){
                JOptionPane.showMessageDialog(owner, e.fillInStackTrace());
            }
            e.printStackTrace();
        }catch(ClassNotFoundException e){
            if(owner != null){
                JOptionPane.showMessageDialog(owner, e.fillInStackTrace());
            }
            e.printStackTrace();
        }
    }
    
    public Object clone(){
        // The copy has the same loader, scene and home directory but no owner or viewer, so
        // setOwner must be called on it again.
        return new LastSceneImporter(this.loaderClass, this.scene, this.home);
    }

}
