package ogc.gml.citygml;

import java.awt.image.RenderedImage;

/**
 * basically the adapter pattern classes which use images implement this to get
 * images back from the deliverImage method.
 */
public interface ImageUser {

    public void deliverImage(RenderedImage image);

}
