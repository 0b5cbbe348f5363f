/*
 * Tests the XSLT converter plug-in through its Swing dialog. The transform helper starts the
 * plug-in on the event thread, fills the first two text fields with the input and output paths,
 * presses Transform, and returns the dialog hidden but not disposed. The tests then read that
 * dialog's combo boxes or labels. They cover three cases: a small CityGML document converted with
 * the offered stylesheet, a truncated input flagged with an error label, and an unreadable
 * transformation list that a newly built dialog replaces.
 */
package calsazo.xslt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calsazo.xslt.gui.XSLTConverterDialog;
import solbelor.Program;

public class XSLTConverterPlugInTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens the converter from its plug-in, transforms the input into the output with the
	 * stylesheet the dialog offers and returns the dialog, hidden again.
	 */
	private Window transform(File in, File out) throws Exception
	{
		// The cast holds only while the viewer maps this canonical class name to an
		// XSLTConverterPlugIn instance.
		XSLTConverterPlugIn plugIn = (XSLTConverterPlugIn) Program.start().getViewer().getImporterByClassPath(XSLTConverterPlugIn.class.getCanonicalName());
		List<Window> shown = new ArrayList<Window>();
		// Every Swing step runs inside invokeAndWait, so the fields are set and the button clicked
		// before transform returns. The checked exception from start is wrapped because the
		// Runnable cannot throw it.
		SwingUtilities.invokeAndWait(() -> {
			try {
				plugIn.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Window dialog = null;
			// If several converter dialogs are showing, the last one in getWindows order is used.
			// If none is showing, dialog stays null.
			for (Window window : Window.getWindows())
				if (window instanceof XSLTConverterDialog && window.isShowing()) dialog = window;
			List<JTextField> fields = Program.components(dialog, JTextField.class);
			fields.get(0).setText(in.getPath());
			// postActionEvent runs the input field's action listeners as Enter would, before the
			// output path is filled in.
			fields.get(0).postActionEvent();
			fields.get(1).setText(out.getPath());
			for (JButton button : Program.components(dialog, JButton.class))
				if ("Transform".equals(button.getText())) button.doClick();
			// The dialog is hidden rather than disposed so the tests can still search its
			// components. The list carries it out of the lambda, because locals used there must be
			// effectively final.
			dialog.setVisible(false);
			shown.add(dialog);
		});
		return shown.get(0);
	}

	@Test
	public void cityGmlIsConvertedWithTheShippedStylesheet() throws Exception
	{
		File in = tmp.newFile("city.gml");
		Files.writeString(in.toPath(), "<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\" xmlns:bldg=\"http://www.opengis.net/citygml/building/1.0\""
				+ " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.opengis.net/citygml/1.0 http://schemas.opengis.net/citygml/1.0/cityGMLBase.xsd\">"
				+ "<core:cityObjectMember><bldg:Building gml:id=\"B1\"/></core:cityObjectMember></core:CityModel>");
		File out = new File(tmp.getRoot(), "out.gml");
		// Index 2 is the third combo box in the order Program.components returns them, and it must
		// show the stylesheet name.
		assertEquals("cityGML2gml.xslt", Program.components(transform(in, out), JComboBox.class).get(2).getSelectedItem());
		String converted = Files.readString(out.toPath());
		// The converted text is passed as the message, so a failing check prints the whole output.
		assertTrue(converted, converted.contains("<gml:FeatureCollection") && converted.contains("<gml:featureMember><bldg:Building"));
	}

	@Test
	public void inputThatIsNoXmlIsReportedAsNotTransformed() throws Exception
	{
		File in = tmp.newFile("broken.gml");
		// Only an opening root tag is written, so the input is not well-formed XML.
		Files.writeString(in.toPath(), "<core:CityModel xmlns:core=\"http://www.opengis.net/citygml/1.0\">");
		Window dialog = transform(in, new File(tmp.getRoot(), "out.gml"));
		assertTrue(Program.components(dialog, JLabel.class).stream().anyMatch(label -> "Error!".equals(label.getText())));
	}

	@Test
	public void unreadableTransformationListIsBuiltAnewFromTheStylesheets() throws Exception
	{
		// This writes into config under the working directory, not into the temporary folder,
		// leaving an unclosed root element there.
		Files.writeString(new File("config/translist.xml").toPath(), "<TransList>");
		solbelor.Solbelor app = Program.start();
		List<Window> built = new ArrayList<Window>();
		SwingUtilities.invokeAndWait(() -> built.add(new XSLTConverterDialog(app)));
		assertTrue(Program.components(built.get(0), JComboBox.class).get(0).getItemCount() > 0);
		SwingUtilities.invokeAndWait(built.get(0)::dispose);
	}

}
