/*
 * Stand-in for the JAI codec class com.sun.media.jai.codec.FileCacheSeekableStream, which no
 * package registry serves: makes a forward-only stream seekable by caching what was read in a
 * temporary file (through javax.imageio's FileCacheImageInputStream).
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.FileCacheImageInputStream;

/**
 * A seekable stream over an input stream; the bytes read so far are kept in a temporary file, so
 * they can be read again.
 */
public class FileCacheSeekableStream extends SeekableStream {
	private final FileCacheImageInputStream cache;

	/**
	 * @param stream the stream to read, from its current position on
	 * @throws IOException if the cache file cannot be created
	 */
	public FileCacheSeekableStream(InputStream stream) throws IOException {
		cache = new FileCacheImageInputStream(stream, null);
	}

	@Override
	public int read() throws IOException {
		return cache.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return cache.read(b, off, len);
	}

	@Override
	public void seek(long pos) throws IOException {
		cache.seek(pos);
	}

	@Override
	public long getFilePointer() throws IOException {
		return cache.getStreamPosition();
	}

	/**
	 * Deletes the cache file; the wrapped stream is not closed.
	 */
	@Override
	public void close() throws IOException {
		cache.close();
	}
}
