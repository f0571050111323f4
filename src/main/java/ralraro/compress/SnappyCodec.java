/*
 * The factory returns this codec for SNAPPY, and decompress, like compress, yields null for any
 * input, so callers must check the result.
 */
package ralraro.compress;

public class SnappyCodec implements Codec {
	private static String TAG = SnappyCodec.class.getName();

	// Snappy is not available; always returns null
	@Override
	public byte[] compress(byte[] data) {
		return null;
	}

	@Override
	public byte[] decompress(byte[] data) {
		return null;
	}
}
