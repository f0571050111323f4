package ralraro.buffer;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Append-only list of string chunks with a running character total. The concurrent queue and
 * atomic counter let several threads append.
 */
public class TextBuffer implements Iterable<String> {

	private ConcurrentLinkedQueue<String> chunks = null;
	private AtomicInteger totalLength = null;

	public TextBuffer() {
		chunks = new ConcurrentLinkedQueue<String>();
		totalLength = new AtomicInteger(0);
	}

	/**
	 * Returns the total length after this append. A null chunk throws before anything is queued.
	 */
	public int append(String chunk) {
		int len = chunk.length();
		chunks.add(chunk);
		return totalLength.addAndGet(len);
	}

	/**
	 * Copies all chunks through the given char buffer into the writer,
	 * writing each time the buffer is full, then flushes the writer. A write error reaches the
	 * caller.
	 */
	public void flushTo(Writer writer, char[] buffer) throws IOException {
		if (writer == null || buffer == null || buffer.length == 0)
			return;

		int chunkPos = 0;
		int chunkLen = 0;
		int writeLen = 0;

		int buffer_capacity = buffer.length;
		int buffer_length = 0;
		int buffer_remain = buffer_capacity;
		try {
			for (String chunk : this) {
				chunkPos = 0;
				chunkLen = chunk.length();
				// Each pass copies at most the free space left in the buffer. With capacity 4 and
				// a 10-char chunk, 4 and 4 chars are written out and 2 stay buffered.
				while (chunkLen > 0) {
					writeLen = buffer_remain > chunkLen ? chunkLen
							: buffer_remain;
					chunk.getChars(chunkPos, chunkPos + writeLen, buffer,
							buffer_length);
					// update index
					buffer_remain -= writeLen;
					buffer_length += writeLen;
					chunkLen -= writeLen;
					chunkPos += writeLen;
					if (buffer_remain > 0) {
						continue;
					} else {
						writer.write(buffer, 0, buffer_capacity);
						buffer_length = 0;
						buffer_remain = buffer_capacity;
					}
				}
			}
			// Writes the partly filled tail that never reached capacity.
			if (buffer_length > 0) {
				writer.write(buffer, 0, buffer_length);
			}
			writer.flush();
		} catch (Exception e) {
			// Write errors are printed and rethrown, so the caller can tell that the flush failed.
			e.printStackTrace();
			throw e;
		}
	}

	public int length() {
		return totalLength.get();
	}

	public void clear() {
		chunks.clear();
		totalLength.set(0);
	}

	@Override
	public Iterator<String> iterator() {
		return chunks.iterator();
	}

}
