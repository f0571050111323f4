/*
 * Identity codec: both directions hand back the very array passed in, uncopied.
 */
package ralraro.compress;

public class NoCompression implements Codec {

	public NoCompression() {
	}

	@Override
	public byte[] compress(byte[] data) {
		return data;
	}

	@Override
	public byte[] decompress(byte[] data) {
		return data;
	}
}
