package ogc.gml.citygml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ogc.gml.GmlFeature;
import ogc.gml.NodeElement;

/** Represents the gml Appearance Feature in a document.
 *
 */
public class CitygmlAppearance {
	private GmlFeature owner;

	/**
	 * provides theme of appearance.
	 */
	private String theme;

	/**
	 * collection of surface data members.
	 */
	private List<CitygmlSurfaceDataMember> surfaceDataMembers;

	/** empty constructor... */
	public CitygmlAppearance() {
		// do nothing
	}

  /** takes the xml node containing the appearance data.
   *  @param appearanceNode the node containing the appearance data.
   *  @param appCatalogue the appearance catalogue.,
   */
	public CitygmlAppearance(NodeElement appearanceNode, AppearanceCatalogue appCatalogue) {
		// The owning feature is the grandparent of the appearance node, with a property element in
		// between. A grandparent that is not a GmlFeature throws ClassCastException.
		this.owner = (GmlFeature) ((NodeElement) appearanceNode.getParentElement()).getParentElement();
		this.surfaceDataMembers = new LinkedList<CitygmlSurfaceDataMember>();
		this.theme = appearanceNode.getChildValueByLocalName("theme");
		// Only direct children named surfaceDataMember are taken, in document order. apply uses
		// the same order, so a later member overrides an earlier one on the same target.
		for (Object child : appearanceNode.getChildArray()) {
			if (child instanceof NodeElement) {
				NodeElement childNode = ((NodeElement) child);
				if (childNode
						.getLocalName()
						.contentEquals("surfaceDataMember"))
					this.surfaceDataMembers.add(new CitygmlSurfaceDataMember(childNode, appCatalogue));
			}
		}
	}

	/** apply appearance. */
	public void apply() {
		for ( CitygmlSurfaceDataMember sd : surfaceDataMembers ) {
			sd.apply();
		}
	}

	/**
	 * provides theme of appearance.
	 * 
	 * @return name of theme or "default".
	 */
	public String getTheme() {
		// A null or whitespace-only theme is reported as "default".
		if (theme == null || theme.trim().length() < 1) {
			return "default";
		} else {
			return theme;
		}
	}

	/** call realize links. */
	public void realizeLinks() {
		for ( CitygmlSurfaceDataMember sdm : this.surfaceDataMembers ) {
			sdm.realizeLink();
		}
	}

	public GmlFeature getOwner() {
		return owner;
	}
	
	/**
	 * Iterates the member list itself rather than a copy.
	 */
	public Iterator<CitygmlSurfaceDataMember> iterator() {
		return surfaceDataMembers.iterator();
	}
	
} // _____ E O F _____
