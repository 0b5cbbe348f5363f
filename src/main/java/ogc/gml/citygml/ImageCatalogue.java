/*
 * Loads images for ImageUser callers in a batch. register queues a URI with its user, and
 * processRequests drains the queue in a SwingWorker, optionally showing a TrackingDialog with
 * progress. Each request is answered from a cache of weak references keyed by URI, so an image
 * still held elsewhere is delivered again without rereading, while one that was collected is
 * loaded anew. Loading opens the URL, picks the first ImageIO reader that accepts the stream and
 * reads its first image. Each queued request ends in a deliverImage call, with null when loading
 * failed.
 */
package ogc.gml.citygml;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.logging.Watchable;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import tool.thread.SwingWorker;

public class ImageCatalogue {

    /**
     * Weak values let loaded images be garbage collected once no user holds them; the cleared
     * entry remains until the next request for that URI replaces it.
     */
    private Map<URI, Reference<BufferedImage>> imageMap = new HashMap<URI, Reference<BufferedImage>>();

    /**
     * FIFO queue filled by register and emptied one request at a time by processLoadRequest on the
     * worker thread.
     */
    private Queue<LoadRequest> requests = new LinkedList<LoadRequest>();

    /**
     * register an image user with an image to be loaded
     * 
     * @param user
     */
    public void register(URL imageURL, ImageUser user) {
        URI imageURI = null;
        try {
            // A URL that is not a valid URI is dropped, so its user never gets a deliverImage
            // call.
            imageURI = imageURL.toURI();
        }
        catch (URISyntaxException e) {
            imageURI = null;
        }
        if (imageURI != null) requests.add(new LoadRequest(imageURI, user));
    }

    /**
     * register an image user with an image to be loaded
     * 
     * @param user
     */
    public void register(URI imageURI, ImageUser user) {
        requests.add(new LoadRequest(imageURI, user));
    }

    private BufferedImage loadTexture(URI uri) {

        BufferedImage buffImage = null;

        URL url = null;
        try {
            // A URI that cannot be turned into a URL yields null after the stack trace is printed.
            url = uri.toURL();
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        }

        ImageReader imageReader = null;
        try {
            imageReader = this.getReader(url);
            if (imageReader != null) {
                // Reads only image index 0 with the reader's default parameters; buffImage stays
                // null when no reader recognised the stream.
                buffImage = imageReader.read(0, imageReader.getDefaultReadParam());
            }
            return buffImage;

        }

        catch (FileNotFoundException fnfe) {
            // FileNotFoundException extends IOException, so it must be caught first to produce
            // this short message instead of a stack trace.
            System.err.println("image file not found:" + url.toString());
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on success and on failure: closing the reader's input also closes the URL
            // stream through the override in getReader, and dispose releases the reader.
            if (imageReader != null) {
                try {
                    ((ImageInputStream) imageReader.getInput()).close();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                imageReader.dispose();
            }
        }
    }

    private ImageReader getReader(URL url) throws IOException {
        final InputStream in = url.openStream();
        // The anonymous subclass makes closing the image stream also close the URL stream, which
        // MemoryCacheImageInputStream.close does not do by itself.
        ImageInputStream iis = new MemoryCacheImageInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                }
                finally {
                    in.close();
                }
            }
        };
        // When no reader accepts the stream, both streams are closed here, because loadTexture can
        // only close them through a returned reader.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        if (readers == null || !readers.hasNext()) {
            iis.close();
            return null;
        }
        else {
            ImageReader reader = readers.next();
            // Seek-forward-only input is enough, since only the first image is read.
            reader.setInput(iis, true);
            return reader;
        }
    }

    private void processLoadRequest() {
        // The queue must be non-empty here; construct checks isEmpty before each call.
        LoadRequest request = requests.poll();
        BufferedImage image = null;
        URI uri = request.getImageURI();

        // There are three cases. A cached, live image is delivered as is. A cleared entry is
        // removed and the image reloaded. An absent entry is loaded. Failed loads are not cached,
        // so a later request retries.
        if (imageMap.containsKey(uri)) {
            Reference<BufferedImage> imageRef = imageMap.get(uri);
            if ((imageRef == null) || (imageRef.get() == null)) {
                imageMap.remove(uri);
                image = loadTexture(uri);
                if (image != null) {
                    imageMap.put(uri, new WeakReference<BufferedImage>(image));
                }
            }
            else {
                image = imageRef.get();
            }
        }
        else {
            image = loadTexture(uri);
            if (image != null) {
                imageMap.put(uri, new WeakReference<BufferedImage>(image));
            }
        }
        // The user is called on the worker thread and may receive null.
        request.getUser().deliverImage(image);
    }

    /**
     * this method starts processing of the requests in a separate worker thread.
     */
    public void processRequests() throws Exception {

        // Returns as soon as the worker starts; images arrive later through deliverImage.
        ImageCatalogueLoader icl = new ImageCatalogueLoader(this);
        icl.start();
    }

    /**
     * this method starts processing of the requests in a separate worker thread,
     * with visualization of the process.
     * 
     * @param owner
     *            the frame to anchor the dialog in
     */
    public void processRequests(Frame owner) throws Exception {

        // Same as processRequests() but with a progress dialog anchored in owner.
        ImageCatalogueLoader icl = new ImageCatalogueLoader(this, owner);
        icl.start();

    }

    /**
     * internal class to load the catalogued images in a separate swing thread
     */
    private class ImageCatalogueLoader extends SwingWorker implements Watchable {

        private ImageCatalogue ic;

        private TrackingDialog td;

        private URI currentFile = null;

        /**
         * Queue size when construct starts; getCurrent derives progress from it.
         */
        private int lengthOfTask = 0;

        public ImageCatalogueLoader(ImageCatalogue ic) {
            this.ic = ic;
            setPriority(3);
        }

        /**
         * The dialog is shown before the worker starts and polls progress through the Watchable
         * methods below.
         */
        public ImageCatalogueLoader(ImageCatalogue ic, Frame owner) {
            this(ic);
            td = new TrackingDialog(owner);
            td.applyProcess(this);
            td.startTimer();
            td.setVisible(true);
        }

        /*
         * (non-Javadoc)
         * 
         * @see tool.thread.SwingWorker#construct()
         */
        @Override
        public Object construct() {
            // start actual thread processing

            lengthOfTask = ic.requests.size();

            // currentFile is set from peek before processLoadRequest polls, so the dialog shows
            // the URI being loaded.
            while (!ic.requests.isEmpty()) {
                // set current object for the tracking dialog
                currentFile = ic.requests.peek().getImageURI();

                // load the image and deliver it
                ic.processLoadRequest();

            }
            return null;

        }

        /*
         * (non-Javadoc)
         * 
         * @see tool.thread.SwingWorker#finished()
         */
        @Override
        public void finished() {
            // Only the dialog constructor creates td, so a loader without a dialog has nothing to
            // hide.
            if (td != null) {
                td.stopTimer();
                td.setVisible(false);
            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see solbelor.logging.Watchable#getTitle()
         */
        public String getTitle() {
            return "loading texture catalogue";
        }

        /*
         * (non-Javadoc)
         * 
         * @see solbelor.logging.Watchable#getDescription()
         */
        public String getDescription() {
            if (currentFile == null) return "";
            return currentFile.toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see solbelor.logging.Watchable#getMessage()
         */
        public String getMessage() {
            if (currentFile == null) return "";
            return "loading texture object";
        }

        /*
         * (non-Javadoc)
         * 
         * @see solbelor.logging.Watchable#getCurrent()
         */
        public int getCurrent() {
            // Requests handled so far, e.g. 10 queued at start with 4 left gives 6.
            return lengthOfTask - ic.requests.size();
        }

        /*
         * (non-Javadoc)
         * 
         * @see solbelor.logging.Watchable#getLengthOfTask()
         */
        public int getLengthOfTask() {
            return lengthOfTask;
        }

        /*
         * (non-Javadoc)
         * 
         * @see solbelor.logging.Watchable#cancle()
         */
        public void cancle() {
            // Delegates to SwingWorker's interrupt.
            super.interrupt();
        }

    }

    private class LoadRequest {
        /**
         * Pairs an image URI with the user that receives the result.
         */
        private URI imageURI;

        private ImageUser user;

        LoadRequest(URI imageURI, ImageUser user) {
            this.imageURI = imageURI;
            this.user = user;
        }

        /**
         * @return Returns the imageURI.
         */
        URI getImageURI() {
            return imageURI;
        }

        /**
         * @return Returns the user.
         */
        ImageUser getUser() {
            return user;
        }
    }

}
