/*
 * Shows two quality settings from the preferences document, a maximum texture size and a minimum
 * point distance, each as a titled label with an edit button. setContent binds the panel to the
 * matching child elements and fills the labels. An edit writes a validated value into both the
 * label and its element, then apply has the master dialog save the whole document.
 */
package solbelor.gui.preferences;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

public class Quality extends JPanel implements PreferencePanel{
	private static final long serialVersionUID = -2767448486085952818L;
	private JLabel maximumTextureSize,
					minimumPointDistance;
	private JButton editMaximumTextureSize,
					editMinimumPointDistance;
	/**
	 * These are child elements of the node given to setContent and live in the master's document,
	 * so setText here changes what save writes. They stay null until setContent runs, and until
	 * then edits update only the labels.
	 */
	private Element mts_value, mpd_value;
	public PreferencesDialog master;
	
    /**
     * Creates a new <code>Quality</code>
     *
     */
	public Quality(){
		super();
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		
		maximumTextureSize = new JLabel("");
		gbc.weightx = 0.8;
		gbc.weighty = 0.5;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		this.add(maximumTextureSize, gbc);
		
		editMaximumTextureSize = new JButton("edit");
		gbc.weightx = 0.2;
		gbc.weighty = 0.5;
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		this.add(editMaximumTextureSize, gbc);
		editMaximumTextureSize.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				String mts = JOptionPane.showInputDialog(
					"edit maximum texture size", maximumTextureSize.getText());
				// A null reply means the user cancelled. A reply that doesn't parse throws, and
				// the empty catch then leaves label, element and file unchanged, as it does for
				// any exception out of apply. For example " 256 " is stored as "256", while "abc"
				// changes nothing.
				if (mts != null){
					try{
						Integer.parseInt(mts.trim());
						maximumTextureSize.setText(mts.trim());
						if (mts_value != null){
							mts_value.setText(mts.trim());
						}
						apply();
					}catch (Exception e2){
					}
				}
			}
		});
		
		minimumPointDistance = new JLabel("");
		gbc.weightx = 0.8;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 3;
		this.add(minimumPointDistance, gbc);
		
		editMinimumPointDistance = new JButton("edit");
		gbc.weightx = 0.2;
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		this.add(editMinimumPointDistance, gbc);
		editMinimumPointDistance.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				String mpd = JOptionPane.showInputDialog(
					"edit minimum point distance", minimumPointDistance.getText());
				// Same flow as the texture size, but any value Double.parseDouble accepts, such as
				// 0.005 or 1e-3, passes.
				if (mpd != null){
					try{
						Double.parseDouble(mpd.trim());
						minimumPointDistance.setText(mpd.trim());
						if (mpd_value != null){
							mpd_value.setText(mpd.trim());
						}
						apply();
					}catch (Exception e2){
					}
				}
			}
		});
	}
	
	public void setContent(Element node){
		
		mts_value = node.getChild("maximumTextureSize");
		mpd_value = node.getChild("minimumPointDistance");
		maximumTextureSize.setBorder(new TitledBorder(mts_value.getAttributeValue("description")));
		// The fallback text goes only to the label; the element keeps its unparsable text, so a
		// later save writes that text back unchanged.
		try{
			Integer.parseInt(mts_value.getValue().trim());
			maximumTextureSize.setText(mts_value.getText());
		}catch(Exception e){
			maximumTextureSize.setText("128");
		}
		
		minimumPointDistance.setBorder(new TitledBorder(mpd_value.getAttributeValue("description")));
		try{
			Double.parseDouble(mpd_value.getValue().trim());
			minimumPointDistance.setText(mpd_value.getText());
		}catch(Exception e){
			minimumPointDistance.setText("0.01");
		}
	}
	
	/**
	 * Does nothing until setMaster has been called; save errors are only printed.
	 */
	public void apply(){
		if (master != null){
	        try {
				master.save();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setMaster(PreferencesDialog pd){
		master = pd;
	}
	
	public void setOwner(Component p) {}
}
