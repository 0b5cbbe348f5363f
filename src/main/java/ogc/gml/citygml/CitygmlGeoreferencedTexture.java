/*
 * Builds a Java 3D Appearance for a CityGML georeferenced texture and attaches it to every target
 * feature. The constructor reads preferWorldFile, an orientation of at least four numbers, a
 * reference point and the target URIs, and registers this texture in the appearance catalogue
 * under each resolvable target's key URI. apply() builds the Appearance once, choosing
 * texture-coordinate generation through a chain of fallbacks that getTCG() runs. setTexture()
 * later pushes the loaded image into an Appearance that apply() has already built.
 */
package ogc.gml.citygml;

import solbelor.registry.Registerable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.TexCoordGeneration;

import ogc.gml.Data;
import ogc.gml.Gml;
import ogc.gml.GmlGrid;
import ogc.gml.Location;
import ogc.gml.NodeElement;
import ogc.gml.grid.GeoTIFFFile;
import ogc.gml.grid.NoSupportedDEMFileFormatException;

public class CitygmlGeoreferencedTexture extends CitygmlAbstractTexture
{
	/**
	 * Only an exact "false" in the node turns this off, so by default the world file is tried
	 * before the GeoTIFF header.
	 */
	private boolean preferWorldFile     = true;
	private double[] orientation        = null;
	private double[] referencePoint     = null;
	/**
	 * Every grid lookup below uses only the first entry of this list.
	 */
	private List<String> targets        = null;
	/**
	 * Built once on the first apply() and shared by all targets, so every target shows the same
	 * texture coordinates.
	 */
	private Appearance appearance       = null;
	
	public CitygmlGeoreferencedTexture() {}
	
	public CitygmlGeoreferencedTexture(NodeElement georefTextureNode, AppearanceCatalogue appCatalogue)
	{
		super(georefTextureNode, appCatalogue);
		
		String content = georefTextureNode.getChildValueByLocalName("preferWorldFile");
		// Any value other than exactly "true" or "false" keeps the default.
		if (content != null) {
			if (content.contentEquals("false"))
				preferWorldFile = false;
			if (content.contentEquals("true"))
				preferWorldFile = true;
		}
		
		content = georefTextureNode.getChildValueByLocalName("orientation");
		if (content != null) {
			orientation = parseDoubles(content);
			// With fewer than four values the orientation is dropped, which makes the
			// orientation-and-point source skip itself.
			if (orientation.length < 4)
				orientation = null;
		}
		
		NodeElement pointNode = georefTextureNode.searchNodeBreadthFirst("Point");
		if (pointNode != null) {
			// Only the first child of the first Point found breadth-first is read; if it is not a
			// Location, referencePoint stays null.
			Object child = pointNode.getChildArray()[0];
			if (child instanceof Location)
				referencePoint = ((Location) child).getData();
		}
		
		// collect targets
		targets = new LinkedList<String>();
		List<NodeElement> targetURIs = georefTextureNode.collectAllNodesWithLocalname("target");
		for (NodeElement target : targetURIs)
			if (target instanceof Data && ((Data) target).isDataLeaf())
				targets.add(((Data) target).getValue());
		
		// add the textures to the registry of used textures
		for (String target : targets) {
			URI uri = null;
			try {
				// A target that is not registered, or whose key URI cannot be built, is left out
				// of the catalogue but stays in targets.
				Registerable registered = doc.getRegistratedElement(target);
				if (registered != null)
					uri = registered.getKeyURI();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (uri != null)
				appCatalogue.addReference(uri, this);
		}
	}
	
	
	private void buildAppearance()
	{
		appearance = new Appearance();
		setAppearanceCapabilities(appearance);
		applyImageTransparency(appearance);
		
		// The image may not be loaded yet; setTexture() adds it later.
		if (texture != null)
			appearance.setTexture(texture);
		
		appearance.setTexCoordGeneration(getTCG());
	}
	
	
	private TexCoordGeneration getTCG()
	{
		TexCoordGeneration tcg = null;
		
		// 1st: Try GeoReferencedTexture's orientation-vector + Point
		// (possibly calculating from the targeted grid)
		tcg = calcTCGfromOrientationAndRefPoint();
		
		// 2nd: try World-file, GeoTIFF-header
		// Which one should be used first?
		if (tcg == null) {
			// Each source returns null on failure, so the next one is tried. For example, with
			// preferWorldFile false and no orientation, the order is GeoTIFF, then world file,
			// then grid, then an empty default.
			if (preferWorldFile) {
				tcg = calcTCGfromWorldFile();
				
				if (tcg == null)
					tcg = calcTCGfromGeoTIFF();
			} else {
				tcg = calcTCGfromGeoTIFF();
				if (tcg == null)
					tcg = calcTCGfromWorldFile();
			}
		}
		
		// 3rd: get tc-gen-params from Grid-Extent
		if (tcg == null)
			tcg = calcTCGfromGrid();
		
		// 4th: if that also fails: create a default TCG-object
		if (tcg == null)
			tcg = new TexCoordGeneration();
		
		// done.
		return tcg;
	}
	
	
	private TexCoordGeneration calcTCGfromOrientationAndRefPoint()
	{
		// Both the orientation and a reference point of at least two coordinates are required,
		// otherwise the next source is tried.
		if (orientation == null || orientation.length < 4 || referencePoint == null || referencePoint.length < 2)
			return null;
		
		// Only the first target is used for the grid check; with an empty target list no grid
		// is used.
		Gml target = targets.isEmpty() ? null : doc.getRegistratedElement(targets.get(0));
		try {
			BufferedImage temp;
			// A local image is opened as a File; any other protocol is read from the URL.
			if (imageURI.getProtocol().equals("file")) { // local file
				File file = new File(imageURI.toURI());
				temp = ImageIO.read(file);
			} else { // remote resource
				temp = ImageIO.read(imageURI);
			}
			// If ImageIO cannot decode the image it returns null; as with a world file, no
			// coordinates are computed then.
			if (temp == null)
				throw new IOException("No image reader for " + imageURI);
			// The image's pixel width and height are needed to scale the orientation into texture
			// space.
			WorldFile worldFile = new WorldFile(orientation, referencePoint, new int[]{temp.getWidth(), temp.getHeight()});
		
			// With a grid as first target, coordinates are made relative to the grid origin and
			// its two offset vectors; otherwise relative to the document origin.
			if (target instanceof GmlGrid) {
				GmlGrid grid = (GmlGrid) target;
				grid.printGridInfo();
				TexCoordGeneration tcg = worldFile.getTCG(grid.getOrigin(), grid.getOffsetVector1(), grid.getOffsetVector2());
				return tcg;
			} else {
				return worldFile.getTCG(doc.getOrigin());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any exception ends here with null, so getTCG() moves on to the world file and GeoTIFF.
		return null;
	}
	
	
	private TexCoordGeneration calcTCGfromWorldFile()
	{
		try {
			File wf = null;
			try {
				// File(URI) throws for a URI that is not a file URI, so a remote image never uses
				// a world file.
				wf = new File(imageURI.toURI());
			} catch (RuntimeException e) {
				System.err.println("TCG-creation from worldfile failed.");
				return null;
			}
			if (!WorldFile.existWorldFile(wf))
				return null;
			
			WorldFile worldFile = new WorldFile(wf);
			Gml target = targets.isEmpty() ? null : doc.getRegistratedElement(targets.get(0));
			if (target instanceof GmlGrid) {
				GmlGrid grid = (GmlGrid) target;
				grid.printGridInfo();
				return worldFile.getTCG(grid.getOrigin(), grid.getOffsetVector1(), grid.getOffsetVector2());
			} else {
				return worldFile.getTCG(doc.getOrigin());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	private TexCoordGeneration calcTCGfromGeoTIFF()
	{
		TexCoordGeneration tcg = null;
		try {
			// The image is resolved against the document's directory; all listed failures are
			// printed and give null.
			GeoTIFFFile file = new GeoTIFFFile(doc.getDirectoryURI(), imageURI.toURI());
			tcg = file.getTexCoordGeneration(doc.getOrigin());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSupportedDEMFileFormatException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return tcg;
	}
	
	
	private TexCoordGeneration calcTCGfromGrid()
	{
		// With no target or several targets no grid is chosen, and getTCG() falls back to a
		// default generator.
		if (targets.size() == 1) {
			Gml target = doc.getRegistratedElement(targets.get(0));
			if (target instanceof GmlGrid)
				return ((GmlGrid) target).getTexCoordGeneration();
		}
		
		return null;
	}


	@Override
	public void apply()
	{
		// Later calls reuse the Appearance, so a change to the fields after the first apply() has
		// no effect on it.
		if (appearance == null)
			buildAppearance();
		
		Iterator<String> targetIt = targets.iterator();
		while (targetIt.hasNext()) {
			String targetURI = targetIt.next();
			System.out.println("Try to attach Appearance to : " + targetURI);
			applyImageTransparency(appearance); // TODO: moeglich kontraproduktiv bei mehrfach-verwendeten Texturen?!?
			attachJ3DAppearanceToFeature(appearance, targetURI);
		}
	}
	
	
	@Override
	public void setTexture()
	{
		// TODO: should watch TexCoordGeneration if it is well defined and otherwise calculate it...
		if (appearance != null && texture != null) {
			// Does nothing before apply() has built the Appearance; buildAppearance() then picks
			// the texture up itself.
			System.out.println("TWidth=" + texture.getWidth() + " THeight=" + texture.getHeight());
			applyImageTransparency(appearance);
			appearance.setTexture(texture);
		}
	}
	
	
	public double[] getOrientation() { return orientation; }
	public boolean isPreferWorldFile() { return preferWorldFile; }
	public double[] getReferencePoint() { return referencePoint; }
	public List<String> getTargets() { return targets; }

}
