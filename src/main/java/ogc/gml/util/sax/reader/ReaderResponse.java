/*
 * Collects published objects and shows them, one toString per line, in a modeless, scrollable text
 * dialog.
 */
package ogc.gml.util.sax.reader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReaderResponse
{

	private Component application;
	private ArrayList<Object> response;


	public ReaderResponse(Component application)
	{
		this.application = application;
		this.response = new ArrayList<Object>();
	}


	public void publish(Object response)
	{
		if(this.response==null)
			this.response = new ArrayList<Object>();

		this.response.add(response);
	}

	/**
	 * Returns false without showing anything when nothing was published. Entries are never
	 * cleared, so a second call opens another dialog listing them all again.
	 */
	public boolean showResponse()
	{
		if(this.response==null || this.response.isEmpty())
			return false;


		final JTextArea textArea = new JTextArea();
		final JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(480, 640));
		textArea.setWrapStyleWord(true);
		for(Object o : this.response)
		{
			textArea.append(o.toString());
			textArea.append("\n");
		}

		final JDialog message = new JDialog();
		message.getContentPane().setLayout(new BorderLayout());
		// Modeless, so the call returns right away instead of waiting for the dialog to close.
		message.setModalityType(Dialog.ModalityType.MODELESS);
		message.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		message.getContentPane().add(scrollPane, BorderLayout.CENTER);
		message.pack();
		message.setVisible(true);
		return true;
	}

}
