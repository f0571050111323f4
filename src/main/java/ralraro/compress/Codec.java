/*
 * Contract shared by the gzip and zlib byte-array compressors, which report failure by returning
 * null.
 */
package ralraro.compress;

/**
 * A compression method. Both calls return null when they fail.
 */
public interface Codec {

	byte[] compress(byte[] data);

	byte[] decompress(byte[] data);
}
