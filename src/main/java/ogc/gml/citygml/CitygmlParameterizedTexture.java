/*
 * Builds one Java 3D Appearance per target association of a CityGML parameterized texture, each
 * with texture coordinates from its own association, and attaches them to the target features. The
 * constructor collects the target elements and registers the texture in the catalogue under each
 * resolvable key URI. apply() builds the appearances once and pairs them with targets by position.
 * realizeLinks() forwards to each association, and setTexture() updates every appearance already
 * built.
 */
package ogc.gml.citygml;

import solbelor.registry.Registerable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;

import ogc.gml.Element;
import ogc.gml.NodeElement;

public class CitygmlParameterizedTexture extends CitygmlAbstractTexture
{
	/**
	 * Kept in the same order as appearances; apply() pairs the two lists by position.
	 */
	private List<CitygmlTextureAssociation> targets = null;
	private List<Appearance> appearances = null;
	
	public CitygmlParameterizedTexture(){}
	
	/**
	 * net.opengis.citygml._1_.ParameterizedTexture
	 * @param parameterizedTextureNode
	 * @param appCatalogue
	 */
	public CitygmlParameterizedTexture(NodeElement parameterizedTextureNode, AppearanceCatalogue appCatalogue)
	{
		super(parameterizedTextureNode, appCatalogue);
		
		targets = new LinkedList<CitygmlTextureAssociation>();
		List<Element> children = new LinkedList<Element>();
		parameterizedTextureNode.getChildrenByLocalName("target", children);
		
		for (Element targetNode : children)
			targets.add(new CitygmlTextureAssociation((NodeElement) targetNode));
		
		// add the textures to the registry of used textures
		for (CitygmlTextureAssociation texAss : targets) {
			URI uri = null;
			try {
				// Targets not registered in the document are skipped here but still get an
				// appearance.
				Registerable registered = doc.getRegistratedElement(texAss.getTargetURI());
				if (registered != null)
					uri = registered.getKeyURI();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (uri != null)
				appCatalogue.addReference(uri, this);
		}
	}
	
	private void buildAppearances()
	{
		appearances = new LinkedList<Appearance>();
		for (CitygmlTextureAssociation texAss : targets) {
			Appearance app = new Appearance();
			setAppearanceCapabilities(app);
			if (texture != null)
				app.setTexture(texture);
			// Each association supplies its own coordinate generation, so one image can be mapped
			// differently on each surface.
			app.setTexCoordGeneration(texAss.getTCG());
			appearances.add(app);
		}
	}


	@Override
	public void apply()
	{
		if (appearances == null)
			buildAppearances();
		
		Iterator<CitygmlTextureAssociation> targetIt = targets.iterator();
		Iterator<Appearance> appIt = appearances.iterator();
		
		// Stops at the shorter list.
		while (targetIt.hasNext() && appIt.hasNext()) {
			Appearance app = appIt.next();
			applyImageTransparency(app);  // TODO: plausible?
			attachJ3DAppearanceToFeature(app, targetIt.next().getTargetURI());
		}
	}
	
	
	@Override
	public void realizeLinks()
	{
		for (CitygmlTextureAssociation target : targets)
			target.realizeLinks();
	}


	@Override
	public void setTexture()
	{
		// Does nothing until apply() has built the appearances; they take the texture themselves
		// when built.
		if (texture != null && appearances != null) {
			for (Appearance app : appearances)
				if (app != null) {
					applyImageTransparency(app);
					app.setTexture(texture);
				}
		}
	}
	
	
	public Iterator<CitygmlTextureAssociation> getTargets() { return targets.iterator(); }
}
