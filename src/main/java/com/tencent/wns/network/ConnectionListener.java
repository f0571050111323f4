package com.tencent.wns.network;

/**
 * What a connection reports to its owner, always from the connection's own thread.
 */
public interface ConnectionListener {
    /**
     * Called once when the connection's thread starts.
     */
    public boolean updateThreadName();

    /**
     * The outcome of connect; errorCode is 0 on success.
     */
    public boolean onConnectResult(boolean success, int errorCode);

    /**
     * The connection was closed by disconnect.
     */
    public boolean onDisconnect();

    /**
     * The link failed: 514 the connection ended, 526 a request could not be written.
     */
    public boolean onError(int socketStatus);

    /**
     * A request timed out (515 read, 527 send), the session ends (514), or a request is still
     * being processed (530).
     */
    public boolean onTimeout(int seq, int reason);

    /**
     * Bytes received, in arrival order; frames may be split or joined.
     */
    public boolean onRecv(byte[] data);
}
