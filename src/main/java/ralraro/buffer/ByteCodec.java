/*
 * Static, stateless helpers. They convert numbers to and from big-endian byte arrays, read from
 * in-memory streams, and render bytes as Latin-1 text, hex, Base64 or dotted IPv4 form.
 */
package ralraro.buffer;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Byte helpers for the frame codec and for stored values. Multi-byte numbers are big-endian.
 */
public class ByteCodec {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] intToBytes(int value) {
		// Highest byte first, so 0x01020304 gives {1, 2, 3, 4}. Each cast keeps only the low 8
		// bits of the shifted value.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static byte[] longToBytes(long value) {
		byte[] b = new byte[8];
		// Fills from the last index back, taking the low byte each pass, so 1 gives seven zeros
		// followed by 1.
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) value;
			value >>>= 8;
		}
		return b;
	}

	public static int toInt(byte[] b) {
		// Shorter arrays are zero-extended. {0xFF, 0xFF} gives 65535 here, but -1 from toShort.
		return (int) toLong(b);
	}

	public static short toShort(byte[] b) {
		return (short) toLong(b);
	}

	/**
	 * Reads the array as one big-endian number (the last 8 bytes when it is longer).
	 */
	public static long toLong(byte[] b) {
		long value = 0;
		for (int i = 0; i < b.length; i++) {
			// The 0xFF mask stops negative bytes from sign-extending. Bytes shifted past bit 63
			// drop off, which is why only the last 8 count.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Reads n bytes; when fewer remain, the tail of the array stays zero.
	 */
	public static byte[] readBytes(ByteArrayInputStream in, int n) {
		byte[] b = new byte[n];
		readInto(in, b, 0, n);
		return b;
	}

	/**
	 * Returns the number of bytes read, or -1 at the end of the stream.
	 */
	public static int readInto(ByteArrayInputStream in, byte[] dst, int off, int len) {
		return in.read(dst, off, len);
	}

	public static boolean matches(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * One char per byte, so different bytes give different text. Null gives "".
	 */
	public static String bytesToString(byte[] b) {
		// Latin-1 maps every byte 0..255 to the char with that code, so the bytes can be recovered
		// exactly.
		return null == b ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}

	public static String toHex(byte[] b) {
		if (null == b) {
			return "";
		}
		char[] out = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// High nibble first, in lowercase, so byte 0xAB gives "ab". The mask after the shift
			// drops the sign bits of negative bytes.
			out[i * 2] = HEX[(b[i] >>> 4) & 0x0F];
			out[i * 2 + 1] = HEX[b[i] & 0x0F];
		}
		return new String(out);
	}

	public static int parseInt(String s, int def) {
		try {
			// A null value, non-numeric text, or a number outside the int range gives def.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Base64 text of stored bytes.
	 */
	public static String encode(byte[] b) {
		// NO_WRAP keeps the output on one line, with no newlines inserted.
		return null == b ? null : Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/**
	 * Reverses encode; null, or text the Base64 decoder rejects, gives null.
	 */
	public static byte[] decode(String s) {
		if (null == s) {
			return null;
		}
		try {
			return Base64.decode(s, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * "key=value" pairs joined by '&'. Null gives "".
	 */
	public static String convert(Map<String, String> extraInfo) {
		if (null == extraInfo) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : extraInfo.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are not escaped, and a null value appears as "null". Order follows
			// the map's iteration.
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * The four address bytes of an IPv4 address held as a big-endian int.
	 */
	public static byte[] intToIp(int ip) {
		return intToBytes(ip);
	}

	public static String ipToString(byte[] ip) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ip.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			// Each byte is printed unsigned, so (byte) 0xFF shows as 255, not -1. An empty array
			// gives "".
			sb.append(ip[i] & 0xFF);
		}
		return sb.toString();
	}
}
