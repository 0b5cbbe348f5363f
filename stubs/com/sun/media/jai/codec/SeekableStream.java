/*
 * Stand-in for the JAI codec class com.sun.media.jai.codec.SeekableStream, which no package
 * registry serves: an input stream whose read position can be moved.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned anywhere in its data.
 */
public abstract class SeekableStream extends InputStream {

	/**
	 * Moves the read position to the given byte offset from the start of the data.
	 */
	public abstract void seek(long pos) throws IOException;

	/**
	 * Returns the current read position as a byte offset from the start of the data.
	 */
	public abstract long getFilePointer() throws IOException;
}
