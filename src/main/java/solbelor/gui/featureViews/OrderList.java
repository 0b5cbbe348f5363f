/*
 * Lists the Data children of a node so the user can swap them up or down through a right-click
 * popup. setData fills two lists from the node's children: clist holds every child in order,
 * datalist only the Data children in the same relative order. A move swaps the selected item with
 * its neighbour in datalist and swaps the same two objects in clist, so non-Data children keep
 * their positions, and getList exposes the reordered clist to the SemanticEditor.
 */
package solbelor.gui.featureViews;

import solbelor.i18n.CustomClassLoader;
import solbelor.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import ogc.gml.Data;

/**
 * Panel to display and change order of elements in a feature branch.
 * Shows to to selected nodes data.
 *
 */
public class OrderList extends JPanel {

	private static final long serialVersionUID = -4775772637534186678L;

	private static final Logger log = Logger.getLogger(OrderList.class.getCanonicalName());
	private static final String RessourceLocation = "config.i18n.OrderList.labels";
	private ResourceBundle localizedLabels;
	private boolean initialized = false;


    private TitledBorder datachildBorder;
    private JLabel um;
    private JList dsb;
    private JScrollPane jsp;
    /**
     * clist holds all children and datalist only the Data ones; the JList always shows datalist.
     */
    private ArrayList<Object> clist;
    private ArrayList<Object> datalist;
    private JMenuItem up;
    private JMenuItem down;
    private JPopupMenu pop;

	/**
	 * constructor, creates gui
	 */
	OrderList(SemanticEditor se) {
		super();
		this.setLayout(new BorderLayout());
		// The list sits in the centre with the hint label above it.
		this.add(jsp = new JScrollPane(dsb = new JList()), BorderLayout.CENTER);
		datachildBorder =  new TitledBorder("data childs of this node");
		jsp.setBorder(datachildBorder);
		um = new JLabel("right click on list to move selected up/down");
		this.add(um, BorderLayout.NORTH);

		clist = new ArrayList<Object>();
		datalist = new ArrayList<Object>();

		/** Popup Menue **/
		pop = new JPopupMenu();
		pop.add(up = new JMenuItem("move up"));
		up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Object data = dsb.getSelectedValue();
				// Only an item with a Data child above it can move up; on the first row the action
				// does nothing.
				if (dsb.getSelectedIndex() - 1 > -1) {

					// Example: children [A, x, B] with A and B Data give clist [A, x, B] and
					// datalist [A, B]; moving B up swaps it with A, giving clist [B, x, A] and
					// datalist [B, A].
					Object change = datalist.get(dsb.getSelectedIndex() - 1);
					int dIndex = clist.indexOf(data);
					int cIndex = clist.indexOf(change);
					// indexOf finds the first equal element, so both objects are located before
					// either slot is overwritten.
					clist.set(dIndex, change);
					clist.set(cIndex, data);
					dIndex = datalist.indexOf(data);
					cIndex = datalist.indexOf(change);
					datalist.set(dIndex, change);
					datalist.set(cIndex, data);
					// Setting new list data replaces the model, which also clears the JList
					// selection.
					dsb.setListData(datalist.toArray());
					pop.setVisible(false);
				}
			}
		});
		pop.add(down = new JMenuItem("move down"));
		down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Object data = dsb.getSelectedValue();
				// Moving down needs a selection and a Data child below it; on the last row the
				// action does nothing.
				if (data != null && dsb.getSelectedIndex() + 1 < datalist.size()) {
					Object change = datalist.get(dsb.getSelectedIndex() + 1);
					int dIndex = clist.indexOf(data);
					int cIndex = clist.indexOf(change);
					clist.set(dIndex, change);
					clist.set(cIndex, data);
					dIndex = datalist.indexOf(data);
					cIndex = datalist.indexOf(change);
					datalist.set(dIndex, change);
					datalist.set(cIndex, data);
					dsb.setListData(datalist.toArray());
					pop.setVisible(false);
				}
			}
		});

		// add the PopupMenu to the list
		dsb.setComponentPopupMenu(pop);
		dsb.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent me) {
				// Any click first hides an open popup; a right-click then shows it again only when
				// an item is selected.
				if (pop != null && pop.isVisible()) {
					pop.setVisible(false);
				}

				if (me.getButton() == MouseEvent.BUTTON3) {
					Object data = dsb.getSelectedValue();
					if (data != null) {
						pop.setVisible(true);
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
			}

			@Override
			public void mouseReleased(MouseEvent arg0) {
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
			}

		});
		initialized = true;
		I18n.registerForL10n(this);
	}

	/**
	 * Sets Data for current Node
	 * 
	 * @param children
	 */
	public boolean setData(Object[] children) {

		// Fewer than two children leave both lists and the shown data untouched and return false.
		if (children != null && children.length >= 2) {

			this.clist.clear();
			this.datalist.clear();

			// Every child goes into clist; only Data children also go into datalist, keeping their
			// relative order.
			for (int i = 0; i < children.length; ++i) {
				clist.add(children[i]);
				if (children[i] instanceof Data) {
					datalist.add(children[i]);
				}
			}
			// Without Data children both lists are emptied, and the JList is emptied with them.
			if (datalist.isEmpty()) {

				// Without Data children both lists are emptied, the JList is emptied, and false is
				// returned.
				clist.clear();
				datalist.clear();
				dsb.setListData(datalist.toArray());
				return false;
			}
			dsb.setListData(datalist.toArray());
			return true;

		}
		return false;
	}

	/**
	 * Returns the live list, so reorderings made later through the popup show up in it.
	 */
	public ArrayList<Object> getList() {
		return clist;
	}

	/**
	 * Update GUI elements with new labels
	 */
	private void updateLabels() {
		if (localizedLabels != null) {
			// A missing key stops at the first failing lookup, leaving the remaining texts
			// unchanged.
			try {
				datachildBorder.setTitle(localizedLabels.getString("data_children"));
				um.setText(localizedLabels.getString("explanation"));
				um.setToolTipText(localizedLabels.getString("explanation_tooltip"));
				up.setText(localizedLabels.getString("move_up"));
				up.setToolTipText(localizedLabels.getString("move_up_tooltip"));
				down.setText(localizedLabels.getString("move_down"));
				down.setToolTipText(localizedLabels.getString("move_down_tooltip"));
			} catch (MissingResourceException e) {
				log.warning("There are missing translations. Check " + RessourceLocation + " for key " +  e.getKey());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);

		try {
			// If the lookup fails, the previously loaded bundle, or null, stays in use.
			localizedLabels = ResourceBundle.getBundle(RessourceLocation, locale, CustomClassLoader.getInstance());
		} catch (MissingResourceException e) {
			log.warning("Can't find Ressource for: "+RessourceLocation);
			e.printStackTrace();
		}

		// Labels are updated only after the constructor has built all components.
		if (initialized) {
			updateLabels();
			repaint();
		}
	}
}
