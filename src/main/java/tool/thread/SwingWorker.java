package tool.thread;

import javax.swing.SwingUtilities;

/**
 * A worker thread: run() computes the value with construct(), then calls finished() on the event
 * dispatch thread. get() waits for the value.
 */
public abstract class SwingWorker extends Thread
{
	private Object value;
	private boolean done = false;

	/**
	 * Computes the value in the worker thread.
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after construct() returned.
	 */
	public void finished()
	{
	}

	public void run()
	{
		Object result = null;
		try {
			// If construct throws, the value stays null, waiters still wake and finished still
			// runs. The exception then ends the thread.
			result = construct();
		} finally {
			synchronized (this) {
				this.value = result;
				this.done = true;
				notifyAll();
			}
			// Queued after the value is set, so get() inside finished does not block.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finished();
				}
			});
		}
	}

	/**
	 * @return the value construct() returned, waiting for it; null when interrupted
	 */
	public synchronized Object get()
	{
		// The loop guards against spurious wakeups.
		while (!this.done) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return this.value;
	}
}
