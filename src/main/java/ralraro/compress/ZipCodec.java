/*
 * Compresses and decompresses whole arrays as zlib streams with Deflater and Inflater, and ends
 * each one in a finally block so its native memory is released on every path.
 */
package ralraro.compress;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib stream (Deflater/Inflater). Null or malformed input gives null.
 */
public class ZipCodec implements Codec {

	public ZipCodec() {
	}

	@Override
	public byte[] compress(byte[] data) {
		if (null == data) {
			return null;
		}
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data);
			deflater.finish();
			// The capacity is only a first guess that the buffer grows past as needed: 1000 input
			// bytes start it at 516.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				int n = deflater.deflate(buf);
				baos.write(buf, 0, n);
			}
			return baos.toByteArray();
		} finally {
			deflater.end();
		}
	}

	@Override
	public byte[] decompress(byte[] data) {
		if (null == data) {
			return null;
		}
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// All input was given at once, so an inflater that produces nothing and still
				// needs input has reached the end of a cut-off stream. A required preset
				// dictionary is never supplied, so that case also gives null. Bytes after the
				// stream's end are ignored, because the loop stops once the inflater is finished.
				if (n == 0 && !inflater.finished()
						&& (inflater.needsInput() || inflater.needsDictionary())) {
					// truncated stream
					return null;
				}
				baos.write(buf, 0, n);
			}
			return baos.toByteArray();
		} catch (DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
	}
}
