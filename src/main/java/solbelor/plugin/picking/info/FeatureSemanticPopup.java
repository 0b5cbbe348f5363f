/*
 * Builds a right-click popup for a picked 3D shape, with one submenu for each feature the shape
 * displays; each submenu opens dialogs for that feature's semantics, appearance, geometry and
 * parent features, and offers display switches and deletion. The constructor and addLayer collect
 * the shape's features and, through the two fetchFrom methods, a list of portrayals for each
 * feature found by walking up from the shape's geometry. generatePrimaryFeatureLevel pairs those
 * two lists in order and passes each pair to generateContent. generateContent and
 * generateSecondaryFeatureLevel call each other to nest "parents" submenus up the ownership chain.
 * Each feature menu adds its feature to collected and stores that position as the action command
 * of its items, which the listeners parse back to find the feature.
 */
package solbelor.plugin.picking.info;

import solbelor.gui.AppearanceCustomizationDialog;
import solbelor.gui.featureViews.FeatureSemanticDialog;
import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;
import solbelor.plugin.picking.info.wms.WMSClient;
import solbelor.portrayal.PortrayalCatalogue;
import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.j3d.GmlShape3d;
import solbelor.portrayal.j3d.Portrayal;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.Node;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlAbstractGeometry;
import ogc.gml.GmlFeature;
import ogc.gml.GmlGeometry;
import ogc.gml.GmlGrid;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;
import ogc.gml.PortrayalElement;

public class FeatureSemanticPopup extends JPopupMenu {
	/* *************************************************
	 * Statics
	 * *************************************************/
	private static final long serialVersionUID = 6903816187084296787L;
	
	/**
	 * Instance of Package's logger
	 */
	private static final Logger log = Logger.getLogger(FeatureSemanticPopup.class.getCanonicalName());
	
	/**
	 * ResourceBundle for multi-language support 
	 */
	private static final String RessourceLocation = "config.i18n.FeatureSemanticPopup.labels";
	
	/* *************************************************
	 * Variables
	 * *************************************************/
	private ResourceBundle localizedLabels;
	
	/**
	 * Menu Texts:
	 * 
	 * Translation is done by loading those labels from localized
	 * ressource provided by the I18n class.
	 */
	private String parentsMenuTitle = "parents";
	/**
	 * Menu texts are read when generateContent builds an item, so a change made by updateLabels
	 * reaches only menus built afterwards, for instance by addLayer.
	 */
	private String parentsMenuItemText = "access parent tree view";
	private String semanticsMenuItemText = "access semantic editor";
	private String appearancesMenuItemText = "access appearances";
	private String shapeGeometryMenuItemText = "access shape geometry";
	private String heightScaleMenuItemText = "set height scale";
	private String editAppearanceMenuItemText = "edit individual appearances";
	private String openEditorMenuItemText = "edit appearance ";
	private String showGeometryMenuItemText = "show assigned geometry tree";
	private String showSurfaceMenuItemText = "show surface";
	private String showOutlineMenuItemText = "show outline";
	private String deleteMenuItemText = "delete this and children";
	
	/**
	 * Menu ToolTips:
	 * 
	 * Translation is done by loading those labels from localized
	 * ressource provided by the I18n class.
	 */
	private String parentsMenuItemToolTip = "access parent tree view";
	private String semanticsMenuItemToolTip = "access semantic editor";
	private String appearancesMenuItemToolTip = "access appearances";
	private String shapeGeometryMenuItemToolTip = "access shape geometry";
	private String heightScaleMenuItemToolTip = "set height scale";
	private String editAppearanceMenuItemToolTip = "edit individual appearances";
	private String openEditorMenuItemToolTip = "edit appearance ";
	private String showGeometryMenuItemToolTip = "show assigned geometry tree";
	private String showSurfaceMenuItemToolTip = "show surface";
	private String showOutlineMenuItemToolTip = "show outline";
	private String deleteMenuItemToolTip = "delete this and children";
	
	/**
	 * Delete Confirmation Message
	 */
	private String deleteConfirmationMessage = "Do you really want to delete the feature:\n";
	private String deleteConfirmationTitle = "delete feature";
	
	
	/**
	 * Parent frame for the dialogs opened from the menu and for the WMS client.
	 */
	private Frame owner;
	
	/**
	 * Holds every node passed to generateContent, in call order; a node's position is the id
	 * written into its items' action commands. Nothing removes entries, so rebuilding the menu
	 * appends again and ids keep growing, while old ids still resolve.
	 */
	private LinkedList<Gml> collected;
	/**
	 * One list per feature reached by fetchFrom, kept in the same order as primaryFeatureList, and
	 * generatePrimaryFeatureLevel relies on that pairing; the entries are Portrayal objects, which
	 * generateContent casts them to.
	 */
	private LinkedList<LinkedList<Appearance>> portrayals;
	/**
	 * Starts as the list returned by the first shape's getFeatures and grows through addLayer,
	 * which skips features already present.
	 */
	private LinkedList<GmlFeature> primaryFeatureList;
	
	/**
	 * Only the constructor assigns this, so the shape-geometry, height-scale and WMS items always
	 * refer to the first shape, even after addLayer.
	 */
	private GmlShape3d gs3d;
	
	private WMSClient wmsClient;
	
	/**
	 * Becomes true once addLayer adds any new feature; from then on, every top-level menu that is
	 * built gets the layer icon, including the menus of the first shape.
	 */
	private boolean layer;
	
	/**
	 * Portrayal catalogue of the shape's world, passed to the info dialogs and to the appearance
	 * editor.
	 */
	private PortrayalCatalogue pc;
	
	/**
	 * Type code of the newest shape: generateContent adds the surface item only for 1 and the
	 * outline item only for 3, and adds neither for any other value.
	 */
	private byte shapeType = -1;
	
	/**
	 * Constructor.
	 */
	public FeatureSemanticPopup(Frame owner, String title, GmlShape3d gs3d) {
		super(title);
		I18n.registerForL10n(this);
		this.wmsClient = new WMSClient(owner);
		this.collected = new LinkedList<Gml>();
		this.owner = owner;
		this.layer = false;
		
		this.primaryFeatureList = gs3d.getFeatures();
		this.shapeType = gs3d.getType();
	
		this.pc = gs3d.getScene().getWorld().getPortrayalCatalogue();
	
		this.gs3d = gs3d;
		// fetchPortrayals must run first because it also creates the portrayals list that addLayer
		// later extends.
		this.generatePrimaryFeatureLevel(this.primaryFeatureList, this.fetchPortrayals(gs3d));
	}
	
	/**
	 * Merges the features of another shape into this popup. Only features not already listed are
	 * appended, and layer is set only when something new was added. Portrayal lists of the newly
	 * added features are appended to the existing ones, and the whole menu is then rebuilt.
	 * shapeType takes the newest shape's type, which decides the surface and outline items for
	 * every menu.
	 */
	public void addLayer(GmlShape3d gs3d) {
		LinkedList<GmlFeature> list = gs3d.getFeatures();
		Iterator<GmlFeature> iter = list.iterator();
		// Marks where the new shape's lists will start, because addFetchedPortrayals appends to
		// this.portrayals and returns that same list.
		int index = this.portrayals.size();
		LinkedList<LinkedList<Appearance>> fetched = this.addFetchedPortrayals(gs3d);
		
		while(iter.hasNext()) {
			GmlFeature next = iter.next();
			
			if(!this.primaryFeatureList.contains(next)) {
				this.primaryFeatureList.add(next);
				this.layer = true;
				index++;
			}
			else {
				// A duplicate feature's appended list is dropped and later lists shift down into
				// index; e.g. with an old size of 2 and new features A (already listed) and B at
				// positions 2 and 3, A removes position 2, B's list moves to 2, and B then
				// advances index to 3, so B stays paired with its own list.
				fetched.remove(index);
			}
		}
		
		this.shapeType = gs3d.getType();
		this.generatePrimaryFeatureLevel(this.primaryFeatureList, fetched);
	}

	/**
	 * Recursively search for all associated geometry objects and and 
	 * collect attached portrayal descriptors.
	 * 
	 * @param gs3d the selected shape
	 * @return the Appearance objects applied to the Shape3D.
	 */
	private LinkedList<LinkedList<Appearance>> fetchPortrayals(GmlShape3d gs3d) {
		LinkedList<GmlFeature> features = new LinkedList<GmlFeature>();
		// Replaces the whole portrayals list, which drops anything addLayer appended before.
		this.portrayals = new LinkedList<LinkedList<Appearance>>();
		LinkedList<Portrayal> search = new LinkedList<Portrayal>();
		
		// The shape's visualizable must be a GmlAbstractGeometry, or the cast throws
		// ClassCastException.
		this.fetchFrom((GmlAbstractGeometry)gs3d.getVisualizable(), search, this.portrayals, features);
		return this.portrayals;
	}
	
	/**
	 * Recursively search for all associated geometry objects and add 
	 * the attached portrayal descriptors.
	 * 
	 * @param gs3d the selected shape
	 * @return the Appearance objects applied to the Shape3D.
	 */
	private LinkedList<LinkedList<Appearance>> addFetchedPortrayals(GmlShape3d gs3d) {
		LinkedList<Portrayal> search = new LinkedList<Portrayal>();
		LinkedList<GmlFeature> features = new LinkedList<GmlFeature>();
		// Unlike fetchPortrayals, this keeps the existing portrayals and appends to them, so the
		// returned list holds both old and new entries.
		this.fetchFrom((GmlAbstractGeometry)gs3d.getVisualizable(), search, this.portrayals, features);
		return this.portrayals;
	}
	
	/**
	 * Walks upward from a geometry through its parent property and every linking property, using
	 * search as a stack: portrayals attached directly to this geometry are pushed on entry and
	 * taken off on exit, so each feature that is reached sees only the portrayals of the
	 * geometries on its own path.
	 */
	private void fetchFrom(GmlAbstractGeometry geometry, LinkedList<Portrayal> search, LinkedList<LinkedList<Appearance>> portrayal, LinkedList<GmlFeature> features) {
		LinkedList<Portrayal> remove = new LinkedList<Portrayal>();
		
		if(geometry.hasChildren()) {
			Iterator<Element> iter = geometry.getChildren();
			
			while(iter.hasNext()) {
				Object child = iter.next();
				if(child instanceof PortrayalElement) {
					remove.add(((PortrayalElement)child).getContent());
				}
			}
			
			search.addAll(remove);
		}
		
		if(geometry.hasParent()) {
			fetchFrom((GmlProperty)geometry.getParentElement(), search, portrayal, features);
		}
		
		// A linked geometry is reached from several properties, and each path can record its own
		// feature entry.
		if(geometry.isLinked()) {
			Iterator<Element> linking = geometry.getLinkingObjects();
			
			while(linking.hasNext()) {
				fetchFrom((GmlProperty)linking.next(), search, portrayal, features);
			}
		}
		
		// Takes this geometry's portrayals back off, so sibling paths that the caller explores
		// next do not inherit them.
		search.removeAll(remove);
	}
	
	/**
	 * A parent that is neither a geometry nor a feature ends the walk on this path without
	 * recording anything.
	 */
	private void fetchFrom(GmlProperty property, LinkedList search, LinkedList portrayal, LinkedList features) {
		if(property.hasParent()) {
			Element element = (Element) property.getParentElement();
			if(element instanceof GmlAbstractGeometry) {
				fetchFrom((GmlAbstractGeometry)element, search, portrayal, features);
			}
			
			if(element instanceof GmlFeature) {
				// A shallow clone is stored because search keeps changing as the walk continues.
				portrayal.add(search.clone());
				features.add(((GmlFeature)element).getQualifiedName());
			}
		}
	}
	
	private void generatePrimaryFeatureLevel(LinkedList<GmlFeature> features, LinkedList<LinkedList<Appearance>> portrayal) {
		// Clears the old items so that addLayer can rebuild the whole menu.
		this.removeAll();
		
		Iterator<GmlFeature> iter = features.iterator();
		// Each feature takes the next portrayal list; if there are fewer lists than features,
		// next() throws NoSuchElementException.
		Iterator<LinkedList<Appearance>> portrayalIter = portrayal.iterator();
		
		while(iter.hasNext()) {
			Gml node = iter.next();
			
			if(node instanceof GmlFeature) {
				LinkedList<GmlFeature> list = new LinkedList<GmlFeature>();
				// Fills list with the node's owners; an empty list means generateContent adds no
				// parents submenu.
				node.getOwnerFeatures(list);
				JMenu menu;
				
				// Top-level menus have no prefix and are never marked as links.
				this.add(menu = this.generateContent("", node, list, portrayalIter.next(), false));
				
				if(this.layer) {
					menu.setIcon(new ImageIcon("icon/layer.gif"));
				}
			}
			else
				portrayalIter.next(); //Portrayal must always be in sync with the nodes
		}
	}
	
	/**
	 * elements[index] is the property that ties the node to its index-th owner; index advances
	 * only on GmlFeature entries, which keeps the two lists in step.
	 */
	private JMenu generateSecondaryFeatureLevel(LinkedList<GmlFeature> features, NodeElement[] elements) {
		Iterator<GmlFeature> iter = features.iterator();
		JMenu menu = new JMenu(this.parentsMenuTitle);
		int index = 0;
		
		while(iter.hasNext()) {
			Gml node = iter.next();
			
			if(node instanceof GmlFeature) {
				LinkedList<GmlFeature> list = new LinkedList<GmlFeature>();
				node.getOwnerFeatures(list);
				// Parent menus get a "[property] of " prefix and no portrayals, and get a link
				// icon when the property is a link; each element must be a GmlProperty for the
				// cast to hold.
				menu.add(this.generateContent("[" + elements[index].getLocalName() + "] of ",
						node, list, null, ((GmlProperty)elements[index]).isLink()));
				index++;
			}
		}
		
		return menu;
	}
	
	private JMenu generateContent(String prefix, Gml node, LinkedList features,
			LinkedList individualPortrayal, boolean isLinked) {
		JMenu menu = new JMenu(prefix + node.getLocalName());
		
		if(isLinked)
			menu.setIcon(new ImageIcon("icon/link.gif"));
		
		// Building the parents submenu builds a full menu for each owner, which in turn builds
		// menus for its own owners, until it reaches features without owners; the whole chain is
		// built eagerly, before this menu's own items.
		if(!features.isEmpty()) {
			JMenu parents = this.generateSecondaryFeatureLevel(features, node.getParents());
			// An empty parents submenu is still added, but disabled.
			if(parents.getItemCount() < 1)
				parents.setEnabled(false);
			
			menu.add(parents);
			menu.addSeparator();
		}
		
		// Read after the parents submenu is built, so owners get lower ids than this node; e.g. a
		// node with one ownerless parent gets id n+1 when that parent gets n.
		int fid = this.collected.size();
		this.collected.add(node);
		
		JMenuItem parents = new JMenuItem(this.parentsMenuItemText);
		// The id travels as text; each listener parses it back with Integer.parseInt and casts the
		// looked-up node to GmlFeature, which holds because callers pass only features.
		parents.setActionCommand(String.valueOf(fid));
		menu.add(parents);
		parents.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					int id = Integer.parseInt(ae.getActionCommand());
					GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
					FeatureInfoDialog fid;
					fid = new FeatureInfoDialog(FeatureSemanticPopup.this.owner, feature, pc);
					try {
						// Inside the anonymous listener this is the popup's getLocationOnScreen,
						// which throws IllegalComponentStateException when the popup is no longer
						// showing; the dialog then keeps its default position.
						fid.setLocation(getLocationOnScreen());
					} catch (Exception ignoreException) {
						// Never mind
					}
					fid.repaint();
					fid.setVisible(true);
				}
				catch(Exception e) { e.printStackTrace(); }
			}
		});
		
		JMenuItem semantics = new JMenuItem(this.semanticsMenuItemText);
		semantics.setActionCommand(String.valueOf(fid));
		menu.add(semantics);
		semantics.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				int id = Integer.parseInt(ae.getActionCommand());
				GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
				// The semantic editor is rooted at the chosen feature and placed at the popup's
				// getLocation, which is relative to the popup's parent.
				FeatureSemanticDialog fsd = new FeatureSemanticDialog(FeatureSemanticPopup.this.owner, "access semantics");
				fsd.setRoot(feature);
				fsd.setLocation(getLocation());
				fsd.setVisible(true);
			}
		});
		
		JMenuItem appearances = new JMenuItem(this.appearancesMenuItemText);
		appearances.setActionCommand(String.valueOf(fid));
		menu.add(appearances);
		appearances.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					int id = Integer.parseInt(ae.getActionCommand());
					GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
					FeatureInfoDialog fid;
					// Opens the same dialog as the parents item.
					fid = new FeatureInfoDialog(FeatureSemanticPopup.this.owner, feature, pc);
					try {
						fid.setLocation(getLocationOnScreen());
					} catch (Exception ignoreException) {
						// Never mind
					}
					fid.repaint();
					fid.setVisible(true);
				}
				catch(Exception e) { e.printStackTrace(); }
			}
		});
		
		// This item has no action command: it always shows the geometry of gs3d, whichever feature
		// menu it sits in.
		JMenuItem shapeGeometry = new JMenuItem(this.shapeGeometryMenuItemText);
		menu.add(shapeGeometry);
		shapeGeometry.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					GeometryInfoDialog gid;
					gid = new GeometryInfoDialog(FeatureSemanticPopup.this.owner, (GmlGeometry)FeatureSemanticPopup.this.gs3d.getVisualizable());
					try {
						gid.setLocation(getLocationOnScreen());
					} catch (Exception ignoreException) {
						// Never mind
					}
					gid.repaint();
					gid.setVisible(true);
				}
				catch(Exception e) { e.printStackTrace(); }
			}
		});
		
		if(this.gs3d != null) {
			if(this.gs3d.getVisualizable() != null) {
				// The height-scale and WMS items appear in every feature menu, but only when the
				// shape's geometry is a grid.
				if(this.gs3d.getVisualizable() instanceof GmlGrid) {
					JMenuItem heightScale = new JMenuItem(this.heightScaleMenuItemText);
					menu.add(heightScale);
					heightScale.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent ae) {
							GmlGrid grid = (GmlGrid)FeatureSemanticPopup.this.gs3d.getVisualizable();
							HeightScaleDialog hsd;
							try {
								hsd = new HeightScaleDialog(owner, grid);
								hsd.setLocation(getLocation());
								hsd.setVisible(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					menu.add(this.wmsClient.getJMenuItem((GmlGrid)this.gs3d.getVisualizable()));
				}
			}
		}
		

		// Only top-level menus receive portrayal lists; parent menus pass null and get no
		// appearance submenu. Each portrayal gets its own item, all with the same label.
		if(individualPortrayal != null && individualPortrayal.size() > 0) {
			JMenu individuals = new JMenu(this.editAppearanceMenuItemText);
			menu.add(individuals);

			Iterator iter = individualPortrayal.iterator();
			while (iter.hasNext()) {
				JMenuItem openEditor = new JMenuItem(this.openEditorMenuItemText);
				openEditor.addActionListener(new OpenEditorListener((Portrayal)iter.next()));
				individuals.add(openEditor);
			}
		}
		menu.addSeparator();

		// Unlike the shape-geometry item, this shows the geometry tree of the chosen feature.
		JMenuItem geometry = new JMenuItem(this.showGeometryMenuItemText);
		geometry.setActionCommand(String.valueOf(fid));
		menu.add(geometry);
		geometry.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				int id = Integer.parseInt(ae.getActionCommand());
				GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
				try {
					GeometryInfoDialog gid;
					gid = new GeometryInfoDialog(FeatureSemanticPopup.this.owner, feature);
					gid.setLocation(getLocation());
					gid.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		menu.addSeparator();
		
		if(this.shapeType == 1) {
			JMenuItem shape = new JMenuItem(this.showSurfaceMenuItemText);
			shape.setActionCommand(String.valueOf(fid));
			menu.add(shape);
			shape.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					int id = Integer.parseInt(ae.getActionCommand());
					GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
					// Switches every GmlShape3d among the feature's scene objects and skips other
					// objects; an IllegalAccessException is printed and the loop goes on with the
					// next shape.
					LinkedList ll = feature.collectSceneObjects();
					Iterator iter = ll.iterator();
					while (iter.hasNext()) {
						Object obj = iter.next();
						if (obj instanceof GmlShape3d) {
							try {
								((GmlShape3d) obj).switchToTriangleType();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
		 if(this.shapeType == 3) {
			 JMenuItem line = new JMenuItem(this.showOutlineMenuItemText);
			 line.setActionCommand(String.valueOf(fid));
			 menu.add(line);
			 line.addActionListener(new ActionListener() {
				 
				 @Override
				 public void actionPerformed(ActionEvent ae) {
					 int id = Integer.parseInt(ae.getActionCommand());
					 GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
					 // Same walk as the surface item, switching each GmlShape3d to line strips
					 // instead.
					 LinkedList ll = feature.collectSceneObjects();
					 Iterator iter = ll.iterator();
					 while (iter.hasNext()) {
						 Object obj = iter.next();
						 if (obj instanceof GmlShape3d) {
							 ((GmlShape3d) obj).switchToLineStripType();
						 }
					 }
				 }
			 });
		 }
		
		JMenuItem delete = new JMenuItem(this.deleteMenuItemText);
		delete.setActionCommand(String.valueOf(fid));
		menu.add(delete);
		delete.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				int id = Integer.parseInt(ae.getActionCommand());
				GmlFeature feature = (GmlFeature) FeatureSemanticPopup.this.collected.get(id);
				// Only OK goes on; Cancel or closing the dialog leaves the feature untouched.
				if(JOptionPane.showConfirmDialog(FeatureSemanticPopup.this.owner, FeatureSemanticPopup.this.deleteConfirmationMessage + feature.getLocalName(),
						FeatureSemanticPopup.this.deleteConfirmationTitle, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION) {
					feature.destroy();
					//Deletes the shapes from the VisualScene
					LinkedList<Node> shapes = feature.collectUnlinkedSceneObjects();
					// Shapes are removed only when the first collected object is a GmlShape3d; its
					// scene is used for the whole list and then receives a "DELETE" selection
					// event. The menu is not rebuilt, so collected still holds the deleted
					// feature.
					if (!shapes.isEmpty() && shapes.getFirst() instanceof GmlShape3d) {
						VisualScene3d vs = ((GmlShape3d) shapes.getFirst()).getScene();
						vs.removeShapes(shapes);
						((GmlShape3d) shapes.getFirst()).getScene().fireSelectionEvent("DELETE");

					}         	

				}
			}
		});
		
		return menu;
	}
	
	/**
	 * This class requires its menu items to be updated.
	 */
	private void updateLabels() {
		// Does nothing until setLocale has loaded a bundle.
		if (this.localizedLabels != null) {
			// A single try covers every lookup: on a missing key, the values read before it stay
			// updated and all later ones keep their previous text.
			try {
				this.setLabel(this.localizedLabels.getString("title"));
				this.setToolTipText(this.localizedLabels.getString("tooltip"));
				this.parentsMenuItemText = this.localizedLabels.getString("parents");
				this.semanticsMenuItemText = this.localizedLabels.getString("semantics");
				this.appearancesMenuItemText = this.localizedLabels.getString("appearances");
				this.shapeGeometryMenuItemText = this.localizedLabels.getString("shape_geometry");
				this.heightScaleMenuItemText = this.localizedLabels.getString("height_scale");
				this.editAppearanceMenuItemText = this.localizedLabels.getString("edit_appearances");
				this.openEditorMenuItemText = this.localizedLabels.getString("open_appearance_editor");
				this.showGeometryMenuItemText = this.localizedLabels.getString("geometry_tree");
				this.showSurfaceMenuItemText = this.localizedLabels.getString("show_surface");
				this.showOutlineMenuItemText = this.localizedLabels.getString("show_outline");
				this.deleteMenuItemText = this.localizedLabels.getString("delete");
				this.parentsMenuItemToolTip = this.localizedLabels.getString("parents_tooltip");
				this.semanticsMenuItemToolTip = this.localizedLabels.getString("semantics_tooltip");
				this.appearancesMenuItemToolTip = this.localizedLabels.getString("appearances_tooltip");
				this.shapeGeometryMenuItemToolTip = this.localizedLabels.getString("shape_geometry_tooltip");
				this.heightScaleMenuItemToolTip = this.localizedLabels.getString("height_scale_tooltip");
				this.editAppearanceMenuItemToolTip = this.localizedLabels.getString("edit_appearances_tooltip");
				this.openEditorMenuItemToolTip = this.localizedLabels.getString("open_appearance_editor_tooltip");
				this.showGeometryMenuItemToolTip = this.localizedLabels.getString("geometry_tree_tooltip");
				this.showSurfaceMenuItemToolTip = this.localizedLabels.getString("show_surface_tooltip");
				this.showOutlineMenuItemToolTip = this.localizedLabels.getString("show_outline_tooltip");
				this.deleteMenuItemToolTip = this.localizedLabels.getString("delete_tooltip");
				
			} catch (MissingResourceException mre) {
				log.warning("There are missing translations. Check "+RessourceLocation+" for key "+ mre.getKey());
				mre.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		// Loads the bundle through the custom class loader; on failure localizedLabels keeps its
		// earlier bundle (null at first), so updateLabels reuses it or does nothing.
		try { this.localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance()); }
		catch (MissingResourceException mre) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			mre.printStackTrace();
		}
		this.updateLabels();
	}
	
	/**
	 * Binds one portrayal to its editor item, so each item opens exactly that portrayal.
	 */
	private class OpenEditorListener implements ActionListener {
		private Portrayal portrayal;
		
		public OpenEditorListener(Portrayal portrayal) {
			this.portrayal = portrayal;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			AppearanceCustomizationDialog acd = new AppearanceCustomizationDialog(FeatureSemanticPopup.this.owner, "edit individal appearance");
			// The editor gets the portrayal together with the world's catalogue.
			acd.applyAppearance(this.portrayal, pc);
			acd.setVisible(true);
		}
		
	}
	
}
