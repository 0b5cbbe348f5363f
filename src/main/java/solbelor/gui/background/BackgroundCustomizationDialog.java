/*
 * An AWT dialog that edits the background settings held by a BackgroundManagement object. The
 * constructor builds every widget in init and then sizes the window. Each widget listener writes
 * its change straight into backgroundManagement, while updateSettings reads that object back into
 * the widgets whenever the dialog is shown. Picking cylinder or sphere forces texture content and
 * locks out the none and color choices, and picking plane unlocks them. setLocale loads a resource
 * bundle and relabels the widgets, which otherwise keep their built-in English texts.
 */
package solbelor.gui.background;

import solbelor.i18n.CustomClassLoader;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Background;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.vecmath.Color3f;

import tool.fileFilter.GenericFileFilter;

public class BackgroundCustomizationDialog extends Dialog{
	private static final long serialVersionUID = -2269824199043868383L;
	/**
	 * The logger is named after the package, not the class, so it shares its level and handlers
	 * with the rest of the package.
	 */
	private static final Logger log = Logger.getLogger(BackgroundCustomizationDialog.class.getPackage().getName());
	/**
	 * Bundle base name, used both for loading in setLocale and in the missing-key warning.
	 */
	private static final String RessourceLocation = "config.i18n.BackgroundCustomizationDialog.labels";
	/**
	 * Stays null until setLocale finds a bundle; while null, updateLabels does nothing.
	 */
	private ResourceBundle localizedLabels;
	
	private BackgroundManagement backgroundManagement;
	
	/**
	 * Created on the first image pick and then reused, so later picks reopen in the last folder
	 * browsed.
	 */
	private JFileChooser textureChooser;
	private ButtonGroup graphicalType;
	private ButtonGroup geometryType;
	
	private JLabel color;
	private JLabel imageURI;
	private JComboBox imageScaleMode;
	
	private JRadioButton noneRB;
	private JRadioButton colorRB;
	private JRadioButton imageRB;
	
	private JRadioButton planeRB;
	private JRadioButton cylinderRB;
	private JRadioButton sphereRB;
	
	private JButton close;
	private JButton selectColor;
	private JButton selectImage;
	
	private TitledBorder geoTypePanelBorder;
	private TitledBorder graphicalTypePanelBorder;
	private TitledBorder configPanelBorder;
	private TitledBorder texturePanelBorder;
	private TitledBorder textureFileNameBorder;
	private TitledBorder imageScaleModeBorder;
	
	/**
	 * Default titles for the color and file chooser dialogs; updateLabels replaces them with
	 * translated texts.
	 */
	private String chooseBackgroundImage		= "select background texture";
	private String chooseBackgroundColor		= "choose background color";
	
	public BackgroundCustomizationDialog(Frame frame, BackgroundManagement backgroundManagement){
		super(frame, "customize background");
		this.backgroundManagement  = backgroundManagement;
		
		// Closing only hides the window, so the same instance and its widgets can be shown again
		// and refreshed by setVisible(true).
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				setVisible(false);
			};

			public void windowClosed(WindowEvent evt) {
				setVisible(false);
			};
		});
		
		// init ends by calling updateSettings, which reads backgroundManagement, so the field must
		// be assigned before this call; pack comes after so that all components exist when sizes
		// are computed.
		init();
		pack();
	}
	
	private void init(){
		//Panels
		JPanel geoTypePanel = new JPanel();
		geoTypePanelBorder = new TitledBorder("geometry type");
		geoTypePanel.setBorder(geoTypePanelBorder);
		geoTypePanel.setLayout(new BoxLayout(geoTypePanel, BoxLayout.X_AXIS));
		
		JPanel graphicalTypePanel = new JPanel();
		graphicalTypePanelBorder = new TitledBorder("graphical type");
		graphicalTypePanel.setBorder(graphicalTypePanelBorder);
		graphicalTypePanel.setLayout(new BoxLayout(graphicalTypePanel,BoxLayout.X_AXIS));
		
		JPanel configPanel = new JPanel();
		configPanelBorder = new TitledBorder("selection");
		configPanel.setBorder(configPanelBorder);
		configPanel.setLayout(new GridBagLayout());
		
		JPanel texturePanel = new JPanel();
		texturePanelBorder = new TitledBorder("texture");
		texturePanel.setBorder(texturePanelBorder);
		texturePanel.setLayout(new GridBagLayout());
		
		// One constraints object is reused for every add: fill and weights stay the same, and
		// gridx, gridy and gridwidth are reset before each add. GridBagLayout copies the
		// constraints on add, so later changes do not move components already placed.
		GridBagConstraints config = new GridBagConstraints();
		config.fill=GridBagConstraints.BOTH;
		
		config.weightx=0.5;
		config.weighty=0.0;
		
		//Buttons
		//Buttons: Geometry type (0 = plane, 1 = cylinder, 2 = sphere)
		planeRB = new JRadioButton("plane");		
		// The listener reaches noneRB and colorRB through fields that are assigned further down;
		// this works because no event can fire before init finishes. Plane re-enables the two
		// choices that cylinder and sphere disable.
		planeRB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(planeRB.isSelected()){
					log.finest("planeRB");
					backgroundManagement.setBackgroundType(BackgroundManagement.PLANE);
					colorRB.setEnabled(true);
					noneRB.setEnabled(true);
				}
			}
		});
		cylinderRB = new JRadioButton("cylinder");
		// setBackgroundType runs first, then doClick selects imageRB and fires its listener, so
		// the content type becomes IMAGE before none and color are disabled.
		cylinderRB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(cylinderRB.isSelected()){
					log.finest("cylinderRB");
					backgroundManagement.setBackgroundType(BackgroundManagement.CYLINDER);
					imageRB.doClick();
					colorRB.setEnabled(false);
					noneRB.setEnabled(false);
				}
			}
		});
		
		// Same sequence as cylinder: the geometry is set, texture content is forced, and the none
		// and color choices are disabled.
		sphereRB = new JRadioButton("sphere");
		sphereRB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(sphereRB.isSelected()){
					log.finest("sphereRB");
					backgroundManagement.setBackgroundType(BackgroundManagement.SPHERE);
					imageRB.doClick();
					colorRB.setEnabled(false);
					noneRB.setEnabled(false);
				}
				
			}
		});
		
		//Buttons: graphical Type (10 = none, 11 = color, 12 = image)
		noneRB = new JRadioButton("none");
		// The content listeners write only the content type; they change neither the geometry nor
		// which buttons are enabled.
		noneRB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(noneRB.isSelected()){
					log.finest("noneRB");
					backgroundManagement.setContentType(BackgroundManagement.NONE);
				}
			}
		});
		colorRB = new JRadioButton("color");
		colorRB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(colorRB.isSelected()){
					log.finest("colorRB");
					backgroundManagement.setContentType(BackgroundManagement.COLOR);
				}
			}
		});
		imageRB = new JRadioButton("texture");
		imageRB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(imageRB.isSelected()){
					log.finest("imageRB");
					backgroundManagement.setContentType(BackgroundManagement.IMAGE);
				}
			}
		});
		
		//Buttons: Misc
		close = new JButton("close");
		close.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setVisible(false);
			}
		});
		
		//Buttons: color selection
		color = new JLabel("R[0]G[0]B[0]");
		color.setForeground(Color.BLACK);
		selectColor = new JButton("change");
		selectColor.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				log.finest("choose color");
				// The chooser opens on the color currently shown. A null result means the user
				// cancelled, and then the label and the model are left unchanged.
				Color col = JColorChooser.showDialog(BackgroundCustomizationDialog.this, chooseBackgroundColor, color.getForeground());
				if(col != null){
					color.setForeground(col);
					color.setText("R[" +col.getRed() + "]G[" + col.getGreen() + "]B[" + col.getBlue() + "]");
					// Color3f built from an AWT color scales each 0–255 component into 0–1; for
					// example, red 255 becomes 1.0.
					backgroundManagement.setColor(new Color3f(col));
				}
			}
		});
		
		//Buttons: image selection
		imageURI = new JLabel();
		JScrollPane textureFileName = new JScrollPane(imageURI);
		textureFileNameBorder = new TitledBorder("uri");
		textureFileName.setBorder(textureFileNameBorder);
		textureFileName.setPreferredSize(new Dimension(250, 70));
		selectImage = new JButton("change");
		selectImage.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Built lazily. Only files with the listed image extensions can be chosen, because
				// the accept-all filter is turned off, and browsing starts in ./sky/ relative to
				// the working directory.
				if(textureChooser == null){
					textureChooser = new JFileChooser();
					
					textureChooser.setMultiSelectionEnabled(false);
					textureChooser.setAcceptAllFileFilterUsed(false);
					textureChooser.setFileFilter(new GenericFileFilter("jpg", "jpeg", "gif", "png", "bmp"));
					textureChooser.setCurrentDirectory(new File("./sky/"));
				}
				// Preselects the current image path so the chooser opens on it.
				textureChooser.setSelectedFile(new File(imageURI.getText()));
				
				if(textureChooser.showDialog(BackgroundCustomizationDialog.this, chooseBackgroundImage) == JFileChooser.APPROVE_OPTION){
					String path = textureChooser.getSelectedFile().getAbsolutePath();
					imageURI.setText(path);
					backgroundManagement.setImage(path);
				}
			}
		});
		imageScaleMode = new JComboBox();
		imageScaleModeBorder = new TitledBorder("scale mode");
		imageScaleMode.setBorder(imageScaleModeBorder);
		imageScaleMode.addItem("NONE");
		imageScaleMode.addItem("FIT MIN");
		imageScaleMode.addItem("FIT MAX");
		imageScaleMode.addItem("FIT ALL");
		imageScaleMode.addItem("REPEAT");
		imageScaleMode.addItem("NONE CENTER");
		// The selected index, from 0 for NONE to 5 for NONE CENTER, is passed as the scale mode,
		// while updateSettings selects items by the Background.SCALE_* constants. The item order
		// must therefore stay in step with those constants.
		imageScaleMode.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				int scaleMode = imageScaleMode.getSelectedIndex();
				backgroundManagement.setImageScaleMode(scaleMode);
			}
		});
		
		//group radiobuttons
		graphicalType = new ButtonGroup();
		graphicalType.add(noneRB);
		graphicalType.add(colorRB);
		graphicalType.add(imageRB);
		
		geometryType = new ButtonGroup();
		geometryType.add(planeRB);
		geometryType.add(cylinderRB);
		geometryType.add(sphereRB);
		
		//add buttons
		geoTypePanel.add(planeRB);
		geoTypePanel.add(cylinderRB);
		geoTypePanel.add(sphereRB);
		
		graphicalTypePanel.add(noneRB);
		graphicalTypePanel.add(colorRB);
		graphicalTypePanel.add(imageRB);
		
		// The color label and its change button share row 0; the texture panel spans both columns
		// of row 1.
		config.gridx=0; 				config.gridy=0; 				config.gridwidth=1;
		configPanel.add(color, config);
		config.gridx=1; 				config.gridy=0; 				config.gridwidth=1;
		configPanel.add(selectColor, config);
		
		config.gridx=0; 				config.gridy=1; 				config.gridwidth=2;
		configPanel.add(texturePanel, config);
		
		// The same constraints are reused inside texturePanel: the path view and the change button
		// sit in row 0, and the scale-mode box spans row 1.
		config.gridx=0; 				config.gridy=0; 				config.gridwidth=1;
		texturePanel.add(textureFileName, config);
		config.gridx=1; 				config.gridy=0; 				config.gridwidth=1;
		texturePanel.add(selectImage, config);
		config.gridx=0; 				config.gridy=1; 				config.gridwidth=2;
		texturePanel.add(imageScaleMode, config);
			
		//add panels
		setLayout(new GridBagLayout());
		config.gridx=0; 				config.gridy=0; 				config.gridwidth=1;
		add(geoTypePanel, config);
		config.gridx=0; 				config.gridy=1; 				config.gridwidth=1;
		add(graphicalTypePanel, config);
		config.gridx=0; 				config.gridy=2; 				config.gridwidth=1;
		add(configPanel, config);
		config.gridx=0; 				config.gridy=3; 				config.gridwidth=1;
		
		//The rest
		add(close, config);
		// Brings the new widgets in line with the model's current state.
		updateSettings();
	}
	
	private void updateSettings(){
		int type = backgroundManagement.getBackgroundType();
		int content = backgroundManagement.getContentType();
		int scale = backgroundManagement.getImageScaleMode();
		// getColor gives a Color3f, and get() turns it into an AWT Color for the label.
		Color col = backgroundManagement.getColor().get();
		String textureURI = new File(backgroundManagement.getImageURI()).getAbsolutePath();
		
		color.setForeground(col);
		color.setText("R[" +col.getRed() + "]G[" + col.getGreen() + "]B[" + col.getBlue() + "]");
		imageURI.setText(textureURI);
		
		// setSelected fires no ActionEvent, so this refresh does not write values back into the
		// model; a type that matches no case leaves the earlier selection in place.
		switch (type) {
		case BackgroundManagement.PLANE:
			planeRB.setSelected(true);
			break;
		case BackgroundManagement.CYLINDER:
			cylinderRB.setSelected(true);
			break;
		case BackgroundManagement.SPHERE:
			sphereRB.setSelected(true);
			break;
		}
		
		switch (content) {
		case BackgroundManagement.NONE:
			noneRB.setSelected(true);
			break;
		case BackgroundManagement.IMAGE:
			imageRB.setSelected(true);
			break;
		case BackgroundManagement.COLOR:
			colorRB.setSelected(true);
			break;
		}
		
		// Items are chosen by their text, so these strings must match the ones added in init.
		switch(scale){
		case Background.SCALE_NONE: imageScaleMode.setSelectedItem("NONE"); break;
		case Background.SCALE_FIT_MIN: imageScaleMode.setSelectedItem("FIT MIN"); break;
		case Background.SCALE_FIT_MAX: imageScaleMode.setSelectedItem("FIT MAX"); break;
		case Background.SCALE_FIT_ALL: imageScaleMode.setSelectedItem("FIT ALL"); break;
		case Background.SCALE_REPEAT: imageScaleMode.setSelectedItem("REPEAT"); break;
		case Background.SCALE_NONE_CENTER: imageScaleMode.setSelectedItem("NONE CENTER"); break;
		}
	}
	
	/**
	 * Refreshes from the model on every show, so changes made to backgroundManagement elsewhere
	 * while the dialog was hidden appear here.
	 */
	@Override
	public void setVisible(boolean visible) {
		if(visible){
			updateSettings();
		}
			
		super.setVisible(visible);
	}

	/*internationalisation*/
	private void updateLabels(){
		if(localizedLabels != null){
			try{
				setTitle							(localizedLabels.getString("title"));
				
				geoTypePanelBorder					.setTitle(localizedLabels.getString("geometry_type"));
				graphicalTypePanelBorder			.setTitle(localizedLabels.getString("graphical_type"));
				configPanelBorder					.setTitle(localizedLabels.getString("selection"));
				texturePanelBorder					.setTitle(localizedLabels.getString("texture"));
				planeRB								.setText(localizedLabels.getString("plane"));
				cylinderRB							.setText(localizedLabels.getString("cylinder"));
				sphereRB							.setText(localizedLabels.getString("sphere"));
				noneRB								.setText(localizedLabels.getString("none"));
				colorRB								.setText(localizedLabels.getString("color_button"));
				imageRB								.setText(localizedLabels.getString("image"));
				close								.setText(localizedLabels.getString("close"));
				selectColor							.setText(localizedLabels.getString("choose_color"));
				selectImage							.setText(localizedLabels.getString("choose_image"));
				textureFileNameBorder				.setTitle(localizedLabels.getString("texture_file_name"));
				imageScaleModeBorder				.setTitle(localizedLabels.getString("image_scale_mode"));
				
				chooseBackgroundImage				= localizedLabels.getString("choose_image");
				chooseBackgroundColor				= localizedLabels.getString("choose_color");
				
				// Packs again because translated texts can be longer or shorter than the defaults.
				pack();
			}
			catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale lang) {
		super.setLocale(lang);
		try{
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, lang, CustomClassLoader.getInstance());
		}catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}
}
