/*
 * Compresses and decompresses whole arrays with the java.util.zip gzip streams, turning every
 * IOException into a null result.
 */
package ralraro.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip format. Null or malformed input gives null.
 */
public class GzipCodec implements Codec {

	public GzipCodec() {
	}

	@Override
	public byte[] compress(byte[] data) {
		if (null == data) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(data);
			// close finishes the deflater and writes the gzip trailer, so the bytes are complete
			// only after it.
			gos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public byte[] decompress(byte[] data) {
		if (null == data) {
			return null;
		}
		try {
			// The constructor already reads the gzip header, so an empty or non-gzip array fails
			// here and yields null.
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = gis.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}
			gis.close();
			return baos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
