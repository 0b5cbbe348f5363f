package solbelor.plugin.importer.gml;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import tool.fileFilter.GenericFileFilter;

/**
 * A Panel to add as Accessory to the fileChooser selection.
 */
public class GMLAccessoryPanel extends JPanel {
	private static final long serialVersionUID = -5856476726823194016L;
	
	private static final Logger log = Logger.getLogger(GMLAccessoryPanel.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.GMLAccessoryPanel.labels";
	private ResourceBundle localizedLabels;
	
	private JCheckBox validate;
	private JButton changeGML;
	private JButton changeSaveGML;
	private JButton changeAppearance;
	private JButton goHome;
	private JCheckBox automaticModelSelection;
	private JCheckBox learn;
	private JCheckBox saveLearned;
	private JLabel gmlModel;
	private JLabel gmlSaveModel;
	private JLabel appearanceModel;
	private File homeDirectory;
	private JFileChooser parent;
	private JFileChooser search;
	private SpatialReferenceSystemSelection srss;
	
	private boolean initialized = false;
	
	private TitledBorder dataPanelBorder;
	private TitledBorder appearancePanelBorder;
	private TitledBorder gmlPanelBorder;
	
	/**
	 * Registers itself as the chooser's accessory before any child is built, so the chooser holds
	 * this panel even while it is still empty.
	 */
	public GMLAccessoryPanel(JFileChooser chooser){
		this.parent = chooser;
		chooser.setAccessory(this);
		
		JPanel chooserPanel = new JPanel(new BorderLayout());
		JPanel main = this;
		main.setLayout(new BorderLayout());
		JPanel gmlPanel = new JPanel(new GridBagLayout());
		JPanel appearancePanel = new JPanel(new BorderLayout());
		JPanel gmlDataPanel = new JPanel(new BorderLayout());

		GridBagConstraints cons = new GridBagConstraints();
		cons.fill = GridBagConstraints.BOTH;

		chooserPanel.setBackground(new Color(245, 245, 255));
		chooserPanel.setBorder(new LineBorder(Color.GRAY));
		
		
		// Titled borders are kept in fields so updateLabels can retitle them when the locale
		// changes; the English strings here are only the defaults shown until then.
		dataPanelBorder = new TitledBorder("gml file");
		gmlDataPanel.setBorder(dataPanelBorder);
		gmlDataPanel.add(validate = new JCheckBox("validate"), BorderLayout.CENTER);
		gmlDataPanel.setBackground(new Color(235, 235, 255));
		
		// loading icons
		ImageIcon openIcon  = new ImageIcon("./icon/Open16.gif");
		ImageIcon home  = new ImageIcon("./icon/home.png");
		
		appearancePanelBorder = new TitledBorder("appearance model");
		appearancePanel.setBorder(appearancePanelBorder);
		appearancePanel.add(changeAppearance = new JButton(openIcon), BorderLayout.EAST);
		// Backslashes are turned into forward slashes so the displayed path is the same on every
		// platform; the label text is what getAppearanceModel returns.
		appearancePanel.add(appearanceModel = new JLabel(new File("config/appearance.xml").getAbsolutePath().replace('\\', '/')), BorderLayout.CENTER);  
		changeAppearance.addActionListener(new ChangeButtonListener("open appearance schema", appearanceModel, this));
		
		gmlPanelBorder = new TitledBorder("gml schema");
		gmlPanel.setBorder(gmlPanelBorder);
		automaticModelSelection = new JCheckBox("automatic schema selection");		
		automaticModelSelection.setBackground(new Color(235, 235, 255));
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.gridwidth = 3;
		gmlPanel.add(automaticModelSelection, cons);
		// Automatic selection and manual schema choice exclude each other: while checked, the
		// schema button and "save learned" are disabled; unchecking resets "save learned" to
		// unselected but enabled.
		automaticModelSelection.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (automaticModelSelection.isSelected()){
					changeGML.setEnabled(false);
					saveLearned.setEnabled(false);
				}
				else{
					saveLearned.setSelected(false);
					saveLearned.setEnabled(true);
					// setSelected on a JButton has no visible effect, so this leaves the save
					// button's enabled state unchanged.
					changeSaveGML.setSelected(false);
					changeGML.setEnabled(true);
				}
			}
		});
		// The gml schema row uses a three-column grid: the path label spans columns 0 and 1 and
		// its open button sits in column 2.
		gmlModel = new JLabel(new File("config/schema/BaseGML.xml").getAbsolutePath().replace('\\', '/'));
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 0;
		cons.gridy = 1;
		cons.gridwidth = 2;
		gmlPanel.add(gmlModel, cons);
		
		changeGML = new JButton(openIcon);
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 2;
		cons.gridy = 1;
		cons.gridwidth = 1;
		gmlPanel.add(changeGML, cons);
		changeGML.addActionListener(new ChangeButtonListener("open gml model", gmlModel, this));
		
		learn = new JCheckBox("learn");
		learn.setBackground(new Color(235, 235, 255));
		
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 0;
		cons.gridy = 2;
		cons.gridwidth = 3;	
		gmlPanel.add(learn, cons);
		// "save learned" is only meaningful while learning is on, so turning learn off also clears
		// and disables it.
		learn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (learn.isSelected()){
					saveLearned.setEnabled(true);
				}
				else{
					saveLearned.setSelected(false);
					saveLearned.setEnabled(false);
					// As above, this only changes the button's selection model, not whether it can
					// be clicked.
					changeSaveGML.setSelected(false);
				}
			}
		});
	
		saveLearned = new JCheckBox("save learned");
		saveLearned.setBackground(new Color(235, 235, 255));
		saveLearned.setEnabled(false);
		
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 1;
		cons.gridy = 3;
		cons.gridwidth = 2;
		gmlPanel.add(saveLearned, cons);
		// Enables the save target button once saving is chosen; unchecking does not disable it
		// again.
		saveLearned.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (saveLearned.isSelected())
					changeSaveGML.setEnabled(true);
				else
					changeSaveGML.setSelected(false);

			}
		});
	
		// The default target is built from the directory path plus a fixed file name, so it is
		// shown even when the file does not exist yet.
		gmlSaveModel = new JLabel(new File("config/schema/").getAbsolutePath().replace('\\', '/') + "/LearnedGML.xml");
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 1;
		cons.gridy = 4;
		cons.gridwidth = 1;
		gmlPanel.add(gmlSaveModel, cons);
		changeSaveGML = new JButton(openIcon);
		changeSaveGML.setEnabled(false);
		cons.weightx = .5;
		cons.weighty = 0;
		cons.gridx = 2;
		cons.gridy = 4;
		cons.gridwidth = 1;
		gmlPanel.add(changeSaveGML, cons);
		changeSaveGML.addActionListener(new ChangeButtonListener("select gml model file", gmlSaveModel, this));
		

		appearancePanel.setBackground(new Color(235, 235, 255));
		gmlPanel.setBackground(new Color(235, 235, 255));
		validate.setBackground(new Color(235, 235, 255));

		// go to default home dir
		goHome = new JButton("goto home directory", home);
		goHome.setToolTipText("go to the default home directory");
		// Stays disabled until setHomeDirectory is given a non-null directory.
		goHome.setEnabled(false);
		goHome.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (homeDirectory != null){
					// Uses the chooser stored at click time, so after reapply the button moves the
					// newest chooser.
					GMLAccessoryPanel.this.parent.setCurrentDirectory(homeDirectory);
				}
			}
		});

		// add elements to the panel
		main.add(goHome, BorderLayout.NORTH);
		chooserPanel.add(gmlDataPanel, BorderLayout.NORTH);
		chooserPanel.add(gmlPanel, BorderLayout.CENTER);
		chooserPanel.add(appearancePanel, BorderLayout.SOUTH);
		main.add(chooserPanel, BorderLayout.CENTER);
		// The spatial reference system selection is placed below the file options and is refreshed
		// in reapply as well.
		main.add(srss = new SpatialReferenceSystemSelection(), BorderLayout.SOUTH);
		
		
		// set defaults
		automaticModelSelection.setSelected(true);
		changeGML.setEnabled(false);
		learn.setSelected(true);
		saveLearned.setEnabled(false);
		srss.refresh();
		// From here on setLocale may touch the child components; earlier calls, such as one made
		// by a superclass constructor, only load the bundle.
		initialized = true;
	}

	/**
	 * reapply the accessory panel to another fileChooser object
	 * and refresh the spatial reference system selection
	 * @param chooser the new fileChooser or null to use the last
	 */
	public void reapply(JFileChooser chooser){
		// A null chooser keeps the previous parent, which must therefore already be set by the
		// constructor.
		if (chooser != null)
			this.parent = chooser;
		this.srss.refresh();
		this.parent.setAccessory(this);
	}

	/**
	 * define a default home directory for this accessory panel
	 * @param home the home directory as file object
	 */
	public void setHomeDirectory(File home){
		homeDirectory = home;
		// A null home leaves the button's current state unchanged, and its listener then does
		// nothing.
		if (home != null)
			goHome.setEnabled(true);
	}

	/**
	 * check if the schema vaildation is on.
	 * @return true if gml should be vaildated, else false
	 */
	public boolean isVaildationSelected(){
		return validate.isSelected();
	}
	
	/**
	 * check if the learn routine for unknown gml attributes is enabled.
	 * @return true if the parser should generate a new schema model
	 * for all new attributes
	 */
	public boolean isLearnSelected(){
		return learn.isSelected();
	}
	
	/**
	 * check if the learn routine for unknown gml attributes is enabled.
	 * and the result should be stored on the file system.
	 * @return true if the new schema model should be stored
	 * for all new attributes
	 */
	public boolean isLearnAndSaveSelected(){
		return saveLearned.isSelected();
	}

	/**
	 * Check if an automatic model detection is activated.
	 * @return true if the parser should search for the right schema
	 * tree, else false. 
	 */
	public boolean isAutomaticModelDetectionSelected(){
		return automaticModelSelection.isSelected();
	}
	
	/**
	 * get the file location of the selected gml model.
	 * @return the absolute file location as given as string by the 
	 * user or displayed in the panel.
	 */
	public String getGmlModel(){
		return gmlModel.getText();
	}
	
	/**
	 * Get the file location of the selected destination for storing an unknown model.
	 * @return the absolute file location as given as string by the
	 * user or displayed in the panel.
	 */
	public String getGmlSaveModel(){
		return gmlSaveModel.getText();
	}
	
	/**
	 * get the file location of the selected appearance model.
	 * @return the absolute file location as given as string by the 
	 * user or displayed in the panel.
	 */
	public String getAppearanceModel(){
		return appearanceModel.getText();
	}

	/**
	 * Opens a file chooser for xml files and writes the selected file into the target label.
	 */
	private class ChangeButtonListener implements ActionListener{
		private JLabel target;
		private Component parent;

		public ChangeButtonListener(String title, JLabel target, Component parent){
			this.target = target;
			this.parent = parent;
		}

		public void actionPerformed(ActionEvent e){
			// One chooser is shared by all three buttons and created lazily; its initial selection
			// comes from whichever label was clicked first.
			if (search == null){
				search = new JFileChooser();
				search.setMultiSelectionEnabled(false);
				search.setFileSelectionMode(JFileChooser.FILES_ONLY);
				search.setSelectedFile(new File(target.getText()));
				search.setFileFilter(new GenericFileFilter("xml"));
			}

			// Only an approved choice overwrites the label, so cancelling keeps the previous path.
			if (search.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
				target.setText(search.getSelectedFile().toString());
		}
	}

	
	/**
	 * Does nothing until a bundle is loaded; one missing key stops the remaining labels from being
	 * updated, leaving them in their earlier text.
	 */
	private void updateLabels(){
		if (localizedLabels != null){
			try{
				this.validate.setText(localizedLabels.getString("validate"));
				this.validate.setToolTipText(localizedLabels.getString("validate_tooltip"));
				this.goHome.setText(localizedLabels.getString("home_dir"));
				this.goHome.setToolTipText(localizedLabels.getString("home_dir_tooltip"));
				this.automaticModelSelection.setText(localizedLabels.getString("automatic_schema"));
				this.automaticModelSelection.setToolTipText(localizedLabels.getString("automatic_schema_tooltip"));			
				this.learn.setText(localizedLabels.getString("learn"));
				this.learn.setToolTipText(localizedLabels.getString("learn_tooltip"));
				this.saveLearned.setText(localizedLabels.getString("save_learned"));
				this.saveLearned.setToolTipText(localizedLabels.getString("save_learned_tooltip"));
				this.dataPanelBorder.setTitle(localizedLabels.getString("gml_file"));
				this.appearancePanelBorder.setTitle(localizedLabels.getString("appearance_model"));
				this.gmlPanelBorder.setTitle(localizedLabels.getString("gml_schema"));
				this.changeGML.setToolTipText(localizedLabels.getString("change_gml_tooltip"));
				this.changeSaveGML.setToolTipText(localizedLabels.getString("change_save_gml_tooltip"));
				this.changeAppearance.setToolTipText(localizedLabels.getString("change_appearance_tooltip"));
			}
			catch(MissingResourceException e){
				// Logs the first missing key only, because the exception ends the whole update.
				log.warning("There are missing translations. Check "+this.RessourceLocation+" for key "+e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * If loading the bundle fails, the previously loaded bundle, or null, stays in use.
	 */
	public void setLocale(Locale locale){
		super.setLocale(locale);
		try {
			this.localizedLabels = ResourceBundle.getBundle(this.RessourceLocation, locale, CustomClassLoader.getInstance());
		}
		catch(MissingResourceException e){
			log.warning("Can't find Ressource for: "+this.RessourceLocation);
			e.printStackTrace();
		}

		
		if (this.initialized == true){
			this.updateLabels();
			this.srss.setLocale(locale);
			this.repaint();
		}
	}

}
