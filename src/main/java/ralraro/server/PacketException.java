/*
 * Checked exception that carries a public, mutable numeric error code beside its message;
 * PacketReader throws it with 526.
 */
package ralraro.server;

/**
 * A received byte stream that cannot be cut into frames.
 */
public class PacketException extends Exception {
    public int errorCode;

    public PacketException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }
}
