package ogc.gml.citygml;

import igg.aristoteles.registry.Registry;
import igg.aristoteles.registry.image.ExtendedImageCatalogue;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.NodeElement;

/**
 * 
 * <code>AppearanceCatalogue</code> is the manager of {@link CitygmlAppearance}s
 * encountered within a {@link ogc.gml.Document}.
 * <p>
 * It keeps the appearances sorted by their themes and by their owning
 * {@link GmlFeature}s, realizes their internal links and keeps track of the
 * active and the referencing {@link CitygmlAbstractSurfaceData}s per target.
 */

public class AppearanceCatalogue implements Serializable {

	/**
	 * All state is transient and set only by the constructor, so a deserialized instance carries
	 * none of these maps, registries or the image catalogue.
	 */
	private static final long serialVersionUID = 4193058603366628109L;
	/**
	 * Theme to the appearances of that theme, in the order they were catalogued.
	 */
	private transient Map<String, List<CitygmlAppearance>> catalogue;

	/**
	 * Owning feature to its appearances; a feature without appearances has no entry at all.
	 */
	private transient Map<GmlFeature, List<CitygmlAppearance>> ownerMap;

	/**
	 * Holds one surface data per target URI; rebinding replaces the previous one.
	 */
	private transient Registry<URI, CitygmlAbstractSurfaceData> activeSurfaceData;

	private transient InverseCatalogue inverseCatalogue;

	private transient ExtendedImageCatalogue imageCatalogue;

	public ExtendedImageCatalogue getImageCatalogue() {
		return imageCatalogue;
	}

	/**
	 * Shared by all instances and created by the first constructor call; the FINEST level lets the
	 * finer messages below pass the logger itself.
	 */
	private static transient Logger logging;

	public AppearanceCatalogue(ExtendedImageCatalogue eic) {
		super();
		this.imageCatalogue = eic;
		catalogue = new HashMap();
		activeSurfaceData = new Registry();
		inverseCatalogue = new InverseCatalogue();
		ownerMap = new HashMap();
		if (logging == null) {
			logging = Logger.getLogger(getClass().getCanonicalName());
			logging.setLevel(Level.FINEST);
		}
	}

	/**
	 * Finds all {@link ogc.gml.citygml.CitygmlAppearance} waiting at the root
	 * of the given {@link Document} and puts them in an internal list, sorted by
	 * their themes.
	 * 
	 * @param doc
	 */
	public void processDocument(Document doc) {
		logging.entering("AppearanceCatalogue", "processDocument", doc);
		NodeElement root = (NodeElement) doc.getRoot();
		List<NodeElement> appearanceNodes = root
				.collectAllNodesWithLocalname("Appearance");
		for (NodeElement appearanceNode : appearanceNodes) {
			CitygmlAppearance appearance = new CitygmlAppearance(appearanceNode,
					this);
			String theme = appearance.getTheme();
			if (catalogue.containsKey(theme)) {
				catalogue.get(theme).add(appearance);
			} else {
				List<CitygmlAppearance> appList = new LinkedList();
				appList.add(appearance);
				catalogue.put(theme, appList);
			}
			// Each appearance is indexed in both maps, so both refer to the same objects.
			if (ownerMap.containsKey(appearance.getOwner())) {
				ownerMap.get(appearance.getOwner()).add(appearance);
			} else {
				List<CitygmlAppearance> appList = new LinkedList();
				appList.add(appearance);
				ownerMap.put(appearance.getOwner(), appList);
			}
		}

		// Covers every catalogued appearance, including those added by earlier calls, and runs
		// before the member nodes are detached below, while the appearances still sit in the
		// document tree.
		realizeLinks();

		List<NodeElement> appearanceMemberNodes = root
				.collectAllNodesWithLocalname("appearanceMember");
		// The "appearance" property is used only when no "appearanceMember" exists anywhere below
		// the root.
		if (appearanceMemberNodes.isEmpty()) {
			appearanceMemberNodes = root
					.collectAllNodesWithLocalname("appearance");
		}
		for (NodeElement appearanceMemberNode : appearanceMemberNodes) {
			// Removes the subtrees from the document; the CitygmlAppearance objects stay reachable
			// through the catalogue.
			appearanceMemberNode.detach();
		}
	}

	/**
	 * Creates a {@link ogc.gml.citygml.CitygmlAppearance} from the given node
	 * and puts it in the internal lists, sorted by its theme and its owner.
	 * 
	 * @param appearanceNode
	 */
	public void processAppearance(NodeElement appearanceNode) {
		logging.entering("AppearanceCatalogue", "processAppearance",
				appearanceNode);
		// Unlike processDocument, links are not realized here and the node is not detached.
		CitygmlAppearance appearance = new CitygmlAppearance(appearanceNode,
				this);
		String theme = appearance.getTheme();
		if (catalogue.containsKey(theme)) {
			catalogue.get(theme).add(appearance);
		} else {
			List<CitygmlAppearance> appList = new LinkedList();
			appList.add(appearance);
			catalogue.put(theme, appList);
		}
		if (ownerMap.containsKey(appearance.getOwner())) {
			ownerMap.get(appearance.getOwner()).add(appearance);
		} else {
			List<CitygmlAppearance> appList = new LinkedList();
			appList.add(appearance);
			ownerMap.put(appearance.getOwner(), appList);
		}
		logging.exiting("AppearanceCatalogue", "processDocument", appearanceNode);
	}

	/**
	 * Activates the Theme theme, so that all
	 * {@link ogc.gml.citygml.CitygmlAppearance} with this theme are applied
	 * 
	 * @param theme
	 * @return <code>true</code> if any of the {@link CitygmlAppearance}s
	 *         contained in <code>this</code> {@link AppearanceCatalogue} is of
	 *         theme <code>theme</code>.
	 */
	public boolean activateTheme(String theme) {
		logging.info("activating theme " + theme);
		// An unknown theme applies nothing; a known one applies its appearances in catalogue
		// order.
		List<CitygmlAppearance> appList = catalogue.get(theme);
		if (appList != null) {
			for (CitygmlAppearance appearance : appList) {
				appearance.apply();
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean activateFirstTheme() {
		// "First" is whatever the HashMap key set yields first, which HashMap does not define;
		// false when nothing was catalogued.
		Set<String> themes = getExistingThemes();
		if(themes != null && themes.size() > 0){
			Iterator<String> iter = themes.iterator();
			if(iter.hasNext()){
				return activateTheme(iter.next());
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param theme
	 * @return <code>true</code> if any of the {@link CitygmlAppearance}s
	 *         contained in <code>this</code> {@link AppearanceCatalogue} is of
	 *         theme <code>theme</code>.
	 */
	public boolean existsTheme(String theme) {
		return catalogue.containsKey(theme);
	}

	public Set<String> getExistingThemes() {
		// A live view of the catalogue's keys, not a copy.
		return catalogue.keySet();
	}

	/**
	 * All internal references from inside any {@link CitygmlAppearance} managed
	 * by <code>this</code> {@link AppearanceCatalogue} to local nodes in the
	 * appearances surrounding structures in the document are realized ("bound")
	 * after calliing <code>realizeLinks</code>.
	 * 
	 * @see CitygmlAppearance#realizeLinks()
	 */
	public void realizeLinks() {
		Iterator<List<CitygmlAppearance>> appLists = catalogue.values()
				.iterator();
		while (appLists.hasNext()) {

			for (CitygmlAppearance app : appLists.next()) {
				app.realizeLinks();
			}
		}
	}

	public CitygmlAbstractSurfaceData getActiveSurfaceData(URI uri) {
		return activeSurfaceData.lookup(uri);
	}

	public List<CitygmlAbstractSurfaceData> getReferingSurfaceDatas(
			URI targetURI) {
		return inverseCatalogue.getReferingSurfaceDatas(targetURI);
	}

	/**
	 * Sets the given {@link CitygmlAbstractSurfaceData} as the active
	 * {@link CitygmlAbstractSurfaceData} for <code>uri</code>.
	 * 
	 * @param uri
	 * @param surfaceData
	 */
	protected void rebindActiveSurfaceData(URI uri,
			CitygmlAbstractSurfaceData surfaceData) {
		// gmlID may be null, so the log names the class instead.
		if (surfaceData.gmlID != null) {
			logging.finer("setting #" + surfaceData.gmlID.getFragment()
					+ " as the active surface data for #" + uri.getFragment());
		} else {
			logging.finer("setting " + surfaceData.getClass()
					+ " as the active surface data for #" + uri.getFragment());
		}
		this.activeSurfaceData.rebind(uri, surfaceData);
	}

	protected void addReference(URI targetURI,
			CitygmlAbstractSurfaceData surfaceData) {
		if (surfaceData.gmlID != null) {
			logging.finer("adding #" + surfaceData.gmlID.getFragment()
					+ " to the list of surface datas referencing #"
					+ targetURI.getFragment());
		} else {
			logging.finer("adding " + surfaceData.getClass()
					+ " to the list of surface datas referencing #"
					+ targetURI.getFragment());
		}
		// Accumulates every referencing surface data per target, unlike the single active one
		// above.
		this.inverseCatalogue.addReference(targetURI, surfaceData);
	}

	public Iterator<CitygmlAppearance> getCitygmlAppearanceListIterator(
			GmlFeature feature) {
		// Returns null rather than an empty iterator for a feature without appearances.
		if (!ownerMap.containsKey(feature))
			return null;
		return this.ownerMap.get(feature).iterator();
	}

}
