package com.um.walking.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Static helpers for closing streams and copying bytes or chars with a reusable buffer; the
 * protected constructor leaves subclassing possible.
 */
public class StreamUtil {
	
	protected static final int CHAR_BUFFER_SIZE = 4096;
	protected static final int BYTE_BUFFER_SIZE = 4096;
	
	private static ThreadLocal<SoftReference<ByteBuffer>> byteLocal = new ThreadLocal<SoftReference<ByteBuffer>>();
	private static ThreadLocal<SoftReference<CharBuffer>> charLocal = new ThreadLocal<SoftReference<CharBuffer>>();

	protected StreamUtil() {
	}

	/**
	 * Close the OutputStream, Flush and then close if it is not <em>null</em>
	 * 
	 * @param output
	 *            OutputStream to close
	 * @return whether close it succeed
	 */
	public final static boolean close(OutputStream output) {
		// Starts true so a null stream counts as a successful close.
		boolean result = true;
		if (output != null) {
			try {
				// Flush first so buffered bytes are written before close, which runs even when the
				// flush fails; any exception from either call is swallowed and reported as false.
				try {
					output.flush();
				} finally {
					output.close();
				}
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Close the InputStream if it is not <em>null</em>
	 * 
	 * @param input
	 *            InputStream to close
	 * @return whether close it succeed
	 */
	public final static boolean close(InputStream input) {
		boolean result = true;
		if (input == null)
			return result;
		try {
			// Any exception, not only IOException, is swallowed and turned into a false result.
			input.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Copy the InputStream into OutputStream
	 * 
	 * @param input
	 *            InputStream to copy from
	 * @param output
	 *            OutputStream to copy to
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many bytes has copyed
	 */
	public final static int streamCopy(InputStream input, OutputStream output)
			throws IOException {
		return streamCopy(input, output, -1);
	}
	
	/**
	 * Returns a per-thread cached buffer, so callers on one thread must not hold it across nested
	 * copy calls, which would reuse the same array.
	 */
	protected static CharBuffer getCharBuffer() {
		CharBuffer buffer = null;
		SoftReference<CharBuffer> bufRef = charLocal.get();
		// The buffer is held through a SoftReference so the collector may reclaim it under memory
		// pressure; a missing reference or a cleared one both lead to a fresh 4096-char
		// allocation.
		if (bufRef == null || (buffer = bufRef.get()) == null) {
			buffer = CharBuffer.allocate(CHAR_BUFFER_SIZE);
			bufRef = new SoftReference<CharBuffer>(buffer);
			charLocal.set(bufRef);
		}
		((Buffer) buffer).clear();
		return buffer;
	}
	
	/**
	 * Same per-thread soft caching as getCharBuffer, for the 4096-byte copy buffer.
	 */
	protected static ByteBuffer getByteBuffer() {
		ByteBuffer buffer = null;
		SoftReference<ByteBuffer> bufRef = byteLocal.get();
		if (bufRef == null || (buffer = bufRef.get()) == null) {
			buffer = ByteBuffer.allocate(BYTE_BUFFER_SIZE);
			bufRef = new SoftReference<ByteBuffer>(buffer);
			byteLocal.set(bufRef);
		}
		((Buffer) buffer).clear();
		return buffer;
	}

	/**
	 * Copy the InputStream into OutputStream with a cached buffer
	 * 
	 * @param input
	 *            InputStream to copy from
	 * @param output
	 *            OutputStream to copy to
	 * @param buf
	 *            If the length of buffer is zero, do nothing and return 0;
	 *            otherwise use the array as copy buffer
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many bytes has copyed
	 */
	public final static int streamCopy(InputStream input, OutputStream output,
			byte[] buf) throws IOException {
		return streamCopy(input, output, -1, buf);
	}

	/**
	 * Copy the InputStream into OutputStream
	 * 
	 * @param input
	 *            InputStream to copy from
	 * @param output
	 *            OutputStream to copy to
	 * @param size
	 *            how many bytes you want to copy; if this parameter is less
	 *            than zero, it'll try to read all bytes from input
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many bytes has copyed
	 */
	public static int streamCopy(InputStream input, OutputStream output,
			int size) throws IOException {
		int result;

		// A negative size becomes Integer.MAX_VALUE, which the loop treats as "until end of
		// stream".
		if (size < 0)
			size = Integer.MAX_VALUE;
		// Return 0 at once so no thread-local buffer is fetched for an empty copy.
		if (size == 0) {
			result = 0;
		} else {
			ByteBuffer buffer = getByteBuffer();
			// The copy runs on the backing array of the heap buffer from ByteBuffer.allocate, so
			// array() is available.
			byte[] buf = buffer.array();
			result = streamCopy0(input, output, size, buf);
		}

		return result;
	}
	
	/**
	 * Copy the InputStream into OutputStream
	 * 
	 * @param input
	 *            InputStream to copy from
	 * @param output
	 *            OutputStream to copy to
	 * @param offset
	 *            It'll skip how many bytes you want to.If you pass a value less
	 *            than zero, it'll take it as zero.
	 * @param size
	 *            how many bytes you want to copy. If this parameter is less
	 *            than zero, it'll try to read all bytes from input
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many bytes has copyed
	 */
	public final static int streamCopy(InputStream input, 
			OutputStream output, int offset, int size)
			throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		if (size == 0) {
			result = 0;
		} else {
			ByteBuffer buffer = getByteBuffer();
			byte[] buf = buffer.array();
			result = streamCopy0(input, output, offset, size, buf);
		}

		return result;
	}

	/**
	 * Copy the InputStream into OutputStream
	 * 
	 * @param input
	 *            InputStream to copy from
	 * @param output
	 *            OutputStream to copy to
	 * @param size
	 *            how many bytes you want to copy; if this parameter is less
	 *            than zero, it'll try to read all bytes from input
	 * @param buf
	 *            If the length of buffer is zero, do nothing and return 0;
	 *            otherwise use the array as copy buffer
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many bytes has copyed
	 */
	public final static int streamCopy(InputStream input, OutputStream output,
			int size, byte[] buf) throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		// The caller's buf is used as given, so its length sets the chunk size.
		if (size == 0)
			result = 0;
		else
			result = streamCopy0(input, output, size, buf);

		return result;
	}
	
	/**
	 * Copy the InputStream into OutputStream
	 * 
	 * @param input
	 *            InputStream to copy from
	 * @param output
	 *            OutputStream to copy to
	 * @param offset
	 *            It'll skip how many bytes you want to.If you pass a value less
	 *            than zero, it'll take it as zero.
	 * @param size
	 *            how many bytes you want to copy; if this parameter is less
	 *            than zero, it'll try to read all bytes from input
	 * @param buf
	 *            If the length of buffer is zero, do nothing and return 0;
	 *            otherwise use the array as copy buffer
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many bytes has copyed
	 */
	public final static int streamCopy(InputStream input, OutputStream output,
			int offset, int size, byte[] buf) throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		if (size == 0)
			result = 0;
		else
			result = streamCopy0(input, output, offset, size, buf);

		return result;
	}

	private final static int streamCopy0(InputStream input,
			OutputStream output, int size, byte[] buf) throws IOException {
		return streamCopy0(input, output, 0, size, buf);
	}

	/**
	 * Shared copy loop for every byte overload; reads at most buf.length bytes per call and stops
	 * at the first read that returns 0 or -1, so the result can be smaller than size when the
	 * stream ends early.
	 */
	private final static int streamCopy0(InputStream input,
			OutputStream output, int offset, int size, byte[] buf)
			throws IOException {
		int result = 0;
		int readBytes = -1;
		int len = buf.length;

		// A zero or negative offset skips nothing; skip may skip fewer bytes than asked, so it is
		// repeated until offset bytes are skipped or it skips none.
		for (long skipped; offset > 0 && (skipped = input.skip(offset)) > 0;)
			offset -= skipped;
		// A zero-length buf makes every read ask for 0 bytes; InputStream.read then returns 0 and
		// the loop ends with result 0.
		for (; size > 0;) {
			if (size > len)
				readBytes = len;
			else
				readBytes = size;
			readBytes = input.read(buf, 0, readBytes);
			if (readBytes > 0) {
				output.write(buf, 0, readBytes);
				result += readBytes;
			} else
				break;
			// Integer.MAX_VALUE means "copy until end of stream"
			if (size != Integer.MAX_VALUE)
				size -= readBytes;
		}

		return result;
	}

	/**
	 * Copy the Reader into Writer
	 * 
	 * @param reader
	 *            Reader to copy from
	 * @param writer
	 *            Writer to copy to
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many chars has copyed
	 */
	public final static int streamCopy(Reader reader, Writer writer)
			throws IOException {
		return streamCopy(reader, writer, -1);
	}

	/**
	 * Copy the Reader into Writer with a buffer
	 * 
	 * @param reader
	 *            Reader to copy from
	 * @param writer
	 *            Writer to copy to
	 * @param buf
	 *            If the length of buffer is zero, do nothing and return 0;
	 *            otherwise use the array as copy buffer
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many chars has copyed
	 */
	public final static int streamCopy(Reader reader, Writer writer,
			char[] buf) throws IOException {
		return streamCopy(reader, writer, -1, buf);
	}

	/**
	 * Copy the Reader to Writer
	 * 
	 * @param reader
	 *            Reader to copy from
	 * @param writer
	 *            Writer to copy to
	 * @param size
	 *            how many chars you want to copy; if this parameter is less
	 *            than zero, it'll try to read all chars from input
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many chars has copyed
	 */
	public final static int streamCopy(Reader reader, Writer writer, int size)
			throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		// A zero size returns before a buffer is fetched or the reader is touched.
		if (size == 0)
			result = 0;
		else {
			CharBuffer buffer = getCharBuffer();
			char[] buf = buffer.array();
			result = streamCopy0(reader, writer, size, buf);
		}

		return result;
	}
	
	/**
	 * Copy the Reader to Writer
	 * 
	 * @param reader
	 *            Reader to copy from
	 * @param writer
	 *            Writer to copy to
	 * @param offset
	 *            It'll skip how many chars you want to.If you pass a value less
	 *            than zero, it'll take it as zero.
	 * @param size
	 *            how many chars you want to copy. If this parameter is less
	 *            than zero, it'll try to read all chars from input
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many chars has copyed
	 */
	public final static int streamCopy(Reader reader, Writer writer, int offset, int size)
			throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		if (size == 0)
			result = 0;
		else {
			CharBuffer buffer = getCharBuffer();
			char[] buf = buffer.array();
			result = streamCopy0(reader, writer, offset, size, buf);
		}

		return result;
	}

	/**
	 * Copy the Reader to Writer
	 * 
	 * @param reader
	 *            Reader to copy from
	 * @param writer
	 *            Writer to copy to
	 * @param size
	 *            how many chars you want to copy; if this parameter is less
	 *            than zero, it'll try to read all chars from input
	 * @param buf
	 *            If the length of buffer is zero, do nothing and return 0;
	 *            otherwise use the array as copy buffer
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many chars has copyed
	 */
	public final static int streamCopy(Reader reader, Writer writer,
			int size, char[] buf) throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		if (size == 0)
			result = 0;
		else {
			result = streamCopy0(reader, writer, size, buf);
		}

		return result;
	}
	
	/**
	 * Copy the Reader to Writer
	 * 
	 * @param reader
	 *            Reader to copy from
	 * @param writer
	 *            Writer to copy to
	 * @param offset
	 *            It'll skip how many chars you want to.If you pass a value less
	 *            than zero, it'll take it as zero.
	 * @param size
	 *            how many chars you want to copy; if this parameter is less
	 *            than zero, it'll try to read all chars from input
	 * @param buf
	 *            If the length of buffer is zero, do nothing and return 0;
	 *            otherwise use the array as copy buffer
	 * @exception IOException
	 *                if any IO error occurred
	 * @return how many chars has copyed
	 */
	public final static int streamCopy(Reader reader, Writer writer,
			int offset, int size, char[] buf) throws IOException {
		int result;

		if (size < 0)
			size = Integer.MAX_VALUE;
		if (size == 0)
			result = 0;
		else {
			result = streamCopy0(reader, writer, offset, size, buf);
		}

		return result;
	}

	private final static int streamCopy0(Reader reader, Writer writer,
			int size, char[] buf) throws IOException {
		return streamCopy0(reader, writer, 0, size, buf);
	}

	/**
	 * Char version of the copy loop; unlike the byte loop it always subtracts from size, which
	 * stays positive when size starts at Integer.MAX_VALUE, so "copy all" still ends only at end
	 * of stream.
	 */
	private final static int streamCopy0(Reader reader, Writer writer,
			int offset, int size, char[] buf) throws IOException {
		int result = 0;
		int readChars = -1;
		int len = buf.length;

		if (offset > 0)
			reader.skip(offset);
		for (; size > 0;) {
			if (size > len)
				readChars = len;
			else
				readChars = size;
			readChars = reader.read(buf, 0, readChars);

			if (readChars > 0) {
				writer.write(buf, 0, readChars);
				result += readChars;
			} else
				break;
			size -= readChars;
		}

		return result;
	}
}
