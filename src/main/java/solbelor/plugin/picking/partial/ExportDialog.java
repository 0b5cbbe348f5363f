/*
 * Collects picked features in a non-modal dialog list and writes them as one GML feature
 * collection on save. Features come in through addOwnerFeatures and replaceByOwnerFeatures. These
 * fill the shared features list, rebuild the JList from it and pass the same list to the
 * operator's selection management, so the scene highlights match the list. Closing the dialog, the
 * close button and a save that does not throw all empty the view, set the list to null and clear
 * the scene selection; the next add creates a new list.
 */
package solbelor.plugin.picking.partial;

import solbelor.plugin.picking.PartialExportOperator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.Namespace;
import ogc.gml.Visualizable;

import tool.fileFilter.GenericFileFilter;

/**
 * provides a dialog with a list view of picked features
 * and options to store and close, in case picked features
 * are intended to be persisted in a gml
 *
 */
public class ExportDialog extends Dialog {

	/**
	 * Supplies the frame that parents the file chooser and gets repainted, and the selection
	 * management kept in step with the list.
	 */
	private PartialExportOperator partialExportOperator;
	private static final long serialVersionUID = 7813345879624401253L;
	private JButton save;
	private JButton close;
	/**
	 * Created on the first save and reused by later saves.
	 */
	private JFileChooser jfc;
    private JList selectionList;
	/**
	 * Same contents and order as the JList; null after a reset until a feature is added again.
	 */
	private LinkedList<GmlFeature> features;
    
    /** creates the dialog with the feature list and the close and save buttons */
	public ExportDialog( PartialExportOperator partialExportOperator, Frame frame )
	{
		// Non-modal, so the main frame stays usable for picking more features while the dialog is
		// open.
		super( frame, "FeatureCollection", false );
		this.partialExportOperator = partialExportOperator;
		setLayout( new BorderLayout() );
		JPanel bPanel = new JPanel( new GridLayout( 2, 1 ) );		
		bPanel.add( close = new JButton( "close" ) );
		features = new LinkedList<GmlFeature>();
		addWindowListener( new WindowAdapter()
		{
			// Runs after dispose and does the same reset as the close button.
			public void windowClosed( WindowEvent e ) 
			{
				super.windowClosed( e );
				selectionList.setListData( new Object[]{} );
				features = null;
				ExportDialog.this.setVisible( false );  
				partialExportOperator.getSelectionManagement().clearSelections();
				partialExportOperator.getFrame().repaint();
			}

			// Disposing the dialog makes AWT fire windowClosed, where the list and the scene
			// selection are reset.
			public void windowClosing( WindowEvent e )
			{
				super.windowClosing( e );
				ExportDialog.this.dispose();
			}
		} );
		// Discards the collected features without saving and removes their highlight from the
		// scene.
		close.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				selectionList.setListData( new Object[]{} );
				features = null;
				ExportDialog.this.setVisible( false );
				partialExportOperator.getSelectionManagement().clearSelections();
				partialExportOperator.getFrame().repaint();
			}
		} );
		bPanel.add( save = new JButton( "save as" ) );
		save.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
	        	// Nothing is written when the list was never filled or has already been reset.
	        	if( features== null || features.isEmpty() )
	        		return;

	        	Iterator<GmlFeature> iter = features.iterator();
	        	Document gml = new Document();
	        	gml.addNamespace( "gml", "http://www.opengis.net/gml" );
	        	GmlFeature root;
	        	GmlFeature added = null;
	        	boolean failed = false;
	        	try
	        	{
	        		// The new document takes its origin from the document of the first listed
	        		// feature.
	        		if( ExportDialog.this.features.getFirst()!= null )
	        			gml.setOrigin( ExportDialog.this.features.getFirst().getDocument().getOrigin() );
	        		// The root is a FeatureCollection in the gml namespace, and each feature goes
	        		// into its own featureMember property below it.
	        		gml.setRoot( root = new GmlFeature( gml.getGmlNamespace(), "FeatureCollection" ));
        	    	while( iter.hasNext() )
        	    	{
        	    		GmlProperty member = new GmlProperty( gml.getGmlNamespace(), "featureMember" );
        			    member.addChild( added = iter.next() );
        			    // The feature and its children may use any namespace of their document, e.g.
        			    // xlink in links, so all of them are declared; a prefix declared already keeps
        			    // its first URI.
        			    Iterator<Namespace> namespaces = added.getDocument().getNamespaces();
        			    while( namespaces.hasNext() )
        			    	gml.registerNamespace( namespaces.next() );
        			    root.addChild( member );
  
        	    	}      	    	

	        	   	if( jfc == null )
	                {
	                    jfc = new JFileChooser();
	                    jfc.setAcceptAllFileFilterUsed( false );
	                    jfc.setFileFilter( new GenericFileFilter( new String[]{"gml"} ) );
	                    jfc.setFileSelectionMode( JFileChooser.FILES_ONLY );
	                    jfc.setMultiSelectionEnabled( false );
	                }

	    			if( jfc.showSaveDialog( partialExportOperator.getFrame() )== JFileChooser.APPROVE_OPTION )
	    			{
	    				File destination = jfc.getSelectedFile();
	    				// Example: a chosen /data/town.txt becomes /data/town.gml, and /data/town
	    				// also becomes /data/town.gml, because its last dot lies before the
	    				// separator or is missing; names ending in .gml or .xml are kept as they
	    				// are.
	    				if( !destination.getAbsolutePath().endsWith( ".gml" ) &&
	    					!destination.getAbsolutePath().endsWith( ".xml" ) )
	    				{
	    					String path = destination.getAbsolutePath();
	    					// Only a dot in the file's name counts, not one in a directory name.
	    					if( path.lastIndexOf( "." )> path.lastIndexOf( File.separator ) )
	    						path = path.substring( 0, path.lastIndexOf( "." ) );
	    					path += ".gml";

	    					destination = new File( path );
	    					destination.createNewFile();
	    				}

	    				PrintWriter out = new PrintWriter( new FileOutputStream( destination ) );

	    				gml.print( new StringBuffer( "" ), ' ', out, new StringBuffer( "\n" ) );

	    				out.close();
	    			}
            	
	        	}
	        	catch( Exception e1 )
	        	{
		        		// Any exception, from building the collection to writing the file, is
		        		// shown to the user. The early return below then keeps the list and the
		        		// scene selection, so the save can be tried again.
		        		e1.printStackTrace();
		        		failed = true;
		        		JOptionPane.showMessageDialog( ExportDialog.this, "Saving failed: " + e1.getMessage(),
		        			"Save", JOptionPane.ERROR_MESSAGE );
	        	}
	        	// Hanging in the collection gave the features and their children its document;
	        	// setting their own parent again gives them back theirs.
	        	for( GmlFeature feature : features )
	        		feature.setParent( feature.getParentElement() );
	        	if( failed )
	        		return;
            	
				// The list is emptied and the dialog hidden whether the save succeeded or was
				// cancelled.
				selectionList.setListData( new Object[]{} );
				features = null;
				partialExportOperator.getSelectionManagement().clearSelections();
				ExportDialog.this.setVisible( false );         	
			}
		} );
		add( bPanel, BorderLayout.SOUTH );
		selectionList = new JList();
		JScrollPane jsp = new JScrollPane( selectionList );
		add( jsp, BorderLayout.CENTER );	
		jsp.setBorder( new TitledBorder( "featureMember" ) );
		// The popup reads the current list selection through getSelected when it opens, so it
		// keeps no copy of the features.
		selectionList.setComponentPopupMenu( new ListPopupMenu( this ) );

		selectionList.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent me )
			{
				super.mouseClicked( me );
				// A double click first arrives as a single click, which highlights the feature.
				// The second event then removes it from the list and the view and clears the scene
				// highlight.
				if( me.getClickCount() > 1 )
				{
					if( !selectionList.isSelectionEmpty() )
					{
						features.remove( selectionList.getSelectedValue() );
						selectionList.setListData( features.toArray() );		
						selectionList.revalidate();
						partialExportOperator.getSelectionManagement().clearSelections();
					}
				}
				else
				{
					if( !selectionList.isSelectionEmpty() )
					{
						partialExportOperator.getSelectionManagement().replaceSceneObjectsBy( 
							( GmlFeature ) selectionList.getSelectedValue() );
					}
				}
			}
		});
	}

	/** adds upwards recursively all owner features to the list */
	public void addOwnerFeatures( Visualizable visualizable )
	{
		// Recreates the list after a close or save has set it to null.
		if( features== null )
    		features = new LinkedList<GmlFeature>();
		
		// The visualizable puts its owner features into the shared list; the view and the scene
		// selection are then rebuilt from the whole list.
		visualizable.getOwnerFeatures( features );
		selectionList.setListData( features.toArray() );
		selectionList.revalidate();
		partialExportOperator.getSelectionManagement().replaceSceneObjectsBy( features );
		requestFocus();
	}
	
	/** replace by owner features */
	public void replaceByOwnerFeatures( GmlFeature feature )
	{
		if( features== null )
    		features = new LinkedList<GmlFeature>();
		
		// Only a feature that is currently listed is replaced; otherwise the only effect is the
		// focus request.
		if( features.remove( feature ))
		{

			feature.getOwnerFeatures( features );
			selectionList.setListData( features.toArray() );
			selectionList.setSelectedIndex( features.size()-1 );
			selectionList.revalidate();
			partialExportOperator.getSelectionManagement().replaceSceneObjectsBy( features );
		}
		requestFocus();
	}	
	
	/**
	 * @return the selected list element
	 */
	public GmlFeature getSelected()
	{
		// The cast holds because the list data only ever comes from features.toArray(); null means
		// nothing is selected.
		Object selected = selectionList.getSelectedValue();
		if( selected!= null )
			return ( GmlFeature ) selected;
		else
			return null;
	}
}
