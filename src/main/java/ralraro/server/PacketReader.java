/*
 * Reassembles frames from a byte stream whose chunks may split a frame or hold several. read
 * appends each chunk to one buffer, checks the header at its start, and hands every complete frame
 * to the ProbeCallback, keeping any tail for the next call. reset clears that state, and read
 * calls it itself before throwing on a bad header.
 */
package ralraro.server;

import java.util.Arrays;

import ralraro.proto.ByteSearch;

/**
 * Cuts a received byte stream into frames: the magic "wns\0", then the big-endian total length of
 * the frame (these 8 bytes included). Each complete frame goes to the callback's onPacket; a
 * partial one waits for the next read, the buffer growing to fit a frame of any length.
 */
public class PacketReader {
    private final ProbeCallback callback;
    private final int initialSize;
    private byte[] buffer;
    private int length = 0;

    public PacketReader(ProbeCallback callback, int initialSize) {
        this.callback = callback;
        this.initialSize = initialSize;
        this.buffer = new byte[initialSize];
    }

    /**
     * A wrong magic, or a length below 8, drops what is buffered and throws 526.
     */
    public void read(byte[] data) throws PacketException {
        if (data == null || data.length == 0) {
            return;
        }
        // The buffer only grows, and then to exactly the bytes held plus the new ones; only
        // reset() brings it back to initialSize.
        if (length + data.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, length + data.length);
        }
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;

        // Eight bytes are enough to test the magic and read the length, and fewer wait for the
        // next read. One chunk holding several frames delivers them all in this loop.
        while (length >= 8) {
            if (!ByteSearch.hasMagicHeader(buffer)) {
                reset();
                throw new PacketException(526, "wrong packet magic");
            }
            // Example: bytes 4 to 7 of 00 00 01 00 give a total of 256, so the frame is complete
            // once 256 bytes are buffered.
            int total = ((buffer[4] & 0xFF) << 24) | ((buffer[5] & 0xFF) << 16) | ((buffer[6] & 0xFF) << 8)
                    | (buffer[7] & 0xFF);
            // A total under 8 could never cover its own header, and a total of 0 would keep this
            // loop from advancing.
            if (total < 8) {
                reset();
                throw new PacketException(526, "wrong packet length " + total);
            }
            if (length < total) {
                return;
            }
            // The frame is copied out before the rest is shifted to the front, so the callback
            // owns its array and the next header sits at offset 0 for the checks above.
            byte[] packet = Arrays.copyOf(buffer, total);
            System.arraycopy(buffer, total, buffer, 0, length - total);
            length -= total;
            // length is already reduced here, so the callback runs inside this loop with the
            // buffer in a consistent state.
            callback.onPacket(packet);
        }
    }

    public void reset() {
        buffer = new byte[initialSize];
        length = 0;
    }
}
