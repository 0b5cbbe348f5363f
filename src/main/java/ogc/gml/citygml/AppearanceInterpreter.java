package ogc.gml.citygml;

import solbelor.portrayal.j3d.Portrayal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import ogc.gml.Document;
import ogc.gml.Gml;
import ogc.gml.GmlGrid;
import ogc.gml.NodeElement;
import ogc.gml.PortrayalElement;
import ogc.gml.grid.GeoTIFFFile;
import ogc.gml.grid.NoSupportedDEMFileFormatException;
import ogc.gml.update.AppearanceModel;

/**
 * Interprets the appearances of a {@link Document} and attaches texture
 * portrayals to the features they target.
 */
public class AppearanceInterpreter {

	/**
	 * With no document, processAppearances does nothing; the other instance methods dereference
	 * it.
	 */
	Document doc = null;

	public AppearanceInterpreter() {
		doc = null;
	}

	public AppearanceInterpreter(Document doc) {
		this.doc = doc;
	}

	/**
	 * Processes all <code>Appearance</code> nodes below the root of the
	 * document and attaches their textures to the targeted features. Does
	 * nothing if no document is set.
	 */
	public void processAppearances() {
		
		if (doc == null) {
			return;
		}

		NodeElement root = (NodeElement) doc.getRoot();

		List<NodeElement> appearances = root
				.collectAllNodesWithLocalname("Appearance");
		if (appearances == null)
			return;

		for (NodeElement appearance : appearances) {
			processAppearance(appearance);
		}

	}

	private void processAppearance(NodeElement appearance) {
		List<NodeElement> textures = appearance
				.collectAllNodesWithLocalname("Texture");

		if ((textures == null) || textures.isEmpty()) {
			// ParameterizedTexture is searched only when this appearance has no Texture;
			// georeferenced textures are collected either way.
			textures = appearance
					.collectAllNodesWithLocalname("ParameterizedTexture");
		}

		List<NodeElement> geoRefTextures = appearance
				.collectAllNodesWithLocalname("GeoreferencedTexture");

		Portrayal portrayal;

		AppearanceModel appMod = searchAppearanceModel();
		// Processing continues, and the portrayal elements get a null definition.
		if (appMod == null) {
			System.err.println("AppearanceInterpreter: No AppearanceModel found.");
		}
			
		if (textures != null) {
			for (NodeElement texture : textures) {
				List<NodeElement> targets = texture.collectAllNodesWithLocalname("target");
				if (targets != null) {
					for (NodeElement target : targets) {
						// A fresh portrayal per target, because each target can carry its own
						// coordinates; georeferenced textures below share one portrayal across all
						// their targets.
						portrayal = createBasePortrayal(texture);
					
						String targetURI = target.getAttributeValue("uri");

						/*
						 * Now check whether we have a valid
						 * TextureParameterization or TexCoordGen
						 * element.
						 */
						TexCoordGeneration tcg = null;
						// TexCoordGen takes precedence over TextureParameterization.
						NodeElement textureParameterization = target.searchNodeBreadthFirst("TexCoordGen");
						if (textureParameterization == null) {
							textureParameterization = target.searchNodeBreadthFirst("TextureParameterization");
						}
						if(textureParameterization != null){
							if (textureParameterization == null) {
								System.err.println("AppearanceInterpreter: <TextureParameterization> not found.");
								break;
							} 
								String worldToTexture = textureParameterization.getChildValueByLocalName("worldToTexture");
							if (worldToTexture != null) {
								// An exact, untrimmed match of this keyword takes the planes from
								// the RectifiedGrid of the registered target element instead of
								// parsing numbers.
								if (worldToTexture.contentEquals(FETCH_TEX_COORD_GEN_FROM_GRID)) {
									try {
										Gml coverage = doc
												.getRegistratedElement(targetURI);
										NodeElement grid = coverage
												.searchNodeBreadthFirst("RectifiedGrid");
										// Only a GmlGrid yields planes, after init; anything else
										// leaves tcg null.
										if (grid instanceof GmlGrid) {
											((GmlGrid) grid).init();
											tcg = ((GmlGrid) grid)
													.getTexCoordGeneration();
											System.out.println("AppearanceInterpreter: Grid in ObjectRegistry gefunden. tcg erstellt.");
										}
									} catch (RuntimeException e) {
										// tcg stays null, so the textureCoordinates branch below
										// is tried.
										System.err.println("AppearanceInterpreter: Couldn't generate Texture Coordinates for Grid. Taking standard values.");
										e.printStackTrace();
									}
								} else {
									// Create a new TCG from
									// 16 values
									tcg = createTexCoordGen(worldToTexture);
								}
							}
						}else{
							// evtl. TexCoordGeneration?
							textureParameterization = target.searchNodeBreadthFirst("TexCoordGen");
						}
						
						String textureCoordinates = textureParameterization != null ? textureParameterization.getChildValueByLocalName("textureCoordinates") : null;

						try {
							// Generated planes win over explicit coordinates; with neither, the
							// portrayal is still attached without coordinates.
							if (tcg != null) {
								portrayal.setTexCoordGeneration(tcg);
							} else if (textureCoordinates != null) {
								portrayal.setMetadata("texture:coordinates", textureCoordinates);
							} else {
								System.err.println("AppearanceInterpreter: no texture coordinates.");
							}
						} catch (Exception e) {
							System.err.println("AppearanceInterpreter: Problems attaching texture-metadata to Portrayal.");
							e.printStackTrace();
							// Stops the remaining targets of this texture only; the next texture
							// is still processed.
							break;
						}
						/*
						 * Now attach the Portrayal to the target feature
						 */
						this.attachPortrayalToFeature(portrayal, targetURI, appMod);
					} // end for targets
				} // if targets != null

			} // end for textures
		}

		if (geoRefTextures != null) {
			for (NodeElement texture : geoRefTextures) {
				// One portrayal per georeferenced texture, shared by all of its targets.
				portrayal = createBasePortrayal(texture);

				// First option: Here we have an ImageUri to a
				// GeoTIFF.
				// With a GeoTIFF we have a georeferenced
				// texture-image and can use the GeoTIFF
				// characteristics to produce TexCoordGeneration.
				TexCoordGeneration tcg = getTexCoordGenFromGeoTIFF(texture.getChildValueByLocalName("imageURI"));

				// Second option: Generate TexCoordGen out of the
				// boundedBy envelope-coordinates
				if(tcg == null){
					// Used only when no planes could be taken from a GeoTIFF.
					NodeElement envelope = texture.searchNodeBreadthFirst("boundedBy");
					tcg = envelope != null ? createTexCoordGenFromEnvelope(envelope) : null;
				}
				
				try {
					if (tcg != null) {
						portrayal.setTexCoordGeneration(tcg);
					} else {
						System.err.println("AppearanceInterpreter: No way found to create TexCoordGeneration for georeferenced texture.");
						// Returns from the whole method, so the remaining georeferenced textures
						// of this appearance are skipped as well.
						return;
					}
				} catch (Exception e) {
					System.err.println("AppearanceInterpreter: Problems attaching texture-metadata to Portrayal.");
					e.printStackTrace();
					return;
				}
				List<NodeElement> targets = texture
						.collectAllNodesWithLocalname("target");
				if (targets != null) {
					for (NodeElement target : targets) {
						System.out
								.println("Attach Portayal with georef-TCG.");
						printTCG(tcg);
						String targetURI = target.getAttributeValue("uri");
						this.attachPortrayalToFeature(portrayal, targetURI, appMod);
					}// for targets
				} // if targets != null
			} // for geoRefTextures
		}
	}

	private static final String FETCH_TEX_COORD_GEN_FROM_GRID = "FETCH_TEX_COORD_GEN_FROM_GRID";

	private static Portrayal createBasePortrayal(NodeElement texture) {
		Portrayal portrayal = new Portrayal();

		String imageURI = texture.getChildValueByLocalName("imageURI");
		String fillMode = texture.getChildValueByLocalName("fillMode");
		String fillColor = texture.getChildValueByLocalName("fillColor");

		// optional
		String isFront = texture.getChildValueByLocalName("isFront");
		String mimeType = texture.getChildValueByLocalName("mimeType");
		String textureType = texture.getChildValueByLocalName("textureType");

		/*
		 * Texture.fillMode is one of the following Strings "clampToBorder",
		 * "constantFill", "clampToEdge" or "notSpecified"
		 * 
		 * Transform the string into an Integer boundary mode value:
		 * clampToBorder = CLAMP_TO_BOUNDARY, constantFill = CLAMP, clampToEdge = CLAMP_TO_EDGE,
		 * otherwise WRAP.
		 */
		Integer fillModeInt = null;
		if (fillMode == null) {
			fillModeInt = Texture.WRAP;
		} else if (fillMode.trim().contentEquals("clampToBorder")) {
			fillModeInt = Texture.CLAMP_TO_BOUNDARY;
		} else if (fillMode.trim().contentEquals("constantFill")) {
			fillModeInt = Texture.CLAMP;
		} else if (fillMode.trim().contentEquals("clampToEdge")) {
			fillModeInt = Texture.CLAMP_TO_EDGE;
		} else {
			fillModeInt = Texture.WRAP;
		}

		/*
		 * Texture.fillColor is read as four whitespace separated RGBA values.
		 */
		Color4f fillColorObject = new Color4f(0f, 0f, 0f, 1f);
		// Opaque black stays when fillColor is absent or has fewer than four tokens; tokens beyond
		// four are ignored. Example: "1 0.5 0 1" gives r=1, g=0.5, b=0, a=1.
		if (fillColor != null) {
			// tokenize the string
			StringTokenizer st = new StringTokenizer(fillColor);
			if (st.countTokens() >= 4) {
				float[] rgba = new float[4];
				for (int i = 0; i < 4; i++) {
					rgba[i] = Float.parseFloat(st.nextToken());
				}
				fillColorObject = new Color4f(rgba);
			}
		}

		try {
			portrayal.setMetadata("texture:uri", imageURI);
			portrayal.setMetadata("texture:boundarymode", fillModeInt);
			// The same boundary mode is used for both texture directions.
			portrayal.setMetadata("texture:boundarymode:width", fillModeInt);
			portrayal.setMetadata("texture:boundarymode:height", fillModeInt);
			portrayal.setMetadata("texture:fillcolor", fillColorObject);
			// Optional values are set only when present, so their keys otherwise stay unset.
			if(isFront != null){
				portrayal.setMetadata("texture:isfront", isFront); 
			}
			if(mimeType != null){
				portrayal.setMetadata("texture:mimetype", mimeType);
			}
			if(textureType != null){
				portrayal.setMetadata("texture:texturetype", textureType);
			}
		} catch (Exception e) {
			// The portrayal is returned anyway, holding whatever metadata was set before the
			// failure.
			System.err
					.println("AppearanceInterpreter: Problems attaching texture-metadata to Portrayal.");
			e.printStackTrace();
		}
		return portrayal;
	}

	/**
	 * Search the AppearanceModel for an entry with the label "appearance"
	 * 
	 * @return AppearanceModel for labelvalue "appearance"
	 */
	private AppearanceModel searchAppearanceModel() {
		LinkedList ll = doc.getAppearanceModel().getModelElements(
				"TexturedSurface");
		Iterator iter = ll.iterator();
		Object obj = null;
		AppearanceModel appMod = null;
		// The loop does not stop at a match, so the last case-insensitive "appearance" entry wins;
		// null when none matches.
		while (iter.hasNext()) {
			obj = iter.next();
			if (((AppearanceModel) obj).getPropertyLocalName()
					.equalsIgnoreCase("appearance")) {
				appMod = (AppearanceModel) obj;
			}
		}
		return appMod;
	}

	/**
	 * Create a TexCoordGeneration object from the <code>worldToTexture</code>
	 * string, which contains 16 texcoord values of format [float]
	 * [whitespace].
	 * 
	 * @param worldToTexture
	 * @return The TexCoordGeneration-Object that is generated from the given
	 *         four transformationvectors, or <code>null</code> if fewer than
	 *         16 values are given
	 */
	public static TexCoordGeneration createTexCoordGen(String worldToTexture) {
		/*
		 * first create an empty TexCoordGeneration object.
		 */
		TexCoordGeneration tcg = new TexCoordGeneration(0, 0);

		/*
		 * Read the strings down into Vector4f objects. The string-array contains
		 * 16 texcoord-values (float):
		 * 
		 * <gml:worldToTexture>0.002000 0.000000 0.111100 0.333300 0.000000
		 * 0.002000 0.222200 0.666700 0.000000 0.000000 0.888889 0.333300
		 * 0.000000 0.000000 0.000000 1.000000</gml:worldToTexture>
		 * 
		 * These values describe the four planes S, T, R and Q of the
		 * TexCoordGeneration.
		 */

		// tokenize the worldToTexture-string to get all 16 vector-values.
		StringTokenizer st = new StringTokenizer(worldToTexture);
		List<String> tokens = new LinkedList();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		// Fewer than 16 tokens yields null; tokens beyond 16 are ignored.
		if (tokens.size() < 16) {
			// not enough values, exit TCG-creation.
			return null;
		} else {
			float[] values = new float[16];
			for (int i = 0; i < 16; i++) {
				values[i] = Float.parseFloat(tokens.get(i));
			}

			// Values are read in rows of four per plane. With the example above, S = (0.002, 0,
			// 0.1111, 0.3333) gives s = 0.002x + 0.1111z + 0.3333.
			Vector4f s = new Vector4f(values[0], values[1], values[2],
					values[3]);
			Vector4f t = new Vector4f(values[4], values[5], values[6],
					values[7]);
			Vector4f r = new Vector4f(values[8], values[9], values[10],
					values[11]);
			Vector4f q = new Vector4f(values[12], values[13], values[14],
					values[15]);

			tcg.setPlaneS(s);
			tcg.setPlaneT(t);
			tcg.setPlaneR(r);
			tcg.setPlaneQ(q);
		}

		return tcg;
	}

	protected TexCoordGeneration createTexCoordGenFromEnvelope(
			NodeElement boundedBy) {

		String lowerCorner = boundedBy.getChildValueByLocalName("lowerCorner");
		String upperCorner = boundedBy.getChildValueByLocalName("upperCorner");

		StringTokenizer stLow = new StringTokenizer(lowerCorner);
		StringTokenizer stUp = new StringTokenizer(upperCorner);

		// Only x and y of each corner are used; the R and Q planes keep their constructor values.
		if ((stLow.countTokens() < 2) || (stUp.countTokens() < 2)) {
			return null;
		} else {
			float lowerX = Float.parseFloat(stLow.nextToken());
			float lowerY = Float.parseFloat(stLow.nextToken());
			float upperX = Float.parseFloat(stUp.nextToken());
			float upperY = Float.parseFloat(stUp.nextToken());

			/*
			 * The S-plane maps x relative to the lower corner, shifted by
			 * the viewer origin, and is divided by the envelope width.
			 * 
			 * The T-plane maps y (inverted) relative to the lower corner,
			 * shifted by the viewer origin, and is divided by the envelope
			 * height.
			 */

			Vector3f viewerOrigin = null;
			if (doc.getOrigin() != null) {
				viewerOrigin = new Vector3f(doc.getOrigin());
			} else {
				viewerOrigin = new Vector3f(0f, 0f, 0f);
			}

			// With lower corner (100, 200), upper corner (300, 600) and origin (0, 0, 0): s = (x -
			// 100) / 200, so x = 100 gives 0 and x = 300 gives 1; t = (200 - y) / 400, so y = 600
			// gives -1.
			Vector4f s = new Vector4f(1.0f, 0f, 0f, viewerOrigin.x - lowerX);
			Vector4f t = new Vector4f(0f, -1.0f, 0f, -viewerOrigin.y + lowerY);

			// Equal corner coordinates give an infinite float scale rather than an exception.
			s.scale(1.0f / (upperX - lowerX));
			t.scale(1.0f / (upperY - lowerY));

			TexCoordGeneration tcg = new TexCoordGeneration(0, 0);

			tcg.setPlaneS(s);
			tcg.setPlaneT(t);
			return tcg;

		}
	}

	private TexCoordGeneration getTexCoordGenFromGeoTIFF(String filename) {
		GeoTIFFFile geoTiffFile = null;
		try {
			// The image name is resolved against the document directory; every listed failure
			// yields null, so the caller falls back to the envelope.
			geoTiffFile = new GeoTIFFFile(doc.getDirectoryURI().toString(),
					filename);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (NoSupportedDEMFileFormatException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}

		if (geoTiffFile != null) {
			Point3d translation = null;
			translation = doc.getOrigin();
			// A missing document origin counts as zero translation, as in the envelope path.
			if (translation == null) {
				translation = new Point3d(0, 0, 0);
			}
			return geoTiffFile.getTexCoordGeneration(translation);
		} else {
			return null;
		}

	}

	public static void printTCG(TexCoordGeneration tcg) {
		System.out
				.println("####### GeoreferencedTexture.TexCoordGeneration: ###############");
		// getPlaneS and the others copy into the given vectors, so fresh ones are passed.
		Vector4f planeS = new Vector4f();
		Vector4f planeT = new Vector4f();
		Vector4f planeR = new Vector4f();
		Vector4f planeQ = new Vector4f();

		tcg.getPlaneS(planeS);
		tcg.getPlaneT(planeT);
		tcg.getPlaneR(planeR);
		tcg.getPlaneQ(planeQ);

		System.out.println("S= " + planeS.toString());
		System.out.println("T= " + planeT.toString());
		System.out.println("R= " + planeR.toString());
		System.out.println("Q= " + planeQ.toString());
		System.out
				.println("#################################################################");

	}

	private void attachPortrayalToFeature(Portrayal portrayal,String targetURI, AppearanceModel appMod) {

		PortrayalElement portrayalElement;
		
		portrayalElement = new PortrayalElement();
		portrayalElement.setDefinition(appMod);
		try {
			// The target is looked up twice; an unregistered target or any failure during
			// attachment is only logged, so other targets still get their portrayals.
			doc.getRegistratedElement(targetURI).addChild(portrayalElement);
			portrayalElement.setParent(doc.getRegistratedElement(targetURI));
			portrayalElement.addContent(portrayal);
			// Texture creation runs last, once the portrayal holding the texture metadata has been
			// added.
			portrayalElement.tryTextureCreation(doc.getTextureCatalogue(),
					doc.getDirectoryURI());
		} catch (Exception e) {
			e.printStackTrace();
			System.err
					.println("AppearanceInterpreter: Problems while creating and attaching PortrayalElement to this target: "
							+ targetURI);
		}
	}

}
