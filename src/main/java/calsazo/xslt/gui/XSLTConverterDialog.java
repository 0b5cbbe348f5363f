/*
 * Swing dialog that lets a user pick an input XML file, choose an input and output schema pair and
 * run the matching stylesheet from the xslt folder. Construction builds a TransformatioMap,
 * rescans the folder, fills the input-format combo with sorted source schemas and wires the
 * listeners: choosing an input format refills the output-format combo, choosing an output format
 * refills the one-entry XSLT combo, and choosing or typing an input file detects its schema and
 * preselects it when transformations from it exist. The Transform button hands the paths to
 * XSLTConverter and reports the outcome in a coloured label; setLocale relabels the components
 * once init has finished.
 */
package calsazo.xslt.gui;

import solbelor.i18n.CustomClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdom.JDOMException;

import calsazo.xslt.XSLTConverter;

import tool.fileFilter.GenericFileFilter;

public class XSLTConverterDialog extends JDialog {

	private static final long serialVersionUID = 7186616151371839555L;
	private static final Logger log = Logger.getLogger(XSLTConverterDialog.class.getPackage().getName());
	private static final String RessourceLocation = "config.i18n.XSLTConverterDialog.labels";
	private ResourceBundle localizedLabels;

	/**
	 * Relative folder both scanned for stylesheets and prepended to the file name shown in
	 * combo_XSLT when transforming.
	 */
	private String xsltPath = "xslt";
	
	private JLabel label_Input;
	private JLabel label_InputSchema;
	private JLabel label_transformed;
	
	private JComboBox combo_inFormat;
	private JComboBox combo_outFormat;
	private JComboBox combo_XSLT;
	
	private JTextField text_OutputFile;
	private JTextField text_InputFile;
	
	private JButton button_changeInput;
	private JButton button_transform;
	private JPanel panel_main;
	
	private TransformatioMap transhand;
	private Schemadetection importer;
	/**
	 * Set at the end of init; setLocale checks it so relabelling only touches borders and buttons
	 * that already exist.
	 */
	private boolean initialized = false;
	
	private TitledBorder inputPanelBorder;
	private TitledBorder transformationPanelBorder;
	private TitledBorder outputPanelBorder;
	private TitledBorder xsltComboBorder;
	private TitledBorder inFormatComboBorder;
	private TitledBorder outFormatComboBorder;
	
	/**
	 * updateLabels replaces noSchemaText from the bundle; the success and error texts keep these
	 * values.
	 */
	private String transformSuccessfulText = "OK";
	private String transformNotSuccessfulText = "Error!";
	private String noSchemaText = "No Schema";
	
	public XSLTConverterDialog(Frame frame) {
		super(frame);
		importer = new Schemadetection();
		init();
		// Must follow init, which creates panel_main.
		setContentPane(panel_main);
	}

	private void init() {
		
		JPanel panel_InputFile = new JPanel(new BorderLayout());
		JPanel panel_InputSchema = new JPanel(new BorderLayout());
		JPanel panel_Input = new JPanel(new BorderLayout());
		JPanel panel_Schema = new JPanel(new BorderLayout());
		JPanel panel_XSLT = new JPanel(new BorderLayout());
		JPanel panel_Transformer = new JPanel(new BorderLayout());		
		JPanel panel_Output = new JPanel(new BorderLayout());		
		JPanel panel_buttons = new JPanel(new BorderLayout());
		panel_main = new JPanel();
		panel_main.setLayout(new BoxLayout(panel_main, BoxLayout.Y_AXIS)); 
		
		inputPanelBorder = new TitledBorder("input file");
		transformationPanelBorder = new TitledBorder("transformation");
		outputPanelBorder = new TitledBorder("output file");
		panel_Input.setBorder(inputPanelBorder);
		panel_Transformer.setBorder(transformationPanelBorder);
		panel_Output.setBorder(outputPanelBorder);
		
		// An unreadable list is started anew by TransformatioMap, so transhand is set here.
		try {
			transhand = new TransformatioMap();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Each new dialog rescans the folder and so rewrites the stored transformation list.
		transhand.updateTransList(xsltPath); //Transformationsliste
		inFormatComboBorder = new TitledBorder("informat");
		outFormatComboBorder = new TitledBorder("outformat");
		combo_inFormat = new JComboBox();
		combo_inFormat.setBorder(inFormatComboBorder);
		combo_outFormat = new JComboBox();
		combo_outFormat.setBorder(outFormatComboBorder);
		text_InputFile = new JTextField("input.xml");
		label_Input = new JLabel("Schema: ");
		label_transformed = new JLabel("");
		button_changeInput = new JButton(new ImageIcon("./icon/Open16.gif"));
		label_InputSchema = new JLabel(noSchemaText);
		text_OutputFile = new JTextField("output.xml");
		button_transform = new JButton("Transform");
		combo_XSLT = new JComboBox(); 
		xsltComboBorder = new TitledBorder("possible XSLT");
		combo_XSLT.setBorder(xsltComboBorder);
		text_InputFile.setColumns(15);
		
		Vector<String> names = new Vector<String>();
		names.addAll(transhand.getFromSchemata());
		Collections.sort(names);
		// addItem on an empty combo selects the first entry, but the input-format listener is not
		// attached yet, so it does not fire for this.
		for (String inf : names)
			combo_inFormat.addItem(inf);
		
		// combo_outFormat is still empty here, so this call only clears combo_XSLT and returns
		// early.
		updateXSLTcombo();
	
		combo_inFormat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Vector<String> names = new Vector<String>();		
				// Clearing and refilling can fire combo_outFormat's listener; updateXSLTcombo
				// returns early on a null selection, and the call at the end settles the final
				// state.
				combo_outFormat.removeAllItems();
				Object from;
				if((from = combo_inFormat.getSelectedItem())==null)
					return;
				// The selected item came from getFromSchemata, so getToSchemata finds the key and
				// does not return null here.
				names.addAll(transhand.getToSchemata((String) from));
				Collections.sort(names);
				for (String outf : names)
					combo_outFormat.addItem(outf);
				updateXSLTcombo();
			}
		});
		
		button_changeInput.addActionListener(new ChangeButtonListener("open input gml", text_InputFile, this));
		
		text_InputFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pressing Enter in the field runs detection; an empty field is skipped.
				if(text_InputFile.getText().length()>0)
					getSchema();
			}
			 
		});
		
		combo_outFormat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateXSLTcombo();
			} 
		});
		
		button_transform.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				label_transformed.setForeground(Color.black);
				label_transformed.setText("");
				File xmlFile = new File(text_InputFile.getText());
				String output = text_OutputFile.getText();
				// combo_XSLT only holds the bare file name, so the path is rebuilt under xsltPath
				// with a forward slash.
				String xsltfile = xsltPath.concat("/" + (String)combo_XSLT.getSelectedItem());
				System.out.println("XSLT used for transformation: "+xsltfile);
				// The input must be an existing regular file; the output only needs a non-empty
				// name, since convert creates it.
				if(xmlFile.exists() && xmlFile.isFile()  && output.length() > 0) {
					XSLTConverter converter = new XSLTConverter();
					// A transformation that fails throws, and the label then shows the failure.
					try {
						converter.convert(xmlFile.getAbsolutePath(), xsltfile, output);
						label_transformed.setForeground(Color.green);
						label_transformed.setText(transformSuccessfulText);
					} catch (RuntimeException re) {
						re.printStackTrace();
						label_transformed.setForeground(Color.red);
						label_transformed.setText(transformNotSuccessfulText);
					}
				} else {
					label_transformed.setForeground(Color.red);
					label_transformed.setText(transformNotSuccessfulText);
				}
			}
		});
		
		panel_InputFile.add(text_InputFile, BorderLayout.WEST);
		panel_InputFile.add(button_changeInput, BorderLayout.EAST);
		panel_InputSchema.add(label_Input, BorderLayout.WEST);
		panel_InputSchema.add(label_InputSchema, BorderLayout.EAST);
		panel_Schema.add(combo_inFormat, BorderLayout.WEST);
		panel_Schema.add(combo_outFormat, BorderLayout.EAST);
		panel_XSLT.add(combo_XSLT, BorderLayout.CENTER);
		
		panel_Output.add(text_OutputFile, BorderLayout.CENTER);
		panel_buttons.add(button_transform, BorderLayout.WEST);
		panel_buttons.add(label_transformed, BorderLayout.EAST);
		
		panel_Input.add(panel_InputFile, BorderLayout.NORTH);
		panel_Input.add(panel_InputSchema, BorderLayout.SOUTH);
		panel_Transformer.add(panel_Schema, BorderLayout.NORTH);
		panel_Transformer.add(panel_XSLT, BorderLayout.SOUTH);
		panel_main.add(panel_Input);
		panel_main.add(panel_Transformer);
		panel_main.add(panel_Output);
		panel_main.add(panel_buttons);
		
		initialized = true;
	}
	
	private void getSchema() {
		String schema = noSchemaText;
		if (!text_InputFile.getText().equals(null)) {
			File file = new File(text_InputFile.getText());
			if (file.exists() && file.isFile()) {
				schema = importer.getGmlSchema(text_InputFile.getText());
			}
		}
		label_InputSchema.setText(schema);
		// Preselection happens only for schemas that are input keys; setSelectedItem then fires
		// the input-format listener, which refills the output and XSLT combos.
		if (transhand.getToSchemata(schema) != null)
			combo_inFormat.setSelectedItem(schema);
	}
	
	private void updateXSLTcombo () {
		combo_XSLT.removeAllItems();
		Object fromSchema = combo_inFormat.getSelectedItem();
		Object toSchema = combo_outFormat.getSelectedItem();
		if(fromSchema == null || toSchema == null)
			return;
			// Example: for "/home/u/xslt/a.xslt" the last separator sits before "a.xslt", so only
			// "a.xslt" is listed.
			String filename = transhand.getXSLTFilename((String)fromSchema, (String)toSchema);
			// Shows only the part after the last forward slash or backslash.
			int k = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			combo_XSLT.addItem(filename.substring(k+1));
	}
	
	//inner Class
	private class ChangeButtonListener implements ActionListener {
		private JTextField target;
		/**
		 * Created on the first click and kept, so later clicks reopen in the last directory; the
		 * initial selection is taken from the field text only at that first click.
		 */
		private JFileChooser search;
		private Component owner;

		public ChangeButtonListener(String title, JTextField target, Component owner) {
			this.target = target;
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent e) {
			if(search == null) {
				search = new JFileChooser();
				search.setMultiSelectionEnabled(false);
				search.setFileSelectionMode(JFileChooser.FILES_ONLY );
				search.setSelectedFile(new File(target.getText()));
				search.setFileFilter(new GenericFileFilter("xml"));
			}
			if(search.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
				target.setText(search.getSelectedFile().toString());
				// Runs the same detection as pressing Enter in the field.
				getSchema();
			}
		}
	}
		
	private void updateLabels () {
		// With no bundle loaded the default English texts stay.
		if(localizedLabels != null) {
			try {
				setTitle(localizedLabels.getString("title"));
				inputPanelBorder.setTitle(localizedLabels.getString("input"));
				transformationPanelBorder.setTitle(localizedLabels.getString("transformation"));
				outputPanelBorder.setTitle(localizedLabels.getString("output"));
				xsltComboBorder.setTitle(localizedLabels.getString("available_transformations"));
				inFormatComboBorder.setTitle(localizedLabels.getString("input_format"));
				outFormatComboBorder.setTitle(localizedLabels.getString("output_format"));
				button_transform.setText(localizedLabels.getString("transform"));
				// Only affects later detections; the text already shown in label_InputSchema is
				// not changed.
				noSchemaText = localizedLabels.getString("no_schema");
				label_Input.setText(localizedLabels.getString("schema"));
				
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " +
						RessourceLocation + " for key "+ e.getKey());
				e.printStackTrace();
			}
		}
	}

	public void setLocale(Locale locale) {
		super.setLocale(locale);
		
		try {
			// The bundle is looked up through CustomClassLoader; if it is missing, localizedLabels
			// keeps its previous value.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation,
					locale, CustomClassLoader.getInstance());
		} catch(MissingResourceException e) {
			log.warning("Can't find Ressource for: " +RessourceLocation);
			e.printStackTrace();
		}
		
		// pack resizes the dialog to fit the new label lengths.
		if(initialized) {
			updateLabels();
			pack();
			repaint();
		}
	}
}
