package ogc.gml.util;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ogc.gml.Document;

/**
 * output of gml documents to file in right format
 * 
 */
public class GmlOutputter {

	/**
	 * With no component set, write overwrites without asking and writeAs does nothing.
	 */
	private Component app = null;

	/**
	 * constructor of {@link GmlOutputter}
	 */
	public GmlOutputter() {
	}

	/**
	 * write a gml document to its base uri
	 * 
	 * @param gml
	 *            gml document to be written
	 * @throws FileNotFoundException
	 */
	public void write(Document gml) throws FileNotFoundException {
		// Choosing Yes falls through the switch and overwrites the file at the base URI.
		File file = new File(gml.getBaseURI());
		if (file.exists() && app != null) {
			// Closing the dialog returns CLOSED_OPTION, which is handled like Cancel.
			int result = JOptionPane.showConfirmDialog(app, gml.getBaseURI(),
					"overwrite existing file ?", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			switch (result) {
			case JOptionPane.CLOSED_OPTION:
			case JOptionPane.CANCEL_OPTION:
				return;
			case JOptionPane.NO_OPTION:
				JFileChooser jfc = new JFileChooser(gml.getBaseURI().toASCIIString());
				jfc.setMultiSelectionEnabled(false);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int jfcResult = jfc.showSaveDialog(app);
				if (jfcResult == JFileChooser.APPROVE_OPTION) {
					try {
						// If the chosen path is no valid URI the error is only printed, and the
						// file is still written to the chosen path.
						gml.setBaseURI(jfc.getSelectedFile().getAbsolutePath());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					file = jfc.getSelectedFile();
				} else
					return;
				break;
			}
		}

		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos);// outputstream to
		// writer
		BufferedWriter bw = new BufferedWriter(osw);// writer to bufferedwriter
		PrintWriter out = new PrintWriter(bw);// bufferedwriter to printwriter
		StringBuffer pre = new StringBuffer();
		// Every printed line ends with CRLF, and each nesting level is indented by one tab.
		StringBuffer post = new StringBuffer("\r\n");
		char stepChar = '\t';
		// The writer is neither flushed nor closed here, so the print call must flush the output
		// itself, or buffered text can be lost.
		gml.print(pre, stepChar, out, post);
		System.gc();
	}

	/**
	 * write a gml document to selected file
	 * 
	 * @param gml
	 *            gml document to be written
	 * @throws FileNotFoundException
	 */
	public void writeAs(Document gml) throws FileNotFoundException {
		if (app == null)
			return;
		File file = new File(gml.getBaseURI());
		JFileChooser jfc = new JFileChooser(new File(gml.getBaseURI()));
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int jfcResult = jfc.showSaveDialog(app);
		if (jfcResult == JFileChooser.APPROVE_OPTION) {
			// The base URI moves to the chosen file before the overwrite question, so Cancel still
			// leaves the document pointing at that file.
			gml.setBaseURI(jfc.getSelectedFile().toURI());
			file = jfc.getSelectedFile();
			if (file.exists() && app != null) {
				int result = JOptionPane.showConfirmDialog(app, gml.getBaseURI(),
						"overwrite existing file ?", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				switch (result) {
				case JOptionPane.CANCEL_OPTION:
					return;
				case JOptionPane.NO_OPTION:
					jfc = new JFileChooser();
					// The second chooser opens on the already chosen file taken as its directory.
					jfc.setCurrentDirectory(new File(gml.getBaseURI()));
					jfc.setMultiSelectionEnabled(false);
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfcResult = jfc.showSaveDialog(app);
					if (jfcResult == JFileChooser.APPROVE_OPTION) {
						gml.setBaseURI(jfc.getSelectedFile().toURI());
						file = jfc.getSelectedFile();
					} else
						return;
					break;
				}
			}

			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos);// outputstream to
			// writer
			BufferedWriter bw = new BufferedWriter(osw);// writer to bufferedwriter
			PrintWriter out = new PrintWriter(bw);// bufferedwriter to printwriter
			StringBuffer pre = new StringBuffer();
			StringBuffer post = new StringBuffer("\r\n");
			char stepChar = '\t';
			gml.print(pre, stepChar, out, post);
			System.gc();
		}
	}

	/**
	 * get actual java {@link Component}
	 * 
	 * @return actual java {@link Component}
	 */
	public Component getApp() {
		return app;
	}

	/**
	 * set actual java {@link Component}
	 * 
	 * @param app
	 *            actual java {@link Component}
	 */
	public void setApp(Component app) {
		this.app = app;
	}

}
