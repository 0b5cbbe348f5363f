/*
 * Builds a context menu for one GML feature whose items open semantics, geometry-tree or
 * height-scale dialogs, delete the feature's scene shapes, or move the camera to the feature's
 * bounds. One constructor serves a picked 3D shape and offers semantics, height scale and delete.
 * The other serves the scene tree and offers semantics, geometry tree, height scale and goto. Most
 * handlers read the current feature from gf at click time, so setFeature must run before the menu
 * is shown; setVisible refuses to show the menu while gf is null. Item texts start as English
 * literals and are replaced from a resource bundle when setLocale runs after a constructor has
 * finished.
 */
package solbelor.gui.scenetree;

import solbelor.SolbelorViewer;
import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.plugin.picking.info.FeatureInfoDialog;
import solbelor.plugin.picking.info.GeometryInfoDialog;
import solbelor.plugin.picking.info.HeightScaleDialog;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.j3d.GmlShape3d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.vecmath.Point3d;

import ogc.gml.GmlFeature;
import ogc.gml.GmlGrid;
import ogc.gml.NodeElement;

public class FeatureInfoPopup 
extends JPopupMenu
{
	private	static final 		long serialVersionUID 		= -3564290143668198340L;
	private static final 	Logger log 	= Logger.getLogger(FeatureInfoPopup.class.getCanonicalName());
	/**
	 * Bundle base name, passed to ResourceBundle.getBundle in setLocale and quoted in the
	 * missing-translation warnings.
	 */
	private static final		String RessourceLocation		= "config.i18n.FeatureInfoPopup.labels";
	/**
	 * Null until setLocale loads a bundle; while it is null, updateLabels changes nothing.
	 */
	private	ResourceBundle	   	localizedLabels;

	/**
	 * Set at the end of each constructor, so a setLocale call made before every menu item exists
	 * only loads the bundle and does not relabel.
	 */
	private boolean initialized = false;

	private SolbelorViewer owner;
	/**
	 * Only the shape constructor sets this; in the tree variant it stays null, so the height-scale
	 * handler there searches the feature instead.
	 */
	private	GmlShape3d	gs3d;
	/**
	 * Current feature, filled by setFeature and read by the handlers when clicked rather than when
	 * built.
	 */
	private GmlFeature	gf;
	/**
	 * Only the tree constructor sets this; it is handed to FeatureInfoDialog together with gf.
	 */
	private PortrayalCatalogue pc;
	/**
	 * Menuitems.
	 */
	private	JMenuItem	heightScaleMenuItem;
	/**
	 * Each item stays null unless its constructor creates it, which is why updateLabels
	 * null-checks every one.
	 */
	private	JMenuItem	semanticsMenuItem;
	private	JMenuItem	deleteMenuItem;
	private	JMenuItem	parentsMenuItem;
	private	JMenuItem	geometryMenuItem;
	private	JMenuItem	goThereMenuItem;
	/**
	 * @param label
	 */
	public FeatureInfoPopup(final SolbelorViewer viewer,
							final	String				label,
							final	GmlShape3d			gs3d)
	{
		super(label);
		owner = viewer;
		this.gs3d	=	gs3d;
		
		// In the shape variant the semantics dialog is built from the shape's visualizable object,
		// not from gf.
		semanticsMenuItem = new JMenuItem("access semantics");
		{	// Attach functionality
			add(semanticsMenuItem);
			semanticsMenuItem.addActionListener(new ActionListener(){
	
				/* (non-Javadoc)
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent arg0) 
				{
					try{
					FeatureInfoDialog fid = new FeatureInfoDialog(FeatureInfoPopup.this.owner.parent,
																 gs3d.getVisualizable());
					// getLocation is relative to the invoker, whereas the tree variant uses screen
					// coordinates.
					fid.setLocation(FeatureInfoPopup.this.getLocation());
					fid.repaint();
					fid.setVisible(true);
					}catch(Exception e){e.printStackTrace();}
					
				}
				
			});
		}
		addSeparator();
		// The height-scale item exists here only when the shape visualizes a GmlGrid; otherwise
		// the field stays null and setFeature leaves visibility alone.
		if(gs3d != null)
			if(gs3d.getVisualizable() instanceof GmlGrid){
				heightScaleMenuItem = new JMenuItem("set height scale");
				
				add(heightScaleMenuItem);
				heightScaleMenuItem.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent ae) {
						GmlGrid grid = (GmlGrid)gs3d.getVisualizable();
						
						try{
							HeightScaleDialog hsd = new HeightScaleDialog(FeatureInfoPopup.this.owner.parent,
																		   grid);
							hsd.setLocation(FeatureInfoPopup.this.getLocation());
							hsd.setVisible(true);
						}catch(Exception e){e.printStackTrace();}
					}
					
				});
			}
		addSeparator();
		deleteMenuItem = new JMenuItem("delete this and children");
		add(deleteMenuItem);
		
		deleteMenuItem.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent event) 
			{
				// The feature is captured when clicked, so the one last passed to setFeature is
				// deleted.
				GmlFeature feature = gf;
				if(JOptionPane.showConfirmDialog(FeatureInfoPopup.this.owner,
						("Do you really want to delete the feature:\n" + feature.getLocalName()),
													 "delete feature",
													 JOptionPane.OK_CANCEL_OPTION,
													 JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION)
				{
					feature.destroy();
					// Collection runs after destroy; each returned node is cast to Shape3D, and an
					// empty list means nothing is removed and no event fires.
					LinkedList<Node> shapes = feature.collectUnlinkedSceneObjects();
					Shape3D				shape;
					
					Iterator<Node> iter = shapes.iterator();
					
					if(iter.hasNext())
					{
						shape = (Shape3D)iter.next();
						
						// The first shape's parent is cast to BranchGroup, and its own parent
						// receives the group back once the children are removed.
						Node node = shape.getParent();
						Node node_2 = node.getParent();
						
						// Detach the group before changing its children, then reattach it
						((BranchGroup)node).detach();
						((Group)node).removeChild(shape);
						
						// Later shapes are removed from the first shape's group, not from their
						// own parents.
						while(iter.hasNext())
						{
							shape = (Shape3D)iter.next();
							
							((Group)node).removeChild(shape);
						}
						((Group)node_2).addChild(node);
						
						// shape now holds the last node iterated; its scene's DELETE event is what
						// SceneObjectTreeDisplay.handleSelection answers by rebuilding its
						// document list.
						if(shape instanceof GmlShape3d)
							((GmlShape3d)shape).getScene().fireSelectionEvent("DELETE");
					}
				}
			}
			
		});
		
		initialized = true;
		I18n.registerForL10n(this);
	}
	
	public FeatureInfoPopup(	final	SolbelorViewer	viewer,
							 	final String 			label,
							 	final PortrayalCatalogue _pc)
	{
		super(label);
		
		this.owner = viewer;
		this.pc = _pc;
		
		// Tree variant: the semantics item is kept in parentsMenuItem and relabeled with the same
		// keys as semanticsMenuItem.
		parentsMenuItem = new JMenuItem("access semantics");
		add(parentsMenuItem);
		
		parentsMenuItem.addActionListener(new ActionListener(){
			/*(non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent arg0) 
			{
				try
				{
					final FeatureInfoDialog	fid = new FeatureInfoDialog(	FeatureInfoPopup.this.owner.parent,
																			FeatureInfoPopup.this.gf,
	                                                						FeatureInfoPopup.this.pc);
					// getLocationOnScreen throws while the popup is not showing; the swallowed
					// exception leaves the dialog at its default position.
					try{fid.setLocation(FeatureInfoPopup.this.getLocationOnScreen());}catch(Exception e){}
					fid.repaint();
					fid.setVisible(true);
				}
				catch(final Exception e){e.printStackTrace();}
			}
		});
		
		addSeparator();
		
		geometryMenuItem = new JMenuItem("show assigned geometry tree");
		add(geometryMenuItem);
		
		geometryMenuItem.addActionListener(	new ActionListener()
		 									{
		 	/*(non-Javadoc)
		 	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 	 */
		 	public void actionPerformed(final ActionEvent ae) 
		 	{
		 		try
		 		{
		 			final GeometryInfoDialog gid = new GeometryInfoDialog(	FeatureInfoPopup.this.owner.parent,
		 																	FeatureInfoPopup.this.gf);
		 			try{gid.setLocation(FeatureInfoPopup.this.getLocationOnScreen());}catch(Exception e){}
		 			gid.setVisible(true);
		 		}catch(Exception e){e.printStackTrace();}
		 	}
		 });
		
		
		// Always created in this variant; setFeature then shows it only for RectifiedGridCoverage
		// features.
		heightScaleMenuItem = new JMenuItem("set height scale");
		add(heightScaleMenuItem);
		
		
		heightScaleMenuItem.addActionListener(	new ActionListener()
		 									{	
		 		/* (non-Javadoc)
		 		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 		 */
		 		public void actionPerformed(final ActionEvent ae)
		 		{
		 			// The grid comes from the shape's visualizable if it is a GmlGrid, else from a
		 			// breadth-first search for "RectifiedGrid" under a RectifiedGridCoverage or
		 			// ReliefFeature; with neither, the click does nothing.
		 			GmlGrid		grid			= null;
		 			String		featureLocalName	= "";
		 			
		 			if(FeatureInfoPopup.this.gf != null)
		 			{
		 				featureLocalName = FeatureInfoPopup.this.gf.getLocalName();
		 			}
		 			
		 			if(		FeatureInfoPopup.this.gs3d != null
		 				&&	FeatureInfoPopup.this.gs3d.getVisualizable() != null
		 					&& FeatureInfoPopup.this.gs3d.getVisualizable() instanceof GmlGrid)
		 			{
		 				grid = (GmlGrid)FeatureInfoPopup.this.gs3d.getVisualizable();
		 			}
		 			else if(featureLocalName.contentEquals("RectifiedGridCoverage") || featureLocalName.contentEquals("ReliefFeature"))
		 			{
		 				NodeElement gridNode = FeatureInfoPopup.this.gf.searchNodeBreadthFirst("RectifiedGrid");
		 				
		 				if(gridNode != null && gridNode instanceof GmlGrid)
		 					grid = (GmlGrid)gridNode;
		 			}

		 			if(grid != null)
		 			{
		 				try{
		 					final HeightScaleDialog hsd = new HeightScaleDialog(	FeatureInfoPopup.this.owner.parent,
		 																			grid);
		 					hsd.setLocation(FeatureInfoPopup.this.getLocation());
		 					hsd.setVisible(true);
		 				}catch(Exception e){e.printStackTrace();}
		 			}
		 		}
		 	});
		
		
		addSeparator();
		goThereMenuItem = new JMenuItem("goto");
		add(goThereMenuItem);
		
		goThereMenuItem.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent event) 
			{
				// Entries 0–2 and 3–5 are taken as the x, y, z of two opposite corners; for
				// {0,0,0,10,20,30} the center is (5,10,15) and the radius |−10−20−30|/3 = 20.
				final double[] cube = FeatureInfoPopup.this.gf.getBoundingCube();
				
				final Point3d center = new Point3d(	(cube[0] + cube[3]) / 2,
													(cube[1] + cube[4]) / 2,
													(cube[2] + cube[5]) / 2);
				final double radius = Math.abs(	(cube[0] - cube[3]) +
												(cube[1] - cube[4]) +
												(cube[2] - cube[5])) / 3;
				
					// The sphere becomes the navigation home point, and goHome then moves the view
					// to it.
					FeatureInfoPopup.this.owner.getNavigationManagment().setHomePoint(new BoundingSphere(center, radius));
					FeatureInfoPopup.this.owner.getNavigationManagment().goHome();
			}	
		});
		this.initialized	= true;
		I18n.registerForL10n(this);
	}
	
	/**
	 * Replaces the feature used by the handlers; when a height-scale item exists, gf must be
	 * non-null because its local name is read.
	 */
	public void setFeature(GmlFeature gf)
	{
		this.gf = gf;
		if(heightScaleMenuItem != null)
		{
			if(gf.getLocalName().contentEquals("RectifiedGridCoverage"))
				heightScaleMenuItem.setVisible(true);
			else
				heightScaleMenuItem.setVisible(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JPopupMenu#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean b) 
	{
		// Hiding always goes through; showing is silently suppressed until a feature has been set.
		super.setVisible(b && gf != null);
	}
	
	/**
	 * Updates the text on the labels.
	 * Prepare for changing the language.
	 */
	private	void updateLabels()
	{
		// All lookups share one try, so the first missing key leaves every later label unchanged.
		if(this.localizedLabels != null)
		{
			try
			{
				this.setLabel(this.localizedLabels.getString("title"));
				this.setToolTipText(this.localizedLabels.getString("tooltip"));
				
				if(this.heightScaleMenuItem != null)
				{
					this.heightScaleMenuItem.setText(this.localizedLabels.getString("height_scale"));
					this.heightScaleMenuItem.setToolTipText(this.localizedLabels.getString("height_scale_tooltip"));
				}
				if(this.semanticsMenuItem != null)
				{
					this.semanticsMenuItem.setText(this.localizedLabels.getString("semantics"));
					this.semanticsMenuItem.setToolTipText(this.localizedLabels.getString("semantics_tooltip"));
				}
				if(this.deleteMenuItem != null)
				{
					this.deleteMenuItem.setText(this.localizedLabels.getString("delete"));
					this.deleteMenuItem.setToolTipText(this.localizedLabels.getString("delete_tooltip"));
				}
				if(this.parentsMenuItem != null)
				{
					this.parentsMenuItem.setText(this.localizedLabels.getString("semantics"));
					this.parentsMenuItem.setToolTipText(this.localizedLabels.getString("semantics_tooltip"));
				}
				if(this.geometryMenuItem != null)
				{
					this.geometryMenuItem.setText(this.localizedLabels.getString("geometry"));
					this.geometryMenuItem.setToolTipText(this.localizedLabels.getString("geometry_tooltip"));
				}
				if(this.goThereMenuItem != null)
				{
					this.goThereMenuItem.setText(this.localizedLabels.getString("move_there"));
					this.goThereMenuItem.setToolTipText(this.localizedLabels.getString("move_there_tooltip"));
				}
			}
			catch(MissingResourceException e)
			{
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " + e.getKey());
				e.printStackTrace();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#setLocale(java.util.Locale)
	 */
	@Override
	public void setLocale(final Locale locale)
	{
		// The bundle is resolved through CustomClassLoader; if lookup fails, the previously loaded
		// bundle, or null, stays in place.
		super.setLocale(locale);
		
		try
		{
			this.localizedLabels = ResourceBundle.getBundle(RessourceLocation,
															locale,
															CustomClassLoader.getInstance());
		}
		catch(final MissingResourceException e)
		{
			log.warning("Can't find Ressource for: " + RessourceLocation);
			e.printStackTrace();
		}

		// Before construction ends the items may not exist yet, so relabeling waits for
		// initialized.
		if(this.initialized)
		{
			this.updateLabels();
			this.repaint();
		}
	}
}
