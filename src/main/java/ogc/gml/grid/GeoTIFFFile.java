package ogc.gml.grid;

import com.sun.media.jai.codec.FileCacheSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.j3d.TexCoordGeneration;
import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.NodeElement;

import org.geotiff.image.KeyRegistry;
import org.geotiff.image.jai.GeoTIFFDirectory;
import org.libtiff.jai.codec.XTIFFField;

@SuppressWarnings("restriction")
public class GeoTIFFFile
{

    private java.util.List<URI>             searchDirectories = null; // Directories to search for filename on local filesystem
    private URI                             fileURI           = null;
    private BufferedImage                   image             = null;
    private GeoTIFFDirectory                geoTiffDir        = null;

    // Offset vector in an abstract coordinate system, described by the grid file
    private Vector3f                        offsetVector1     = null;
    // Offset vector in an abstract coordinate system, described by the grid file
    private Vector3f                        offsetVector2     = null;
    private Point3f                         origin            = null;
    private double                          scaleFactor       = 0;

    /**
     * Create GeoTIFFFile from inside gml-document.
     * 
     * @param gmlFile
     * @throws NoSupportedDEMFileFormatException
     * @throws IOException
     * @throws FileNotFoundException
     * @throws RuntimeException
     * @throws URISyntaxException
     */
    public GeoTIFFFile(NodeElement gmlFile) throws IOException,
            FileNotFoundException,
            NoSupportedDEMFileFormatException,
            URISyntaxException
    {
        fileURI = new URI (readFileUriFromGml (gmlFile));
        URI dir = gmlFile.getDocument ().getDirectoryURI ();
        searchDirectories = new ArrayList<URI> ();
        if (dir != null)
            searchDirectories.add (dir);

        init ();
    }

    /**
     * Create GeoTIFFFile from outside gml-document.
     * 
     * @param directoryName
     *            directory, where file is existing
     * @param fileName
     * @throws URISyntaxException 
     * @throws NoSupportedDEMFileFormatException
     * @throws IOException
     * @throws FileNotFoundException
     * @throws RuntimeException
     */
    public GeoTIFFFile(String directoryName, String fileName) throws IOException,
            FileNotFoundException,
            NoSupportedDEMFileFormatException, URISyntaxException
    {
        fileURI = new URI(fileName);
        URI dir = new URI (directoryName);
        searchDirectories = new ArrayList<URI> ();
        if (dir != null)
            searchDirectories.add (dir);

        init ();
    }

    public GeoTIFFFile (URI directoryURI, URI fileURI) throws IOException,
    			FileNotFoundException,
    			NoSupportedDEMFileFormatException, URISyntaxException
    {
    	this.fileURI = fileURI;
    	URI dir = directoryURI;
    	searchDirectories = new ArrayList<URI> ();
    	if (dir != null)
    		searchDirectories.add (dir);

    		init ();
    }

    /**
     * Create GeoTIFFFile from outside gml-document with various directories where file can be
     * searched on the filesystem.
     * 
     * @param directoryNames
     *            directories to search for files on local filesystem
     * @param fileName
     * @throws NoSupportedDEMFileFormatException
     * @throws IOException
     * @throws FileNotFoundException
     * @throws URISyntaxException 
     * @throws RuntimeException
     */
    public GeoTIFFFile(String[] directoryNames, String fileName) throws IOException,
            FileNotFoundException,
            NoSupportedDEMFileFormatException, URISyntaxException
    {
        fileURI = new URI (fileName);
        searchDirectories = new ArrayList<URI> ();
        for (String directoryName : directoryNames)
        {
            URI dir = new URI(directoryName);
            if (dir != null)
                searchDirectories.add (dir);
        }

        init ();
    }

    /**
     * Internal constructor code.
     * 
     * @throws IOException
     * @throws FileNotFoundException
     * @throws NoSupportedDEMFileFormatException
     */
    private void init() throws IOException, FileNotFoundException, NoSupportedDEMFileFormatException
    {
        ImageInputStream rasterStream = null;
        SeekableStream geoTiffDirStream = null;
        URL absoluteURL = null;
        // The first search directory in which the file can be opened is used as the base the file
        // name is resolved against, else the first directory. An absolute file URI replaces the
        // base, and an empty list throws IndexOutOfBoundsException here.
        URI baseURI = searchDirectories.get(0);
        absoluteURL = new URL(baseURI.toURL(), fileURI.toASCIIString());
        for (URI searchDirectory : searchDirectories)
        {
            try
            {
                URL candidateURL = new URL(searchDirectory.toURL(), fileURI.toASCIIString());
                candidateURL.openStream().close();
                absoluteURL = candidateURL;
                break;
            }
            catch (IOException e)
            {
                // not found in this directory, try the next one
            }
        }
        try {
			// A URL containing ".zip/" is read as archive URL plus entry name. split takes a
			// regular expression, so the dot matches any character. For example,
			// "file:/d/a.zip/dem.tif" gives archive "file:/d/a.zip" and entry "dem.tif", and any
			// text after a second match is ignored.
			if (absoluteURL.toExternalForm().contains(".zip/")) {
			    String[] archiveURLParts = absoluteURL.toExternalForm().split(
			            ".zip/");				URL zipURL = new URL(archiveURLParts[0] + ".zip");

			    //Get image stream from zip file
			    ZipInputStream zis = new ZipInputStream(zipURL.openStream());
			    ZipEntry ze;
			    // When no entry name matches, ze ends as null, the stream stays null, and the
			    // check below throws FileNotFoundException.
			    while ((ze = zis.getNextEntry()) != null)
			    {
			        if (ze.getName().equals(archiveURLParts[1]))
			            break;
			    }
			    // The raster stream reads from zis, which is now positioned at the start of the
			    // matching entry's data.
			    if (ze != null)
			        rasterStream = new MemoryCacheImageInputStream(zis);

				//Get GeoTIFFdir stream from zip file
				zis = new ZipInputStream(zipURL.openStream());
				while ((ze = zis.getNextEntry()) != null)
				{
				    if (ze.getName().equals(archiveURLParts[1]))
				        break;
				}
				if (ze != null)
				    geoTiffDirStream = new FileCacheSeekableStream(zis);

			}
			else {
			    // Two independent streams are opened on the same URL: the TIFF reader consumes
			    // one, and GeoTIFFDirectory needs its own seekable stream, which
			    // FileCacheSeekableStream provides by caching to a file.
			    rasterStream = new MemoryCacheImageInputStream(absoluteURL.openStream());
			    geoTiffDirStream = new FileCacheSeekableStream(absoluteURL.openStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
        // Both streams must exist, since the image and the GeoTIFF directory are read separately.
        if (rasterStream == null || geoTiffDirStream == null) {
            throw new FileNotFoundException ("Couldn't find GeoTIFFFile: " + fileURI.toString());
        }

        // The image is read before the directory, and an IOException from either is reported as an
        // unsupported format. The RuntimeException for a missing TIFF reader passes through
        // unchanged.
        try
        {
            readImage (rasterStream);
            readGeoTiffDirectory (geoTiffDirStream);
            if (geoTiffDir == null)
                throw new IOException ("Couldn't read GeoTIFF directory: " + fileURI.toString());
        }
        catch (IOException e)
        {
            throw new NoSupportedDEMFileFormatException ("You should use the GeoTIFF file format.", e);
        }

        // Requires geoTiffDir to be set by the preceding read.
        processMetaData ();
    }

    /**
     * Checks only URL syntax and a known protocol and never opens the URL.
     */
    public static boolean isURL (String urlstring)
    {
        try
        {
            @SuppressWarnings("unused")
            URL url = new URL (urlstring);
			
            return true;
        }
        catch (MalformedURLException e)
        {
            return false;
        }
    }

    /**
     * Returns null for a malformed URL instead of throwing.
     */
    public static URL getURL (String urlstring)
    {
        URL url;
        try
        {
            url = new URL (urlstring);
        }
        catch (MalformedURLException e)
        {
            url = null;
        }
        return url;
    }

    /**
     * Returns null for invalid URI syntax instead of throwing.
     */
    public static URI getURI (String uristring)
    {
        URI uri;
        try
        {
            uri = new URI(uristring);
        }
        catch (URISyntaxException e)
        {
            uri = null;
        }
        return uri;
    }

    /** Reads the gml:fileName in gmlFileNode. */
    private String readFileUriFromGml (NodeElement gmlFileNode)
    {
        LinkedList<Element> children = new LinkedList<Element> ();
        gmlFileNode.getChildrenByLocalName ("fileName", children);

        // Only the first gml:fileName child is used. If it is not a data leaf, null is returned.
        if (children.isEmpty ())
        {
            System.err.println ("RectifiedGridCoverage: <gml:fileName> not found.");
            throw new RuntimeException ("GeoTIFFFileReadException: Can't find <gml:fileName> in gml-tree.");
        }

        NodeElement element = (NodeElement) children.getFirst ();
        String uristring = null;
        if (element instanceof Data && ((Data) element).isDataLeaf ())
            uristring = ((Data) element).getValue ();

        return uristring;
    }

    /** Reads Image from ImageInputStream. */
    private void readImage (ImageInputStream iis) throws IOException
    {
        // The first registered TIFF reader is used.
        Iterator<ImageReader> readers =  ImageIO.getImageReadersByFormatName("tiff");
        ImageReader reader = null;

        if (readers.hasNext ())
            reader = readers.next ();
        else
        {
            System.err.println ("GeoTIFFFile.java: No tiff-reader found.");
            throw new RuntimeException ("GeoTIFFFileReadException: No tiff-reader found.");
        }

        // seekForwardOnly is true and only image 0 is read.
        reader.setInput (iis, true);
        image = reader.read (0);
    }

    /** Read GeoTIFF meta directory and save it in geoTiffDir. */
    private void readGeoTiffDirectory (SeekableStream seekStream)
    {
        try
        {
            // Directory index 0, matching the single image read.
            geoTiffDir = new GeoTIFFDirectory (seekStream, 0);
        }
        catch (EOFException e)
        {
            System.err.println ("GeoTIFFFile.java: EOF when reading GeoTIFF-directory.");
            e.printStackTrace ();
        }
        catch (IOException e)
        {
            System.err.println ("GeoTIFFFile.java: IOException when reading GeoTIFF-directory.");
            e.printStackTrace ();
        }
    }


    /**
     * Process the GeoTIFF metadata and calculate 3-dimensional vectors.
     * vector1 in x, vector2 in y-direction.
     */
    private void processMetaData () {
        double[] pixelScale = geoTiffDir.getPixelScale();
        double[] tiePoints = geoTiffDir.getTiepoints();
        double[] modelTransformation = geoTiffDir.getTransformationMatrix();
        int numberOfTiePoints = 0;
        // Integer division drops any incomplete trailing tie point, so three tie points need at
        // least 18 values.
        if (tiePoints != null)
            numberOfTiePoints = tiePoints.length / 6; // each tie point has 6 values
        int lengthOfPixelScale = 0;
        if (pixelScale != null)
            lengthOfPixelScale = pixelScale.length;
        int lengthOfModelTransformation = 0;
        if (modelTransformation != null)
            lengthOfModelTransformation = modelTransformation.length;

        // Geometry is taken from pixel scale plus one tie point first, then three tie points, then
        // the model transformation. If none applies, the vectors and origin stay null and
        // scaleFactor stays 0.
        if (numberOfTiePoints >= 1 && lengthOfPixelScale >= 3) {
            offsetVector1 = new Vector3f( (float) pixelScale[0], 0, 0);
            // The y step is negated because raster rows run opposite to model y.
            offsetVector2 = new Vector3f(0, - (float) pixelScale[1], 0);
            // Each tie point is (I, J, K, X, Y, Z), and the origin is the model position of raster
            // cell (0,0), found by stepping back from the first tie point. For example, I=10,
            // X=5000 and x scale 2 give origin x 4980.
            origin = new Point3f( (float) (tiePoints[3] - pixelScale[0] * tiePoints[0]),
                                    (float) (tiePoints[4] + pixelScale[1] * tiePoints[1]),
                                    (float) (tiePoints[5] - pixelScale[2] * tiePoints[2]));
            // A NaN z scale keeps scaleFactor at 0.
            if (!Double.isNaN(pixelScale[2]))
                scaleFactor = pixelScale[2];
        }
        else if (numberOfTiePoints >= 3) {
            // Derive the domain from three tie points
            calculateDomain (tiePoints);
        }
        else if (lengthOfModelTransformation >= 16) { // a matrix should have 16 elements
            // The 4x4 matrix is row-major. Column 0 is the step per column, column 1 the step per
            // row, column 3 the translation, and element 10 the z scale, which is used as the
            // height scale when nonzero.
            offsetVector1 = new Vector3f( (float) modelTransformation[0], (float) modelTransformation[4], (float) modelTransformation[8]);
            offsetVector2 = new Vector3f( (float) modelTransformation[1], (float) modelTransformation[5], (float) modelTransformation[9]);
            origin = new Point3f( (float) modelTransformation[3], (float) modelTransformation[7], (float) modelTransformation[11]);
            if (modelTransformation[10] != 0)
                scaleFactor = modelTransformation[10];
        }
    }

    /** Width in pixels. */
    public int getDim1 () {
        // Returns 0 when no image was read.
        if (image != null)
            return image.getWidth ();
        else
            return 0;
    }

    /** Height in pixels. */
    public int getDim2 () {
        // Returns 0 when no image was read.
        if (image != null)
            return image.getHeight ();
        else
            return 0;
    }

    public GeoTIFFDirectory getGeoTiffDirectory () {
        return geoTiffDir;
    }

    /** Offset vector in an abstract cartesian coordinate system, described by the gml gridfile */
    public Vector3f getOffsetVector1 ()
    {
        return offsetVector1;
    }


    /** Offset vector in an abstract cartesian coordinate system, described by the gml gridfile */
    public Vector3f getOffsetVector2 ()
    {
        return offsetVector2;
    }

    public Point3f getOrigin ()
    {
        return origin;
    }

    public double getScaleFactor ()
    {
        return scaleFactor;
    }

    /** Get raw data of image */
    public Raster getRaster ()
    {
        // getData copies the whole image into one raster, so changes to the result do not reach
        // the image.
        if (image != null)
            return image.getData ();
        else
            return null;
    }

    /**
    * Reads for a part of the tiff files a list of elevations values.
    * @param x horizontal (width) start coordinate in the image.
    * @param y vertical (height) start coordinate in the image.
    * @param width horizontal (width) dimension of the image part.
    * @param height vertical (height) dimension of the image part.
    * @return A list of elevations of a part of the image of the tiff file.
    */
    public java.util.List<Float> getElevationsAsList (int x, int y, int width, int height)
    {
		// Every value is boxed into a new Float, and the list holds width*height entries.
		float[] pixels = getElevations(x, y, width, height);

        java.util.List<Float> elevations =
            new ArrayList<Float> (pixels.length);

        for (double pixel : pixels)
            elevations.add (Float.valueOf ((float) pixel));
        return elevations;
    }


    /**
    * Reads for a part of the tiff files containing the (rasterized) elevations
    * the elevations, row by row.
    * @param x horizontal (width) start coordinate in the image.
    * @param y vertical (height) start coordinate in the image.
    * @param width horizontal (width) dimension of the image part.
    * @param height vertical (height) dimension of the image part.
    * @return A array with the elevations of a part of the image of the tiff file.
    */
    public float[] getElevations(int x, int y, int width, int height) {
		// The array holds one value per pixel, which fits a single-band image. The region must lie
		// inside the image, and width*height must fit in an int. Samples come from the image's own
		// raster in row order, and the image must have been read.
		float[] pixels = new float[width * height];
		image.getSampleModel().getPixels(x, y, width, height, pixels,
				image.getRaster().getDataBuffer());
		return pixels;
	}

    /**
     * Reads a list of elevations values from the whole tiff file.
     * @param size1 The expected width of the tiff file(image).
     * @param size2 The expected height of the tiff file(image).
     * @return A list of elevations of a part of the tiff file.
     */
     public java.util.List<Float> getElevationsAsList (int size1, int size2)
     {
    	 // Reads from pixel (0,0), so size1 and size2 must not exceed the image width and height.
    	 return getElevationsAsList(0, 0, size1, size2);
     }


    /**
     * Reads the elevations values from the tiff file.
     * @param size1 The expected width of the tiff file(image).
     * @param size2 The expected height of the tiff file(image).
     * @return An array of elevations of a part of the tiff file.
     */
     public float[] getElevations(int size1, int size2) {
             // Reads from pixel (0,0), so size1 and size2 must not exceed the image width and
             // height.
             return getElevations(0, 0, size1, size2);
    }

     /**
      * Get image as bufferedImage.
      * 
      * @return the image, or null if none was read
      */
     public BufferedImage getImage() {
 		return image;
 	}

    /**
     * Calculate offset vectors and domain
     *
     * @param tiePoints
     */
    private void calculateDomain (double[] tiePoints)
    {
        // TODO Do least squares solution instead, because the 3 tiepoints can be not compatible
        GMatrix A = new GMatrix (6, 6);
        // Block-diagonal system solving X = a*I + b*J + c and Y = d*I + e*J + f from the I, J, X,
        // Y values of three tie points at offsets 0, 6 and 12. The three raster points must not
        // lie on one line, or the matrix is singular.
        A.setZero ();
        // set x
        A.setElement (0, 0, tiePoints[0]);
        A.setElement (1, 0, tiePoints[6]);
        A.setElement (2, 0, tiePoints[12]);

        A.setElement (0, 1, tiePoints[1]);
        A.setElement (1, 1, tiePoints[7]);
        A.setElement (2, 1, tiePoints[13]);

        A.setElement (0, 2, 1);
        A.setElement (1, 2, 1);
        A.setElement (2, 2, 1);

        // set y
        A.setElement (3, 3, tiePoints[0]);
        A.setElement (4, 3, tiePoints[6]);
        A.setElement (5, 3, tiePoints[12]);

        A.setElement (3, 4, tiePoints[1]);
        A.setElement (4, 4, tiePoints[7]);
        A.setElement (5, 4, tiePoints[13]);

        A.setElement (3, 5, 1);
        A.setElement (4, 5, 1);
        A.setElement (5, 5, 1);

        // b in Ax = b
        GVector xy = new GVector (6);
        xy.setElement (0, tiePoints[3]);
        xy.setElement (1, tiePoints[9]);
        xy.setElement (2, tiePoints[15]);
        xy.setElement (3, tiePoints[4]);
        xy.setElement (4, tiePoints[10]);
        xy.setElement (5, tiePoints[16]);

        //Calculate the two offset vectors and origin by solving the equation system
        GMatrix LU = new GMatrix(6, 6);
        GVector permutation = new GVector(6);
        A.LUD(LU, permutation);
        GVector m = new GVector(6);
        m.LUDBackSolve(LU, xy, permutation);
        // Column order of the solution is (a, b, c, d, e, f), so offsetVector1 = (a, d),
        // offsetVector2 = (b, e) and origin = (c, f). All z components are zero here.
        offsetVector1 = new Vector3f((float) m.getElement (0), (float) m.getElement (3), 0);
        offsetVector2 = new Vector3f((float) m.getElement (1), (float) m.getElement (4), 0);
        origin = new Point3f((float) m.getElement (2), (float) m.getElement (5), 0);

        //Calculate the scale factor
        double sf = 0.0;
        // The height scale is the ratio of the Z difference to the K difference between the first
        // and second tie points, else between the first and third, else 1. For example, Z values
        // 100 and 50 at K 10 and 5 give 10. A zero or NaN result leaves scaleFactor unchanged.
        if (tiePoints[5] != tiePoints[11] && tiePoints[2] != tiePoints[8])
        	sf = (tiePoints[5] - tiePoints[11]) / (tiePoints[2] - tiePoints[8]);
        else if (tiePoints[5] != tiePoints[17] && tiePoints[2] != tiePoints[14])
        	sf = (tiePoints[5] - tiePoints[17]) / (tiePoints[2] - tiePoints[14]);
        else
        	sf = 1.0;
        if (sf != 0.0 && ! Double.isNaN(sf)) {
        	scaleFactor = sf;
        }
    }


    /**
     * TexCoordGeneration can be used for calculating texture coordinates for offscreen gridfile.
     * Translation and origin must be added. TexCoordGeneration uses Affine coordinates.
     * translation should have dimension 3 - the z-component will be ignored.
     * 
     * @param translation - if no translation is given, it will be set to 0,0,0.
     * @return The TexCoordGeneration
     */
    public TexCoordGeneration getTexCoordGeneration (Point3d translation)
    {
        // Returns null when geometry or image is missing. The texture coordinate s is ((p - origin
        // + translation) · unit(offsetVector1)) / (|offsetVector1| * width), so an offset length
        // of 2 and a width of 100 spread s from 0 to 1 over 200 model units.
        TexCoordGeneration tcg = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2);
        if (origin == null || offsetVector1 == null || offsetVector2 == null || image == null)
            return null;

        //TODO check, if these calculations are correct
        Vector3f or = new Vector3f (origin);
        if (translation != null)
        	or.sub(new Vector3f (translation));
        else
        	or = new Vector3f (origin);
        Vector3f off1 = new Vector3f (offsetVector1);
        Vector3f off2 = new Vector3f (offsetVector2);

        off1.normalize ();
        off2.normalize ();

        float c1 = or.dot (off1);
        float c2 = or.dot (off2);

        Vector4f planeS = new Vector4f (off1.x, off1.y, off1.z, -c1);
        Vector4f planeT = new Vector4f (off2.x, off2.y, off2.z, -c2);

        // The scales are the full image extents in model units, so s and t reach 1 at the far edge
        // of the image.
        float scale1 = offsetVector1.length () * image.getWidth ();
        float scale2 = offsetVector2.length () * image.getHeight ();

        planeS.scale (1F/scale1);
        planeT.scale (1F/scale2);
        // t is negated so that it grows opposite to offsetVector2.
        planeT.scale (-1);
        tcg.setPlaneS (planeS);
        tcg.setPlaneT (planeT);

        return tcg;
    }

    public void printGeoTIFFTags ()
    {
        System.out.println ("################### GeoTIFF-Tags ############################");
        System.out.println ("GeoTIFF-HeightScale = " + getScaleFactor ());
        {
            double[] tiePoints = getGeoTiffDirectory ().getTiepoints ();
            if (tiePoints != null) {
                // Tie points print three values per line, so each tie point spans two lines.
                System.out.println (tiePoints.length / 6 + "GeoTIFF-TiePoints = ");
                int i = 1;
                for (double value : tiePoints) {
                    System.out.print (value + " ");
                    if (i%3 == 0)
                        System.out.println ();
                    ++i;
                }
            }
        }

        {
            double[] pixelScale = getGeoTiffDirectory ().getPixelScale();
            if (pixelScale !=  null) {
                System.out.println ("GeoTIFF-PixelScale = ");
                int i = 1;
                for (double value : pixelScale) {
                    System.out.print (value + " ");
                    if (i%3 == 0)
                        System.out.println ();
                    ++i;
                }
            }
        }

        {
            double[] modelTransformation = getGeoTiffDirectory ().getTransformationMatrix();
            if (modelTransformation != null) {
                int i = 1;
                for (double value : modelTransformation) {
                    System.out.print (value + " ");
                    // Four values per line print the transformation as a 4x4 matrix.
                    if (i%4 == 0)
                        System.out.println ();
                    ++i;
                }
            }
        }

        System.out.println ("############################################################");
    }

    /** Only for testing. */
    public static void main(String[] args)
    {
        try {
            // The geokey map is registered before reading, so getKey can translate tag numbers
            // below.
            KeyRegistry.addKeyMap(KeyRegistry.GEOKEY, "geokey.properties");
        } catch (IOException e1) {

            e1.printStackTrace();
        }

        GeoTIFFFile gtf = null;

        try
        {
             gtf = new GeoTIFFFile ("file:///D:/geotiff/", "geoc.tif");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace ();
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            return;
        }
        catch (NoSupportedDEMFileFormatException e)
        {
            e.printStackTrace ();
            return;
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            return;
        }

        System.out.println ("KEYS");
        for (XTIFFField geoKey : gtf.geoTiffDir.getGeoKeys())
        {
            String keyIDString = KeyRegistry.getKey(KeyRegistry.GEOKEY, geoKey.getTag());
            System.out.print("tag-nr: " + geoKey.getTag() + "  " + keyIDString + " type: ");
            switch (geoKey.getType())
            {
                case XTIFFField.TIFF_ASCII:
                    System.out.print("TIFF_ASCII  ");
                    String[] stringvalues = geoKey.getAsStrings ();
                    for (String stringValue : stringvalues)
                    {
                        System.out.println (stringValue);
                    }
                    break;
                case XTIFFField.TIFF_BYTE:
                    System.out.println ("TIFF_BYTE");
                    break;
                case XTIFFField.TIFF_DOUBLE:
                    System.out.println ("TIFF_DOUBLE");
                    break;
                case XTIFFField.TIFF_FLOAT:
                    System.out.println ("TIFF_FLOAT");
                    break;
                case XTIFFField.TIFF_LONG:
                    System.out.println ("TIFF_LONG");
                    break;
                case XTIFFField.TIFF_RATIONAL:
                    System.out.println ("TIFF_RATIONAL");
                    break;
                case XTIFFField.TIFF_SBYTE:
                    System.out.println ("TIFF_SBYTE");
                    break;
                case XTIFFField.TIFF_SHORT:

                    System.out.print ("TIFF_SHORT  ");
                    // A TIFF_SHORT value is looked up in the geokey map as well.
                    int intValue = geoKey.getAsInt (0);
                    String key = new String ();
                    key = KeyRegistry.getKey (KeyRegistry.GEOKEY, intValue);
                    System.out.println (intValue + "  " + key);
                    break;
                case XTIFFField.TIFF_SLONG:
                    System.out.println ("TIFF_SLONG");
                    break;
                case XTIFFField.TIFF_SRATIONAL:
                    System.out.println ("TIFF_SRATIONAL");
                    break;
                case XTIFFField.TIFF_SSHORT:
                    System.out.println ("TIFF_SSHORT");
                    break;
                case XTIFFField.TIFF_UNDEFINED:
                    System.out.println ("TIFF_UNDEFINED");
                    break;
                    default:
                    System.out.println ("none...");
                    break;
            }
        }

        System.out.println ();
        System.out.println ("TAGS");

        for (int tag : gtf.geoTiffDir.getTags())
        {
            System.out.println (tag);
        }
    }
}
