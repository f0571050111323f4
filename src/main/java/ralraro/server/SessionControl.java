/*
 * Implemented by the session and called from its connection's thread; for one request,
 * isRequestPending comes before its bytes are written and onSendDone after the last of them.
 */
package ralraro.server;

/**
 * What a connection's thread calls back on its session: posted messages, and the check before and
 * the notice after writing one request.
 */
public interface SessionControl {
    public void onMsgProc(int what, Object param1, int param2);

    /**
     * Called before the request's bytes are written; false when the seq is no longer tracked.
     */
    public boolean isRequestPending(int seqNo);

    /**
     * Called once the request's bytes have all been written.
     */
    public boolean onSendDone(int seqNo);
}
