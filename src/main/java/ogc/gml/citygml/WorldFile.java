/*
 * Reads the georeferencing of an image texture and turns it into texture-coordinate mappings for
 * Java 3D geometry. The first constructor reads a sidecar world file of six numbers and the image,
 * either of which may sit inside a zip archive. It combines those numbers with the image's pixel
 * size into one transform from unit texture coordinates to world coordinates. The second
 * constructor builds the same transform from given values. The getTCG and getAffineTransform
 * methods invert that transform, may prepend a placement of geometry or a grid, and return it
 * either as object-linear texture planes or as a plain transform.
 */
package ogc.gml.citygml;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.media.j3d.TexCoordGeneration;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import tool.fileFilter.GenericFileFilter;

/**
 * Holds one transform, textureToWorld, which either constructor sets and every other instance
 * method reads.
 */
public class WorldFile {



    /**
     * Transformation mit der ein georef. Bild erzeugt wurde;
     * Output besteht nur noch aus zu öffnenden World-Datei
     */
    private AffineTransform textureToWorld;

    /**
     * Öffnet ein Bild und dazu gehörige World-Datei (passende Endung wird ermittelt)
     *
     * @param file Bildtextur
     * @throws IOException
     */
    public WorldFile(File file) throws IOException {
        // The six world file values are kept in file order. Lines after the sixth are ignored, and
        // a shorter file leaves the remaining entries at 0.0.
        double[] m = new double[6];
        // Erzeugt WorldFile String
        String ext = GenericFileFilter.getExtension(file);
        File ret = null;
        // A three-letter extension keeps its first and last letters and appends "w", so "tif"
        // becomes "tfw" and "png" becomes "pgw". Any other length inserts "w" before the dot, so
        // "photo.jpeg" becomes "photow.jpeg". The name must contain a dot, or substring throws.
        if (ext.length() == 3) {
            ext = ext.substring(0, 1) + ext.substring(2) + "w";
            ret = new File(file.toString().substring(0, file.toString().lastIndexOf(".")) + "." + ext);
        } else {
            ret = new File(file.toString().substring(0, file.toString().lastIndexOf(".")) + "w." + ext);
        }

        if (ret != null) {
            BufferedReader in;
            ZipFile wldZip = null;
            // After backslashes are turned into slashes, the text before ".zip/" names the archive
            // and the text after it names the entry inside.
            if (ret.toString().replaceAll("\\\\", "/").contains(".zip/")) {
                String[] zipFileNames = ret.toString().replaceAll("\\\\", "/").split(".zip/");
                try {
                    ZipFile zf = new ZipFile(zipFileNames[0] + ".zip");
                    wldZip = zf;
                    // When the entry is missing, the archive is closed and the constructor returns
                    // with textureToWorld still null.
                    if (zf.getEntry(zipFileNames[1]) == null) {
                        zf.close();
                        return;
                    }
                    in = new BufferedReader(new InputStreamReader(zf
                            .getInputStream(zf.getEntry(zipFileNames[1]))));
                } catch (IOException e) {
                    // An open or read failure closes the archive, if one was opened, and passes
                    // the IOException on to the caller.
                    e.printStackTrace();
                    if (wldZip != null)
                        wldZip.close();
                    throw e;
                }
            } else {
                in = new BufferedReader(new FileReader(ret));
            }
            int i = 0;
            String str;
            try {
                // Each line is trimmed and parsed as a double, so a blank or non-numeric line
                // throws NumberFormatException. The finally block still closes the reader and the
                // archive.
                while ((i < 6) && ((str = in.readLine()) != null)) {
                    m[i++] = Double.parseDouble(str.trim());
                }
            } finally {
                in.close();
                if (wldZip != null)
                    wldZip.close();
            }
        }
        BufferedImage img = null;

        // The image uses the same archive-path scheme. A missing entry again returns early and
        // leaves textureToWorld null, and the archive is closed once the image has been read.
        if (file.toString().replaceAll("\\\\", "/").contains(".zip/")) {
            String[] zipFileNames = file.toString().replaceAll("\\\\", "/").split(".zip/");
            try {
                ZipFile zf = new ZipFile(zipFileNames[0] + ".zip");
                try {
                    if (zf.getEntry(zipFileNames[1]) == null)
                        return;
                    img = ImageIO.read(zf.getInputStream(zf.getEntry(zipFileNames[1])));
                } finally {
                    zf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            img = ImageIO.read(file);
        }

        AffineTransform imageToTexture = new AffineTransform();
        // ImageIO.read gives null when no reader accepts the data, and that case is reported as an
        // IOException.
        if (img == null)
            throw new IOException("No image reader for " + file);
        imageToTexture.setToScale(img.getWidth(), img.getHeight());
        // World file order A, D, B, E, C, F maps onto m00, m10, m01, m11, m02, m12. For example,
        // 0.5, 0, 0, -0.5, 1000, 2000 means half a world unit per pixel, y pointing down, and the
        // upper-left pixel at (1000, 2000).
        this.textureToWorld = new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
        System.out.println("open WorldFile: " + ret.toString());

        System.out.println("imageToWorld :: "+this.textureToWorld.toString());
        // concatenate applies the scale first, so a texture point is scaled to pixels and then
        // moved to world. With the example values and a 200x100 image, texture (1,1) becomes pixel
        // (200,100) and then world (1100, 1950).
        this.textureToWorld.concatenate(imageToTexture);
    }

    /**
     * Erzeugt eine WorldFile
     * @param pixelScale
     * @param UpperLeftCenter
     * @param dim
     * @throws IOException
     */
    public WorldFile(double[] pixelScale, double[] UpperLeftCenter, int[] dim) throws IOException {

        AffineTransform imageToTexture = new AffineTransform();
        imageToTexture.setToScale(dim[0], dim[1]);

        // pixelScale is read row by row as [m00, m01, m10, m11], and UpperLeftCenter gives the
        // translation. The arrays need at least 4, 2 and 2 entries, and dim holds width then
        // height.
        this.textureToWorld = new AffineTransform(pixelScale[0], pixelScale[2], pixelScale[1], pixelScale[3], UpperLeftCenter[0],
                UpperLeftCenter[1]);
        System.out.println("created world file");
        System.out.println("imageToWorld :: "+this.textureToWorld.toString());
        this.textureToWorld.concatenate(imageToTexture);
    }

    /**
     * Prüft ob zu einer Bildtextur eine WLD exisitert
     * @param file Bildtextur
     * @return
     */
    public static boolean existWorldFile(File file) {
        // The sidecar name is derived exactly as in the reading constructor, so this check and the
        // constructor look for the same file.
        if (file == null)
            return false;
        // Erzeugt WorldFile String
        String ext = GenericFileFilter.getExtension(file);
        File ret = null;
        if (ext.length() == 3) {
            ext = ext.substring(0, 1) + ext.substring(2) + "w";
            ret = new File(file.toString().substring(0, file.toString().lastIndexOf(".")) + "." + ext);
        } else {
            ret = new File(file.toString().substring(0, file.toString().lastIndexOf(".")) + "w." + ext);
        }

        // Inside an archive only the entry's presence is checked. An archive that cannot be opened
        // counts as no world file.
        if (ret.toString().replaceAll("\\\\", "/").contains(".zip/")) {
            String[] zipFileNames = ret.toString().replaceAll("\\\\", "/").split(".zip/");
            try {
                ZipFile zf = new ZipFile(zipFileNames[0] + ".zip");
                try {
                    if (zf.getEntry(zipFileNames[1]) == null)
                        return false;
                    else
                        return true;
                } finally {
                    zf.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return ret.exists();
    }

    /**
     * Gibt ein TexCoordGeneration Objekt zur World_File zurück.
     * TCG wandelt 3D_Object Koordinaten in Texturkoordinaten
     */

    public TexCoordGeneration getTCG() {
        System.out.println("textureToWorld" + this.textureToWorld.toString());
        try {
            // The inverse maps world x,y to unit texture coordinates.
            AffineTransform viewerToTexture = this.textureToWorld.createInverse();
            System.out.println("viewerToTexture" + viewerToTexture.toString());
            double[] f = new double[6];
            viewerToTexture.getMatrix(f);
            // getMatrix fills {m00, m10, m01, m11, m02, m12}, so s = f[0]*x + f[2]*y + f[4] and t
            // = f[1]*x + f[3]*y + f[5]. The z weight is 0, so height has no effect, and the last
            // plane makes q = 1.
            Vector4f planeS = new Vector4f((float) f[0], (float) f[2], 0f, (float) f[4]);
            Vector4f planeT = new Vector4f((float) f[1], (float) f[3], 0f, (float) f[5]);
            TexCoordGeneration tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR,
                    TexCoordGeneration.TEXTURE_COORDINATE_4, planeS, planeT, new Vector4f(), new Vector4f(0f, 0f, 0f, 1));
            tcg.setEnable(true);

            return tcg;
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            // A singular transform, such as a world file that left zeros, yields a
            // TexCoordGeneration built with its defaults.
            return new TexCoordGeneration();
        }
    }

    /**
     * Gibt ein TexCoordGeneration Objekt zum World_File zurück.
     * TCG wandelt um den Ursprung verschobene Geometriekoordinaten ins Textur-Koordinatensystem.
     */

    public TexCoordGeneration getTCG(Point3d geometryOrigin) {
        System.out.println("textureToWorld" + this.textureToWorld.toString());

        try {
            AffineTransform geometryToWorld = new AffineTransform();
            // Geometry stored relative to geometryOrigin becomes world coordinates by adding the
            // origin's x and y.
            geometryToWorld.setTransform(1, 0, 0, 1, geometryOrigin.x, geometryOrigin.y);
            System.out.println("geometryToWorld" + geometryToWorld.toString());

            AffineTransform geometryToImage = this.textureToWorld.createInverse();
            // Concatenating puts the origin shift first: local, then world, then texture.
            geometryToImage.concatenate(geometryToWorld);
            System.out.println("gridToImage" + geometryToImage.toString());

            double[] f = new double[6];
            geometryToImage.getMatrix(f);
            Vector4f planeS = new Vector4f((float) f[0], (float) f[2], 0f, (float) f[4]);
            // t-Achse wird gespiegelt
            Vector4f planeT = new Vector4f((float) f[1], -(float) f[3], 0f, (float) -f[5] + 1);
            TexCoordGeneration tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR,
                    TexCoordGeneration.TEXTURE_COORDINATE_2, planeS, planeT, new Vector4f(), new Vector4f(0f, 0f, 0f, 1));
            tcg.setEnable(true);

            return tcg;
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            return new TexCoordGeneration();
        }
    }

    /**
     * Gibt ein TexCoordGeneration Objekt zum World_File zurück.
     * TCG wandelt Koordinaten des Rasters ins Textur-Koordinatensystem.
     * 2D Vektoren
     */

    public TexCoordGeneration getTCG(Point3d gridOrigin, Vector3f offsetX, Vector3f offsetY) {

        System.out.println("textureToWorld" + this.textureToWorld.toString());
        try {
            AffineTransform gridToWorld = new AffineTransform();
            // The grid basis uses offsetX as the first column, offsetY with its y negated as the
            // second, and gridOrigin as the translation.
            gridToWorld.setTransform(offsetX.x, offsetX.y, offsetY.x, -offsetY.y, gridOrigin.x, gridOrigin.y);
            System.out.println("gridToWorld" + gridToWorld.toString());

            AffineTransform gridToImage = this.textureToWorld.createInverse();
            gridToImage.concatenate(gridToWorld);
            System.out.println("gridToTexture" + gridToImage.toString());

            double[] f = new double[6];
            gridToImage.getMatrix(f);
            Vector4f planeS = new Vector4f((float) f[0], (float) f[2], 0f, (float) f[4]);
            // Unlike the other overloads, t is not mirrored here but shifted by a constant 2.
            Vector4f planeT = new Vector4f((float) f[1], (float) f[3], 0f, (float) f[5] + 2);
            TexCoordGeneration tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR,
                    TexCoordGeneration.TEXTURE_COORDINATE_2, planeS, planeT, new Vector4f(0f, 0f, 0f, 0), new Vector4f(0f,
                    0f, 0f, 1));
            tcg.setEnable(true);

            return tcg;
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            return new TexCoordGeneration();
        }
    }

    /**
     * Liefert die Transformation vom Raster ins Texturbild
     */

    public AffineTransform getAffineTransform(Point3d gridOrigin, Vector3f offsetX, Vector3f offsetY) {

        System.out.println("textureToWorld" + this.textureToWorld.toString());
        try {
            AffineTransform gridToWorld = new AffineTransform();
            gridToWorld.setTransform(offsetX.x, offsetX.y, offsetY.x, -offsetY.y, gridOrigin.x, gridOrigin.y);
            System.out.println("gridToWorld" + gridToWorld.toString());

            AffineTransform gridToImage = this.textureToWorld.createInverse();
            gridToImage.concatenate(gridToWorld);
            System.out.println("gridToTexture" + gridToImage.toString());

            return gridToImage;
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            // A singular textureToWorld returns null, so callers must check for it.
            return null;
        }
    }

    /**
     * The caller's worldToTexture object is changed in place by concatenate and returned as the
     * result.
     */
    public static AffineTransform getAffineTransform(AffineTransform worldToTexture, Point3d gridOrigin, Vector3f offsetX,
                                                     Vector3f offsetY) {
        System.out.println("worldToTexture" + worldToTexture);

        AffineTransform gridToWorld = new AffineTransform();
        gridToWorld.setTransform(offsetX.x, offsetX.y, offsetY.x, -offsetY.y, gridOrigin.x, gridOrigin.y);
        System.out.println("gridToWorld" + gridToWorld.toString());

        AffineTransform gridToImage = worldToTexture;
        gridToImage.concatenate(gridToWorld);
        System.out.println("gridToTexture" + gridToImage.toString());

        return gridToImage;
    }

    @Override
    public String toString() {
        // This fails with NullPointerException when a constructor returned early and left
        // textureToWorld null.
        return this.textureToWorld.toString();
    }

    /**
     * The internal transform itself is returned, so changes the caller makes to it affect every
     * later getTCG result.
     */
    public AffineTransform getTextureToWorld() {
        return textureToWorld;
    }

}
