package igg.aristoteles.extension.gml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import ogc.gml.Document;
import ogc.gml.util.sax.reader.DocumentReader;
import ogc.gml.util.sax.reader.Reader;
import ogc.gml.util.sax.reader.ZipArchiveReader;

import solbelor.Solbelor;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.importer.gml.GMLAccessoryPanel;
import solbelor.plugin.importer.gml.GMLValidation;
import tool.fileFilter.GenericFileFilter;

/**
 * Imports GML and CityGML files (plain or zipped, several at once) and shows each as a scene.
 * The chooser's accessory panel holds the reading options: validation, the model (chosen or
 * detected by the file's default namespace), learning and saving the learned model, the
 * appearance model and the reference system.
 */
public class GmlMultiSceneImporter extends AbstractSceneImporter
{
	private static final String BASE_MODEL = "config/schema/BaseGML.xml";

	private static final String APPEARANCE_MODEL = "config/appearance.xml";

	private GenericFileFilter filter = new GenericFileFilter("gml", "xml", "zip");

	private GMLAccessoryPanel panel;

	public String getId()
	{
		return "file.import.gml";
	}

	public String getGroupId()
	{
		return null;
	}

	public String getSimpleName()
	{
		return "GML";
	}

	public String getDescription()
	{
		return "Importer for GML and CityGML files (gml, xml, zip)";
	}

	public FileFilter getImportFilter()
	{
		return this.filter;
	}

	/**
	 * Imports the file set to open automatically, else the files chosen in the chooser.
	 */
	protected void buildScene() throws IOException, URISyntaxException
	{
		if (getAutomaticOpenFile() != null) {
			File file = getAutomaticOpenFile();
			// Cleared before importing, so the next call opens the chooser again even when this
			// import fails.
			setAutomaticOpenFile(null);
			// Without a chooser the options are fixed: no validation, model detection and learning
			// on, nothing saved.
			executeImport(new File[] { file }, false, true, true, false);
			return;
		}
		JFileChooser chooser = getJFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(this.filter);
		chooser.setMultiSelectionEnabled(true);
		chooser.setDialogTitle("Import GML");
		// The panel is made once and put back on the chooser each time, because it is removed from
		// the chooser after every dialog.
		if (this.panel == null) this.panel = new GMLAccessoryPanel(chooser);
		else this.panel.reapply(chooser);
		this.panel.setHomeDirectory(getHome());
		chooser.setCurrentDirectory(getSolbelor().getPreferencesDialog().getLastDirectory());
		int answer = chooser.showOpenDialog(getSolbelor());
		// The selection is read first; the accessory and multi selection are then undone, whatever
		// the answer.
		File[] files = chooser.getSelectedFiles();
		chooser.setAccessory(null);
		chooser.setMultiSelectionEnabled(false);
		if (answer != JFileChooser.APPROVE_OPTION) return;
		executeImport(files, this.panel.isVaildationSelected(), this.panel.isAutomaticModelDetectionSelected(),
				this.panel.isLearnSelected(), this.panel.isLearnAndSaveSelected());
	}

	/**
	 * Reads each file and shows it as a scene; a file that fails is reported and the rest go on.
	 * 
	 * @param validate validate each file against its schema first and show the messages
	 * @param automaticModelDetection take the model in config/schema whose default namespace is the
	 *            file's, else the chosen one
	 * @param learn extend the model from the file
	 * @param learnAndSave extend the model and save it
	 */
	public void executeImport(File[] files, boolean validate, boolean automaticModelDetection, boolean learn, boolean learnAndSave) throws IOException
	{
		Solbelor solbelor = getSolbelor();
		// Without a panel, when no chooser has been shown yet, the default appearance model is
		// taken, as with the model below.
		URI appearanceModel = new File(this.panel != null ? this.panel.getAppearanceModel() : APPEARANCE_MODEL).toURI();
		for (File file : files) {
			try {
				if (validate) showValidation(file);
				Reader[] readers;
				// Zip archives get one reader per entry and take neither the model choice nor
				// learning.
				if (GenericFileFilter.getExtension(file).equalsIgnoreCase("zip")) {
					readers = ZipArchiveReader.createReader(file, appearanceModel);
					// An archive without entries fails like any other file and is reported below.
					if (readers == null) throw new IOException("no gml or xml entry in " + file);
				} else {
					String model = this.panel != null ? this.panel.getGmlModel() : BASE_MODEL;
					if (automaticModelDetection) {
						String detected = ZipArchiveReader.getConfiguredSchema(file);
						// A file whose namespace matches no configured model keeps the chosen one.
						if (detected != null) model = detected;
					}
					URI saveModel = null;
					if (learnAndSave)
						saveModel = new File(this.panel != null ? this.panel.getGmlSaveModel() : "config/schema/LearnedGML.xml").toURI();
					// Saving implies learning, so learn is also on when only learnAndSave is set.
					readers = new Reader[] { DocumentReader.createReader(file, new File(model).toURI(), learn || learnAndSave, saveModel,
							appearanceModel, solbelor) };
				}
				for (Reader reader : readers) {
					// For the first document the origin may still be null; showDocument then takes
					// the document's own.
					Document doc = reader.parse(solbelor.getViewer().getOrigin(), solbelor.getViewer().getRegistry(), solbelor);
					new GMLDocumentConverter(solbelor).showDocument(doc);
				}
				// The file is remembered only after all its documents are shown.
				solbelor.getPreferencesDialog().setLastFile(file, getClass().getName(), solbelor);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(solbelor, file + ":\n" + e, "GML import", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Validates the file and shows the validation's messages.
	 */
	private void showValidation(File file) throws Exception
	{
		GMLValidation validation = new GMLValidation(file.getAbsolutePath());
		// The message stream is taken before the validation starts; the loop reads until the
		// stream ends.
		BufferedReader messages = new BufferedReader(new InputStreamReader(validation.getValidationMessageStream()));
		validation.start();
		StringWriter text = new StringWriter();
		try {
			for (String line; (line = messages.readLine()) != null;)
				text.append(line).append('\n');
		} catch (IOException e) {
			// the validation stopped without closing its messages
			text.append(e.toString());
		}
		// 20 rows by 60 columns, scrolled when the messages are longer.
		JTextArea area = new JTextArea(text.toString(), 20, 60);
		area.setEditable(false);
		JOptionPane.showMessageDialog(getSolbelor(), new JScrollPane(area), "validation of " + file.getName(), JOptionPane.INFORMATION_MESSAGE);
	}
}
