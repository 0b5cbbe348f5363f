/*
 * Swing panel that shows and edits one Java 3D TextureAttributes instance. applyTextureAttributes
 * attaches an instance, copies its values into the controls and enables them, and each control's
 * listener then writes the user's choice straight back into that instance. reset detaches the
 * instance and disables the controls, and every handler returns early while none is attached. The
 * combine mode and scale are kept separately for the RGB and alpha channels, and the source and
 * function also per operand index. So the radio buttons and the operand combo only pick which slot
 * the shared combine controls show and edit. setLocale loads a resource bundle and retitles the
 * labels and borders from it.
 */
package solbelor.gui.appearance;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.TextureAttributes;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.vecmath.Color4f;

/**
 * sets up a panel that allows user interaction with the attached texture atributes
 */
public class TextureAttributesPanel extends JPanel {
	
	
	private static final long serialVersionUID = 1739825930466223320L;
	
	/**
	 * Logger named after this class's package, used only for missing-translation warnings.
	 */
	private final static Logger log = Logger.getLogger(TextureAttributesPanel.class.getPackage().getName());
	
	/**
	 * Base name of the label bundle that setLocale loads through CustomClassLoader; it also
	 * appears in the warning messages.
	 */
	private static final String RessourceLocation = "config.i18n.TextureAttributesPanel.labels";
	/**
	 * Stays null until setLocale loads a bundle; while null, updateLabels changes nothing and the
	 * built-in English texts remain.
	 */
	private ResourceBundle localizedLabels;
	
	/**
	 * holds the texture mode
	 */
	private JComboBox textureMode;
	/**
	 * holds the combine mode
	 */
	private JComboBox combineMode;
	/**
	 * holds the combine source
	 */
	private JComboBox combineSource;
	/**
	 * holds the combine function
	 */
	private JComboBox combineFunction;
	/**
	 * holds the color operand index
	 */
	private JComboBox colorOperandIndex;
	/**
	 * holds the perspective correction mode
	 */
	private JComboBox perspectiveCorrection;
	/**
	 * group for 'alpha-mode' and 'rgb-mode' radio buttons
	 */
	private ButtonGroup channelModeGroup;
	/**
	 * see also JRadioButton, holds the 'rgb-mode' radio button
	 */
	private JRadioButton rgbMode;
	/**
	 * see also JRadioButton, holds the 'alpha-mode' radio button
	 */
	private JRadioButton alphaMode;
	/**
	 * holds the color of the blend mode
	 */
	private JButton blendColor;
	/**
	 * scale factor for the chose combine mode
	 */
	private JTextField combineScaleFactor;
	/** the displayed texture attributes instance */
	private TextureAttributes ta;
	/**
	 * Borders are kept as fields so updateLabels can retitle them after construction.
	 */
	private TitledBorder textureAttributesBorder;
	private TitledBorder textureModeBorder;
	private TitledBorder combineModeBorder;
	private TitledBorder colorOperandIndexBorder;
	private TitledBorder combineSourceBorder;
	private TitledBorder combineFunctionBorder;
	private TitledBorder combineScaleFactorBorder;
	private TitledBorder perspectiveCorrectionBorder;
	private TitledBorder rgbAlphaBorder;
	/**
	 * One border instance is set on two nested panels, so retitling it renames both.
	 */
	private TitledBorder dependentBorder;
	/**
	 * Title of the colour chooser dialog, replaced by the localized text once a bundle is loaded.
	 */
	private String chooseBlendColor="texture blend color";
	
	/**
	 * Builds the controls in their detached, disabled state; nothing is edited until
	 * applyTextureAttributes is given an instance.
	 */
	public TextureAttributesPanel() {
		initialize();
	}

	/**
	 * this sets the default values for this object
	 */
	private void initialize() {
		// The order of these items matters: a selected index plus 2 is the texture mode passed to
		// Java 3D, and a stored mode minus 2 is the index shown.
		this.textureMode=new JComboBox();
		this.textureModeBorder=new TitledBorder("texture mode");
		textureMode.setBorder(textureModeBorder);
		textureMode.addItem("MODULATE");
		textureMode.addItem("DECAL");
		textureMode.addItem("BLEND");
		textureMode.addItem("REPLACE");
		textureMode.addItem("COMBINE");
		textureMode.setPreferredSize(new Dimension(300, 50));
		textureMode.setMaximumSize(new Dimension(600,50));
		// Alignment 0 lines the component up on the left edge of the vertical BoxLayout.
		textureMode.setAlignmentX(0);
		
		// The selected index of this combo is passed unchanged as the combine mode, so the items
		// must follow the order of those constant values.
		this.combineMode=new JComboBox();
		this.combineModeBorder=new TitledBorder("combine mode");
		combineMode.setBorder(combineModeBorder);
		combineMode.addItem("COMBINE_REPLACE");
		combineMode.addItem("COMBINE_MODULATE");
		combineMode.addItem("COMBINE_ADD");
		combineMode.addItem("COMBINE_ADD_SIGNED");
		combineMode.addItem("COMBINE_SUBTRACT");
		combineMode.addItem("COMBINE_INTERPOLATE");
		combineMode.addItem("COMBINE_DOT3");
		combineMode.setPreferredSize(new Dimension(300, 50));
		combineMode.setMaximumSize(new Dimension(600,50));	
		
		this.colorOperandIndex=new JComboBox();
		this.colorOperandIndexBorder=new TitledBorder("color operand");
		colorOperandIndex.setBorder(colorOperandIndexBorder);
		// Three operand slots, 0 to 2; the selected index chooses which slot the source and
		// function combos read and write.
		colorOperandIndex.addItem("0");
		colorOperandIndex.addItem("1");
		colorOperandIndex.addItem("2");
		
		// RGB starts selected, matching applyTextureAttributes, which always shows the RGB channel
		// first.
		rgbMode=new JRadioButton("RGB");
		rgbMode.setSelected(true);
		alphaMode=new JRadioButton("Alpha");
		alphaMode.setSelected(false);
		
		// The group makes RGB and alpha mutually exclusive; the handlers only test alphaMode, so
		// RGB is the fallback branch.
		channelModeGroup=new ButtonGroup();
		channelModeGroup.add(alphaMode);
		channelModeGroup.add(rgbMode);
		
		
		// As with the other combos, the index is used directly as the source constant, so the item
		// order must not change.
		this.combineSource=new JComboBox();
		this.combineSourceBorder=new TitledBorder("combine color source");
		combineSource.setBorder(combineSourceBorder);
		combineSource.addItem("COMBINE_OBJECT_COLOR");
		combineSource.addItem("COMBINE_TEXTURE_COLOR");
		combineSource.addItem("COMBINE_CONSTANT_COLOR");
		combineSource.addItem("COMBINE_PREVIOUS_TEXTURE_UNIT_STATE");
		combineSource.setPreferredSize(new Dimension(300, 50));
		combineSource.setMaximumSize(new Dimension(600,50));
		
		// The index is used directly as the function constant for the chosen operand.
		this.combineFunction=new JComboBox();
		this.combineFunctionBorder=new TitledBorder("combine color function");
		combineFunction.setBorder(combineFunctionBorder);
		combineFunction.addItem("COMBINE_SRC_COLOR");
		combineFunction.addItem("COMBINE_ONE_MINUS_SRC_COLOR");
		combineFunction.addItem("COMBINE_SRC_ALPHA");
		combineFunction.addItem("COMBINE_ONE_MINUS_SRC_ALPHA");
		combineFunction.setPreferredSize(new Dimension(300, 50));
		combineFunction.setMaximumSize(new Dimension(600,50));
		
		// Index 0 or 1 is passed unchanged as the perspective correction mode.
		this.perspectiveCorrection=new JComboBox();
		this.perspectiveCorrectionBorder=new TitledBorder("perspective correction");
		perspectiveCorrection.setBorder(perspectiveCorrectionBorder);
		perspectiveCorrection.addItem("FASTEST");
		perspectiveCorrection.addItem("NICEST");
		perspectiveCorrection.setPreferredSize(new Dimension(300, 50));
		perspectiveCorrection.setMaximumSize(new Dimension(600,50));
		perspectiveCorrection.setAlignmentX(0);
		
		// The button shows the current blend colour as its background, with black or white text
		// picked by getReverse.
		this.blendColor=new JButton("blend color");
		blendColor.setBorder(new LineBorder(Color.BLACK));
		blendColor.setBackground(Color.BLACK);
		blendColor.setForeground(Color.WHITE);
		blendColor.setPreferredSize(new Dimension(300, 50));
		blendColor.setMaximumSize(new Dimension(600,50));
		blendColor.setAlignmentX(0);
		
		// A text field fires its action event when Enter is pressed, which is the only moment the
		// scale is written back.
		this.combineScaleFactor=new JTextField();
		this.combineScaleFactorBorder=new TitledBorder("combine scale factor");
		combineScaleFactor.setBorder(combineScaleFactorBorder);
		combineScaleFactor.setAlignmentX(0);
		combineScaleFactor.setPreferredSize(new Dimension(300, 50));
		combineScaleFactor.setMaximumSize(new Dimension(300, 50));
		
		
		//layout the panel
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.textureAttributesBorder=new TitledBorder("TextureAttributes");
		setBorder(textureAttributesBorder);
		add(textureMode);
		
		// The rgb/alpha box holds the channel buttons at the top and, below them, every control
		// whose value depends on the chosen channel.
		JPanel rgb_alpha=new JPanel(new BorderLayout());
		this.rgbAlphaBorder=new TitledBorder("rgb/alpha");
		rgb_alpha.setBorder(rgbAlphaBorder);
		rgb_alpha.setAlignmentX(0);
		add(rgb_alpha);
		JPanel rgb_alpha_control=new JPanel(new GridLayout(1,2));
		rgb_alpha_control.add(rgbMode);
		rgb_alpha_control.add(alphaMode);
		rgb_alpha.add(rgb_alpha_control,BorderLayout.NORTH);
		JPanel rgb_alpha_dependend=new JPanel(new BorderLayout());
	    this.dependentBorder=new TitledBorder("dependend");
		rgb_alpha_dependend.setBorder(dependentBorder);
		rgb_alpha.add(rgb_alpha_dependend,BorderLayout.CENTER);
		// Combine mode and scale depend only on the channel, so they sit above the operand panel.
		JPanel single_dependend=new JPanel(new GridLayout(2,1));
		single_dependend.add(combineMode);
		single_dependend.add(combineScaleFactor);
		rgb_alpha_dependend.add(single_dependend,BorderLayout.NORTH);
		// Source and function depend on both the channel and the operand index, so they are nested
		// under the operand combo.
		JPanel operand=new JPanel(new BorderLayout());
		operand.setBorder(new TitledBorder("0/1/2"));
		operand.add(colorOperandIndex,BorderLayout.NORTH);
		rgb_alpha_dependend.add(operand);
		JPanel operand_dependend=new JPanel(new GridLayout(2,1));
		operand_dependend.setBorder(dependentBorder);
		operand_dependend.add(combineSource);
		operand_dependend.add(combineFunction);
		operand.add(operand_dependend,BorderLayout.CENTER);

		add(blendColor);
		add(perspectiveCorrection);
		
		// Called before any listener is added, so these first selections trigger no handler.
		reset();
		
		textureMode.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performTextureModeChange();
			}
			
		});
		
		// Both channel buttons share the handler, which takes the branch of the selected channel.
		rgbMode.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performAlphaModeChange();
			}
			
		});
		
		alphaMode.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performAlphaModeChange();
			}
			
		});
		
		combineMode.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performCombineModeChange();
			}
			
		});
		
		colorOperandIndex.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performColorOperandChange();
			}
			
		});
		
		combineSource.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performCombineSourceChange();
			}
			
		});
		
		combineFunction.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performCombineFunctionChange();
			}
			
		});
		
		blendColor.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performBlendColorChange();
			}
			
		});
		perspectiveCorrection.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performPerspectiveCorrectionChange();
			}
			
		});
		
		combineScaleFactor.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				performCombineScaleFactorChange();
			}
			
		});
	}

	/**
	 * Loads the source and function that the attached instance stores for the newly chosen
	 * operand, from the RGB or alpha slot. Setting the combos fires their listeners, which write
	 * the same values back.
	 */
	protected void performColorOperandChange() {
		if (ta==null) {
			return;
		}
		if (this.alphaMode.isSelected()) {
			this.combineFunction.setSelectedIndex(ta.getCombineAlphaFunction(this.colorOperandIndex.getSelectedIndex()));
			this.combineSource.setSelectedIndex(ta.getCombineAlphaSource(this.colorOperandIndex.getSelectedIndex()));
		} else {
			this.combineFunction.setSelectedIndex(ta.getCombineRgbFunction(this.colorOperandIndex.getSelectedIndex()));
			this.combineSource.setSelectedIndex(ta.getCombineRgbSource(this.colorOperandIndex.getSelectedIndex()));			
		}
	}

	/**
	 * Reloads the scale, mode, function and source for the channel now selected, keeping the
	 * current operand index. Example: choosing Alpha with operand 1 shows the alpha scale, alpha
	 * mode, and alpha function and source of operand 1.
	 */
	protected void performAlphaModeChange() {
		if (ta==null) {
			return;
		}
		
		if (this.alphaMode.isSelected()) {
			this.combineScaleFactor.setText(String.valueOf(ta.getCombineAlphaScale()));
			this.combineMode.setSelectedIndex(ta.getCombineAlphaMode());
			this.combineFunction.setSelectedIndex(ta.getCombineAlphaFunction(this.colorOperandIndex.getSelectedIndex()));
			this.combineSource.setSelectedIndex(ta.getCombineAlphaSource(this.colorOperandIndex.getSelectedIndex()));
		} else {
			this.combineScaleFactor.setText(String.valueOf(ta.getCombineRgbScale()));
			this.combineMode.setSelectedIndex(ta.getCombineRgbMode());
			this.combineFunction.setSelectedIndex(ta.getCombineRgbFunction(this.colorOperandIndex.getSelectedIndex()));
			this.combineSource.setSelectedIndex(ta.getCombineRgbSource(this.colorOperandIndex.getSelectedIndex()));			
		}
	}

	protected void performCombineScaleFactorChange() {
		if (ta==null) {
			return;
		}
		// The text is parsed as a double and then cut to an int, so "2.7" sets a scale of 2, and
		// text that is not a number makes parseDouble throw NumberFormatException.
		// applyTextureAttributes shows the stored value with String.valueOf.
		int scale=(int) Double.parseDouble(this.combineScaleFactor.getText());
		if (alphaMode.isSelected()) {
			ta.setCombineAlphaScale(scale);
		} else {
			ta.setCombineRgbScale(scale);
		}
	}

	protected void performPerspectiveCorrectionChange() {
		if (ta==null) {
			return;
		}
		ta.setPerspectiveCorrectionMode(this.perspectiveCorrection.getSelectedIndex());
	}

	/**
	 * Opens a colour chooser that starts from the button's current colour; a cancelled dialog
	 * returns null and changes nothing.
	 */
	protected void performBlendColorChange() {
		if (ta==null) {
			return;
		}
		Color selected=blendColor.getBackground();
		selected= JColorChooser.showDialog(this, chooseBlendColor, selected);
		if (selected!=null) {
			blendColor.setBackground(selected);
			blendColor.setForeground(getReverse(selected));
			// Java 3D colors are in the range 0..1
			Color4f c4f=new Color4f(selected.getRed()/255f, selected.getGreen()/255f, selected.getBlue()/255f, selected.getAlpha()/255f);
			ta.setTextureBlendColor(c4f);
		}
	}

	/**
	 * The new function is stored for the operand index chosen now, in the alpha or RGB slot
	 * depending on the radio buttons.
	 */
	protected void performCombineFunctionChange() {
		if (ta==null) {
			return;
		}
		if (this.alphaMode.isSelected()) {
			ta.setCombineAlphaFunction(this.combineFunction.getSelectedIndex(),this.colorOperandIndex.getSelectedIndex());
		} else {
			ta.setCombineRgbFunction(this.combineFunction.getSelectedIndex(), this.colorOperandIndex.getSelectedIndex());
		}
	}

	/**
	 * The new source is stored for the chosen operand, in the same slot that
	 * performColorOperandChange reads.
	 */
	protected void performCombineSourceChange() {
		if (ta==null) {
			return;
		}
		if (this.alphaMode.isSelected()) {
			ta.setCombineAlphaSource(this.combineSource.getSelectedIndex(),this.colorOperandIndex.getSelectedIndex());
		} else {
			ta.setCombineRgbSource(this.combineSource.getSelectedIndex(), this.colorOperandIndex.getSelectedIndex());
		}
	}

	/**
	 * Only the mode of the selected channel changes; the other channel keeps its own mode.
	 */
	protected void performCombineModeChange() {
		if (ta==null) {
			return;
		}
		if (this.alphaMode.isSelected()) {
			ta.setCombineAlphaMode(this.combineMode.getSelectedIndex());
		} else {
			ta.setCombineRgbMode(this.combineMode.getSelectedIndex());
		}
	}

	protected void performTextureModeChange() {
		if (ta==null) {
			return;
		}
		// Converts the combo index to the mode value: index 0 gives 2, and index 4 gives 6.
		ta.setTextureMode(this.textureMode.getSelectedIndex()+2);
	}

	/**
	 * makes the interface act empty
	 */
	public void reset() {
		// ta is cleared first, so the listeners fired by the resets below return early and do not
		// write defaults into the instance that was shown before.
		ta=null;
		// The radio buttons and the operand combo are left as they are and stay enabled.
		this.combineMode.setSelectedIndex(0);
		this.combineMode.setEnabled(false);
		this.combineScaleFactor.setText("1.0");
		this.combineScaleFactor.setEnabled(false);
		this.combineSource.setSelectedIndex(0);
		this.combineSource.setEnabled(false);
		this.combineFunction.setSelectedIndex(0);
		this.combineFunction.setEnabled(false);
		this.textureMode.setSelectedIndex(0);
		this.textureMode.setEnabled(false);
		this.blendColor.setBackground(Color.BLACK);
		this.blendColor.setForeground(Color.WHITE);
		this.blendColor.setEnabled(false);
		this.perspectiveCorrection.setSelectedIndex(0);
		this.perspectiveCorrection.setEnabled(false);
	}

	/**
	 * fills the object with the information of ta
	 * 
	 * @param ta - the applied texture attributes instance
	 */
	public void applyTextureAttributes(TextureAttributes ta) {
		// ta is assigned before the controls are set, so the listeners these setters fire see the
		// new instance and write the values just read back into it. A null argument detaches the
		// panel through reset.
		this.ta=ta;
		if (ta==null) {
			reset();
			return;
		}
		// Forces the RGB channel so the values shown below belong to the RGB slot; setting a radio
		// button in code fires no action event.
		this.rgbMode.setSelected(true);
		this.combineMode.setSelectedIndex(ta.getCombineRgbMode());
		this.combineMode.setEnabled(true);
		this.combineScaleFactor.setText(String.valueOf(ta.getCombineRgbScale()));
		this.combineScaleFactor.setEnabled(true);
		// The operand index is not reset, so source and function are loaded for whichever operand
		// was last chosen.
		int index=this.colorOperandIndex.getSelectedIndex();
		this.combineSource.setSelectedIndex(ta.getCombineRgbSource(index));
		this.combineSource.setEnabled(true);
		this.combineFunction.setSelectedIndex(ta.getCombineRgbFunction(index));
		this.combineFunction.setEnabled(true);
		// This reverses the +2 offset used when writing the mode: a stored mode of 2 selects index
		// 0.
		this.textureMode.setSelectedIndex(ta.getTextureMode()-2);
		this.textureMode.setEnabled(true);
		Color4f blend_c4f=new Color4f();
		ta.getTextureBlendColor(blend_c4f);
		// The Color4f components already lie between 0 and 1, so they go directly into the float
		// Color constructor, for example (1, 0.5, 0, 1).
		Color transfairBlendColor=new Color(blend_c4f.x, blend_c4f.y, blend_c4f.z, blend_c4f.w);
		this.blendColor.setBackground(transfairBlendColor);
		this.blendColor.setForeground(getReverse(transfairBlendColor));
		this.blendColor.setEnabled(true);
		this.perspectiveCorrection.setSelectedIndex(ta.getPerspectiveCorrectionMode());
		this.perspectiveCorrection.setEnabled(true);
	}
	
	/**
	 * returns black for colors close to white, otherwise white
	 */
	private Color getReverse(Color color_awt) {
		// The Euclidean distance of the colour from white in RGB space runs from 0 for white up to
		// about 441.7 for black.
		double distance=Math.sqrt(Math.pow(255-color_awt.getRed(), 2)+Math.pow(255-color_awt.getGreen(), 2)+Math.pow(255-color_awt.getBlue(), 2));
		int dr,dg,db;
		dr=255-color_awt.getRed();
		dg=255-color_awt.getGreen();
		db=255-color_awt.getBlue();
		// White is the default text colour; only colours within 127 of white switch it to black.
		// Light grey (200,200,200) lies about 95 away and gets black text, while mid grey
		// (128,128,128) lies about 220 away and gets white text.
		dr=255;
		dg=255;
		db=255;
		if (distance<127) {
			dr=0;
			dg=0;
			db=0;
		}
		return new Color(dr,dg,db);
	}

	/**
	 * Applies the bundle texts to the buttons, the border titles and the dialog title. A missing
	 * key stops at that key, so earlier labels are updated and later ones keep their old text.
	 */
	private void updateLabels() {
		if (localizedLabels!=null) {
			try {
				this.alphaMode.setText(localizedLabels.getString("alpha_mode"));
				this.blendColor.setText(localizedLabels.getString("blend_color"));
				this.rgbMode.setText(localizedLabels.getString("rgb_mode"));
				this.colorOperandIndexBorder.setTitle(localizedLabels.getString("color_operand_index"));
				this.combineFunctionBorder.setTitle(localizedLabels.getString("combine_function"));
				this.combineModeBorder.setTitle(localizedLabels.getString("combine_mode"));
				this.combineScaleFactorBorder.setTitle(localizedLabels.getString("combine_scale_factor"));
				this.combineSourceBorder.setTitle(localizedLabels.getString("combine_source"));
				this.dependentBorder.setTitle(localizedLabels.getString("dependent"));
				this.perspectiveCorrectionBorder.setTitle(localizedLabels.getString("perspective_correction"));
				this.rgbAlphaBorder.setTitle(localizedLabels.getString("rgb_alpha"));
				this.textureAttributesBorder.setTitle(localizedLabels.getString("texture_attributes"));
				this.textureModeBorder.setTitle(localizedLabels.getString("texture_mode"));
				this.chooseBlendColor=localizedLabels.getString("choose_blend_color");
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+e.getKey());
				e.printStackTrace();
			}
		}
		
	}
	
	
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		try {
    		// If loading fails, localizedLabels keeps its previous bundle, or stays null, and
    		// updateLabels below works with that.
    		localizedLabels=ResourceBundle.getBundle(RessourceLocation,locale,CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}
		updateLabels();
	}

}
