/*
 * Builds a small AWT dialog owned by the given frame that shows a fixed initializing message with
 * a fixed title; pack sizes it, and the caller must show it.
 */
package solbelor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

public class InitializeViewer extends Dialog{
    
    /**
     * serialization version
     */
    private static final long serialVersionUID = 5301385076890173495L;
    
    public InitializeViewer(Frame owner){
        super(owner);
        Label text = new Label("initializing new viewer instance");
        this.setTitle("Aristoteles3D");
        this.setLayout(new BorderLayout());
        this.add(text, BorderLayout.CENTER);
        this.pack();
    }
}
