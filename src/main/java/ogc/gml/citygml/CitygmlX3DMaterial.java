/*
 * Reads an X3D material description from a material node. Shininess, transparency and ambient
 * intensity are clamped into 0..1, colors are parsed with parseColor, and isSmooth is set only by
 * a literal true or false. The constructor also collects the text of every target leaf. For each
 * target the document registry resolves, it records this material in the appearance catalogue
 * under the target's key URI. apply builds one Java3D Appearance on its first call and attaches
 * that same instance to every target, using the values read at construction.
 */
package ogc.gml.citygml;

import solbelor.registry.Registerable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import ogc.gml.Data;
import ogc.gml.NodeElement;

/**
 * This class represents a CitygmlAbstractSurfaceData of type X3DMaterial.
 */
public class CitygmlX3DMaterial extends CitygmlAbstractSurfaceData {

    /**
     * Numeric fields stay 0 when the node lacks the child element; colors left null are simply not
     * set on the Java3D Material.
     */
    private double shininess = 0;

    private double transparency = 0;

    private double ambientIntensity = 0;

    private Color3f specularColor = null;

    private Color3f diffuseColor = null;

    private Color3f emissiveColor = null;

    /**
     * Any text other than exactly "true" or "false" keeps the default false.
     */
    private boolean isSmooth = false;

    /**
     * Raw target strings as written in the document, used both for catalogue registration and for
     * attaching the appearance.
     */
    private List<String> targets = null;

    /**
     * Built lazily by buildAppearance and shared by all targets.
     */
    private Appearance appearance = null;

    public CitygmlX3DMaterial() {
        super();
    }

    /**
     * @param materialNode
     * @param appCatalogue
     */
    public CitygmlX3DMaterial(NodeElement materialNode, AppearanceCatalogue appCatalogue) {
        super(materialNode, appCatalogue);
        String content = materialNode.getChildValueByLocalName("shininess");
        if (content != null) shininess = clamp(Double.parseDouble(content));
        content = materialNode.getChildValueByLocalName("transparency");
        if (content != null) transparency = clamp(Double.parseDouble(content));
        content = materialNode.getChildValueByLocalName("ambientIntensity");
        if (content != null) ambientIntensity = clamp(Double.parseDouble(content));
        content = materialNode.getChildValueByLocalName("specularColor");
        if (content != null) specularColor = parseColor(content);
        content = materialNode.getChildValueByLocalName("diffuseColor");
        if (content != null) diffuseColor = parseColor(content);
        content = materialNode.getChildValueByLocalName("emissiveColor");
        if (content != null) emissiveColor = parseColor(content);
        content = materialNode.getChildValueByLocalName("isSmooth");
        if (content != null) {
            if (content.contentEquals("false")) isSmooth = false;
            if (content.contentEquals("true")) isSmooth = true;
        }
        targets = new LinkedList<String>();
        // Only Data nodes that are leaves contribute a value; other target nodes are skipped.
        List<NodeElement> targetURIs = materialNode.collectAllNodesWithLocalname("target");
        for (NodeElement target : targetURIs) {
            if (target instanceof Data) {
                if (((Data) target).isDataLeaf()) {
                    targets.add(((Data) target).getValue());
                }
            }
        }

        for (String target : targets) {
            URI uri = null;
            try {
                // A target the registry does not resolve gets no catalogue entry but stays in
                // targets, so apply still attaches to it.
                Registerable registered = doc.getRegistratedElement(target);
                if (registered != null) uri = registered.getKeyURI();
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if (uri != null) appCatalogue.addReference(uri, this);
        }

    }

    private void buildAppearance() {
        // build appearance
        appearance = new Appearance();
        Material material = new Material();
        // Maps the 0..1 shininess onto Java3D's 1..128 range: 0 gives 1, 0.5 gives 64.5 and 1
        // gives 128.
        material.setShininess((float) shininess * 127f + 1f);
        if (specularColor != null) material.setSpecularColor(specularColor);
        if (diffuseColor != null) {
            material.setDiffuseColor(diffuseColor);
            // The ambient color is a scaled copy of the diffuse color, e.g. diffuse (0.8, 0.4,
            // 0.2) with intensity 0.5 gives (0.4, 0.2, 0.1). Copying keeps diffuseColor unscaled,
            // and without a diffuse color no ambient color is set.
            Color3f ambientColor = new Color3f(diffuseColor);
            ambientColor.scale((float) ambientIntensity);
            material.setAmbientColor(ambientColor);
        }
        if (emissiveColor != null) material.setEmissiveColor(emissiveColor);

        appearance.setMaterial(material);

        // Zero transparency adds no TransparencyAttributes, leaving the material opaque.
        if (transparency > 0) {
            TransparencyAttributes transparencyAttributes = new TransparencyAttributes(
                    TransparencyAttributes.FASTEST, (float) transparency);
            appearance.setTransparencyAttributes(transparencyAttributes);
        }

        ColoringAttributes coloringAttributes = new ColoringAttributes();
        // isSmooth selects Gouraud shading; otherwise shading is flat.
        if (isSmooth) coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        else coloringAttributes.setShadeModel(ColoringAttributes.SHADE_FLAT);
        appearance.setColoringAttributes(coloringAttributes);
    }

    /**
     * Limits a value to 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0. NaN passes through unchanged
     * because both comparisons are false.
     */
    private static double clamp(double value) {
        if (value > 1) return 1;
        if (value < 0) return 0;
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ogc.gml.citygml.CitygmlAbstractSurfaceData#apply()
     */
    @Override
    public void apply() {
        // The Appearance is built on the first call only; later calls reuse it.
        if (appearance == null) buildAppearance();

        // attach appearance
        for (String targetURI : targets) {
            // Every target receives the same Appearance instance.
            attachJ3DAppearanceToFeature(appearance, targetURI);
        }

    }

    /**
     * @return Returns the ambientIntensity.
     */
    public double getAmbientIntensity() {
        return ambientIntensity;
    }

    /**
     * @return the diffuseColor
     */
    public Color3f getDiffuseColor() {
        return diffuseColor;
    }

    /**
     * @return the emissiveColor
     */
    public Color3f getEmissiveColor() {
        return emissiveColor;
    }

    /**
     * @return Returns the isSmooth.
     */
    public boolean isSmooth() {
        return isSmooth;
    }

    /**
     * @return the shininess
     */
    public double getShininess() {
        return shininess;
    }

    /**
     * @return the specularColor
     */
    public Color3f getSpecularColor() {
        return specularColor;
    }

    /**
     * @return the targets
     */
    public List<String> getTargets() {
        return targets;
    }

    /**
     * @return the transparency
     */
    public double getTransparency() {
        return transparency;
    }

}
