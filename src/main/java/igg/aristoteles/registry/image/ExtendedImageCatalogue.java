package igg.aristoteles.registry.image;

import java.awt.Frame;
import java.awt.image.RenderedImage;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ogc.gml.citygml.ImageCatalogue;
import ogc.gml.citygml.ImageUser;

/**
 * An image catalogue that loads on request: bind registers an image user and starts loading,
 * so that the user later gets its image through deliverImage. The requests bound while a loader
 * runs wait for it and are loaded together by the next one, so one loader runs at a time.
 */
public class ExtendedImageCatalogue extends ImageCatalogue
{
	private Frame owner;

	private List<Object[]> pending = new LinkedList<Object[]>();

	private Thread batch;

	/**
	 * @param owner the frame to anchor the loading dialog in, or null for none
	 */
	public ExtendedImageCatalogue(Frame owner)
	{
		this.owner = owner;
	}

	/**
	 * Registers the image user with the image to be loaded and starts loading.
	 */
	public synchronized void bind(URI imageURI, ImageUser user)
	{
		this.pending.add(new Object[] { imageURI, user });
		// A thread starts only when none runs. The running one takes later requests in its next
		// round, since it clears batch under this same lock only after finding the list empty.
		if (this.batch == null) {
			this.batch = new Thread("image catalogue") {
				public void run() {
					loadPending();
				}
			};
			this.batch.setDaemon(true);
			this.batch.start();
		}
	}

	/**
	 * Loads the pending requests, a batch at a time, until none is left.
	 */
	private void loadPending()
	{
		while (true) {
			List<Object[]> requests;
			synchronized (this) {
				if (this.pending.isEmpty()) {
					// Cleared under the lock, so a bind after this point starts a new thread.
					this.batch = null;
					return;
				}
				requests = this.pending;
				// The list is swapped, so binds can add requests while this batch loads.
				this.pending = new LinkedList<Object[]>();
			}
			final CountDownLatch delivered = new CountDownLatch(requests.size());
			final Thread[] loader = new Thread[1];
			for (Object[] request : requests) {
				final ImageUser user = (ImageUser) request[1];
				register((URI) request[0], new ImageUser() {
					public void deliverImage(RenderedImage image) {
						// The delivering thread is kept to be joined once all images are
						// delivered.
						loader[0] = Thread.currentThread();
						try {
							user.deliverImage(image);
						} finally {
							// The count goes down in finally, so a user that throws still counts
							// as delivered.
							delivered.countDown();
						}
					}
				});
			}
			try {
				if (this.owner != null) processRequests(this.owner);
				else processRequests();
				// After the await at least one delivery ran, so loader[0] is set and visible here.
				delivered.await();
				// the loader ends once it found its queue empty
				loader[0].join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
