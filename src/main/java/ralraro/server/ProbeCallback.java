/*
 * Callback with boolean hooks for a package code, a raw packet and a decoded reply.
 */
package ralraro.server;

public interface ProbeCallback {
    public boolean onCode(int packageCode);

    public boolean onPacket(byte[] pkg);

    public boolean onReply(boolean gzip, boolean encrypted, int cmdId, byte[] body);
}
