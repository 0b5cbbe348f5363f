/*
 * Holds appearance definitions read from a JDOM document, one AppearanceModel per child of the
 * root element, and returns those that apply to a given root element name.
 */
package ogc.gml.update;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

public class AppearanceModelRegistry
implements Serializable {
	
	private static final long serialVersionUID = -7174673109332836088L;

	private LinkedList<AppearanceModel> tags;


	
	public AppearanceModelRegistry() {
		super();
		this.tags = new LinkedList<AppearanceModel>();
	}

	
	
	public AppearanceModelRegistry(Document model) throws Exception {
		this();

		this.readModel(model);
	}
	
	
	
	/**
	 * Appends rather than replaces, so reading a second document adds its models after those of
	 * the first.
	 */
	public void readModel(Document doc)
	throws Exception {
		Iterator root;
		Element ele;
		AppearanceModel am;
		
		root = doc.getRootElement().getChildren().iterator();
		while (root.hasNext()) {
			ele = (Element)root.next();
			am = new AppearanceModel(ele);
			this.tags.add(am);
		}
	}

	
	
	/**
	 * Matching ignores case and keeps registration order; an empty list means no model applies.
	 * The argument must be a String, or the cast throws.
	 */
	public LinkedList getModelElements( Object rootLocalName) {
		Object appearanceModel;
		LinkedList collect = new LinkedList();
		Iterator iter = this.tags.iterator();
		
		while (iter.hasNext()) {
			appearanceModel = iter.next();
			if ( ((AppearanceModel)appearanceModel).getRootLocalName().equalsIgnoreCase((String)rootLocalName))
				collect.add(appearanceModel);
		}
		return collect;
	}
	
}
