/*
 * Popup menu for the export dialog's list, with a disabled title naming the selected feature and
 * an item that replaces that feature by its owner features. Its texts are set each time it is
 * shown, from the dialog's current selection, and it does not open when nothing is selected.
 */
package solbelor.plugin.picking.partial;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ogc.gml.GmlFeature;

/**
 * a popupmenu which provides a title and
 * a replace menu item
 */
public class ListPopupMenu 
extends JPopupMenu 
{
	private static final long serialVersionUID = -7107444916748087477L;
	/**
	 * The feature the replace item last acted on.
	 */
	private GmlFeature base;
	private JMenuItem title;
	private JMenuItem replace;
	private ExportDialog ed;
	
	public ListPopupMenu( ExportDialog ed )
	{
		this.ed = ed;
		title = new JMenuItem();
		replace = new JMenuItem();
		add( title );
		add( replace );
		replace.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				base = ListPopupMenu.this.ed.getSelected();
				if( base== null )
					return;
				
				// A feature without a parent has no owner to replace it with, so the menu stays as
				// it is.
				if( !base.hasParent() )
					return;
				
				ListPopupMenu.this.ed.replaceByOwnerFeatures( base );
				ListPopupMenu.this.setVisible( false );
			}
		} );
	}

	/** show main menu */
	public void setVisible( boolean visible )
	{
		if( !visible )
			super.setVisible( false );
		else
		{
			GmlFeature feature;
			if( ( feature = ed.getSelected())!= null )
			{
				// The title is the feature's toString text followed by its id attribute in
				// brackets.
				title.setText( feature.toString() + "-["+ feature.getAttributeValue( "id" ) +"]" );
				title.revalidate();
				title.setEnabled( false );
				
				replace.setText( "replace by parent feature" );
				replace.revalidate();
				
				super.setVisible( true );
			}
		}
	}
}
